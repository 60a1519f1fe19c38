/*
 * Displays a timeline in a RecyclerView through a TweetAdapter. Newer tweets load on
 * pull-to-refresh or the refresh menu item, and older ones load when the list is scrolled to its
 * end. refresh and loadOlder build a Paging from the tweets already shown and start a
 * TimelineFetchTask, which answers through onTweetsLoaded, onRateLimited or showError. The loading
 * flag lets one fetch run at a time, and currentTask holds the running task so hideLoading can
 * cancel it. onPause cancels the task but leaves loading set, so onResume restarts the same kind
 * of load according to lastLoadNewer.
 */
package net.mivorio.dev5592.app303681;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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

// Shows a Twitter timeline in a RecyclerView, with pull-to-refresh for newer tweets
// and loading of older tweets when the list is scrolled to the end.

public class Twitter17322 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
	/**
	 * Resolved through ThemeHelper in onCreate only while it still holds -1.
	 */
	int themeId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;
	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * These three are static, so every instance of this activity shares them; onCreate overwrites
	 * them from string resources, and screenName is what each fetch task is executed with.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";

	/**
	 * Handed to every fetch task; onTweetsLoaded adds the map entries that come back with each
	 * batch but never replaces a key already present.
	 */
	private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);
	private final int initialPage = 0;
	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";
	private Toast toast = null;
	private boolean rateLimited = false;
	private boolean initialized = false;
	/**
	 * Package-private and read by the scroll listener, which starts loadOlder only while this is
	 * false.
	 */
	boolean loading = false;
	/**
	 * Set by loadTweets and cleared either by onTweetsLoaded or by hideLoading after cancelling;
	 * onResume treats loading with no task as a load that was interrupted.
	 */
	private TweetLoadTask currentTask = null;
	/**
	 * Remembers the direction of the last fetch so onResume can restart it with refresh or
	 * loadOlder.
	 */
	private boolean lastLoadNewer = false;

	private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected boolean isDetailActivity() {return false;}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);}

	@Override
	protected boolean isParentReachable() {return parentHelper.isParentReachable(this, "material");}

	@Override
	protected void setContentView() {setContentView(R.layout.twitter_main);}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter17322_activity_title);}

	@Override
	protected String getActivityTypeForAnalytics() {return "Twitter";}

	/**
	 * Returns null when the position is negative, the adapter is missing or empty, the index is
	 * out of range, or the tweet text is null or empty; otherwise it wraps a plain-text send
	 * intent in a chooser.
	 */
	private Intent createShareIntent(int itemNo) {
		if (itemNo < 0) return null;
		if (adapter == null) return null;
		if (adapter.getItemCount() == 0) return null;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Tweet tweet = null;

		try {
			tweet = adapter.getItem(itemNo);
		} catch (IndexOutOfBoundsException ignored) {}

		if (tweet == null) return null;

		String postText = tweet.getText();

		if (postText != null && !postText.equals("")) {
			shareIntent.setType("text/plain"); //set the type
			shareIntent.putExtra(Intent.EXTRA_TEXT, postText);

			// Create intent to show the chooser dialog
			return Intent.createChooser(shareIntent, getString(R.string.share_using));
		}
		return null;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The context menu carries the adapter position of the tweet in the group id, and both
		// actions use it as that position.
		int groupId = item.getGroupId();

		switch (item.getItemId()) {
			case R.id.share: {
				// A negative position is not handled here, so the event falls through to the
				// superclass.
				if (groupId >= 0) {
					Intent shareIntent = createShareIntent(groupId);
					if (shareIntent != null) {
						try {
							// Starting the chooser can still throw if no activity resolves, and
							// that failure is swallowed.
							this.startActivity(shareIntent);
						} catch (ActivityNotFoundException ignored) {}
					}
					return true;
				}
				break;
			}
			case R.id.follow_user: {
				adapter.followUser(this, groupId, 1);
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter17322_activity_title);

		swipeRefresh = findViewById(R.id.swipe_container);

		// The -1 check keeps a theme id already set from being looked up again.
		if (themeId == -1) themeId = ThemeHelper.getThemeId(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources res = getApplicationContext().getResources();

		if (res != null) {
			screenName = res.getString(R.string.Twitter17322_screen_name);
			listName = res.getString(R.string.Twitter17322_list_name);
			searchString = res.getString(R.string.Twitter17322_search_string);
		}

		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Loads older tweets once the last item is on screen: with 5 children visible,
				// first visible position 15 and 20 items, 5 + 15 >= 20 triggers loadOlder.
				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

				if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
					loadOlder();
				}
			}
		});

		if (swipeRefresh != null) {
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});
		}

		// The adapter is still empty here, so getOlderPaging returns null and the first fetch runs
		// without paging.
		loadOlder();

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a fetch has already started, so the refresh item is expanded
		// here to match the running load.
		if (loading) showLoading();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.refresh: {
				refresh();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any running task but leaves loading true, which is how onResume knows a load was
		// interrupted.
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
		if (loading && currentTask == null) {
			loading = false;
			if (lastLoadNewer) {
				refresh();
			} else {
				loadOlder();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void loadTweets(Paging paging, boolean newer) {
			lastLoadNewer = newer;
			currentTask = new TimelineFetchTask(userCache, this, consumerKey,
				consumerSecret, accessToken, accessTokenSecret, paging, newer);
			// The newer flag is passed on to the task and returned in onTweetsLoaded to pick the
			// insert side.
			currentTask.execute(screenName);
	}

	/**
	 * Shows the swipe spinner and expands the refresh menu item's action view; either view may be
	 * absent, so each is null-checked.
	 */
	private void showLoading() {
		if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
		if (refreshItem != null) MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Besides stopping the indicators, this cancels and drops the running task, so callers that
	 * want a finished task kept must clear currentTask first.
	 */
	private void hideLoading() {
		if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	/**
	 * Asks for tweets strictly older than the last one shown: if the bottom tweet has id 1000,
	 * maxId becomes 999, so that tweet is not fetched again. Returns null when the list is empty
	 * or the last tweet has no id.
	 */
	private Paging getOlderPaging() {
		Paging paging = null;

		if (adapter != null) {
			int position = adapter.getItemCount() - 1;
			if(position >= 0){
				try {
					if(position < adapter.getItemCount()){
						Tweet lastTweet = adapter.getItem(position);

						if (lastTweet != null && lastTweet.hasId()) {
							paging = new Paging();
							paging.setMaxId(lastTweet.getId() - 1);
						}
					}
				} catch (ArrayIndexOutOfBoundsException ex){
					ex.printStackTrace();
				}
			}
		}

		return paging;
	}

	/**
	 * Always returns a Paging; it carries a sinceId equal to the top tweet's id only when such a
	 * tweet exists, so an empty list gets a Paging with no bounds.
	 */
	private Paging getNewerPaging() {
		Paging paging = new Paging();

		if (adapter != null && adapter.getItemCount() > 0) {
			try {
				Tweet mostRecent = adapter.getItem(0);

				if (mostRecent != null && mostRecent.hasId()) {
					paging.setSinceId(mostRecent.getId());
				}
			} catch (ArrayIndexOutOfBoundsException ex){
				ex.printStackTrace();
			}
		}

		return paging;
	}

	final void refresh() {
		// The loading flag allows one fetch at a time; it is cleared only in onTweetsLoaded and
		// onRateLimited.
		if (!loading) {
			loading = true;
			showLoading();
			loadTweets(getNewerPaging(), true);
		}
	}

	/**
	 * Shares the loading guard with refresh, so a scroll-triggered load is ignored while a refresh
	 * runs and the other way round.
	 */
	final void loadOlder() {
		if (!loading) {
			loading = true;
			showLoading();
			loadTweets(getOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime() {
		SharedPreferences sharedPreferences = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		String retryTime = "";

		if (sharedPreferences != null) {
			retryTime = sharedPreferences.getString("RETRY_TIME", "");
		}

		return retryTime;
	}

	@Override
	public final void setRetryTime(String retryTime) {
		// A null value is ignored, so any earlier stored retry time stays in place; commit writes
		// synchronously.
		if (retryTime != null) {
			SharedPreferences sharedPreferences = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putString("RETRY_TIME", retryTime);
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(Date resumeDate) {
		String message;
		// A resume time already in the past gives a zero or negative wait, and the message then
		// shows the resume time as a 12-hour clock time with AM/PM instead of minutes.
		long waitTime = resumeDate.getTime() - System.currentTimeMillis();

		if (waitTime > 0) {
			// Integer division rounds down and the result is kept at least 1, so 30,000 ms and
			// 90,000 ms both show one minute.
			long waitMinutes = waitTime / DateUtils.MINUTE_IN_MILLIS;
			if (waitMinutes <= 0) waitMinutes = 1;

			message = getString(R.string.twitter_rate_limit_exceeded_minutes, waitMinutes);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			String dateString = sdf.format(resumeDate);
			message = getString(R.string.twitter_rate_limit_exceeded_time, dateString);
		}

		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

		if (toast != null) {
			toast.show();
		}

		// Clearing loading after hideLoading lets the next refresh or scroll start a new fetch.
		hideLoading();
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users,
			boolean newer, Paging paging) {
		if (adapter != null && tweets != null) {
			if (newer) {
				// Walking the batch from its end and calling addToTop for each keeps the batch
				// order at the top; for a batch 30, 29, 28 the adds go 28, 29, 30, so 30 ends up
				// first.
				ListIterator<Tweet> it = tweets.listIterator(tweets.size());

				while (it.hasPrevious()) {
					Tweet tweet = it.previous();
					if (tweet != null && tweet.hasId()) {
						// Because sinceId is the id of the tweet already at the top, a batch entry
						// with that same id is skipped so it is not shown twice; when paging is
						// null nothing from the batch is added.
						if (paging != null && tweet.getId() != paging.getSinceId()) {
							adapter.addToTop(tweet);
						}
					}
				}
			} else {
				// Older batches are appended in the order received, so the list keeps growing
				// downward.
				for (Tweet tweet : tweets) {
					adapter.addToBottom(tweet);
				}
			}
		}

		if (users != null) {
			for (Map.Entry<String, String> entry : users.entrySet()) {
				if (userCache.get(entry.getKey()) ==  null){
					userCache.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// currentTask is nulled before hideLoading so the finished task is not cancelled, and
		// onResume will not see an interrupted load.
		currentTask = null;
		hideLoading();
		loading = false;
	}

	@Override
	public final void showError(String error) {
		// Only shows the message; loading and the indicators are left as they are.
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);

		if (toast != null) {
			toast.show();
		}
	}
}
