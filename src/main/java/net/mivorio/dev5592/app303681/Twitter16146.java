/*
 * Shows a scrolling list of tweets that a background TimelineFetchTask fetches page by page,
 * adding older tweets at the bottom when the list is scrolled to its end and newer ones at the top
 * on pull-to-refresh or the refresh menu item. The loading flag lets only one fetch run at a time:
 * refreshNewer and loadOlder set it, show the spinner, build a Paging from the first or last tweet
 * id and start the task. The task reports back through onTweetsLoaded, onRateLimited or showError,
 * and the first two clear the flag and hide the spinner. onPause hides the spinner, which also
 * cancels the running task, and onResume starts that load again in the same direction. User
 * entries returned with each page are merged into a map the task also reads, and the rate-limit
 * retry time is kept in shared preferences.
 */
package net.mivorio.dev5592.app303681;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

/**
 * List activity to display tweets
 */
public class Twitter16146 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

	// Twitter info
	private static String screenName = "";
	/**
	 * Static, so these values are shared by every instance and are overwritten from resources in
	 * each onCreate.
	 */
	private static String listName = "";
	private static String searchString = "";
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Theme id
	int themeId = -1;

	// List adapter
	protected TweetAdapter adapter;

	// Thread-safe map shared with the fetch task; entries are only added, never replaced
	private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);

	private final int startPage = 0;

	// Pull to refresh
	private SwipeRefreshLayout swipeRefreshLayout;
	private MenuItem refreshMenuItem;

	// Twitter keys and tokens
	private       String consumerKey = "YOUR_CONSUMER_KEY";
	private       String consumerSecret = "YOUR_CONSUMER_SECRET";
	private       String accessToken = "";
	private       String accessTokenSecret = "";

	private Toast toast = null;

	private boolean resumed = false;
	private boolean destroyed = false;
	// Is currently loading tweets?
	boolean loading = false;
	// Current fetch task
	private TweetLoadTask fetchTask = null;
	/**
	 * Direction of the most recent load, true for newer; onResume reads it to restart an
	 * interrupted load the same way.
	 */
	private boolean lastLoadNewer = false;

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Twitter16146_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Twitter";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Parent class names of this activity
	 *
	 * @return String array with the parent class names
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true if this is a detail activity instead of a top-level
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the context menu of a tweet
	 *
	 * @param item     Menu item
	 * @return true, if the item was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The tweet's adapter position travels in the menu item's group id, which is why the share
		// branch rejects negative values before using it.
		int position = item.getGroupId();
		int itemId = item.getItemId();
		switch (itemId) {

			// Follow user
			case R.id.follow_user: {
				adapter.followUser(this, position, 1);
				return true;
			}

			// Share tweet
			case R.id.share: {
				if (position < 0) {
					return super.onContextItemSelected(item);
				}
				// Null when the position is out of range or the tweet has no text, so nothing is
				// started; with no app to handle the chooser the exception is swallowed.
				final Intent intent = createShareIntent(position);
				if (intent != null) {
					try {
						startActivity(intent);
					} catch (final ActivityNotFoundException ignored) {

					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Set the title
		this.setToolbarTitle(R.string.Twitter16146_activity_title);

		swipeRefreshLayout = findViewById(R.id.swipe_container);
		// -1 marks a theme id that has not been resolved yet.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources resources = getApplicationContext().getResources();
		if (resources != null) {
			// These reads run on every create, so a later instance resets the shared static
			// values.
			screenName = resources.getString(R.string.Twitter16146_screen_name);
			listName = resources.getString(R.string.Twitter16146_list_name);
			searchString = resources.getString(R.string.Twitter16146_search_string);
		}

		// Set up listadapter for the tweets
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());

		// Set the adapter to the recyclerview
		recyclerView.setAdapter(adapter);

		// Infinite scroll
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

				// Load older tweets when the end of the list is reached
				if (!loading) {
					// Example: 5 children visible, first visible at position 15 and 20 items in
					// total gives 20 >= 20, so older tweets load; the loading check above stops
					// repeated triggers while that fetch runs.
					if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) { // End of list
						loadOlder();
					}
				}
			}
		});

		// Set the onrefresh listener for the Swipe To Refresh widget
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshNewer();
				}
			});
		}

		// Load the initial tweets
		loadOlder();

		// Ads
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);

		// If tweets are still loading, show the spinner again
		if (loading) {
			showRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.refresh) {
			refreshNewer();
			return true;
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Besides hiding the spinner this cancels and nulls fetchTask while loading stays true;
		// onResume uses that pair to spot a load cut short by the pause.
		hideRefreshing();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load that onPause cancelled starts again.
		if (loading && fetchTask == null) {
			// Cleared first because refreshNewer and loadOlder do nothing while loading is true.
			loading = false;
			if (lastLoadNewer) {
				refreshNewer();
			} else {
				loadOlder();
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Sets the initial content view
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.twitter_main);
	}

	private void loadTweets(Paging params, boolean atTop) {
		lastLoadNewer = atTop;
		// The task gets the shared userCache and this activity as its listener, which receives the
		// result callbacks below.
		fetchTask = new TimelineFetchTask(userCache, Twitter16146.this, consumerKey, consumerSecret, accessToken, accessTokenSecret, params, atTop);
		fetchTask.execute(screenName);
	}

	private Intent createShareIntent(int position) {
		if (position < 0) return null;
		if (adapter == null || adapter.getItemCount() == 0) {
			return null;
		}
		Tweet tweet = null;
		// An out-of-range position is caught here and leaves tweet null, so the method returns
		// null instead of throwing.
		try {
			tweet = adapter.getItem(position);
		} catch (IndexOutOfBoundsException ignored) {}
		String shareText;
		if (tweet != null && (shareText = tweet.getText()) != null && !shareText.equals("")) {

			// Share the tweet text
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return null;
	}

	private void showRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
	}

	/**
	 * Returns a Paging whose max id is one below the bottom tweet's id, so that tweet is not
	 * fetched again; for a last id of 1000 the max id is 999. Returns null for an empty adapter or
	 * a bottom tweet without an id, which is the case for the first load from onCreate.
	 */
	private Paging getOlderPaging() {
		if (adapter != null) {
			// Find the id of the last tweet
			int endTweet = adapter.getItemCount() - 1;
			if (endTweet < 0) {
				return null;
			}
			try {
				if (endTweet < adapter.getItemCount()) {
					Tweet t = adapter.getItem(endTweet);
					if (t != null && t.hasId()) {

						Paging paging = new Paging();
						paging.setMaxId(t.getId() - 1L);
						return paging;

					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unlike the older variant this never returns null: with no usable top tweet the Paging is
	 * empty, and otherwise its since id is the top tweet's id, which onTweetsLoaded filters out of
	 * the result.
	 */
	private Paging getNewerPaging() {
		Paging paging = new Paging();
		if (adapter != null) {
			try {
				if (adapter.getItemCount() > 0) {
					Tweet t = adapter.getItem(0);
					if (t != null && t.hasId()) {

						paging.setSinceId(t.getId());
						return paging;

					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return paging;
	}

	/**
	 * Does nothing while any load, newer or older, is still running.
	 */
	final void refreshNewer() {
		if (!loading) {
			loading = true;
			showRefreshing();
			loadTweets(getNewerPaging(), true);
		}
	}

	final void loadOlder() {
		if (!loading) {
			loading = true;
			showRefreshing();
			loadTweets(getOlderPaging(), false);
		}
	}

	/**
	 * Provides the stored retry time for Rate-Limit Errors
	 *
	 * @return the stored retry time, or an empty string
	 */
	@Override
	public final String getRetryTime() {
		SharedPreferences sPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
		if (sPrefs != null) {
			// An empty string is returned when no retry time has been stored yet.
			return sPrefs.getString("RETRY_TIME", "");
		}
		return "";
	}

	@Override
	public final void setRetryTime(String time) {
		if (time != null) {
			SharedPreferences sPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
			if (sPrefs != null) {
				SharedPreferences.Editor editor = sPrefs.edit();
				if (editor != null) {
					editor.putString("RETRY_TIME", time);
					// commit writes synchronously, so the value is on disk before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(Date retryTime) {

		// Amount of time left to retry
		long timeLeft = retryTime.getTime() - System.currentTimeMillis();
		String message;

		// Show the minutes left, or the retry time itself
		if (timeLeft > 0) {
			// Integer division truncates, so 90,000 ms shows as 1 minute. Anything under a minute
			// is shown as 1.
			long minutes = timeLeft / (1000 * 60);
			if (minutes <= 0) minutes = 1;
			message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
		} else {
			// Once the retry time has passed, the message shows it as a 12-hour clock time in the
			// device's time zone instead of a count of minutes.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			message = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(retryTime));
		}
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if (toast != null) toast.show();

		hideRefreshing();
		// Cleared after hideRefreshing so the next scroll or refresh can start a new load.
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> result, HashMap<String, String> users, boolean atTop, Paging paging) {
		if (adapter != null && result != null) {
			if (atTop) {
				// Iterate backwards, skipping the tweet whose id equals the since id
				ListIterator<Tweet> li = result.listIterator(result.size());
				// addToTop places each tweet above the one added before it, so walking backwards
				// keeps the result's order; for a result [30, 20, 10] the adds run 10, 20, 30 and
				// the top reads 30, 20, 10. Tweets without an id, or any tweet when paging is
				// null, are not added on this path.
				while (li.hasPrevious()) {
					Tweet t = li.previous();
					if (t != null && t.hasId() && paging != null) {
						if (t.getId() != paging.getSinceId()) {
							adapter.addToTop(t);
						}
					}
				}
			} else {
				// Older pages are appended as they come, with no id or duplicate check.
				for (Tweet t : result) {
					adapter.addToBottom(t);
				}
			}
		}

		if (users != null) {
			for (Map.Entry<String, String> entry : users.entrySet()) {
				// Only keys not yet cached are added, so an existing entry keeps its first value.
				String cached = userCache.get(entry.getKey());
				if (cached == null) {
					userCache.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// Nulled before hideRefreshing so the finished task is not cancelled, and so onResume does
		// not read this as an interrupted load.
		fetchTask = null;

		hideRefreshing();
		loading = false;
	}

	@Override
	public final void showError(final String message) {

		// Shows the task's message as a long toast; the spinner and the loading flag are not
		// changed here.
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

		if (toast != null) {
			toast.show();
		}

	}

}
