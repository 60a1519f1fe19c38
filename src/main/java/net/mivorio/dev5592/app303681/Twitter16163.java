/*
 * Shows a tweet timeline in a RecyclerView and pages it from the Twitter API through
 * TimelineFetchTask. refreshTweets fetches tweets newer than the top row and loadMoreTweets
 * fetches older ones below the bottom row, triggered by swipe, the refresh menu item, scrolling to
 * the end, or onCreate. isLoading allows one fetch at a time; the task reports back through
 * onTweetsLoaded or onRateLimited, which both stop the spinner and clear the flag. onPause cancels
 * a running task but leaves isLoading set, so onResume can see the interrupted load and start it
 * again in the same direction.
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

public class Twitter16163
    extends MivorioActivity
    implements TweetLoadTask.TweetLoadListener
{
    /**
     * -1 means no theme has been looked up yet; onCreate fills it from ThemeHelper only then.
     */
    int themeId = -1;

    protected RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    protected LinearLayoutManager layoutManager;

    protected TweetAdapter adapter;

    private MenuItem refreshItem;

    /**
     * Static, so every instance shares these; onCreate overwrites them from string resources, and
     * screenName is the argument each fetch task runs with.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    private static ActivityHelper navigationHelper = new ActivityHelper();

    /**
     * The same map is handed to each TimelineFetchTask, and onTweetsLoaded merges new users into
     * it, so it persists across all loads of this activity.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);

    private final int pageOffset = 0;

    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;

    private boolean isVisible = false;
    private boolean isPaused = false;
    /**
     * Allows only one fetch at a time. It is set before each fetch and cleared only in
     * onTweetsLoaded and onRateLimited.
     */
    boolean isLoading = false;

    /**
     * Non-null only while a fetch is in flight; stopRefreshing cancels and clears it, and onResume
     * reads null here together with isLoading as a load that was cut off.
     */
    private TweetLoadTask currentTask = null;
    /**
     * Records whether the last fetch was a refresh (newer) or a page of older tweets, so onResume
     * restarts the same kind.
     */
    private boolean lastLoadNewer = false;


    /**
     * Returns null when the index is negative, the adapter is missing or empty, the lookup throws,
     * or the tweet has no text; otherwise a text/plain send intent wrapped in a chooser.
     */
    private Intent createShareIntent(int index) {
        Intent intent = null;

        if (index < 0) {
            return intent;
        }

        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                return intent;
            }
        } else {
            return intent;
        }

        intent = new Intent(Intent.ACTION_SEND);

        String body = null;

        Tweet tweet = null;
        // An index past the end is swallowed here and leaves tweet null, which falls through to
        // the null result below.
        try {
            tweet = adapter.getItem(index);
        } catch (IndexOutOfBoundsException e) { }

        if (tweet != null) {
            body = tweet.getText();

            if (body != null && !body.equals("")) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
            } else {
                intent = null;
            }
        } else {
            intent = null;
        }

        if (intent != null) {
            intent = Intent.createChooser(intent, getString(R.string.share_using));
        }

        return intent;
    }

    /**
     * The task receives userCache, this activity as listener, the credentials and the paging; the
     * activity learns the outcome only through the listener callbacks.
     */
    private void fetchTweets(Paging paging, boolean asRefresh) {
        lastLoadNewer = asRefresh;
        currentTask = new TimelineFetchTask(userCache,
                this,
                consumerKey,
                consumerSecret,
                accessToken,
                accessTokenSecret,
                paging,
                asRefresh);
        currentTask.execute(screenName);
    }

    private void startRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Also cancels any running task, so every path that ends a load, including onPause, stops the
     * network work too.
     */
    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Returns null when the adapter is null or empty, or the last tweet has no id, and that null
     * is passed on to the fetch unchanged.
     */
    private Paging buildOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int lastPosition = adapter.getItemCount() - 1;
            if (lastPosition >= 0) {
                try {
                    if (lastPosition < adapter.getItemCount()) {
                        Tweet tweet = adapter.getItem(lastPosition);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            // maxId is inclusive, so one is subtracted to skip the bottom tweet
                            // already shown: a bottom id of 1000 asks for ids up to 999.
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
     * Always returns a Paging; with no tweets or no id on the top tweet no sinceId is set, so the
     * fetch is unbounded on that side.
     */
    private Paging buildNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getItem(0);
                    if (tweet != null && tweet.hasId()) {
                        paging.setSinceId(tweet.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * The isLoading check makes a second swipe or menu tap during a fetch do nothing rather than
     * start a parallel task.
     */
    final void refreshTweets() {
        if (!isLoading) {
            isLoading = true;

            startRefreshing();

            fetchTweets(buildNewerPaging(), true);
        }
    }

    /**
     * Called from onCreate for the first page; with an empty adapter the paging is null and the
     * results are appended, not prepended.
     */
    final void loadMoreTweets() {
        if (!isLoading) {
            isLoading = true;

            startRefreshing();

            fetchTweets(buildOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        String retryTime = "";

        // The retry time is kept as a string and reads as "" when never set.
        SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (settings != null) {
            retryTime = settings.getString("RETRY_TIME", "");
        }

        return retryTime;
    }

    @Override
    public final void setRetryTime(String retryTime) {
        if (retryTime == null) {
            return;
        }

        SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("RETRY_TIME", retryTime);
                // commit writes synchronously, so a getRetryTime right after sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date rateLimitResetTime) {
        final Toast toast;

        String message;
        // Integer division rounds toward zero. A reset 150,000 ms ahead gives 2 minutes. Anything
        // under a minute is shown as 1; a reset already reached shows the clock time.
        long diff = rateLimitResetTime.getTime() - System.currentTimeMillis();
        if (diff > 0) {
            long diffInMinutes = diff / (60 * 1000);
            if (diffInMinutes <= 0) {
                diffInMinutes = 1;
            }
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, diffInMinutes);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa"); //local time zone
            sdf.setTimeZone(TimeZone.getDefault());

            message = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(rateLimitResetTime));
        }

        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }

        // This cancels the task that reported the limit, since currentTask is still set here,
        // unlike in onTweetsLoaded.
        stopRefreshing();

        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets,
                                     HashMap<String, String> users,
                                     boolean asRefresh,
                                     Paging paging) {
        if (adapter != null && tweets != null) {
            if (asRefresh) {
                // newer tweets go to the top, so insert them oldest first
                ListIterator<Tweet> iterator = tweets.listIterator(tweets.size());
                while (iterator.hasPrevious()) {
                    Tweet tweet = iterator.previous();
                    // Tweets without an id are dropped on refresh, and so is everything if paging
                    // is null; the one whose id equals the sinceId is skipped so the current top
                    // tweet is not added twice.
                    if (tweet != null && tweet.hasId() && paging != null) {
                        if (tweet.getId() != paging.getSinceId()) {
                            adapter.addToTop(tweet);
                        }
                    }
                }
            } else {
                // Older pages are appended as they come, with no id check, so null entries reach
                // addToBottom.
                for (Tweet tweet : tweets) {
                    adapter.addToBottom(tweet);
                }
            }
        }

        // Existing entries in userCache win; only keys not already present are copied from
        // users.
        if (users != null) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                String cachedUrl = userCache.get(entry.getKey());
                if (cachedUrl == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Cleared before stopRefreshing so the task that just finished is not cancelled, and so
        // onResume does not treat this load as interrupted.
        currentTask = null;

        stopRefreshing();

        isLoading = false;
    }

    @Override
    public final void showError(String message) {
        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter16163_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Note that super.onBackPressed() is called.
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The context menu carries the tweet's adapter position in the group id.
        final int tweetIndex = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.follow_user:
                // The index is passed on without the negative check the share branch makes.
                adapter.followUser(this, tweetIndex, 1);
                return true;

            case R.id.share:
                if (tweetIndex < 0) {
                    return super.onContextItemSelected(item);
                }

                Intent intent = createShareIntent(tweetIndex);

                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Ignore
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter16163_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources r = getApplicationContext().getResources();

        if (r != null) {
            // Read before the first loadMoreTweets below, since fetchTweets passes screenName to
            // the task.
            screenName = r.getString(R.string.Twitter16163_screen_name);
            listName = r.getString(R.string.Twitter16163_list_name);
            searchString = r.getString(R.string.Twitter16163_search_string);
        }

        // The adapter must exist before any load, because both paging builders and onTweetsLoaded
        // read it and skip their work when it is null.
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);

                int childCount = layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount();
                int firstVisPos = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading) {
                    // True when the last item is on screen: 5 visible children starting at
                    // position 15 of 20 items gives 20 >= 20 and loads more. With an empty list
                    // the first position is -1, so 0 + -1 >= 0 is false.
                    if (childCount + firstVisPos >= itemCount) {
                        loadMoreTweets();
                    }
                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshTweets();
                }
            });
        }

        // Starts the first page at once; onCreateOptionsMenu may run later and then shows the
        // spinner because isLoading is already set.
        loadMoreTweets();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        // Kept so startRefreshing and stopRefreshing can expand and collapse its action view;
        // before the menu exists they skip it.
        refreshItem = menu.findItem(R.id.refresh);

        if (isLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                refreshTweets();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaves isLoading true on purpose; onResume uses that with the now-null currentTask to
        // restart the load.
        stopRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
            // Cleared first because refreshTweets and loadMoreTweets return without fetching while
            // isLoading is set.
            isLoading = false;
            if (lastLoadNewer)
            {
                refreshTweets();
            }
            else
            {
                loadMoreTweets();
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
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }
}
