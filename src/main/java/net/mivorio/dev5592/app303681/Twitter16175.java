/*
 * Shows a list of tweets for a screen name read from resources in a RecyclerView, loading older
 * tweets when the list is scrolled to its end and newer ones on swipe or the refresh menu item.
 * Both paths go through refreshNewer or loadOlder. These set isLoading, show progress, build a
 * Paging from the adapter's first or last tweet and start a TimelineFetchTask, which reports back
 * through onTweetsLoaded, onRateLimited or showError. isLoading and fetchTask together block
 * overlapping loads. onPause cancels the task but leaves isLoading set, so onResume can start the
 * same kind of load again. Profile image URLs gathered by each load are merged into userCache,
 * which is handed to every task.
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

public class Twitter16175 extends MivorioActivity implements TweetLoadTask.TweetLoadListener
{
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Twitter16175_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Twitter";
    }

    /**
     * Static, so one helper is shared by every instance; here it is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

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

    /**
     * These are static, so the values onCreate reads from resources are shared by all instances
     * and persist between them. Only screenName is passed to the fetch task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    int themeId = -1;

    // Recycler
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeRefresh;

    // Screen name to profile image URL of the users seen
    private final ConcurrentHashMap<String, String> userCache =
            new ConcurrentHashMap<String, String>(20);

    /**
     * Returns a chooser wrapping an ACTION_SEND of the tweet text, or null for a negative
     * position, an empty adapter, an out-of-range index, a null tweet or empty text, so callers
     * must check for null.
     */
    private Intent getShareIntent(int position)
    {
        // Sanity check
        if (position < 0)
        {
            return null;
        }

        // Sanity check
        if (adapter == null || adapter.getItemCount() == 0)
        {
            return null;
        }

        // Create an intent for sharing the selected Tweet.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        // Something is selected so get it and set the Tweet text.
        Tweet tweet = null;
        // An out-of-range position leaves tweet null, so the method returns null instead of
        // throwing.
        try
        {
            tweet = adapter.getItem(position);
        }
        catch (IndexOutOfBoundsException e)
        {
            // ignore
        }
        if (tweet != null)
        {
            String tweetText = tweet.getText();
            if (tweetText != null && !tweetText.equals(""))
            {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweetText);
                // Display a users choice of apps.
                return Intent.createChooser(shareIntent,
                        getString(R.string.share_using));
            }
        }

        // Problem getting the selected Tweet.
        return null;
    }

    private final int pageOffset = 0;
    /**
     * These four credentials are passed unchanged to each TimelineFetchTask that fetchTweets
     * creates.
     */
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;
    private boolean pendingRefresh = false;
    private boolean pendingLoad = false;

    /**
     * Records the load direction in lastLoadNewer so that onResume can repeat the same kind of
     * load after onPause cancels it. The new task replaces fetchTask, and screenName is its only
     * execute argument.
     */
    private void fetchTweets(Paging page, boolean isRefreshing)
    {
        lastLoadNewer = isRefreshing;
        fetchTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret,
                accessToken, accessTokenSecret, page, isRefreshing);
        fetchTask.execute(screenName);
    }

    private void showRefreshing()
    {
        // Show refresh progress on the swipe layout and the refresh menu item.
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshing()
    {
        // Stop refresh progress on the swipe layout and the refresh menu item,
        // and cancel any running load.
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // onTweetsLoaded clears fetchTask before calling this, so a finished task is not
        // cancelled. isLoading is not reset here, which lets onResume tell that a load was
        // interrupted.
        if (fetchTask != null)
        {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Set by refreshNewer and loadOlder. Cleared by onTweetsLoaded, onRateLimited and onResume.
     * While true, both load methods and the scroll listener do nothing.
     */
    boolean isLoading = false; // Flags when loading more Tweets.
    private TweetLoadTask fetchTask = null;
    private boolean lastLoadNewer = false;

    /**
     * For example, if the last tweet has id 1000, maxId becomes 999, so that tweet is not fetched
     * again. The result is null when the adapter is empty or the last tweet has no id.
     */
    private Paging getOlderPaging()
    {
        // Calculate the max tweetId to return more paging records (older).
        // Returns null when there is no last tweet with an id.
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
                        Tweet tweet = adapter.getItem(index);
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
        }
        return paging;
    }

    /**
     * Always returns a Paging, but sinceId stays unset when the list is empty or the first tweet
     * has no id. For example, a top tweet with id 1000 gives sinceId 1000.
     */
    private Paging getNewerPaging()
    {
        // Calculate the sinceId to return newer list items.
        // The sinceId is the id of the first tweet in the list.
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

    /**
     * Does nothing while a load is active. It is reached from the swipe listener, the refresh menu
     * item and onResume.
     */
    final void refreshNewer()
    {
        if (!isLoading)
        {
            isLoading = true;
            showRefreshing();
            Paging paging = getNewerPaging();
            fetchTweets(paging, true);
        }
    }

    /**
     * Does nothing while a load is active. It is reached from onCreate, the scroll listener and
     * onResume. On the first call the adapter is empty, so the paging is null.
     */
    final void loadOlder()
    {
        if (!isLoading)
        {
            isLoading = true;
            showRefreshing();
            Paging paging = getOlderPaging();
            fetchTweets(paging, false);
        }
    }

    /**
     * Reads the retry time from the private "TWITTER_PREFS" file and returns an empty string when
     * it was never stored.
     */
    @Override
    public final String getRetryTime()
    {
        SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS",
                Context.MODE_PRIVATE);
        if (preferences != null)
        {
            return preferences
                    .getString("RETRY_TIME", "");
        }
        return "";
    }

    /**
     * A null value is ignored. commit writes synchronously, so a following getRetryTime sees the
     * new value.
     */
    @Override
    public final void setRetryTime(String retryTime)
    {
        if (retryTime != null)
        {
            SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS",
                    Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null)
                {
                    edit.putString("RETRY_TIME", retryTime);
                    edit.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date resetTime)
    {
        // Notify the user of the Twitter API rate limit reset time.
        String toastMessage;
        // Milliseconds left until the API limit resets; zero or negative means the reset time has
        // already passed.
        long diff = (resetTime.getTime() - System.currentTimeMillis());
        if (diff > 0)
        {
            // Whole minutes until the reset, at least 1. For example, 150000 ms gives 2.
            long minutes = (diff / (1000 * 60));
            // For example, 30000 ms divides to 0 minutes, which is raised to 1 so the message
            // never says zero minutes.
            if (minutes <= 0)
            {
                minutes = 1;
            }
            toastMessage = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        }
        else
        {
            // Once the reset time has passed, it is shown as a 12-hour clock time with an AM/PM
            // marker in the device's default time zone.
            SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss aa");
            df.setTimeZone(TimeZone.getDefault());
            String formattedDate = df.format(resetTime);
            toastMessage = getString(R.string.twitter_rate_limit_exceeded_time, formattedDate);
        }

        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
        if (toast != null)
        {
            toast.show();
        }
        // fetchTask is still set here, so hideRefreshing also cancels the task that hit the limit.
        hideRefreshing();
        // Allow more content to be loaded.
        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets,
                               HashMap<String, String> users, boolean isRefreshing,
                               Paging paging)
    {
        if ((adapter != null) && (tweets != null))
        {
            // Adding from the end to the top keeps the list's order on screen. For example, [A, B,
            // C] adds C, then B, then A, leaving A, B, C at the top.
            if (isRefreshing)
            {
                // Refresh adds to the top of RecyclerView, so they
                // appear in reverse order in the list.
                ListIterator<Tweet> li = tweets.listIterator(tweets.size());

                // Iterate in reverse.
                while (li.hasPrevious())
                {
                    Tweet fetchedTweet = li.previous();
                    if (fetchedTweet != null && fetchedTweet.hasId())
                    {
                        // Tweets are added only when paging is non-null. A tweet whose id equals
                        // the sinceId, which came from the current top tweet, is skipped.
                        if (paging != null && (fetchedTweet.getId() != paging.getSinceId()))
                        {
                            adapter.addToTop(fetchedTweet);
                        }
                    }
                }
            }
            else
            {
                // Paged content is added to bottom of list and can be appended
                // directly so iterated in order.
                for (Tweet fetchedTweet : tweets)
                {
                    // Unlike the refresh path, no null or id check is made before appending.
                    adapter.addToBottom(fetchedTweet);
                }
            }
        }
        // Merge the new users without overwriting existing entries.
        if (users != null)
        {
            for (Map.Entry<String, String> entry : users.entrySet())
            {
                String cached = userCache.get(entry.getKey());
                if (cached == null)
                {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideRefreshing so the finished task is not cancelled and onResume does
        // not see an interrupted load.
        fetchTask = null;
        hideRefreshing();
        // Allow more content to be loaded.
        isLoading = false;
    }

    @Override
    public final void showError(String message)
    {
        // Only shows the message. Progress and isLoading are left as they are.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null)
        {
            toast.show();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the fixed key "material".
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The group id of the context menu item carries the adapter position of the tweet.
        int position = item.getGroupId();
        switch (item.getItemId())
        {
            case R.id.share:
                // A negative position skips sharing and falls through to the superclass handler.
                if (position >= 0)
                {
                    // Response from user clicking Share.
                    Intent intent = getShareIntent(position);
                    if (intent != null)
                    {
                        try
                        {
                            // If no app can handle the chooser, the exception is dropped and the
                            // item still counts as handled.
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {}
                    }
                    return true;
                }
                break;

            case R.id.follow_user:
                // The position is passed unchecked, together with the fixed value 1.
                adapter.followUser(this, position, 1);
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the recycler and adapter must exist before the scroll listener and
        // loadOlder run, because both read the adapter and layout manager.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter16175_activity_title);
        swipeRefresh = findViewById(R.id.swipe_container);
        // -1 marks the theme id as not yet read.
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
            screenName = resources.getString(R.string.Twitter16175_screen_name);
            listName = resources.getString(R.string.Twitter16175_list_name);
            searchString = resources.getString(R.string.Twitter16175_search_string);
        }

        // Start with an empty list until content has finished loading.
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());

        recyclerView.setAdapter(adapter);

        // For example, with 10 rows visible, the first at position 40 and 50 items in total, 10 +
        // 40 >= 50 triggers loadOlder. An empty list also meets the condition, since 0 + (-1) >= 0
        // is false but 0 + 0 >= 0 is true.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);


                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // If not yet loading and
                // if the end of the list has been reached,
                // load more Tweets.
                if (!isLoading && (visibleItemCount + pastVisibleItems >= totalItemCount))
                {
                    loadOlder();
                }
            }
        });

        // Setup refresh listener which triggers new data loading.
        if (swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    refreshNewer();
                }
            });
        }

        loadOlder();

        // Loads a content ad into contentAdLayout. onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this,
                findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // The menu can be created after a load has already started, so progress is shown on the
        // new refresh item.
        if (isLoading)
        {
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

            case R.id.refresh:
                refreshNewer();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Cancels any running fetch but leaves isLoading true, which onResume uses to restart the
        // load.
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
            // isLoading must be cleared first, because refreshNewer and loadOlder do nothing while
            // it is true.
            isLoading = false;
            if (lastLoadNewer)
            {
                refreshNewer();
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
        // The layout must contain swipe_container, recycler and contentAdLayout, which onCreate
        // looks up by id.
        setContentView(R.layout.twitter_main);
    }

}
