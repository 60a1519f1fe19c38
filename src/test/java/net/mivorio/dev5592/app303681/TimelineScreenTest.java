/*
 * Each test runs once per name in SCREENS, with a fresh temporary data file that it fills through
 * addTweets before opening the screen. The server is started lazily by open, or earlier by a test
 * that needs its own rate limit, and is stopped in tearDown. The screen's class and account are
 * found by naming: the class is the package plus the screen name, and the account is the string
 * resource named screen plus _screen_name. The helpers drive the screen through its menu, context
 * menu and lifecycle, then settle, so every load has ended before an assertion.
 */
package net.mivorio.dev5592.app303681;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer;

/**
 * What a timeline screen does, run on each of the 29 screens as the app joins them: the screen,
 * its adapter and load task, against the Twitter stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TimelineScreenTest
{
	/**
	 * The order must match the order of the screens in the manifest, because LauncherTest compares
	 * it position by position with the launcher's list.
	 */
	static final String[] SCREENS = {
		"Twitter16143", "Twitter16144", "Twitter16146", "Twitter16147", "Twitter16150", "Twitter16163",
		"Twitter16165", "Twitter16168", "Twitter16169", "Twitter16170", "Twitter16171", "Twitter16172",
		"Twitter16173", "Twitter16175", "Twitter16362", "Twitter17296", "Twitter17301", "Twitter17322",
		"Twitter18892", "Twitter20616", "Twitter20617", "Twitter20618", "Twitter20619", "Twitter20620",
		"Twitter20621", "Twitter20622", "Twitter20623", "Twitter20706", "Twitter20707" };

	/**
	 * The name pattern labels each run with its screen name.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		List<Object[]> screens = new ArrayList<Object[]>();

		for (String screen: SCREENS)
			screens.add(new Object[] { screen });

		return screens;
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final String screen;
	/**
	 * The account whose timeline this screen loads, read from resources in setUp.
	 */
	private String account;
	private Path data;
	/**
	 * Null until open or the test itself starts it; tearDown stops it only when it was started.
	 */
	private TwitterStubServer server;

	public TimelineScreenTest(String screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws IOException
	{
		account = string(screen + "_screen_name");
		// A new empty file for each test, so tweets never carry over between runs.
		data = folder.newFile("tweets.tsv").toPath();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop();
	}

	@Test
	public void opensWithTheFirstPageOfItsAccount() throws Exception
	{
		addTweets(account, 1001, 25);
		// Tweets of another account are in the data to show that the screen asks only for its own.
		addTweets("someone_else", 5001, 3);
		Activity activity = open(20);

		assertEquals(20, adapter(activity).getItemCount());
		// With ids 1001 to 1025 and a first page of 20, newest first, the rows run from 1025 down
		// to 1006.
		assertEquals(1025, adapter(activity).getItem(0).getId());
		assertEquals(1006, adapter(activity).getItem(19).getId());

		View row = row(activity, 0);
		assertEquals("Name " + account, text(row, R.id.tweet_author));
		assertEquals("@" + account, text(row, R.id.tweet_screen_name));
		assertEquals("Tweet 1025 of " + account, text(row, R.id.tweet_text));
		// Only non-empty is checked, because the time text depends on the locale and time zone.
		assertFalse(text(row, R.id.tweet_time).isEmpty());
	}

	@Test
	public void showsItsTitleOneAdAndReportsTheView() throws Exception
	{
		addTweets(account, 1001, 2);
		Activity activity = open(2);
		String title = string(screen + "_activity_title");

		// The action bar's title is the screen's _activity_title string.
		assertEquals(title, activity.getActionBar().getTitle().toString());

		LinearLayout adSlot = (LinearLayout)activity.findViewById(R.id.contentAdLayout);
		assertEquals(1, adSlot.getChildCount());
		assertTrue(adSlot.getChildAt(0) instanceof AdView);
		// The slot holds exactly one AdView, with the content placement's unit id.
		assertEquals(AdConfig.Placement.CONTENT.unitId, ((AdView)adSlot.getChildAt(0)).getAdUnitId());

		boolean reported = false;

		// The screen-view line must contain the title and "Twitter", which the screen's analytics
		// type is expected to supply.
		for (ShadowLog.LogItem item: ShadowLog.getLogsForTag("MivorioActivity"))
			reported |= item.msg.contains("Twitter") && item.msg.contains(title);

		assertTrue(reported);
	}

	@Test
	public void upStartsTheLauncherAndFinishes() throws Exception
	{
		addTweets(account, 1001, 2);
		Activity activity = open(2);

		// The home item leads into navigateUp, so the screen's parent names must lead to
		// MainActivity.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));

		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP is checked so that Up returns to a launcher already in the task.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshPutsNewerTweetsOnTopOnce() throws Exception
	{
		addTweets(account, 1001, 3);
		Activity activity = open(3);

		// Adds 1004 and 1005 while the screen shows 1003 down to 1001.
		addTweets(account, 1004, 2);
		refresh(activity);
		assertEquals(5, adapter(activity).getItemCount());
		assertEquals(1005, adapter(activity).getItem(0).getId());
		assertEquals(1004, adapter(activity).getItem(1).getId());
		assertEquals(1003, adapter(activity).getItem(2).getId());

		// With nothing new on the server, a second refresh must add nothing: the count stays at 5,
		// so tweets already shown are not added again.
		refresh(activity);
		assertEquals(5, adapter(activity).getItemCount());
	}

	@Test
	public void scrollingToTheEndAppendsTheOlderPage() throws Exception
	{
		addTweets(account, 1001, 25);
		Activity activity = open(20);

		RecyclerView recycler = TestSupport.recyclerOf(activity);
		// Bringing the last of the 20 rows into view is what starts the next, older page.
		recycler.scrollToPosition(19);
		TestSupport.settle(activity);

		assertEquals(25, adapter(activity).getItemCount());

		// All 25 appear in order: 1025 down to 1006 from the first page, then 1005 down to 1001
		// appended.
		for (int i = 0; i < 25; i++)
			assertEquals(1025 - i, adapter(activity).getItem(i).getId());
	}

	@Test
	public void longPressOffersShareAndFollow() throws Exception
	{
		addTweets(account, 1001, 3);
		Activity activity = open(3);

		// The rows show 1003, 1002, 1001, so position 1 is tweet 1002.
		chooseFromContextMenu(activity, 1, "Share");
		// Share goes through a chooser that wraps a plain-text send of the tweet's text.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("Tweet 1002 of " + account, share.getStringExtra(Intent.EXTRA_TEXT));

		// Position 2 is tweet 1001, whose author is the account; its follow page opens for a
		// result.
		chooseFromContextMenu(activity, 2, "Follow");
		IntentForResult follow = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, follow.intent.getAction());
		assertEquals("https://twitter.com/intent/follow?screen_name=" + account, follow.intent.getDataString());
		// Request code 1 is the value the screen passes to followUser.
		assertEquals(1, follow.requestCode);
	}

	@Test
	public void rateLimitShowsTheMinutesAndHoldsBackTheNextLoad() throws Exception
	{
		addTweets(account, 1001, 25);
		// Started before open with a limit of 1; the test expects the opening load to get through
		// and the refresh to hit the limit.
		server = TestSupport.startTwitter(data, 1);
		Activity activity = open(20);

		refresh(activity);
		// The message accepts 14 or 15 minutes, so the check holds whichever way the time left
		// rounds.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Twitter rate limit exceeded\\. Try again in 1[45] minutes\\."));
		// The retry time is kept as millisecond text under RETRY_TIME in the TWITTER_PREFS
		// preferences, and it must lie in the future.
		long retryTime = Long.parseLong(activity.getSharedPreferences("TWITTER_PREFS", 0).getString("RETRY_TIME", ""));
		assertTrue(retryTime > System.currentTimeMillis());
		// The request count once the limit is hit; the next refresh must not raise it.
		int requests = server.getTimelineRequestCount();

		// Cleared so the next assertion sees only a toast from the second refresh.
		ShadowToast.reset();
		refresh(activity);
		// The kept retry time stops the load before any request, and the 20 shown tweets stay.
		assertEquals(requests, server.getTimelineRequestCount());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Twitter rate limit exceeded"));
		assertEquals(20, adapter(activity).getItemCount());
	}

	@Test
	public void failedLoadShowsItsMessageAndTheNextRefreshLoads() throws Exception
	{
		addTweets("someone_else", 5001, 3);
		// The account has no tweets, so the server answers with an error and the screen stays
		// empty.
		Activity activity = open(0);

		assertEquals("Sorry, that page does not exist.", ShadowToast.getTextOfLatestToast());

		addTweets(account, 1001, 3);
		// Unlike a rate limit, a failed load leaves no hold, so the next refresh fetches.
		refresh(activity);
		assertEquals(3, adapter(activity).getItemCount());
	}

	@Test
	public void aLoadCutOffByPauseIsDroppedAndStartsAgainOnResume() throws Exception
	{
		addTweets(account, 1001, 3);
		server = TestSupport.startTwitter(data, 1000);
		// The first load asks for its token at a socket that never answers, so it still runs at the pause.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// twitter4j reads this system property as its OAuth2 token URL.
		System.setProperty("twitter4j.oauth2.tokenURL", "http://127.0.0.1:" + silent.getLocalPort() + "/oauth2/token");
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass()).setup();

		// Paused while the token request is still hanging.
		controller.pause();
		server.pointTwitter4jHere();
		// Closing the socket lets the hung request end.
		silent.close();
		controller.resume();
		TestSupport.settle(controller.get());

		assertEquals(3, adapter(controller.get()).getItemCount());
		// No toast: the error from the load cut off by the pause is not shown, and the load
		// started again on resume brings in the 3 tweets.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	// Opens the screen on the stand-in (a generous rate limit unless the test started its own) and
	// waits for its first load.
	private Activity open(int expectedTweets) throws Exception
	{
		if (server == null)
			server = TestSupport.startTwitter(data, 1000);

		// setup() runs create, start and resume, so the first load has begun before settle waits
		// for it.
		Activity activity = Robolectric.buildActivity(screenClass()).setup().get();
		TestSupport.settle(activity);
		assertEquals(expectedTweets, adapter(activity).getItemCount());
		return activity;
	}

	private Class<? extends Activity> screenClass() throws ClassNotFoundException
	{
		// The screen's class is looked up by name in the test's own package.
		return Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
	}

	private void refresh(Activity activity) throws Exception
	{
		// Fails if the screen doesn't handle the refresh item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		TestSupport.settle(activity);
	}

	// Long-presses the row and picks the item from its context menu, as a user does.
	private static void chooseFromContextMenu(Activity activity, int position, String itemTitle)
	{
		// The long press must be handled; the row's context-menu listener takes care of that.
		assertTrue(row(activity, position).performLongClick());
		// Idling lets the context menu dialog show.
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric shows an activity's context menu as a dialog whose list holds the item
		// titles.
		AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
		assertNotNull(menu);
		ListView items = menu.getListView();
		int index = 0;

		// If no item has the title, the scan runs past the end and throws.
		while (!itemTitle.equals(items.getItemAtPosition(index).toString()))
			index++;

		items.performItemClick(items.getChildAt(index), index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View row(Activity activity, int position)
	{
		// Only rows currently laid out have a holder; asking for any other position makes this
		// throw.
		return TestSupport.recyclerOf(activity).findViewHolderForAdapterPosition(position).itemView;
	}

	private static TweetAdapter adapter(Activity activity)
	{
		return TestSupport.adapterOf(activity);
	}

	private static String text(View row, int id)
	{
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	private static String string(String name)
	{
		android.content.Context context = RuntimeEnvironment.getApplication();
		// An unknown name gives id 0, and getString then throws.
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	// Appends count tweets of this account, ids from firstId up, a minute apart.
	private void addTweets(String screenName, long firstId, int count) throws IOException
	{
		StringBuilder lines = new StringBuilder();

		// Ids run from firstId to firstId + count - 1: 1001 with 3 gives 1001, 1002, 1003.
		for (long id = firstId; id < firstId + count; id++)
		{
			// One tab-separated line per tweet: id, screen name, display name, creation time and
			// text. The time grows by 60 seconds per id, so a higher id is always newer.
			lines.append(id).append('\t').append(screenName).append('\t').append("Name ").append(screenName).append('\t')
				.append(java.time.Instant.parse("2026-12-01T10:00:00Z").plusSeconds(60 * id)).append('\t')
				.append("Tweet ").append(id).append(" of ").append(screenName).append('\n');
		}

		// APPEND without CREATE requires the file to exist, which setUp's newFile ensures.
		// Repeated calls add to what is already there, even after the server has started.
		Files.write(data, lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}
}
