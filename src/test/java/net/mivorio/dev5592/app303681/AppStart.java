/*
 * Drives the app through Robolectric controllers, whose setup() takes each activity through
 * create, start and resume. The screen is built from the exact intent the launcher started, so it
 * gets the same extras. The server is stopped in finally, even when a step throws.
 */
package net.mivorio.dev5592.app303681;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstub.TwitterStubServer;

/**
 * The app's start, not a test (the test run leaves it out): runs the app in Robolectric, its host,
 * against the Twitter stand-in in stubs/. It opens the launcher, taps the screen named by
 * -Dscreen (default: the first), waits for its tweets, prints the texts each screen shows and
 * saves a PNG of each under target/start/.
 *
 *   mvn -q test -Dtest=AppStart -Dscreen=Twitter16143
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		// Reads stubs/tweets.tsv relative to the working directory, with 180 passed as the
		// server's rate limit.
		TwitterStubServer server = TestSupport.startTwitter(Paths.get("stubs", "tweets.tsv"), 180);

		try
		{
			MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
			show("launcher", launcher);

			ListView list = (ListView)launcher.findViewById(R.id.list);
			// Empty when -Dscreen isn't given, which keeps position 0.
			String screen = System.getProperty("screen", "");
			int position = 0;

			if (!screen.isEmpty())
			{
				// The property names a class in the app's package, and its manifest label is the
				// title the launcher lists. A name that is not one of the app's activities makes
				// getActivityInfo throw.
				ComponentName component = new ComponentName(launcher, launcher.getPackageName() + "." + screen);
				CharSequence title = launcher.getPackageManager().getActivityInfo(component, 0).loadLabel(launcher.getPackageManager());

				// Scans the titles from the top; the matching position is the one the launcher's
				// click listener maps to that class.
				while (!title.toString().equals(list.getItemAtPosition(position)))
					position++;
			}

			// The launcher's listener reads only the position, so a null view is enough.
			list.performItemClick(null, position, position);
			// Robolectric records the intent instead of starting the activity, so the screen is
			// built from it by hand.
			Intent opened = shadowOf(launcher).getNextStartedActivity();
			Class<? extends Activity> screenClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
			Activity timeline = Robolectric.buildActivity(screenClass, opened).setup().get();

			TestSupport.settle(timeline);
			show(screenClass.getSimpleName(), timeline);
		}
		finally
		{
			server.stop();
		}
	}

	// Prints the texts the screen shows and saves what it looks like.
	private static void show(String name, Activity activity) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name);
		printTexts(root);

		// Drawn at the decor view's laid-out size; at mdpi, one dp is one pixel.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));

		File file = new File("target/start/" + name + ".png");
		// Creates target/start/ on the first save, relative to the working directory.
		file.getParentFile().mkdirs();

		try (OutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("saved " + file.getPath());
	}

	private static void printTexts(View view)
	{
		// A view that isn't visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;

		// Empty texts are left out, so blank labels print no lines.
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("  " + ((TextView)view).getText());

		// A list's entries, also those scrolled out of sight.
		if (view instanceof ListView)
		{
			// Entries are read from the adapter, and the list's row views are not walked, so each
			// entry prints only once.
			for (int i = 0; i < ((ListView)view).getCount(); i++)
				System.out.println("  " + ((ListView)view).getItemAtPosition(i));
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				printTexts(((ViewGroup)view).getChildAt(i));
		}
	}
}
