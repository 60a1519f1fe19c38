/*
 * Shows one account's Twitter timeline in a RecyclerView. Pages are loaded through
 * TimelineFetchTask, and results come back through the TweetLoadListener callbacks. Both refresh
 * and loadMore go through fetchTweets, and the loading flag lets only one load run at a time;
 * onTweetsLoaded and onRateLimited clear that flag. Newer pages are bounded by the id of the top
 * tweet and older pages by the id of the bottom tweet, so the list grows at both ends. onPause
 * cancels a running task but leaves loading set, so onResume can start the same kind of load
 * again.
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

public class Twitter16147 extends MivorioActivity implements TweetLoadTask.TweetLoadListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;

	int themeId = -1;

	private MenuItem refreshItem;
	private SwipeRefreshLayout swipeRefresh;
	private static ActivityHelper helper = new ActivityHelper();
	/**
	 * The task and onTweetsLoaded share this map; onTweetsLoaded adds only the users whose keys
	 * are not already present.
	 */
	private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(20);
	/**
	 * Static, so every instance of this activity shares the value that onCreate reads from
	 * resources; it is passed to the task as its execute argument.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";
	private final int pageOffset = 0;

	private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";

	private Toast toast = null;

	private boolean flagV = false;
	private boolean flagW = false;

	boolean loading = false;
	private TweetLoadTask loaderTask = null;
	/**
	 * Records the direction of the latest load, so onResume can restart a load that onPause
	 * cancelled with the same kind of paging.
	 */
	private boolean lastLoadNewer = false;

	/**
	 * Returns null for a negative position, an empty adapter, an index that getItem rejects, or a
	 * tweet whose text is null or empty. Otherwise it returns the text as a plain-text send intent
	 * inside a chooser.
	 */
	private Intent createShareIntent(int position)
	{
		if (position < 0 || adapter == null || adapter.getItemCount() == 0)
			return null;

		Intent intent = new Intent(Intent.ACTION_SEND);
		Tweet tweet = null;
		try
		{
			tweet = adapter.getItem(position);
		}
		catch (IndexOutOfBoundsException ignore)
		{
		}
		if (tweet != null)
		{
			String value = tweet.getText();
			if (value != null && !value.equals(""))
			{
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, value);

				return Intent.createChooser(intent,
					getString(R.string.share_using));
			}
		}

		return null;
	}

	/**
	 * Callers must set loading first. The new task is kept in loaderTask so that hideLoading can
	 * cancel it.
	 */
	private void fetchTweets(Paging paging, boolean newer)
	{
		lastLoadNewer = newer;
		loaderTask = new TimelineFetchTask(cache, this,
			consumerKey, consumerSecret, accessToken, accessTokenSecret,
			paging, newer);
		loaderTask.execute(screenName);
	}

	private void showLoading()
	{
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(true);

		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Besides stopping both loading indicators, this cancels any task still held. onTweetsLoaded
	 * clears loaderTask before calling here, so a finished task is not cancelled.
	 */
	private void hideLoading()
	{
		if (swipeRefresh != null)
			swipeRefresh.setRefreshing(false);

		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		if (loaderTask != null)
		{
			loaderTask.cancel(true);
			loaderTask = null;
		}
	}

	/**
	 * Returns null when the adapter is empty or the bottom tweet has no id, so the first load runs
	 * with no paging. The max id is one below the bottom tweet, so tweets already shown are
	 * excluded; a bottom id of 500 asks for ids up to 499.
	 */
	private Paging createOlderPaging()
	{
		Paging paging = null;
		if (adapter != null)
		{
			int position = adapter.getItemCount() - 1;
			try
			{
				if (position >= 0 && position < adapter.getItemCount())
				{
					Tweet tweet = adapter.getItem(position);
					if (tweet != null && tweet.hasId())
					{
						paging = new Paging();
						paging.setMaxId(tweet.getId() - 1);
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}

		return paging;
	}

	/**
	 * Always returns a Paging object. The since id is set only when the top tweet has an id, so
	 * with an empty list the request has no lower bound.
	 */
	private Paging createNewerPaging()
	{
		Paging paging = new Paging();
		if (adapter != null)
		{
			try
			{
				if (adapter.getItemCount() > 0)
				{
					Tweet tweet = adapter.getItem(0);
					if (tweet != null && tweet.hasId())
					{
						paging.setSinceId(tweet.getId());
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}

		return paging;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Twitter16147_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Twitter";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu item's group id carries the adapter position of the tweet it was opened
		// on.
		int position = item.getGroupId();
		switch (item.getItemId())
		{
			case R.id.follow_user:
			{
				adapter.followUser(this, position, 1);
				return true;
			}
			case R.id.share:
			{
				// A negative position falls through to the superclass handler instead of consuming
				// the event.
				if (position < 0)
					break;
				Intent shareIntent =
					createShareIntent(position);
				if (shareIntent != null)
				{
					try
					{
						startActivity(shareIntent);
					}
					catch (ActivityNotFoundException ignore)
					{
					}
				}

				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Twitter16147_activity_title);

		swipeRefresh = findViewById(R.id.swipe_container);
		// -1 marks a theme id not yet resolved.
		if (themeId == -1)
			themeId = ThemeHelper.getThemeId(this);

		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Loads the account to show before the first load below reads it.
		final Resources resources = getApplicationContext().getResources();
		if (resources != null)
		{
			screenName = resources.getString(R.string.Twitter16147_screen_name);
			listName = resources.getString(R.string.Twitter16147_list_name);
			searchString = resources.getString(R.string.Twitter16147_search_string);
		}
		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount =
					layoutManager.getChildCount();
				int totalItemCount =
					layoutManager.getItemCount();
				int firstVisibleItem =
					layoutManager.findFirstVisibleItemPosition();

				if (!loading)
				{
					// Triggers when the last item is within view. For example, 5 visible children,
					// a first visible position of 15 and a total of 20 give 20 >= 20, which starts
					// an older-page load.
					if (visibleItemCount + firstVisibleItem >= totalItemCount)
					{
						loadMore();
					}
				}
			}
		});

		if (swipeRefresh != null)
		{
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					refresh();
				}
			});
		}

		// The adapter is still empty here, so this first load runs with null paging.
		loadMore();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
            AdConfig.Placement.CONTENT);
	}

	/**
	 * Shares the loading guard with loadMore, so a pull-to-refresh or menu refresh is ignored
	 * while any load runs.
	 */
	final void refresh()
	{
		if (!loading)
		{
			loading = true;
			showLoading();

			fetchTweets(createNewerPaging(), true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.twitter_list_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// The menu can be created after a load has already started, so the refresh item is
		// expanded here to match.
		if (loading)
			showLoading();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
            AdConfig.Placement.CONTENT);
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				refresh();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		hideLoading();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A load that onPause cancelled starts again.
		if (loading && loaderTask == null)
		{
			loading = false;
			if (lastLoadNewer)
			{
				refresh();
			}
			else
			{
				loadMore();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.twitter_main);
	}

	/**
	 * Called from onCreate, the scroll listener and onResume; the guard stops repeated scroll
	 * events from starting overlapping loads.
	 */
	final void loadMore()
	{
		if (!loading)
		{
			loading = true;
			showLoading();

			fetchTweets(createOlderPaging(), false);
		}
	}

	@Override
	public final String getRetryTime()
	{
		// An empty string is returned when no retry time has been saved.
		String retryTime = "";
		SharedPreferences sharedPreferences =
			getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			retryTime = sharedPreferences
				.getString("RETRY_TIME", retryTime);
		}

		return retryTime;
	}

	@Override
	public final void setRetryTime(String value)
	{
		if (value != null)
		{
			SharedPreferences sharedPreferences =
				getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
			if (sharedPreferences != null)
			{
				SharedPreferences.Editor sharedPreferencesEditor =
					sharedPreferences.edit();
				if (sharedPreferencesEditor != null)
				{
					sharedPreferencesEditor.putString("RETRY_TIME", value);
					// commit writes the value synchronously before returning.
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * Shows how long to wait as a toast, then ends the current load. hideLoading cancels the task
	 * if it is still held.
	 */
	@Override
	public final void onRateLimited(Date dateToRetry)
	{
		long currentMilliseconds =
			System.currentTimeMillis();
		String retryString = "";
		long diff =
			dateToRetry.getTime() - currentMilliseconds;
		if (diff > 0L)
		{
			// The millisecond difference is truncated to whole minutes. 150000 ms gives 2.
			// Anything under a minute is raised to 1.
			long minutes = (diff / (1000 * 60));
			if (minutes <= 0)
				minutes = 1;
			retryString = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
		}
		else
		{
			// Reached when the retry time has come or passed. It shows the clock time instead of a
			// minute count.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			retryString = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(dateToRetry));
		}

		Toast rateLimitedToast =
			Toast.makeText(this, retryString, Toast.LENGTH_LONG);
		if (rateLimitedToast != null)
		{
			rateLimitedToast.show();
		}
		hideLoading();
		loading = false;
	}

	/**
	 * Clears loading and loaderTask even when tweets is null, so a failed page does not block
	 * later loads.
	 */
	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging)
	{
		if (adapter != null && tweets != null)
		{
			if (newer)
			{
				// Walks the page from its last element back to its first, so addToTop is called
				// for the last tweet in the list first and the first tweet last. With a page of
				// [30, 20, 10] and a since id of 10, it adds 20, then 30.
				ListIterator<Tweet> i = tweets.listIterator(tweets.size());
				while (i.hasPrevious())
				{
					Tweet tweet =
						i.previous();
					// Skips the tweet whose id equals the since id, which is the top tweet already
					// in the list. A null paging makes this check fail, so no tweets are added.
					if (tweet != null && tweet.hasId() && paging != null && tweet.getId() != paging.getSinceId())
					{
						adapter.addToTop(tweet);
					}
				}
			}
			else
			{
				for (Tweet tweet : tweets)
				{
					adapter.addToBottom(tweet);
				}
			}
		}

		// Add the newly-loaded cache items if we don't have them yet
		if (users != null)
		{
			for (Map.Entry<String, String> entry : users.entrySet())
			{
				// Existing keys keep their current values; only keys absent from the cache are
				// added.
				if (cache.get(entry.getKey()) == null)
				{
					cache.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// This is cleared before hideLoading, so the finished task is not cancelled.
		loaderTask = null;

		hideLoading();

		loading = false;
	}

	/**
	 * Only shows the message; it leaves loading and the indicators as they are.
	 */
	@Override
	public final void showError(String error)
	{
		Toast toast =
			Toast.makeText(this, error, Toast.LENGTH_LONG);
		if (toast != null)
		{
			toast.show();
		}
	}
}
