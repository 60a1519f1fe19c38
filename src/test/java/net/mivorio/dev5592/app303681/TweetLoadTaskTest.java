/*
 * Each test builds the Twitter16144 activity with Robolectric and lets TestSupport.settle run its
 * pending work. It then checks the result through the stub server's request count, the adapter's
 * item count, the latest toast and the swipe layout's refreshing flag. The first test writes its
 * retry time into shared preferences before the activity is built, so the value is already stored
 * when setup runs.
 */
package net.mivorio.dev5592.app303681;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer;

/**
 * The load task's rules behind a screen's loads: a retry time that has passed lets the load
 * through; a load that can't connect shows why and stops loading.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetLoadTaskTest
{
	@Test
	public void aRetryTimeThatHasPassedLetsTheLoadThrough() throws Exception
	{
		// The stored retry time is the current time minus 1000 ms, so it lapsed one second ago.
		RuntimeEnvironment.getApplication().getSharedPreferences("TWITTER_PREFS", 0).edit()
			.putString("RETRY_TIME", Long.toString(System.currentTimeMillis() - 1000)).commit();
		TwitterStubServer server = TestSupport.startTwitter(Paths.get("stubs", "tweets.tsv"), 100);

		try
		{
			Twitter16144 screen = Robolectric.buildActivity(Twitter16144.class).setup().get();
			TestSupport.settle(screen);

			// The test asks for at least one request rather than exactly one, so it holds however
			// many loads setup and settling start.
			assertTrue(server.getTimelineRequestCount() >= 1);
			assertEquals(4, TestSupport.adapterOf(screen).getItemCount());
		}
		finally
		{
			// Stopping in finally shuts the server and its thread pool even when an assertion
			// fails.
			server.stop();
		}
	}

	@Test
	public void aLoadThatCannotConnectShowsWhyAndStopsLoading() throws Exception
	{
		TwitterStubServer server = TestSupport.startTwitter(Paths.get("stubs", "tweets.tsv"), 100);
		// The server is stopped before the screen is built, so nothing listens on its port and the
		// load's connection is refused.
		server.stop();

		Twitter16144 screen = Robolectric.buildActivity(Twitter16144.class).setup().get();
		// The swipe layout is looked up before settling so its refreshing flag can be read after
		// the failed load.
		SwipeRefreshLayout swipe = (SwipeRefreshLayout)screen.findViewById(R.id.swipe_container);
		TestSupport.settle(screen);

		assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		assertEquals(0, TestSupport.adapterOf(screen).getItemCount());
		assertFalse(swipe.isRefreshing());
	}
}
