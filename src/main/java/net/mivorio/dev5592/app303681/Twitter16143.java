/*
 * Shows one account's Twitter timeline in a RecyclerView, loading older tweets when the list is
 * scrolled to its end and newer ones on swipe-to-refresh or the refresh menu item. Both directions
 * go through loadOlderTweets or loadNewerTweets, which build a Paging from the tweets already in
 * the adapter and hand it to a TimelineFetchTask. Results come back through the TweetLoadListener
 * methods this class implements: onTweetsLoaded merges tweets into the adapter and user names into
 * userCache, and onRateLimited reports when fetching may resume. The isLoading flag lets only one
 * fetch start at a time, and onResume restarts a fetch that onPause cancelled. The retry time is
 * kept in SharedPreferences.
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
import android.text.format.DateUtils;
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

public class Twitter16143 extends MivorioActivity implements TweetLoadTask.TweetLoadListener
{
	/**
	 * Static, so shared by every instance of this activity; onCreate fills them from string
	 * resources, and only screenName is passed to the fetch task.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";

	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	int themeId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;

	private SwipeRefreshLayout swipeRefresh;
	private MenuItem refreshItem;

	/**
	 * Passed to each TimelineFetchTask and extended by onTweetsLoaded, which adds only keys not
	 * already present.
	 */
	private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);

	private final int sourceMode = 0;

	private String consumerKey = "YOUR_CONSUMER_KEY";
	private String consumerSecret = "YOUR_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessTokenSecret = "";

	private Toast toast = null;

	private boolean flagV = false;
	private boolean flagW = false;

	/**
	 * Set before a fetch starts; cleared by onTweetsLoaded, onRateLimited and onResume. The scroll
	 * listener and both load methods do nothing while it is true.
	 */
	boolean isLoading = false;
	private TweetLoadTask currentTask = null;
	/**
	 * Records the direction of the last fetch so onResume restarts the same kind of load.
	 */
	private boolean lastLoadNewer = false;

	/**
	 * Returns a chooser for an ACTION_SEND text/plain intent holding the tweet's text, or null for
	 * a negative index, no adapter, an empty list, an index past the end, or a tweet with null or
	 * empty text.
	 */
	private Intent getShareIntent(int menuIndex)
	{
		if (menuIndex < 0)
			return null;

		if (adapter == null)
			return null;

		if (adapter.getItemCount() == 0)
			return null;

		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		Tweet tweet = null;

		// An index past the end is caught and leaves tweet null, so the method returns null
		// instead of throwing.
		try
		{
			tweet = adapter.getItem(menuIndex);
		}
		catch(IndexOutOfBoundsException iobe)
		{
		}

		if (tweet != null)
		{
			String shareText = tweet.getText();

			if ((shareText != null) && (!shareText.equals("")))
			{
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				return Intent.createChooser(shareIntent, getString(R.string.share_using));
			}
		}

		return null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id is used as the adapter position of the tweet the menu was opened for.
		int menuIndex = item.getGroupId();

		switch (item.getItemId())
		{
		case R.id.follow_user:
			{
				adapter.followUser(this, menuIndex, 1);
				return true;
			}
		case R.id.share:
			{
				if (menuIndex < 0)
					return super.onContextItemSelected(item);

				Intent shareIntent = getShareIntent(menuIndex);

				if (shareIntent != null)
				{
					// With no app able to receive the share, the exception is caught and the tap
					// has no effect.
					try
					{
						startActivity(shareIntent);
					}
					catch(ActivityNotFoundException anfe)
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

		setToolbarTitle(R.string.Twitter16143_activity_title);

		swipeRefresh = findViewById(R.id.swipe_container);

		// themeId starts at -1, so the theme lookup runs once per instance.
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeId(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources resources = getApplicationContext().getResources();

		if (resources != null)
		{
			screenName = resources.getString(R.string.Twitter16143_screen_name);
			listName = resources.getString(R.string.Twitter16143_list_name);
			searchString = resources.getString(R.string.Twitter16143_search_string);
		}

		adapter = new TweetAdapter(this, new ArrayList<Tweet>());
		recyclerView.setAdapter(adapter);

		// Loads older tweets once the last item is on screen: with 5 visible rows, first visible
		// position 15 and 20 items, 5 + 15 >= 20 fires a load. An empty list gives 0 + -1 < 0, so
		// nothing fires there.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

				if (!isLoading)
				{
					if ((visibleItemCount + pastVisibleItems) >= totalItemCount)
					{
						loadOlderTweets();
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
					loadNewerTweets();
				}
			});
		}

		// The first load takes the older path; with an empty adapter getOlderPaging returns null,
		// so the task receives no Paging.
		loadOlderTweets();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.twitter_list_options_menu, menu);
		// Kept so showLoading and hideLoading can expand and collapse it; if a fetch is already
		// running when the menu is built, the indicator is shown at once.
		refreshItem = menu.findItem(R.id.refresh);

		if (isLoading)
		{
			showLoading();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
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
				loadNewerTweets();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// hideLoading also cancels the running task and clears currentTask but leaves isLoading
		// true, which is the state onResume looks for.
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
		if (isLoading && currentTask == null)
		{
			// Cleared first because both load methods return immediately while it is true.
			isLoading = false;
			if (lastLoadNewer)
			{
				loadNewerTweets();
			}
			else
			{
				loadOlderTweets();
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

	private void fetchTweets(Paging page, boolean after)
	{
		// Each call replaces currentTask; the isLoading check in the callers keeps a second task
		// from starting.
		lastLoadNewer = after;
		currentTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, page, after);
		currentTask.execute(screenName);
	}

	private void showLoading()
	{
		if (swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(true);
		}

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideLoading()
	{
		if (swipeRefresh != null)
		{
			swipeRefresh.setRefreshing(false);
		}

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		// Clearing currentTask here is what marks a load as cancelled for onResume.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	/**
	 * Sets maxId to the bottom tweet's id minus one so that tweet is not fetched again: a last id
	 * of 1000 gives maxId 999. Returns null when the list is empty or the bottom tweet has no id.
	 */
	private Paging getOlderPaging()
	{
		Paging page = null;

		// Set the page to load older tweets
		if (adapter != null)
		{
			int adapterCount = adapter.getItemCount();
			int last = adapterCount - 1;

			if (last >= 0)
			{
				try
				{
					if (last < adapter.getItemCount())
					{
						Tweet tweet = adapter.getItem(last);

						if (tweet != null && tweet.hasId())
						{
							page = new Paging();
							page.setMaxId(tweet.getId() - 1);
						}
					}
				}
				catch(ArrayIndexOutOfBoundsException aioobe)
				{
					aioobe.printStackTrace();
				}
			}
		}

		return page;
	}

	/**
	 * Always returns a Paging; sinceId is the top tweet's id, and an empty list leaves sinceId
	 * unset.
	 */
	private Paging getNewerPaging()
	{
		Paging page = new Paging();

		// Set the page to load new tweets
		if (adapter != null && adapter.getItemCount() > 0)
		{
			try
			{
				Tweet tweet = adapter.getItem(0);

				if (tweet != null && tweet.hasId())
				{
					page.setSinceId(tweet.getId());
				}
			}
			catch(ArrayIndexOutOfBoundsException aioobe)
			{
				aioobe.printStackTrace();
			}
		}

		return page;
	}

	final void loadNewerTweets()
	{
		if (!isLoading)
		{
			isLoading = true;
			showLoading();

			Paging page = getNewerPaging();
			fetchTweets(page, true);
		}
	}

	final void loadOlderTweets()
	{
		if (!isLoading)
		{
			isLoading = true;
			showLoading();

			Paging page = getOlderPaging();
			fetchTweets(page, false);
		}
	}

	@Override
	public final String getRetryTime()
	{
		// Stored as a string under RETRY_TIME in the private TWITTER_PREFS file; an empty string
		// comes back when nothing is stored.
		String retryTime = "";

		SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);

		if (settings != null)
		{
			retryTime = settings.getString("RETRY_TIME", "");
		}

		return retryTime;
	}

	@Override
	public final void setRetryTime(String time)
	{
		if (time != null)
		{
			SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);

			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();

				if (editor != null)
				{
					editor.putString("RETRY_TIME", time);
					// commit writes synchronously; a null time is ignored and leaves the stored
					// value as it was.
					editor.commit();
				}
			}
		}
	}

	@Override
	public final void onRateLimited(Date retryDate)
	{

		String toastText = "";

		Date now = new Date();
		// The difference is in milliseconds. 90,000 ms becomes 1 minute. Anything under a minute
		// rounds to 0 and is shown as 1. A date already reached shows the clock-time message.
		long difference = retryDate.getTime() - now.getTime();

		if (difference > 0)
		{
			difference = difference / DateUtils.MINUTE_IN_MILLIS;

			if (difference <= 0)
			{
				difference = 1;
			}

			toastText = getString(R.string.twitter_rate_limit_exceeded_minutes, difference);
		}
		else
		{
			// Shows the retry moment as 12-hour clock time with AM/PM in the device's time zone.
			SimpleDateFormat simpleFormat = new SimpleDateFormat("hh:mm:ss aa");

			simpleFormat.setTimeZone(TimeZone.getDefault());

			toastText = getString(R.string.twitter_rate_limit_exceeded_time, simpleFormat.format(retryDate));
		}

		Toast toast = Toast.makeText(this, toastText, Toast.LENGTH_LONG);

		if (toast != null)
		{
			toast.show();
		}

		// Ends the load so scrolling or refresh can try again; hideLoading also cancels the task.
		hideLoading();
		isLoading = false;
	}

	@Override
	public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> cache, boolean after, Paging page)
	{
		if ((adapter != null) && (tweets != null))
		{
			if (after)
			{
				// Walks the list from its end and pushes each tweet onto the top, so the final top
				// rows keep the list's order: for [C, B, A], A is added first and C ends up on
				// top.
				for (ListIterator<Tweet> iter = tweets.listIterator(tweets.size()); iter.hasPrevious();)
				{
					Tweet tweet = iter.previous();

					if (tweet != null && tweet.hasId())
					{
						// The tweet whose id equals sinceId is already shown and is skipped; when
						// page is null no tweet is added on this path.
						if (page != null && tweet.getId() != page.getSinceId())
						{
							adapter.addToTop(tweet);
						}
					}
				}
			}
			else
			{
				// Older tweets are appended in the order received, with no id check.
				for (Tweet tweet: tweets)
				{
					adapter.addToBottom(tweet);
				}
			}
		}

		if (cache != null)
		{
			for (Map.Entry<String, String> entry: cache.entrySet())
			{
				// Keys already cached keep their existing value.
				String value = userCache.get(entry.getKey());

				if (value == null)
				{
					userCache.put(entry.getKey(), entry.getValue());
				}
			}
		}

		// Cleared before hideLoading so the task that just finished is not cancelled.
		currentTask = null;
		hideLoading();
		isLoading = false;
	}

	@Override
	public final void showError(String error)
	{
		Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);

		if (toast != null)
		{
			toast.show();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// helper is static, so one instance serves every instance of this activity.
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Twitter16143_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Twitter";
	}


}
