/*
 * Shows a tweet timeline in a RecyclerView screen, fetching pages with a TimelineFetchTask and
 * merging the results into a TweetAdapter. Swipe-to-refresh and the refresh menu item call
 * refresh, which asks for tweets newer than the top item; onCreate and scrolling to the end call
 * loadMore, which asks for tweets older than the bottom item. Both paths set isLoading, show the
 * progress indicators and build a Paging before starting the task, which gets this activity as its
 * listener. onTweetsLoaded and onRateLimited then update the list and the user cache, hide the
 * indicators and clear the flag. onPause cancels a running task, and onResume starts the same kind
 * of load again.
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
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter16172
  extends MivorioActivity
  implements TweetLoadTask.TweetLoadListener
{
  /**
   * Static, so the values onCreate reads from resources are shared by every instance of this
   * activity; screenName is the argument each fetch task is executed with.
   */
  private static String screenName = "";
  private static String listName = "";
  private static String searchString = "";
  private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
  
  int themeId = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  protected TweetAdapter adapter;
  boolean isLoading;
  private Toast toast = null;
  private MenuItem refreshItem;
  private boolean isPaused = false;
  private boolean isDestroyed = false;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * The running fetch, or null. onTweetsLoaded and hideRefreshing clear it, and onResume reads
   * null while isLoading is still set as a cancelled load.
   */
  private TweetLoadTask fetchTask = null;
  /**
   * Direction of the latest request, so onResume can repeat the same kind of load.
   */
  private boolean lastLoadNewer = false;
  private final int pageIndex = 0;
  /**
   * The four credential strings are passed unchanged to every TimelineFetchTask.
   */
  private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
  private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
  private String token = "";
  private String tokenSecret = "";
  /**
   * Passed to every fetch task and filled by onTweetsLoaded, which adds only keys not yet present,
   * so the first value seen for a key is kept.
   */
  private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);
  
  /**
   * Returns a chooser wrapping an ACTION_SEND text intent, or null when the position is negative,
   * the adapter is missing or empty, the position is out of range (the exception leaves tweet
   * null), or the tweet text is null or empty; callers must check for null.
   */
  private Intent createShareIntent(int position)
  {
    if (position < 0) {
      return null;
    }
    if (this.adapter != null)
    {
      if (this.adapter.getItemCount() == 0) {
        return null;
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      Tweet tweet = null;
      try
      {
        tweet = this.adapter.getItem(position);
      }
      catch (IndexOutOfBoundsException ignored) {}
      if (tweet != null)
      {
        String text = tweet.getText();
        if ((text == null) || (text.equals(""))) {
          return null;
        }
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(intent, getString(R.string.share_using));
      }
    }
    return null;
  }
  
  /**
   * paging is null when getOlderPaging finds no usable last tweet, for example on the first load
   * into an empty list.
   */
  private void loadTweets(Paging paging, boolean newer)
  {
    lastLoadNewer = newer;
    fetchTask = new TimelineFetchTask(this.userCache, this, this.consumerKey, this.consumerSecret, this.token, this.tokenSecret, paging, newer);
    fetchTask.execute(screenName);
  }
  
  private void showRefreshing()
  {
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(true);
    }
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }
  
  /**
   * Also cancels and drops any running task, which is why onTweetsLoaded clears fetchTask first.
   * From onPause this leaves isLoading set, which onResume relies on.
   */
  private void hideRefreshing()
  {
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(false);
    }
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
    }
    if (this.fetchTask != null)
    {
      this.fetchTask.cancel(true);
      this.fetchTask = null;
    }
  }
  
  /**
   * Sets maxId one below the last tweet's id so that tweet is not fetched again; a last id of 1000
   * gives maxId 999. Returns null for an empty list or a last tweet without an id.
   */
  private Paging getOlderPaging()
  {
    Paging paging = null;
    if (this.adapter != null)
    {
      int lastIndex = this.adapter.getItemCount() - 1;
      if (lastIndex >= 0)
      {
        try
        {
          if (lastIndex < this.adapter.getItemCount())
          {
            Tweet tweet = this.adapter.getItem(lastIndex);
            if ((tweet != null) && (tweet.hasId()))
            {
              paging = new Paging();
              paging.setMaxId(tweet.getId() - 1L);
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
   * Never returns null: an empty Paging is returned when there is no top tweet with an id. The
   * sinceId set here is what onTweetsLoaded compares against to skip the tweet it came from.
   */
  private Paging getNewerPaging()
  {
    Paging paging = new Paging();
    if (this.adapter != null) {
      try
      {
        if (this.adapter.getItemCount() > 0)
        {
          Tweet tweet = this.adapter.getItem(0);
          if ((tweet != null) && (tweet.hasId())) {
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
  
  /**
   * refresh and loadMore share the isLoading flag, so only one fetch runs at a time. The flag is
   * cleared only in onTweetsLoaded and onRateLimited.
   */
  final void refresh()
  {
    if (!this.isLoading)
    {
      this.isLoading = true;
      showRefreshing();
      Paging paging = getNewerPaging();
      loadTweets(paging, true);
    }
  }
  
  final void loadMore()
  {
    if (!this.isLoading)
    {
      this.isLoading = true;
      showRefreshing();
      Paging paging = getOlderPaging();
      loadTweets(paging, false);
    }
  }
  
  /**
   * Reads the stored retry time from the private TWITTER_PREFS file, giving "" when none was
   * saved.
   */
  @Override
  public final String getRetryTime()
  {
    SharedPreferences sharedPreferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
    if (sharedPreferences != null) {
      return sharedPreferences.getString("RETRY_TIME", "");
    }
    return "";
  }
  
  /**
   * A null retryTime is ignored; commit writes the value synchronously.
   */
  @Override
  public final void setRetryTime(String retryTime)
  {
    if (retryTime != null)
    {
      SharedPreferences sharedPreferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
      if (sharedPreferences != null)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null)
        {
          editor.putString("RETRY_TIME", retryTime);
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Clears isLoading at the end so that a later refresh or loadMore can start; hideRefreshing also
   * cancels the task, which is still held in fetchTask here.
   */
  @Override
  public final void onRateLimited(Date resetDate)
  {
    // The remaining time until the reset, in milliseconds. A reset already past gives a negative
    // value, which falls into the clock-time branch.
    long remaining = resetDate.getTime() - System.currentTimeMillis();
    String message;
    // Zero or less shows the reset as a clock time in the default time zone.
    if (remaining <= 0L)
    {
      SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
      dateFormat.setTimeZone(TimeZone.getDefault());
      message = getString(R.string.twitter_rate_limit_exceeded_time, dateFormat.format(resetDate));
    }
    else
    {
      // Minutes are rounded down and then raised to at least 1. For example, 150000 ms gives 2,
      // while 30000 ms gives 1.
      long minutes = remaining / DateUtils.MINUTE_IN_MILLIS;
      if (minutes < 1L) {
        minutes = 1L;
      }
      message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
    }
    Toast messageToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (messageToast != null) {
      messageToast.show();
    }
    hideRefreshing();
    this.isLoading = false;
  }
  
  /**
   * Tweets are merged only when both the adapter and the list exist, but the user map is merged
   * and the loading state is reset in every case.
   */
  @Override
  public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging)
  {
    if ((this.adapter != null) && (tweets != null))
    {
      if (newer)
      {
        // Walk backwards so the newest tweet ends up at the top of the list
        ListIterator<Tweet> listIterator = tweets.listIterator(tweets.size());
        while (listIterator.hasPrevious())
        {
          Tweet tweet = listIterator.previous();
          if (tweet != null)
          {
            if (tweet.hasId())
            {
              // In the newer branch a tweet is added only when it has an id and a paging was
              // given, so tweets without ids are dropped here.
              if (paging != null)
              {
                // Skips the tweet whose id equals the since id; if the top tweet was 500 and the
                // result holds 500, it is not added twice.
                if (tweet.getId() != paging.getSinceId())
                {
                  this.adapter.addToTop(tweet);
                }
              }
            }
          }
        }
      }
      else
      {
        Iterator<Tweet> iterator = tweets.iterator();
        while (iterator.hasNext())
        {
          Tweet tweet = iterator.next();
          // Older results are appended in the order received, with no id or null check.
          this.adapter.addToBottom(tweet);
        }
      }
    }
    if (users != null)
    {
      Iterator<Map.Entry<String, String>> entryIterator = users.entrySet().iterator();
      while (entryIterator.hasNext())
      {
        Map.Entry<String, String> entry = entryIterator.next();
        String cached = this.userCache.get(entry.getKey());
        if (cached == null) {
          this.userCache.put(entry.getKey(), entry.getValue());
        }
      }
    }
    // Cleared before hideRefreshing so that the finished task is not cancelled.
    this.fetchTask = null;
    hideRefreshing();
    this.isLoading = false;
  }
  
  @Override
  public final void showError(String message)
  {
    Toast messageToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (messageToast != null) {
      messageToast.show();
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Twitter16172_activity_title);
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
  
  /**
   * The parent class names come from the activity_000_classes string array.
   */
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
  
  /**
   * The menu item's group id carries the adapter position of the tweet the context menu was opened
   * on.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getGroupId();
    switch (item.getItemId())
    {
    default: 
      return super.onContextItemSelected(item);
    case R.id.share: 
      // A negative position falls through to the superclass instead of being consumed.
      if (position >= 0)
      {
        Intent intent = createShareIntent(position);
        if (intent != null) {
          try
          {
            // If no app can handle the share intent, the exception is ignored and the item still
            // counts as handled.
            startActivity(intent);
          }
          catch (ActivityNotFoundException ignored) {}
        }
        return true;
      }
      return super.onContextItemSelected(item);
    case R.id.follow_user: 
      // Unlike share, no position check is made before following; the position and the value 1 are
      // passed to the adapter as they are.
      this.adapter.followUser(this, position, 1);
      return true;
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Twitter16172_activity_title);
    // The static strings below must be set before loadMore runs, because loadTweets passes
    // screenName to the task.
    this.swipeRefresh = findViewById(R.id.swipe_container);
    // -1 marks the theme id as not yet read.
    if (this.themeId == -1) {
      this.themeId = ThemeHelper.getThemeId(this);
    }
    this.recyclerView = findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    Resources resources = getApplicationContext().getResources();
    if (resources != null)
    {
      screenName = resources.getString(R.string.Twitter16172_screen_name);
      listName = resources.getString(R.string.Twitter16172_list_name);
      searchString = resources.getString(R.string.Twitter16172_search_string);
    }
    this.adapter = new TweetAdapter(this, new ArrayList<Tweet>());
    this.recyclerView.setAdapter(this.adapter);
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
    {
      @Override
      public final void onScrolled(RecyclerView view, int dx, int dy)
      {
        super.onScrolled(view, dx, dy);
        // With 5 visible children starting at position 15 of 20 items, 5 + 15 >= 20, so loadMore
        // is called.
        int childCount = Twitter16172.this.layoutManager.getChildCount();
        int itemCount = Twitter16172.this.layoutManager.getItemCount();
        int firstVisiblePosition = Twitter16172.this.layoutManager.findFirstVisibleItemPosition();
        // Load older tweets once the end of the list is reached
        if ((!Twitter16172.this.isLoading) && (childCount + firstVisiblePosition >= itemCount)) {
          Twitter16172.this.loadMore();
        }
      }
    });
    if (this.swipeRefresh != null) {
      this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
        @Override
        public final void onRefresh()
        {
          Twitter16172.this.refresh();
        }
      });
    }
    // The adapter is still empty here, so getOlderPaging returns null and the first page is
    // requested with no paging.
    loadMore();
    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.twitter_list_options_menu, menu);
    // The menu can be created after a load has already started, so the refresh item is expanded at
    // once in that case.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.isLoading) {
      showRefreshing();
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
    default: 
      return super.onOptionsItemSelected(item);
    case R.id.refresh: 
      refresh();
      return true;
    }
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Cancels the running task but leaves isLoading set, so onResume can tell that the load was
    // interrupted.
    hideRefreshing();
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
    if (isLoading && fetchTask == null)
    {
      // Cleared first because refresh and loadMore do nothing while isLoading is set.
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
    setContentView(R.layout.twitter_main);
  }
}
