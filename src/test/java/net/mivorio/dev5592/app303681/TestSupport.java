/*
 * The helpers poll instead of blocking. Background loads run on their own threads, but their
 * results reach the screen only when the test idles the main looper, so every wait also idles it.
 */
package net.mivorio.dev5592.app303681;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import twitterstub.TwitterStubServer;

/**
 * What the tests and the start share: the Twitter stand-in, and waiting for the app's background
 * loads while its main looper runs.
 */
final class TestSupport
{
	private TestSupport()
	{
	}

	// Starts the stand-in on this data file and points twitter4j at it.
	static TwitterStubServer startTwitter(Path dataFile, int rateLimit) throws IOException
	{
		TwitterStubServer server = new TwitterStubServer(dataFile, rateLimit, 900);
		server.pointTwitter4jHere();
		return server;
	}

	private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 20 seconds by failing the test, so a load that never ends can't hang the
		// run.
		long end = System.currentTimeMillis() + 20000;

		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting: " + what);

			// Sleeps 10 ms to let background threads progress, then runs whatever they posted to
			// the main thread.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Waits until no load runs, also after the list has been laid out again.
	static void settle(Activity activity) throws Exception
	{
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout)activity.findViewById(R.id.swipe_container);

		do
		{
			waitUntil("the load to end", () -> !swipe.isRefreshing());
			// Another 100 ms of looper time lets layout and scroll callbacks run. If those start
			// another load, the loop waits again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		while (swipe.isRefreshing());
	}

	static RecyclerView recyclerOf(Activity activity)
	{
		return (RecyclerView)activity.findViewById(R.id.recycler);
	}

	static TweetAdapter adapterOf(Activity activity)
	{
		// The cast requires the screen's RecyclerView to use a TweetAdapter.
		return (TweetAdapter)recyclerOf(activity).getAdapter();
	}
}
