#!/bin/bash
# Build step run by Maven (pom.xml, generate-sources): puts the classes of the support library's
# AARs on the class path and makes R and the resource APK that Robolectric reads, with Debian's
# aapt. androidx.test's classes go to their own folder, which surefire adds to the test class path
# (in test-classes its scan would take them for tests).
# Usage: prepare-android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target="$1"
framework="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
unpacked="$target/aars/unpacked"

unpack() {
    local dir="$unpacked/$(basename "$1" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir" "$2"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2"
    fi
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack "$aar" "$target/aar-test-classes"; done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" \
    -S "$(echo "$unpacked"/recyclerview-v7-*/res)" \
    -S "$(echo "$unpacked"/support-compat-*/res)" \
    -I "$framework" \
    --extra-packages android.support.v7.recyclerview:android.support.compat \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
