/*
 * Shows a Twitter timeline in a RecyclerView: onCreate builds the list and starts the first load,
 * scrolling to the end loads older tweets and swipe-to-refresh or the refresh menu item loads
 * newer ones. Each load goes through fetchTweets, which starts a TimelineFetchTask that reports
 * back through onTweetsLoaded, onRateLimited or showError. The loading flag lets only one load run
 * at a time, and it stays set until a result or rate-limit callback clears it. onPause cancels the
 * running task but leaves loading set, so onResume can start the same kind of load again.
 */
package net.mivorio.dev5592.app303681;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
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
 * Activity displaying a Twitter timeline in a list.
 * 
 * <p>
 * Tweets are fetched by the {@link TimelineFetchTask} AsyncTask.
 */
public class Twitter16168 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
	
	private final int startPage = 0;
	/**
	 * Static, so every instance shares these values; onCreate overwrites them from string
	 * resources, and screenName is the argument each fetch task is executed with.
	 */
	private static String screenName = "", listName = "", searchString = "";
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private SwipeRefreshLayout swipeRefreshLayout;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;

	private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);
	/**
	 * -1 means no theme has been looked up yet, so onCreate asks ThemeHelper only while this still
	 * holds -1.
	 */
	int styleResId = -1;

	private MenuItem refreshMenuItem;

	private String consumerKey = "";
	private String consumerSecret = "";
	private String accessToken = "";
	private String accessTokenSecret = "";
	private Toast toast = null;
	/**
	 * Remembers whether the last load fetched newer (true) or older tweets, so onResume can
	 * restart the same kind of load.
	 */
	private boolean pendingRefresh = false;
	private boolean pendingLoad = false;
	boolean loading = false;
	private TweetLoadTask loadTask = null;
	private boolean lastLoadNewer = false;

	public Twitter16168() {
		super();

		consumerKey = "YOUR_CONSUMER_KEY";
		consumerSecret = "YOUR_CONSUMER_SECRET";
	}

	/**
	 * Returns null for a negative position, an empty or missing adapter, a position with no tweet,
	 * or a tweet with null or empty text; otherwise it returns a chooser wrapping a plain-text
	 * send intent.
	 */
	private Intent createShareIntent(int position) {
		if (position < 0 || adapter == null || adapter.getItemCount() == 0) { return null; }
		final Intent intent = new Intent(Intent.ACTION_SEND);
		Tweet tweet = null;
		try {
			tweet = adapter.getItem(position);
		} catch (IndexOutOfBoundsException e) {
		}

		if (tweet != null) {
			String body = tweet.getText();
			if (body != null && !body.equals("")) {
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, body);
				return Intent.createChooser(intent, getString(R.string.share_using));
			}
		}

		return null;
	}
	
	private void fetchTweets(Paging paging, boolean prepend) {
		// Recorded before the task starts, so onResume knows which kind of load to restart if
		// onPause cancels this task.
		lastLoadNewer = prepend;
		loadTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret,
				accessToken, accessTokenSecret, paging, prepend);
		loadTask.execute(screenName);
	}

	private void showLoading() {
		if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	private void hideLoading() {
		if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Cancelling here also stops a task that is still running, which is how onPause and
		// onRateLimited end a load early.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Returns null when the list is empty or the last tweet has no id, so the first load asks for
	 * the newest page. Example: if the bottom tweet has id 500, maxId becomes 499, so that tweet
	 * is not fetched again.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;
		if (adapter != null) {
			int index = adapter.getItemCount() -1;
			if (index >= 0 && index < adapter.getItemCount()) {
				try {
					final Tweet tweet = adapter.getItem(index);
					if (tweet != null && tweet.hasId()) {
						paging = new Paging();
						paging.setMaxId(tweet.getId() - 1);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}

		return paging;
	}

	/**
	 * Unlike getOlderPaging, this never returns null; with an empty list or no id on the top
	 * tweet, the Paging carries no sinceId.
	 */
	private Paging getNewerPaging() {
		Paging paging = new Paging();
		if (adapter != null && adapter.getItemCount() > 0) {
			try {
				final Tweet tweet = adapter.getItem(0);
				if (tweet != null && tweet.hasId()) {
					paging.setSinceId(tweet.getId());
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		return paging;
	}

	final void refreshTweets() {
		// A second request while a load runs is dropped rather than queued.
		if (loading) {
			return;
		}
		loading = true;
		showLoading();
		fetchTweets(getNewerPaging(), true);
	}

	final void loadMoreTweets() {
		if (loading) {
			return;
		}
		loading = true;
		showLoading();
		fetchTweets(getOlderPaging(), false);
	}

	@Override
	public final String getRetryTime() {
		// Returns an empty string when no retry time has been saved yet.
		SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		return prefs != null ? prefs.getString("RETRY_TIME", "") : "";
	}

	@Override
	public final void setRetryTime(String retryTime) {
		if (retryTime != null) {
			SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
			if (prefs == null) return;
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) return;
			editor.putString("RETRY_TIME", retryTime);
			// commit writes synchronously, so the value is stored before this method returns.
			editor.commit();
		}
	}

	@Override
	public final void onRateLimited(Date retryTime) {
		String msg = "";

		final long now = System.currentTimeMillis();
		// Milliseconds left until the retry time; zero or negative means that time has already
		// come.
		final long retryAt = retryTime.getTime() - now;

		if (retryAt > 0) {
			// Anything under a minute is shown as 1 minute. For example, 30,000 ms gives 0, which
			// becomes 1, and 150,000 ms gives 2.
			long min = retryAt / (60 * 1000);
			if (min <= 0) {
				min = 1;
			}
			msg = getString(R.string.twitter_rate_limit_exceeded_minutes, min);
		} else {
			// The clock time is shown when the retry time has come or passed.
			final SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss aa");
			df.setTimeZone(TimeZone.getDefault());
			msg = getString(R.string.twitter_rate_limit_exceeded_time, df.format(retryTime));
		}

		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
		// Cancels any task still running and clears the loading state, so a later refresh or
		// scroll can start a new load.
		hideLoading();
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users,
			boolean prepend, Paging paging) {

		// Tweets are only added when both the adapter and the list exist, but the user cache and
		// loading state are updated in every case.
		if (adapter != null && tweets != null) {
			if (prepend) {
				// Walking from the last tweet back to the first means that, with each one placed
				// on top, the first tweet of the fetched list ends up highest. A tweet whose id
				// equals the sinceId is skipped because it is already shown. Nothing is added on
				// this path when paging is null.
				final ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
				while (iter.hasPrevious()) {
					final Tweet tweet = iter.previous();
					if (tweet != null && tweet.hasId() && paging != null
							&& tweet.getId() != paging.getSinceId()) {
						adapter.addToTop(tweet);
					}
				}
			}
			else {
				for (final Tweet tweet: tweets) {
					adapter.addToBottom(tweet);
				}
			}
		}

		if (users != null) {
			for (Map.Entry<String, String> entry: users.entrySet()) {
				// if current key has not been encountered before
				final String cached = userCache.get(entry.getKey());
				if (cached == null) {
					// Only new keys are stored, so the first value seen for a user is kept and
					// later values for that key are ignored.
					userCache.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// Cleared before hideLoading so the task that has just finished is not cancelled.
		loadTask = null;
		hideLoading();
		loading = false;
	}

	@Override
	public final void showError(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter16168_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Twitter";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		 return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The adapter's position for the tweet travels in the menu item's group id.
		final int position = item.getGroupId();

		switch (item.getItemId()) {
			case R.id.follow_user:
				// The position is passed on without the range check that the share branch applies.
				adapter.followUser(this, position, 1);
				handled = true;
				break;
			case R.id.share:
				// A negative position leaves the item unhandled, so it falls through to the
				// superclass.
				if (position >= 0) {
					final Intent shareIntent = createShareIntent(position);
					if (shareIntent != null) {
						try {
							// An ActivityNotFoundException is caught and ignored, so having no app
							// to share with does not crash the activity.
							startActivity(shareIntent);
						} catch (ActivityNotFoundException ex) {
						}
					}
					handled = true;
				}
				break;
			default:
				break;
		}

		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Twitter16168_activity_title);

		swipeRefreshLayout = findViewById(R.id.swipe_container);

		// Only the first onCreate of an instance looks up the theme, because the field keeps its
		// value after that.
		if (styleResId == -1) {
			styleResId = ThemeHelper.getThemeId(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		final Resources r = getApplicationContext().getResources();
		if (r != null) {
			screenName = r.getString(R.string.Twitter16168_screen_name);
			listName = r.getString(R.string.Twitter16168_list_name);
			searchString = r.getString(R.string.Twitter16168_search_string);
		}
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				final int visibleItemCount = layoutManager.getChildCount();
				final int totalItemCount = layoutManager.getItemCount();
				final int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
				// Example: 5 visible rows, first visible at position 15 and 20 items gives 20 >=
				// 20, so older tweets load. With an empty list the first position is -1, so 0 + -1
				// >= 0 is false and no load starts here.
				if (!loading && ((visibleItemCount + pastVisibleItems) >= totalItemCount)) {
					loadMoreTweets();
				}
			}
		});

		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					refreshTweets();
				}
			});
		}

		// The adapter is still empty here, so getOlderPaging returns null and this fetches the
		// first page of the timeline.
		loadMoreTweets();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
				AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inf = getMenuInflater();

		inf.inflate(R.menu.twitter_list_options_menu, menu);

		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be built after the load started in onCreate, so the refresh item is
		// expanded again to match a load that is still running.
		if (loading) showLoading();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
				AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				refreshTweets();
				result = true;
				break;
			default:
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels the running task but leaves loading set to true, which is the state onResume
		// checks for.
		hideLoading();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load that onPause cancelled starts again.
		if (loading && loadTask == null) {
			loading = false;
			if (lastLoadNewer) {
				refreshTweets();
			} else {
				loadMoreTweets();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.twitter_main);
	}
}
