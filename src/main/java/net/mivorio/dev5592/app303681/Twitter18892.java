/*
 * Shows a Twitter timeline in a RecyclerView, loading older tweets when the list is scrolled to
 * its end and newer ones on swipe or the refresh menu item. refresh and loadMore both check the
 * loading flag, show progress, build a Paging from the first or last adapter item, and start a
 * TimelineFetchTask whose results come back through onTweetsLoaded, onRateLimited or showError.
 * The loading flag, fetchTask and lastLoadNewer are shared state: onPause cancels the task through
 * hideLoading but leaves loading set, and onResume uses that to restart the same kind of load.
 * Profile image URLs from each load are merged into a cache that every fetch task receives, and a
 * retry time is kept in shared preferences.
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

public class Twitter18892 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
  /**
   * Static values filled from string resources in onCreate; of the three, only screenName is
   * passed to the fetch task here.
   */
  private static String screenName = "";
  private static String listName = "";
  private static String searchString = "";

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  protected TweetAdapter adapter;
  private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();

  private SwipeRefreshLayout swipeRefresh;
  private MenuItem refreshItem;
  int themeId = -1;

  /**
   * Maps keys to profile image URLs; each fetch task gets this same map, and onTweetsLoaded only
   * adds keys that are not already present.
   */
  private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(20);

  private final int offset = 0;
  private String consumerKey, consumerSecret, accessToken, accessTokenSecret;
  public Twitter18892() {
    consumerKey = "YOUR_CONSUMER_KEY";
    consumerSecret = "YOUR_CONSUMER_SECRET";
    accessToken = "";
    accessTokenSecret = "";
  }


  /**
   * Returns a chooser around an ACTION_SEND text intent, or null for a negative position, an empty
   * adapter, a position past the end, a null tweet, or null or empty tweet text.
   */
  private Intent createShareIntent(final int position) {
    if (position < 0) {
      return null;
    }

    if (adapter == null || adapter.getItemCount() == 0) {
      return null;
    }

    Intent share = new Intent(Intent.ACTION_SEND);
    Tweet tweet = null;
    try {
      // A position beyond the list throws here; the catch leaves tweet null so the method returns
      // null.
      tweet = adapter.getItem(position);
    } catch (IndexOutOfBoundsException ignore) {
    }

    if (tweet == null) {
      return null;
    }

    String text = tweet.getText();

    if (text != null && !text.equals("")) {
    share.setType("text/plain");
    share.putExtra(Intent.EXTRA_TEXT, text);

    return Intent.createChooser(share, getString(R.string.share_using));
  } else {
    return null;
  }
  }

  private Toast toast = null;
  private boolean active = false;
  private boolean stopped = false;
  /**
   * True from refresh or loadMore until onTweetsLoaded or onRateLimited resets it, so a second
   * load cannot start while one is running.
   */
  boolean loading = false;
  private TweetLoadTask fetchTask = null;
  /**
   * Records whether the last load asked for newer tweets so onResume can restart the same kind of
   * load.
   */
  private boolean lastLoadNewer = false;

  /**
   * after is true for newer tweets; the task is kept in fetchTask so hideLoading can cancel it.
   */
  private void fetchTweets(final Paging paging, final boolean after) {
    lastLoadNewer = after;

    fetchTask = new TimelineFetchTask(cache,
                    this,
                    consumerKey,
                    consumerSecret,
                    accessToken,
                    accessTokenSecret,
                    paging,
                    after);
    fetchTask.execute(screenName);
  }

  private void showLoading() {
    if (swipeRefresh != null) {

      swipeRefresh.setRefreshing(true);

    }

    if (refreshItem != null) {

      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

    }
  }

  /**
   * Besides stopping the indicators, this cancels and drops any pending task, so calling it from
   * onPause leaves loading true with fetchTask null.
   */
  private void hideLoading() {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(false);
    }

    if (refreshItem != null) {

      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

    }

    if (fetchTask != null) {
      fetchTask.cancel(true);
      fetchTask = null;
    }
  }

  /**
   * Asks for tweets older than the last one shown: a last id of 500 gives maxId 499, so that tweet
   * is not fetched twice. Returns null when the list is empty or the last tweet has no id.
   */
  private Paging buildOlderPaging() {
    Paging paging = null;
    if (adapter != null) {
      int lastItemPosition = adapter.getItemCount() - 1;

      if (lastItemPosition >= 0 && lastItemPosition < adapter.getItemCount()) {
        try {
          Tweet tweet = adapter.getItem(lastItemPosition);
          if (tweet != null) {
            if (tweet.hasId()) {
              paging = new Paging();
              paging.setMaxId(tweet.getId() - 1);
            }
          }
        } catch (ArrayIndexOutOfBoundsException e) {
          e.printStackTrace();
        }
      }
    }
    return paging;
  }

  /**
   * Asks for tweets since the first one shown; unlike the older paging this never returns null,
   * just an empty Paging when there is no usable first tweet.
   */
  private Paging buildNewerPaging() {
    Paging paging = new Paging();
    if (adapter != null) {
      try {
        if (adapter.getItemCount() > 0) {
          Tweet tweet = adapter.getItem(0);
          if (tweet != null) {
            if (tweet.hasId()) {
              paging.setSinceId(tweet.getId());
            }
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
        e.printStackTrace();
      }
    }
    return paging;
  }

  /**
   * Starts a load of newer tweets unless a load is already running.
   */
  final void refresh() {
    if (!loading) {
      loading = true;
      showLoading();
      fetchTweets(buildNewerPaging(), true);
    }
  }

  /**
   * Starts a load of older tweets unless a load is already running.
   */
  final void loadMore() {
    if (!loading) {
      loading = true;
      showLoading();
      fetchTweets(buildOlderPaging(), false);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Twitter18892_activity_title);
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
    return navigationChecker.isParentReachable(this, "material");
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
    // the group id carries the position of the tweet in the list
    int position = item.getGroupId();
    int id = item.getItemId();
    switch (id) {
      case R.id.share: {
        if (position < 0) {
          return super.onContextItemSelected(item);
        }
        Intent share = createShareIntent(position);
        if (share != null) {
          try {
            startActivity(share);
          } catch (ActivityNotFoundException ignore) {
          }
        }
        return true;
      }
      // The position from the group id is passed on as is, without the negative check the share
      // case makes.
      case R.id.follow_user:
        adapter.followUser(this, position, 1);
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Twitter18892_activity_title);
    swipeRefresh = findViewById(R.id.swipe_container);

    // -1 marks the theme id as not yet read.
    if (themeId == -1) {
      themeId = ThemeHelper.getThemeId(this);
    }

    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    Resources r = getApplicationContext().getResources();
    if (r != null) {
      screenName = r.getString(R.string.Twitter18892_screen_name);
      listName = r.getString(R.string.Twitter18892_list_name);
      searchString = r.getString(R.string.Twitter18892_search_string);
    }

    adapter = new TweetAdapter(this, new ArrayList<Tweet>());
    recyclerView.setAdapter(adapter);

    // Loads more once the last item is on screen: with 5 children visible, first visible position
    // 15 and 20 items, 5 + 15 >= 20 starts loadMore.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

        // load older tweets once the end of the list is reached
        if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
          loadMore();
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

    // The adapter is still empty here, so buildOlderPaging returns null and the first load runs
    // without paging.
    loadMore();

    AdLoader.loadAd(
        this,
        findViewById(R.id.contentAdLayout),
        AdConfig.Placement.CONTENT);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
    // The menu can be created after a load has started, so the refresh item is expanded here if
    // loading is already true.
    refreshItem = menu.findItem(R.id.refresh);
    if (loading) {
      showLoading();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdLoader.loadAd(
        this,
        findViewById(R.id.contentAdLayout),
        AdConfig.Placement.CONTENT);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();
    if (id != R.id.refresh) {

      return super.onOptionsItemSelected(item);
    }

    refresh();
    return true;
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Cancels the running fetch and stops the indicators; loading stays true for onResume to
    // detect.
    hideLoading();
  }
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // A load that onPause cancelled starts again.
    if (loading && fetchTask == null) {
      // loading must be cleared first, because refresh and loadMore do nothing while it is true.
      loading = false;
      if (lastLoadNewer) {
        refresh();
      } else {
        loadMore();
      }
    }
  }
  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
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
  @Override
  protected void setContentView() {
    setContentView(R.layout.twitter_main);
  }

  @Override
  public final String getRetryTime() {
    // Returns the stored retry time, or an empty string when none has been saved.
    SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
    if (prefs != null) {
      return prefs.getString("RETRY_TIME", "");
    }
    return "";
  }

  @Override
  public final void setRetryTime(final String timeString) {
    if (timeString == null) {
      return;
    }
    SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("RETRY_TIME", timeString);
        // commit writes the preference synchronously before returning.
        editor.commit();
      }
    }
  }

  @Override
  public final void onRateLimited(final Date date) {
    // Milliseconds left until the rate limit resets; zero or negative once the reset time has
    // passed.
    long rateLimitReset = date.getTime() - System.currentTimeMillis();

    String message = null;
    if (rateLimitReset > 0) {
      // Integer division truncates, e.g. 90,000 ms gives 1 minute. Anything under a minute is
      // shown as 1 minute. A reset time already reached falls through to the clock-time message.
      long minutes = rateLimitReset / (60 * 1000);
      if (minutes <= 0) {
        minutes = 1;
      }

      message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
    } else {
      // 12-hour clock time with an AM/PM marker, in the device's default time zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
      dateFormat.setTimeZone(TimeZone.getDefault());

      message = getString(R.string.twitter_rate_limit_exceeded_time, dateFormat.format(date));
    }

    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (toast != null) {
      toast.show();
    }

    // Clears progress and the loading flag so a later scroll or refresh can try again.
    hideLoading();
    loading = false;
  }

  @Override
  public final void onTweetsLoaded(final List<Tweet> tweetList,
                                   final HashMap<String, String> profileImageUrls,
                                   final boolean after,
                                   final Paging paging) {
    if (adapter != null && tweetList != null) {
      if (after) {
        // newer tweets are inserted at the top, oldest first, skipping the one already shown
        ListIterator<Tweet> listIterator = tweetList.listIterator(tweetList.size());
        while (listIterator.hasPrevious()) {
          Tweet tweet = listIterator.previous();
          if (tweet != null) {
            if (tweet.hasId()) {
              if (paging != null) {
                if (tweet.getId() != paging.getSinceId()) {
                  adapter.addToTop(tweet);
                }
              }
            }
          }
        }
      } else {
        // Older tweets are appended in list order, with no id or null checks.
        for (Tweet tweet : tweetList) {
          adapter.addToBottom(tweet);
        }
      }
    }

    if (profileImageUrls != null) {
      for (Map.Entry<String, String> entry : profileImageUrls.entrySet()) {
        // An existing URL for a key is kept and the newer one ignored.
        if (cache.get(entry.getKey()) == null) {
          cache.put(entry.getKey(), entry.getValue());
        }
      }
    }

    // The finished task is cleared before hideLoading so it is not cancelled.
    fetchTask = null;
    hideLoading();
    loading = false;
  }

  @Override
  public final void showError(final String message) {
    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    if (toast != null) {
      toast.show();
    }
  }
}
