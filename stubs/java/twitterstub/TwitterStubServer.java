/*
 * A stand-in for the Twitter API, which cannot be reached here.
 *
 * It answers just what twitter4j calls: the OAuth2 token endpoint (POST /oauth2/token)
 * and the user timeline (GET /1.1/statuses/user_timeline.json). Tweets come from
 * stubs/tweets.tsv, which is read on every request, so a test can append lines to it
 * and see them on the next request. Timeline requests are rate limited per server.
 */
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class TwitterStubServer {

    private static final String TIMELINE_PATH = "/1.1/statuses/user_timeline.json";
    private static final String TOKEN_PATH = "/oauth2/token";
    private static final DateTimeFormatter TWITTER_DATE =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private record Tweet(long id, String screenName, String name, Instant createdAt, String text) {
    }

    private record RateWindow(boolean allowed, int remaining, long resetEpochSeconds) {
    }

    private final Path dataFile;
    private final int rateLimit;
    private final long windowMillis;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger timelineRequests = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    // The current rate-limit window; guarded by "this".
    private long windowEndMillis;
    private int windowUsed;

    public TwitterStubServer(Path dataFile, int rateLimit, int windowSeconds) throws IOException {
        if (rateLimit < 0 || windowSeconds <= 0) {
            throw new IllegalArgumentException("rateLimit must be >= 0 and windowSeconds > 0");
        }
        this.dataFile = dataFile;
        this.rateLimit = rateLimit;
        this.windowMillis = windowSeconds * 1000L;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getRestBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/1.1/";
    }

    public String getTokenUrl() {
        return "http://127.0.0.1:" + getPort() + TOKEN_PATH;
    }

    public void pointTwitter4jHere() {
        System.setProperty("twitter4j.restBaseURL", getRestBaseUrl());
        System.setProperty("twitter4j.oauth2.tokenURL", getTokenUrl());
    }

    public int getTimelineRequestCount() {
        return timelineRequests.get();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals(TOKEN_PATH)) {
                handleToken(exchange);
            } else if (method.equals("GET") && path.equals(TIMELINE_PATH)) {
                handleTimeline(exchange);
            } else {
                send(exchange, 404, error(34, "Sorry, that page does not exist."));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, error(131, "Internal error: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void handleToken(HttpExchange exchange) throws IOException {
        // A plain sign-in stand-in: any key and secret sent as HTTP Basic get a token.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        boolean basic = authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6);
        if (!basic || !"client_credentials".equals(form.get("grant_type"))) {
            send(exchange, 403, error(99, "Unable to verify your credentials"));
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // Each request mints a new random token, while Twitter returns the app's one existing
        // bearer token on repeat requests; every token issued here stays valid until the server
        // stops.
        String token = "AAAA" + HexFormat.of().formatHex(bytes);
        issuedTokens.add(token);
        send(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + token + "\"}");
    }

    private void handleTimeline(HttpExchange exchange) throws IOException {
        timelineRequests.incrementAndGet();
        if (!isAuthorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error(89, "Invalid or expired token."));
            return;
        }
        RateWindow window = takeFromRateWindow();
        exchange.getResponseHeaders().set("x-rate-limit-limit", String.valueOf(rateLimit));
        exchange.getResponseHeaders().set("x-rate-limit-remaining", String.valueOf(window.remaining()));
        exchange.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(window.resetEpochSeconds()));
        if (!window.allowed()) {
            send(exchange, 429, error(88, "Rate limit exceeded"));
            return;
        }

        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String screenName = query.getOrDefault("screen_name", "");
        long sinceId;
        long maxId;
        int count;
        try {
            sinceId = Long.parseLong(query.getOrDefault("since_id", "0"));
            maxId = Long.parseLong(query.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
            count = Math.max(1, Math.min(200, Integer.parseInt(query.getOrDefault("count", "20"))));
        } catch (NumberFormatException e) {
            send(exchange, 400, error(44, "since_id, max_id or count parameter is invalid."));
            return;
        }

        List<Tweet> account = readTweets().stream()
                .filter(t -> t.screenName().equalsIgnoreCase(screenName))
                .sorted(Comparator.comparingLong(Tweet::id).reversed())
                .collect(Collectors.toList());
        if (account.isEmpty()) {
            send(exchange, 404, error(34, "Sorry, that page does not exist."));
            return;
        }
        String user = userJson(account);
        String body = account.stream()
                .filter(t -> t.id() > sinceId && t.id() <= maxId)
                .limit(count)
                .map(t -> statusJson(t, user))
                .collect(Collectors.joining(",", "[", "]"));
        send(exchange, 200, body);
    }

    /**
     * One window is shared by every caller and its length comes from the constructor, whereas
     * Twitter keeps fixed 15-minute windows per user or app token.
     */
    private synchronized RateWindow takeFromRateWindow() {
        long now = System.currentTimeMillis();
        if (now >= windowEndMillis) {
            windowEndMillis = now + windowMillis;
            windowUsed = 0;
        }
        boolean allowed = windowUsed < rateLimit;
        if (allowed) {
            windowUsed++;
        }
        return new RateWindow(allowed, rateLimit - windowUsed, (windowEndMillis + 999) / 1000);
    }

    private boolean isAuthorized(String authorization) {
        if (authorization == null) {
            return false;
        }
        // Any OAuth header passes without its signature being checked, unlike Twitter, which
        // verifies the signature.
        if (authorization.regionMatches(true, 0, "OAuth ", 0, 6)) {
            return true;
        }
        return authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                && issuedTokens.contains(authorization.substring(7).trim());
    }

    private List<Tweet> readTweets() throws IOException {
        List<String> lines = Files.readAllLines(dataFile, UTF_8);
        List<Tweet> tweets = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cols = line.split("\t", 5);
            try {
                tweets.add(new Tweet(Long.parseLong(cols[0].trim()), cols[1].trim(), cols[2].trim(),
                        Instant.parse(cols[3].trim()), cols[4]));
            } catch (RuntimeException e) { // too few columns, a bad id or a bad date
                throw new IOException(dataFile + " line " + (i + 1) + " is malformed: " + e, e);
            }
        }
        return tweets;
    }

    /** The user object for an account; tweets are sorted newest first. */
    private String userJson(List<Tweet> tweets) {
        Tweet newest = tweets.get(0);
        // The account's join date is taken as its oldest tweet's time, not a real account creation
        // date.
        Instant joined = tweets.stream().map(Tweet::createdAt).min(Comparator.naturalOrder()).orElseThrow();
        // The id is made up from the screen name's hash, masked to be non-negative and then
        // increased by one so it is never zero; it does not match Twitter's real user ids.
        long userId = (newest.screenName().toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL) + 1;
        String image = quote("http://127.0.0.1:" + getPort() + "/images/" + newest.screenName() + ".png");
        // Follower and friend counts are always zero, and statuses_count counts only this
        // account's lines in the data file.
        return "{\"id\":" + userId + ",\"id_str\":\"" + userId + "\""
                + ",\"name\":" + quote(newest.name())
                + ",\"screen_name\":" + quote(newest.screenName())
                + ",\"profile_image_url\":" + image
                + ",\"profile_image_url_https\":" + image
                + ",\"created_at\":" + quote(TWITTER_DATE.format(joined))
                + ",\"followers_count\":0,\"friends_count\":0,\"statuses_count\":" + tweets.size()
                + ",\"protected\":false,\"verified\":false}";
    }

    private static String statusJson(Tweet tweet, String userJson) {
        // Twitter sends &, < and > in tweet text as HTML entities; twitter4j unescapes them.
        String text = tweet.text().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // Source, lang and the retweet and favorite counts are fixed for every tweet, while
        // Twitter reports each tweet's own values.
        return "{\"created_at\":" + quote(TWITTER_DATE.format(tweet.createdAt()))
                + ",\"id\":" + tweet.id() + ",\"id_str\":\"" + tweet.id() + "\""
                + ",\"text\":" + quote(text)
                + ",\"truncated\":false,\"source\":\"web\",\"favorited\":false,\"retweeted\":false"
                + ",\"retweet_count\":0,\"favorite_count\":0,\"lang\":\"en\""
                + ",\"user\":" + userJson + "}";
    }

    private static String error(int code, String message) {
        return "{\"errors\":[{\"code\":" + code + ",\"message\":" + quote(message) + "}]}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** Parses a URL-encoded query string or form body; the first value of a name wins. */
    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
