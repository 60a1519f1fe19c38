/*
 * Shows a Twitter timeline in a scrolling list. It loads older tweets when the user scrolls to the
 * bottom, and newer ones on a swipe or from the refresh menu item. refresh and loadMore build a
 * Paging from the first or last tweet in the adapter and start a TimelineFetchTask, which reports
 * back through onTweetsLoaded, onRateLimited or showError. The loading flag allows one fetch at a
 * time and is cleared by the first two of those callbacks. fetchTask and lastLoadNewer let
 * onResume restart a fetch that onPause cancelled, and user entries returned with tweets are
 * merged into a concurrent cache that is handed to each task.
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

public class Twitter20707 extends
		MivorioActivity implements TweetLoadTask.TweetLoadListener {
	/**
	 * -1 means no theme has been resolved yet; onCreate replaces it with ThemeHelper's id.
	 */
	int themeId = -1;
	/**
	 * Static, so every instance shares it; onCreate overwrites it from resources, and it is the
	 * argument each fetch task is executed with.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";
	protected TweetAdapter adapter;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Maps user keys to values that arrive with loaded tweets; the same map is passed into every
	 * TimelineFetchTask, hence the concurrent type.
	 */
	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(20);
	private final int startOffset = 0;
	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";
	private static ActivityHelper activityHelper = new ActivityHelper();
	private Toast toast = null;
	private boolean paused = false;
	private boolean destroyed = false;
	/**
	 * True from the moment a fetch starts until onTweetsLoaded or onRateLimited clears it;
	 * refresh, loadMore and the scroll listener do nothing while it is set.
	 */
	boolean loading = false;
	/**
	 * Null when no task is running or after hideProgress cancelled it; onResume uses a null task
	 * together with loading to detect a cancelled fetch.
	 */
	private TweetLoadTask fetchTask = null;
	/**
	 * Records whether the last fetch was for newer tweets, so onResume restarts the same kind of
	 * fetch.
	 */
	private boolean lastLoadNewer = false;

	public Twitter20707() {
	}

	/**
	 * Builds a chooser intent that shares the text of the tweet at the given position.
	 *
	 * @param currentSelectedItem The adapter position of the tweet to share
	 * @return A chooser Intent, or null if there is nothing to share
	 */
	private Intent createShareIntent(final int currentSelectedItem) {
		// Returns null, rather than an intent, for a negative position, a missing adapter, an
		// empty list, a position the adapter rejects, or a tweet with null or empty text.
		if (currentSelectedItem < 0) return null;
		if (adapter != null) {
			if (adapter.getItemCount() == 0) return null;
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			Tweet t = null;
			try {
				t = adapter.getItem(currentSelectedItem);
			} catch (IndexOutOfBoundsException ex) {
				// we don't care
			}
			if (t != null) {
				final String text = t.getText();
				if (text != null && !text.equals("")) {
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					return Intent.createChooser(shareIntent,
							getString(R.string.share_using));
				}
			}
		}
		return null;
	}

	/**
	 * Remembers the direction before starting the task, so a later onResume can repeat it.
	 */
	private void fetchTweets(final Paging paging, final boolean fromStart) {
		lastLoadNewer = fromStart;
		fetchTask = new TimelineFetchTask(cache,
				this, consumerKey, consumerSecret, accessToken,
				accessTokenSecret, paging, fromStart);
		fetchTask.execute(screenName);
	}

	private void showProgress() {
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(true);
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	private void hideProgress() {
		if (swipeRefreshLayout != null)
			swipeRefreshLayout.setRefreshing(false);
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// Cancelling here stops an in-flight fetch when progress is hidden from onPause or
		// onRateLimited; onTweetsLoaded nulls fetchTask first, so a finished task is not
		// cancelled.
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
	}

	/**
	 * Returns null when the list is empty or the last tweet has no id, as on the first load from
	 * onCreate.
	 */
	private Paging buildOlderPaging() {
		Paging result = null;
		if (adapter != null) {
			// find the last tweet in the list
			final int lastIndex = adapter.getItemCount() - 1;
			if (lastIndex >= 0) {
				try {
					if (lastIndex < adapter.getItemCount()) {
						final Tweet t = adapter.getItem(lastIndex);
						if (t != null && t.hasId()) {
							result = new Paging();
							// Subtracting one excludes the last shown tweet from the next page:
							// with a last id of 500 the request asks for ids up to 499.
							result.setMaxId(t.getId() - 1);
							return result;
						}
					}
				} catch (final ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	private Paging buildNewerPaging() {
		// Always returns a Paging; with an empty list or an id-less first tweet it carries no
		// since id.
		final Paging newPaging = new Paging();
		// get ID for the first tweet in the list
		try {
			if (adapter != null && adapter.getItemCount() > 0) {
				final Tweet firstTweet = adapter.getItem(0);
				if (firstTweet != null && firstTweet.hasId()) {
					newPaging.setSinceId(firstTweet.getId());
				}
			}
		} catch (final ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return newPaging;
	}

	/**
	 * Takes the first tweet's id as the lower bound, so only tweets after the top of the list are
	 * requested.
	 */
	final void refresh() {
		if (!loading) {
			loading = true;
			showProgress();
			fetchTweets(buildNewerPaging(), true);
		}
	}

	final void loadMore() {
		if (!loading) {
			loading = true;
			showProgress();
			fetchTweets(buildOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime() {
		String result = "";
		// The retry time lives in private preferences under RETRY_TIME, and an empty string means
		// none has been stored.
		SharedPreferences sharedPrefs = getSharedPreferences("TWITTER_PREFS",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			result = sharedPrefs.getString("RETRY_TIME", "");
		}
		return result;
	}

	@Override
	public final void setRetryTime(final String retryTime) {
		// A null value is ignored, so the stored time is kept; commit writes synchronously.
		if (retryTime != null) {
			SharedPreferences sharedPrefs = getSharedPreferences("TWITTER_PREFS",
					Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor edit = sharedPrefs.edit();
				if (edit != null) {
					edit.putString("RETRY_TIME", retryTime);
					edit.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(final Date retryTime) {
		String toastText = "";
		final long timeDiff = retryTime.getTime() - System.currentTimeMillis();
		// The clock time is shown when the retry time has come or passed.
		if (timeDiff > 0) {
			// Integer division truncates, so 90 seconds shows as 1 minute. Anything under a
			// minute is shown as 1.
			final long minutesTillRetry = timeDiff / (1000 * 60);
			toastText = getString(R.string.twitter_rate_limit_exceeded_minutes,
					(minutesTillRetry > 0) ? minutesTillRetry : 1);
		} else {
			// Twelve-hour clock with an AM/PM marker, in the device's default zone.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			toastText = getString(R.string.twitter_rate_limit_exceeded_time,
					sdf.format(retryTime));
		}

		final Toast toast = Toast.makeText(Twitter20707.this, toastText,
				Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
		// Clears the progress indicator and cancels the task, then allows new fetches.
		hideProgress();
		loading = false;
	}

	@Override
	public final void onTweetsLoaded(final List<Tweet> tweets,
									 final HashMap<String, String> users, final boolean fromStart,
									 final Paging paging) {
		if (adapter != null && tweets != null) {
			if (fromStart) {
				// in order to set them in the right order on the top, we need
				// to iterate the list in reverse order
				final ListIterator<Tweet> li = tweets.listIterator(tweets.size());
				while (li.hasPrevious()) {
					final Tweet t = li.previous();
					if (t != null) {
						// skip the tweet the paging started from
						if (t.hasId() && paging != null
								&& t.getId() != paging.getSinceId()) {
							adapter.addToTop(t);
						}
					}
				}
			} else {
				// when appending, we just need to preserve the order, ie
				// (chronological newest to oldest)
				for (final Tweet t : tweets) {
					adapter.addToBottom(t);
				}
			}
		}
		// Only keys not already in the cache are added, so the first value seen for a user wins;
		// for example, a later entry for the same key is dropped.
		if (users != null) {
			for (final Map.Entry<String, String> user : users.entrySet()) {
				final String key = user.getKey();
				final String cached = cache.get(key);
				if (cached == null) {
					cache.put(key, user.getValue());
				}
			}
		}
		// Nulled before hideProgress so the completed task is not cancelled, and so onResume does
		// not treat this fetch as interrupted.
		fetchTask = null;
		hideProgress();
		loading = false;
	}

	@Override
	public final void showError(final String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		if (toast != null) {
			toast.show();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter20707_activity_title);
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item's group id carries the adapter position of the tweet the menu was opened
		// on.
		final int position = item.getGroupId();
		switch (item.getItemId()) {
			case R.id.follow_user: {
				adapter.followUser(this, position, 1);
				return true;
			}
			case R.id.share: {
				if (position >= 0) {
					final Intent intent = createShareIntent(position);
					if (intent != null) {
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							// no app can handle the share
						}
					}
				} else {
					// A negative position falls through to the superclass.
					return super.onContextItemSelected(item);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter20707_activity_title);
		swipeRefreshLayout = findViewById(R.id.swipe_container);
		// Only resolves the theme when no id has been set yet.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources r = getApplicationContext().getResources();
		if (r != null) {
			screenName = r.getString(R.string.Twitter20707_screen_name);
			listName = r.getString(R.string.Twitter20707_list_name);
			searchString = r.getString(R.string.Twitter20707_search_string);
		}

		adapter = new TweetAdapter(this, new ArrayList<Tweet>());

		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				final int visibleItemCount = layoutManager.getChildCount();
				final int totalItemCount = layoutManager.getItemCount();
				final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
				if (!loading) {
					// Fires when the last visible row reaches the end: with 5 rows visible from
					// position 15 in a list of 20, 5 + 15 >= 20 and older tweets load.
					if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
						loadMore();
					}
				}
			}
		});
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});
		}
		// Starts the first load with an empty adapter, so the null Paging from buildOlderPaging is
		// used.
		loadMore();

		// Load ad
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be built after a fetch has already begun in onCreate, when refreshItem was
		// still null, so the action view is expanded now.
		if (loading) {
			showProgress();
		}
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,
                this.findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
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
		// Cancels the running task but leaves loading set, which onResume relies on.
		hideProgress();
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
			// Cleared first because refresh and loadMore do nothing while loading is true.
			loading = false;
			if (lastLoadNewer) {
				refresh();
			} else {
				loadMore();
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
