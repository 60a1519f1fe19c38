/*
 * Shows a Twitter timeline in a RecyclerView and pages it in both directions through background
 * fetch tasks. loadOlder and refresh each set the shared loading flag, show the spinners, build a
 * Paging from the adapter's bottom or top tweet, and hand it to loadTweets, which starts a
 * TimelineFetchTask for the configured screen name. The task reports back through onTweetsLoaded,
 * onRateLimited or showError; the first two merge or report results, stop the spinners and clear
 * loading. onPause cancels a running task but leaves loading set, so onResume can restart the same
 * kind of load. User data that arrives with tweets goes into a concurrent cache that is passed to
 * every task.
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

public class Twitter16171 extends MivorioActivity implements TweetLoadTask.TweetLoadListener
{
   private SwipeRefreshLayout swipeRefresh;
   private MenuItem refreshItem;
   int themeId = -1;

   protected RecyclerView recyclerView;
   protected TweetAdapter adapter;
   protected LinearLayoutManager layoutManager;

   /**
    * True from the moment a fetch starts until onTweetsLoaded or onRateLimited clears it.
    * Scrolling, swipe and the menu cannot start a second fetch while it is set.
    */
   boolean loading = false;

   /**
    * Map shared with each TimelineFetchTask. onTweetsLoaded adds user entries only for keys it
    * does not yet hold, so the value stored first for a key is kept.
    */
   private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(20);

   /**
    * Static, so the values set by one instance's onCreate are seen by every instance. They are
    * filled from string resources, and screenName is the argument each fetch runs with.
    */
   private static String screenName = "";
   private static String listName = "";
   private static String searchString = "";

   private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();

   private final int initialPage = 0;

   private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
   private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";

   private String accessToken = "";
   private String accessSecret = "";

   private Toast toast = null;

   private boolean paused = false;
   private boolean destroyed = false;

   /**
    * The running fetch, or null. onTweetsLoaded clears it on success, and hideLoading cancels and
    * clears it; this is how onResume tells an interrupted load from a running one.
    */
   private TweetLoadTask requestTask = null;
   /**
    * Direction of the latest fetch, read by onResume to restart the same kind of load.
    */
   private boolean lastLoadNewer = false;

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Twitter16171_activity_title);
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
      return reachabilityChecker.isParentReachable(this, "material");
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
      Intent intent;
      int idx;

      // The group id carries the adapter position of the tweet the menu was opened for; a negative
      // value sends share to the superclass.
      idx = item.getGroupId();
      switch (item.getItemId())
      {
         case R.id.share:
            if (idx < 0)
               return super.onContextItemSelected(item);
            if ((intent = buildShareIntent(idx)) != null)
            {
               // If no app on the device can take the share, the menu action does nothing.
               try
               {
                  startActivity(intent);
               }
               catch (ActivityNotFoundException anf)
               {
               }
            }
            break;

         case R.id.follow_user:
            adapter.followUser(this, idx, 1);
            break;

         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Twitter16171_activity_title);

      swipeRefresh = findViewById(R.id.swipe_container);

      // Resolved only once; a value that is already set is kept.
      if (themeId == -1)
         themeId = ThemeHelper.getThemeId(this);

      recyclerView = findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      Resources res = getApplicationContext().getResources();
      if (res != null)
      {
         // These static fields are overwritten each time an instance is created.
         screenName = res.getString(R.string.Twitter16171_screen_name);
         listName = res.getString(R.string.Twitter16171_list_name);
         searchString = res.getString(R.string.Twitter16171_search_string);
      }

      adapter = new TweetAdapter(this, new ArrayList<Tweet>());
      recyclerView.setAdapter(adapter);

      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
      {
         @Override
         public void onScrolled(RecyclerView recyclerView, int dx, int dy)
         {
            super.onScrolled(recyclerView, dx, dy);

            // With first visible position 7, 3 visible rows and 10 in total, 7 + 3 >= 10 triggers
            // loadOlder. The loading check stops repeated scroll events from starting overlapping
            // fetches.
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItems = layoutManager.findFirstVisibleItemPosition();

            // Reached the end of the list: fetch older tweets
            if (!loading && (firstVisibleItems + visibleItemCount >= totalItemCount))
               loadOlder();
         }
      });

      if (swipeRefresh != null)
      {
         // Pull to refresh and the menu refresh item both go through refresh, so the same loading
         // guard covers both.
         swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
         {
            @Override
            public void onRefresh()
            {
               refresh();
            }
         });
      }

      // With an empty adapter getOlderPaging returns null, so this first fetch is given a null
      // Paging.
      loadOlder();

      AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
      // onCreate's first fetch starts before the menu exists, so a load already under way is shown
      // on the newly found refresh item here.
      refreshItem = menu.findItem(R.id.refresh);
      if (loading)
         showLoading();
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
            refresh();
            break;
         default:
            return super.onOptionsItemSelected(item);
      }
      return true;
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // hideLoading also cancels the running task and drops it, while loading stays true; onResume
      // uses that pair to restart the load.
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
      if (loading && requestTask == null)
      {
         // Cleared first, because refresh and loadOlder start nothing while loading is set.
         loading = false;
         if (lastLoadNewer)
         {
            refresh();
         }
         else
         {
            loadOlder();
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

   private void loadTweets(Paging page, boolean newer)
   {
      lastLoadNewer = newer;
      // Each fetch gets a new task that shares the user cache. The direction is passed in, and
      // onTweetsLoaded branches on the newer flag it receives.
      requestTask = new TimelineFetchTask(cache, this, consumerKey, consumerSecret, accessToken, accessSecret, page, newer);
      requestTask.execute(screenName);
   }

   /**
    * Shows progress on both the swipe layout and the menu item. Either may be null: the menu item
    * before the menu is built, or the swipe layout if the layout has no swipe container.
    */
   private void showLoading()
   {
      if (swipeRefresh != null)
         swipeRefresh.setRefreshing(true);
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
   }

   private void hideLoading()
   {
      if (swipeRefresh != null)
         swipeRefresh.setRefreshing(false);
      if (refreshItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      if (requestTask != null)
      {
         // Runs both when a fetch ends and on pause; the task is cancelled and its reference
         // dropped.
         requestTask.cancel(true);
         requestTask = null;
      }
   }

   /**
    * Returns a chooser for sharing the tweet's text, or null for a negative index, an empty
    * adapter, a position past the end, a null tweet or empty text.
    */
   private Intent buildShareIntent(int idx)
   {
      if (idx < 0)
         return null;
      if (adapter == null || adapter.getItemCount() == 0)
         return null;

      Intent intent = new Intent(android.content.Intent.ACTION_SEND);

      Tweet t = null;
      try
      {
         t = adapter.getItem(idx);
      }
      catch (IndexOutOfBoundsException ioob)
      {
      }

      if (t != null)
      {
         String shareText = t.getText();
         if (shareText != null && !shareText.equals(""))
         {
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            return Intent.createChooser(intent, getString(R.string.share_using));
         }
      }

      return null;
   }

   /**
    * Asks for tweets strictly older than the bottom row: with a last id of 1000 the max id becomes
    * 999, so that tweet isn't fetched again. Returns null when the adapter is missing or empty, or
    * when the last tweet lacks an id.
    */
   private Paging getOlderPaging()
   {
      Paging page = null;
      Tweet t;
      int idx;

      if (adapter == null)
         return page;
      idx = adapter.getItemCount() - 1;
      if (idx < 0)
         return page;
      try
      {
         if (idx < adapter.getItemCount())
         {
            t = adapter.getItem(idx);
            if (t != null && t.hasId())
            {
               page = new Paging();
               page.setMaxId(t.getId() - 1);
            }
         }
      }
      catch (ArrayIndexOutOfBoundsException aioobe)
      {
         aioobe.printStackTrace();
      }
      return page;
   }

   /**
    * Unlike getOlderPaging, this never returns null. When tweets are shown, the since id is the
    * top tweet's id, and onTweetsLoaded also drops any returned tweet whose id equals it.
    */
   private Paging getNewerPaging()
   {
      Paging page = null;
      Tweet t;

      page = new Paging();

      if (adapter == null)
         return page;
      try
      {
         if (adapter.getItemCount() > 0)
         {
            t = adapter.getItem(0);
            if (t != null && t.hasId())
            {
               page.setSinceId(t.getId());
            }
         }
      }
      catch (ArrayIndexOutOfBoundsException aioobe)
      {
         aioobe.printStackTrace();
      }
      return page;
   }

   /**
    * The loading check makes this do nothing while any fetch, older or newer, is running.
    */
   final void refresh()
   {
      if (!loading)
      {
         loading = true;
         showLoading();

         loadTweets(getNewerPaging(), true);
      }
   }

   final void loadOlder()
   {
      if (!loading)
      {
         loading = true;
         showLoading();

         loadTweets(getOlderPaging(), false);
      }
   }

   @Override
   public final String getRetryTime()
   {
      // The retry time lives in private preferences, so it outlasts the activity; an unset value
      // reads as an empty string.
      SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
      if (prefs != null)
         return prefs.getString("RETRY_TIME", "");
      return "";
   }

   @Override
   public final void setRetryTime(String retryTime)
   {
      // A null is ignored and keeps the stored value; commit writes synchronously on the calling
      // thread.
      if (retryTime == null)
         return;
      SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("RETRY_TIME", retryTime);
            editor.commit();
         }
      }
   }

   @Override
   public final void onRateLimited(Date resetTime)
   {
      long remaining;
      SimpleDateFormat df;
      String message;

      // Milliseconds from now until the limit resets; the value is negative once the reset time
      // has passed.
      remaining = resetTime.getTime() - System.currentTimeMillis();
      // The clock-time message is used when the reset time has come or passed.
      if (remaining <= 0)
      {
         // Twelve-hour clock with an AM/PM marker, in the device's default time zone.
         df = new SimpleDateFormat("hh:mm:ss aa");
         df.setTimeZone(TimeZone.getDefault());
         message = getString(R.string.twitter_rate_limit_exceeded_time, df.format(resetTime));
      }
      else
      {
         // Converts milliseconds to whole minutes, truncating, with a floor of one. 150000 ms
         // shows as 2 minutes; 30000 ms shows as 1.
         remaining /= DateUtils.MINUTE_IN_MILLIS;
         if (remaining <= 0)
            remaining = 1;
         message = getString(R.string.twitter_rate_limit_exceeded_minutes, remaining);
      }
      Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
      if (toast != null)
         toast.show();

      // hideLoading cancels and clears requestTask, and loading drops with it, so onResume won't
      // restart this load.
      hideLoading();
      loading = false;
   }

   @Override
   public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging sincePage)
   {
      ListIterator<Tweet> iter;

      if (adapter != null && tweets != null)
      {
         if (newer)
         {
            // Walk backwards so the newest tweet ends up on top
            for (iter = tweets.listIterator(tweets.size()); iter.hasPrevious(); )
            {
               Tweet tweet = iter.previous();
               // Tweets are only added when sincePage is given, and the one equal to the since id
               // is skipped. For [A, B, C] the loop adds C, then B, then A, each to the top,
               // leaving A, B, C in list order above the old rows.
               if (tweet != null && tweet.hasId() && sincePage != null)
               {
                  if (tweet.getId() != sincePage.getSinceId())
                     adapter.addToTop(tweet);
               }
            }
         }
         else
         {
            // Older tweets are appended in list order, with no id or null check.
            for (Tweet tweet : tweets)
            {
               adapter.addToBottom(tweet);
            }
         }
      }

      if (users != null)
      {
         for (Map.Entry<String, String> entry : users.entrySet())
         {
            // An existing value for a key is never replaced.
            String cached = cache.get(entry.getKey());
            if (cached == null)
               cache.put(entry.getKey(), entry.getValue());
         }
      }

      // Cleared before hideLoading so that the finished task is not cancelled.
      requestTask = null;

      hideLoading();
      loading = false;
   }

   @Override
   public final void showError(String message)
   {
      // Only shows the message; loading, the spinners and requestTask are left as they are.
      Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
      if (toast != null)
         toast.show();
   }
}
