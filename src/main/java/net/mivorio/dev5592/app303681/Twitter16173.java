/*
 * Shows a Twitter timeline in a scrolling list, fetching pages with a background TweetLoadTask and
 * reporting results back through the TweetLoadListener callbacks on this activity. A
 * pull-to-refresh gesture or the refresh menu item asks for tweets newer than the top item and
 * puts them at the top; reaching the end of the list asks for tweets older than the bottom item
 * and puts them at the bottom. The isLoading flag and currentTask field together allow only one
 * fetch at a time: refresh or loadOlder set them, and onTweetsLoaded or onRateLimited clear them.
 * onPause cancels a running fetch and onResume starts the same kind of fetch again. A context menu
 * on a tweet can share its text or follow its user.
 */
package net.mivorio.dev5592.app303681;

import android.content.ActivityNotFoundException;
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

public class Twitter16173 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

	// set from string resources in onCreate
	private static String screenName = "";
	/**
	 * All three are static, so every instance of this activity shares them and the last onCreate
	 * wins; only screenName is passed on to the fetch task here.
	 */
	private static String listName = "";
	private static String searchString = "";

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	int themeResId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;

	/**
	 * Passed into every TimelineFetchTask and filled from onTweetsLoaded; it is a concurrent map
	 * because the task and the UI thread both reach it.
	 */
	private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);
	private final int placeholder = 0;
	private MenuItem refreshMenuItem;
	private SwipeRefreshLayout swipeRefreshLayout;
	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";

	private Toast toast = null;

	private boolean hasDetail = false;

	private boolean isPaused = false;

	/**
	 * Starts with no fetch running, which refresh and loadOlder need in order to begin one.
	 */
	public Twitter16173() {
		isLoading = false;
		currentTask = null;
	}

	/**
	 * Returns null, so nothing is shown, when the position is negative, the list is empty, getItem
	 * throws for an out-of-range position, or the tweet has no text; otherwise it wraps a
	 * plain-text send intent in a chooser.
	 */
	private Intent buildShareIntent(final int position) {
		if (position < 0 || adapter == null || adapter.getItemCount() == 0) {
			return null;
		}

		final Intent intent = new Intent(Intent.ACTION_SEND);

		Tweet tweet;
		try {
			tweet = adapter.getItem(position);
		} catch (IndexOutOfBoundsException ex) {
			tweet = null;
		}

		if (tweet == null) {
			return null;
		}
		String status = tweet.getText();
		if (status == null || status.equals("")) {
			return null;
		}

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, status);
		return Intent.createChooser(intent, getString(R.string.share_using));
	}

	/**
	 * Remembers the direction so onResume can repeat the same kind of fetch if onPause cancels it;
	 * the task is keyed by screenName.
	 */
	private void fetchTweets(Paging paging, boolean isNewer) {
		lastLoadNewer = isNewer;
		currentTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, isNewer);
		currentTask.execute(screenName);
	}

	private void showLoading() {
		if(swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(true);
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Besides clearing the spinners, this cancels and drops any running task, so calling it before
	 * currentTask is cleared would abort a live fetch.
	 */
	private void hideLoading() {
		if(swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(false);
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	/**
	 * Returns null for an empty list, and also when the last tweet has no id. For example, if the
	 * bottom tweet has id 1000, maxId becomes 999.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;
		int oldestPosition;

		if (adapter != null) {
			oldestPosition = adapter.getItemCount() - 1; // base zero
			if (oldestPosition < 0) {
				// there is no oldest position
				return null;
			}

			try {
				if (oldestPosition < adapter.getItemCount()) {
					Tweet tweet = adapter.getItem(oldestPosition);
					if (tweet != null && tweet.hasId()) {
						paging = new Paging();
						// - 1 since this we already have this max tweet and we want to avoid
						// including it in the current list.
						paging.setMaxId(tweet.getId() - 1);
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		}
		return paging;
	}

	/**
	 * Always returns a Paging object; with an empty list or a top tweet without an id no sinceId
	 * is set. onTweetsLoaded drops the tweet whose id equals sinceId.
	 */
	private Paging getNewerPaging() {
		Paging paging = new Paging();
		if (adapter != null) {
			try {
				if (adapter.getItemCount() > 0) {
					Tweet tweet = adapter.getItem(0); // newest is in position 0
					if (tweet != null && tweet.hasId()) {
						paging.setSinceId(tweet.getId());
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.printStackTrace();
			}
		}
		return paging;
	}

	/**
	 * Stays true from the start of a fetch until a load or rate-limit callback arrives, including
	 * across onPause, which is how onResume spots a cancelled fetch.
	 */
	boolean isLoading;
	private TweetLoadTask currentTask;
	private boolean lastLoadNewer = false;

	/**
	 * Called from the swipe gesture and the refresh menu item; it does nothing while any fetch,
	 * older or newer, is running.
	 */
	final void refresh() {
		if(!isLoading) {
			// only one load at a time
			isLoading = true;
			showLoading();
			fetchTweets(getNewerPaging(), true);
		}
	}

	final void loadOlder() {
		if(!isLoading) {
			// only one load at a time
			isLoading = true;
			showLoading();
			fetchTweets(getOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime() {
		String retryStr = "";
		// Holds the retry time as a string under RETRY_TIME and returns an empty string when none
		// has been stored.
		final SharedPreferences sp = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
		if(sp != null){
			retryStr = sp.getString("RETRY_TIME", "");
		}
		return retryStr;
	}

	@Override
	public final void setRetryTime(final String value) {
		if(value != null) {
			final SharedPreferences sp = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
			if(sp != null) {
				final SharedPreferences.Editor editor = sp.edit();
				if(editor != null) {
					editor.putString("RETRY_TIME", value);
					// commit writes synchronously on the calling thread; a null value is ignored,
					// so an earlier stored time stays.
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(final Date retryTime){
		String errStr = "";
		long deltaMsec;

		// A retryTime in the future gives a positive delta and a minutes message; a time that is
		// now or already past falls through to showing the clock time.
		deltaMsec = retryTime.getTime() - System.currentTimeMillis();
		// Set "try again at" time according to current time.
		if (deltaMsec > 0L ) {
			// Integer division truncates and anything under a minute shows as 1, e.g. 90 s gives 1
			// and 5 s gives 1. retryTime must not be null.
			long minutes = deltaMsec / (60L * 1000L);
			if (minutes <= 0L) {
				minutes = 1L;
			}
			errStr = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
		} else {
			// Twelve-hour clock time with an AM/PM marker in the device time zone, for example
			// 03:15:42 PM.
			final SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm:ss aa");
			simpleDate.setTimeZone(TimeZone.getDefault());
			errStr = getString(R.string.twitter_rate_limit_exceeded_time, simpleDate.format(retryTime));
		}
		showError(errStr);
		// Also cancels currentTask if it is still set, then frees the flag so another fetch may
		// start.
		hideLoading();
		isLoading = false;
	}

	@Override
	public final void onTweetsLoaded(final List<Tweet> tweetList, final HashMap<String, String> users,
									 boolean isNewer, Paging paging) {
		final ListIterator<Tweet> tweetListIterator;
		Tweet tweet;

		if (adapter != null && tweetList != null) {
			if(isNewer) {
				// The list is walked from its end and each tweet is pushed onto the top, so the
				// list's first element ends at position 0; for example, [C, B, A] adds A, then B
				// above it, then C on top.
				tweetListIterator = tweetList.listIterator(tweetList.size());

				// Stops us showing duplicates when refreshing.
				while (tweetListIterator.hasPrevious()) {
					tweet = tweetListIterator.previous();
					if (tweet != null && tweet.hasId()) {
						// With a null paging, no newer tweets are added at all. Tweets with a null
						// entry or without an id are skipped as well.
						if (paging != null && tweet.getId() != paging.getSinceId()) {
							adapter.addToTop(tweet);
						}
					}
				}
			} else {
				// Older tweets are appended in the order given, with no id or null check.
				for (Tweet t : tweetList) {
					adapter.addToBottom(t);
				}
			}
		}
		if (users != null) {
			for (Map.Entry<String, String> e : users.entrySet()) {
				// The first URL stored for a key is kept and later values for it are ignored.
				if(userCache.get(e.getKey()) == null) {
					userCache.put(e.getKey(), e.getValue());
				}
			}
		}
		// Cleared before hideLoading so that the finished task is not cancelled.
		currentTask = null;
		hideLoading();
		isLoading = false;
	}

	@Override
	public final void showError(final String message) {
		final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		if(toast != null)
			toast.show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter16173_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return hasDetail;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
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
	public boolean onContextItemSelected(final MenuItem item) {
		// The tweet's list position travels in the menu item's group id.
		final int position = item.getGroupId();
		switch (item.getItemId()) {
			case R.id.share:
				if (position < 0) {
					return super.onContextItemSelected(item);
				}
				final Intent intent = buildShareIntent(position);
				if (intent != null) {
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						// give up silently
					}
				}
				// The item counts as handled even when no share intent could be built.
				return true;
			case R.id.follow_user:
				// A negative position is passed through here unchanged, unlike in the share case.
				adapter.followUser(this, position, 1);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter16173_activity_title);

		swipeRefreshLayout =  findViewById(R.id.swipe_container);

		// Minus one means no theme has been looked up yet.
		if (themeResId == -1) {
			this.themeResId = ThemeHelper.getThemeId(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources res = getApplicationContext().getResources();
		if(res != null) {
			screenName = res.getString(R.string.Twitter16173_screen_name);
			listName = res.getString(R.string.Twitter16173_list_name);
			searchString = res.getString(R.string.Twitter16173_search_string);
		}

		adapter = new TweetAdapter(this, new ArrayList<Tweet>());

		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

				// Loads older tweets when the last child reaches the end, for example 5 visible
				// children starting at index 15 with 20 items in total gives 20 >= 20.
				if (!isLoading)
				{
					if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
					{
						loadOlder();
					}
				}
			}
		});

		if(swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(
					new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							refresh();
						}
					}
			);
		}

		// The first page is fetched through the older path; with an empty list getOlderPaging
		// gives null, so no maxId limit is set.
		loadOlder();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.twitter_list_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be built after a fetch has already started, so the action view is expanded
		// here to match.
		if(isLoading) {
			showLoading();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.refresh:
				refresh();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This cancels the fetch but leaves isLoading true, which onResume uses to restart it.
		hideLoading();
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
		if (isLoading && currentTask == null) {
			// Must be reset first, since refresh and loadOlder do nothing while it is true.
			isLoading = false;
			if (lastLoadNewer) {
				refresh();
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.twitter_main);
	}
}
