/*
 * Shows a scrolling list of tweets for the configured screen name, fetched in pages by
 * TimelineFetchTask and placed into a TweetAdapter. The first load and scrolling to the end call
 * loadMore, which asks for tweets older than the bottom one; a swipe or the refresh menu item
 * calls refresh, which asks for tweets newer than the top one. Both set isLoading, show the
 * spinner and start one task, which reports back through onTweetsLoaded or onRateLimited; those
 * two callbacks clear isLoading and hide the spinner. onPause cancels a running task and onResume
 * restarts the same kind of load. A rate-limit retry time is kept in private shared preferences.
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

public class Twitter17301 extends MivorioActivity implements TweetLoadTask.TweetLoadListener
{
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not looked up yet; onCreate fills it from ThemeHelper only in that case.
   */
  int themeId = -1;

  private final int pageIndex = 0;

  /**
   * Static, so every instance shares these; onCreate overwrites the three strings from resources
   * when resources are available, and screenName is the argument each fetch task is executed with.
   */
  private static ActivityHelper navHelper = new ActivityHelper();
  private static String screenName = "";
  private static String listName = "";
  private static String searchString = "";

  /**
   * Passed unchanged to every TimelineFetchTask that fetchTweets creates.
   */
  private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
  private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
  private String accessToken = "";
  private String accessSecret = "";

  /**
   * Shared with every fetch task and filled from each result's user map, so it outlives single
   * loads but not this activity instance.
   */
  private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);

  private SwipeRefreshLayout swipeRefresh;
  private MenuItem refreshMenuItem;
  private TweetAdapter adapter;

  private Toast toast = null;
  private boolean isVisible = false;
  private boolean hasError = false;
  /**
   * Guards refresh and loadMore so that one fetch runs at a time; set before a task starts,
   * cleared by onTweetsLoaded, onRateLimited or onResume.
   */
  boolean isLoading = false;
  /**
   * Null once a task has finished or been cancelled; onResume reads isLoading true with a null
   * task as a load to restart.
   */
  private TweetLoadTask currentTask = null;
  /**
   * Direction of the last load, so onResume repeats the same kind.
   */
  private boolean lastLoadNewer = false;

  /**
   * Returns a chooser for ACTION_SEND with the tweet text as plain text, or null for a negative
   * index, an empty adapter, an index past the end, a null tweet or null or empty text.
   */
  private Intent createShareIntent(final int contextMenuIndex)
  {
    if (contextMenuIndex < 0) return null;

    if (adapter == null) return null;
    if (adapter.getItemCount() == 0) return null;

    final Intent intent = new Intent(Intent.ACTION_SEND);
    Tweet tweet = null;

    try
    {
      tweet = adapter.getItem(contextMenuIndex);
    }
    catch(final IndexOutOfBoundsException e)
    {
      return null;
    }

    if (tweet != null)
    {
      final String tweetText = tweet.getText();

      if (tweetText != null)
      {
        if (!tweetText.equals(""))
        {
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, tweetText);
          return Intent.createChooser(intent, getString(R.string.share_using));
        }
      }
    }

    return null;
  }

  /**
   * Records the direction, then starts a task that shares userCache and reports to this activity;
   * paging may be null for an older load on an empty list.
   */
  private void fetchTweets(final Paging paging, boolean newer)
  {
    lastLoadNewer = newer;
    currentTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, newer);
    currentTask.execute(screenName);
  }

  private void showLoading()
  {
    if (swipeRefresh != null)
    {
      swipeRefresh.setRefreshing(true);
    }
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  /**
   * Because this also cancels and clears currentTask, calling it from onPause leaves isLoading
   * true with no task.
   */
  private void hideLoading()
  {
    if (swipeRefresh != null)
    {
      swipeRefresh.setRefreshing(false);
    }
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    if (currentTask != null)
    {
      currentTask.cancel(true);
      currentTask = null;
    }
  }

  /**
   * Asks for tweets strictly below the bottom tweet: a last id of 1000 gives maxId 999, so that
   * tweet is not fetched again. Returns null when the list is empty or the last tweet has no id.
   */
  private Paging getOlderPaging()
  {
    Paging paging = null;

    if (adapter != null)
    {
      int index = adapter.getItemCount() - 1;
      if (index >= 0)
      {
        try
        {
          if (index < adapter.getItemCount())
          {
            Tweet lastTweet = adapter.getItem(index);

            if (lastTweet != null)
            {
              if (lastTweet.hasId())
              {
                paging = new Paging();
                paging.setMaxId(lastTweet.getId() - 1);
              }
            }
          }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
          e.printStackTrace();
        }
      }
    }

    return paging;
  }

  /**
   * Never returns null; sinceId is set to the top tweet's id when there is one, otherwise the
   * Paging is left empty.
   */
  private Paging getNewerPaging()
  {
    Paging paging = new Paging();

    if (adapter != null)
    {
      try
      {
        if (adapter.getItemCount() > 0)
        {
          Tweet firstTweet = adapter.getItem(0);

          if (firstTweet != null)
          {
            if (firstTweet.hasId())
            {
              paging.setSinceId(firstTweet.getId());
            }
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
   * Ignored while a load runs; isLoading is set before the task starts so scroll events during the
   * fetch do not start a second load.
   */
  final void refresh()
  {
    if (!isLoading)
    {
      isLoading = true;
      showLoading();

      final Paging paging = getNewerPaging();

      fetchTweets(paging, true);
    }
  }

  final void loadMore()
  {
    if (!isLoading)
    {
      isLoading = true;
      showLoading();

      final Paging paging = getOlderPaging();

      fetchTweets(paging, false);
    }
  }

  @Override
  public final String getRetryTime()
  {
    // Empty string when no retry time has been stored yet.
    String retryTime = "";
    SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);

    if (preferences != null)
    {
      retryTime = preferences.getString("RETRY_TIME", "");
    }

    return retryTime;
  }

  @Override
  public final void setRetryTime(String time)
  {
    if (time != null)
    {
      SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor edit = preferences.edit();

        if (edit != null)
        {
          edit.putString("RETRY_TIME", time);
          // commit writes synchronously on the calling thread.
          edit.commit();
        }
      }
    }
  }

  @Override
  public final void onRateLimited(final Date reset)
  {

    final long now = System.currentTimeMillis();
    long minutes;
    final long diff = reset.getTime() - now;
    String messageText = "";

    // Whole minutes, rounded down and at least 1: a diff of 150000 ms shows 2, and 30000 ms
    // shows 1. A reset already reached shows the clock time.
    if (diff > 0)
    {
      minutes = diff / DateUtils.MINUTE_IN_MILLIS;
      if (minutes <= 0)
      {
        minutes = 1;
      }

      messageText = this.getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
    }
    else
    {
      // Twelve-hour clock with an AM/PM marker, in the device's default time zone.
      final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
      sdf.setTimeZone(TimeZone.getDefault());
      messageText = this.getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(reset));
    }

    final Toast toast = Toast.makeText(this, messageText, Toast.LENGTH_LONG);

    if (toast != null)
    {
      toast.show();
    }

    // currentTask is still set here, so hideLoading cancels and clears it before loading is marked
    // finished.
    hideLoading();

    isLoading = false;
  }

  @Override
  public final void onTweetsLoaded(final List<Tweet> tweetList, HashMap<String, String> users, final boolean addOnTop, Paging paging)
  {
    // process tweets
    if (adapter != null && tweetList != null)
    {
      // Walking from the end means the list's first element is the last one added to the top, so
      // with addToTop placing each tweet above the rest the batch keeps its order: [30, 20] adds
      // 20, then 30.
      if (addOnTop)
      {
        // add any value in tweet list to adapter

        ListIterator<Tweet> iterator = tweetList.listIterator(tweetList.size());

        while (iterator.hasPrevious()) {
          Tweet tweet = iterator.previous();

          if (tweet != null)
          {
            if (tweet.hasId())
            {
              // Tweets are added only with an id and a non-null paging, and the tweet whose id
              // equals sinceId is skipped, since that is the one already on top.
              if (paging != null)
              {
                if (tweet.getId() != paging.getSinceId())
                {
                  adapter.addToTop(tweet);
                }
              }
            }
          }
        }
      }
      else
      {
        // Older pages are appended in the order received, without the id checks used above.
        for (Tweet currentTweet : tweetList)
        {
          adapter.addToBottom(currentTweet);
        }
      }
    }

    if (users != null)
    {
      for (Map.Entry<String, String> entry : users.entrySet())
      {
        // Keys already cached keep their first value; only new users are added.
        if (userCache.get(entry.getKey()) == null)
        {
          userCache.put(entry.getKey(), entry.getValue());
        }
      }
    }

    // Cleared before hideLoading so the finished task is not cancelled.
    currentTask = null;
    hideLoading();
    isLoading = false;
  }

  @Override
  public final void showError(final String message)
  {
    final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

    if (toast != null)
    {
      toast.show();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Twitter17301_activity_title);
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
    return navHelper.isParentReachable(this, "material");
  }

  @Override
  protected  boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    // The group id is used as the adapter index of the tweet the menu was opened for.
    final int index = item.getGroupId();
    Intent shareIntent;

    switch (item.getItemId())
    {
      case R.id.share:

        if (index < 0) return super.onContextItemSelected(item);

        shareIntent = createShareIntent(index);

        if (shareIntent != null)
        {
          try
          {
            startActivity(shareIntent);
          }
          catch (final ActivityNotFoundException e)
          {
            // no app available to share with
          }
        }

        // Returns true even when there was nothing to share, so the event counts as handled.
        return true;

      case R.id.follow_user:
        adapter.followUser(this, index, 1);
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Twitter17301_activity_title);

    swipeRefresh = findViewById(R.id.swipe_container);

    if (themeId == -1) { themeId = ThemeHelper.getThemeId(this); }

    recyclerView = findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that item changes do not alter its own size.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    final Resources resources = getApplicationContext().getResources();

    if (resources != null)
    {
      screenName = resources.getString(R.string.Twitter17301_screen_name);
      listName = resources.getString(R.string.Twitter17301_list_name);
      searchString = resources.getString(R.string.Twitter17301_search_string);
    }

    adapter = new TweetAdapter(this, new ArrayList<Tweet>());
    recyclerView.setAdapter(adapter);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // When the first visible position plus the visible count reaches the total, the last item
        // is on screen: 20 items, first visible 12 and 8 visible gives 20 >= 20, so older tweets
        // are requested.
        final int visibleItemCount = layoutManager.getChildCount();
        final int totalItemCount = layoutManager.getItemCount();
        final int pastItemsVisible = layoutManager.findFirstVisibleItemPosition();

        if (!isLoading && (visibleItemCount + pastItemsVisible) >= totalItemCount)
        {
          loadMore();
        }
      }
    });

    if (swipeRefresh != null)
    {
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public final void onRefresh() {
          refresh();
        }
      });
    }

    // With the adapter still empty, getOlderPaging returns null, so the first fetch has no id
    // bounds.
    loadMore();

    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.twitter_list_options_menu, menu);
    // The menu can be built after a load has started, so the refresh item is expanded here to
    // match.
    refreshMenuItem = menu.findItem(R.id.refresh);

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
    int id = item.getItemId();

    if (id == R.id.refresh)
    {
      refresh();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Hides the spinner and cancels the task while leaving isLoading true, which onResume relies
    // on.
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
      // Cleared first because refresh and loadMore ignore calls while isLoading is true.
      isLoading = false;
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
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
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
    // The swipe container, recycler and ad layout that onCreate and onDelayedAdLoad look up come
    // from this layout.
    setContentView(R.layout.twitter_main);
  }
}
