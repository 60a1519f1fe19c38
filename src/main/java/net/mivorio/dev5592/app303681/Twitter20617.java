/*
 * Shows a Twitter timeline for a configured screen name in a RecyclerView and pages it in both
 * directions through TimelineFetchTask. onCreate and scrolling to the bottom call loadOlder, while
 * swipe-to-refresh and the refresh menu item call loadNewer. Both build a Paging cursor from the
 * bottom or top tweet in the adapter and hand it to loadTweets. The loading flag lets a new fetch
 * start only while none is marked as running, and the task reports back through onTweetsLoaded,
 * onRateLimited or showError. onPause cancels the running task but leaves loading set, so onResume
 * can repeat the same direction.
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

public class Twitter20617 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    /**
     * Static, so the values read in onCreate are shared by all instances; screenName is the
     * argument each fetch task is executed with.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    int themeId = -1;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected TweetAdapter adapter;
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed to every TimelineFetchTask built in loadTweets and filled in onTweetsLoaded; 20 is
     * only the initial capacity.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);

    private final int flags = 0;

    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;
    private boolean reachedEnd = false;
    private boolean reachedStart = false;
    /**
     * Set by loadNewer or loadOlder and cleared by onTweetsLoaded or onRateLimited; while true,
     * further load requests and scroll-triggered loads are ignored.
     */
    boolean loading = false;
    /**
     * The fetch currently running, or null; hideRefreshing cancels it and sets it back to null.
     */
    private TweetLoadTask task = null;
    /**
     * Records the direction of the last load so onResume can restart it.
     */
    private boolean lastLoadNewer = false;


    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (this.getString(R.string.Twitter20617_activity_title));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (activityHelper.isParentReachable(this, "material"));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    /**
     * Returns null when the index is negative, the adapter is empty, the index is past the end,
     * the tweet is null, or its text is null or empty; otherwise it returns a plain-text send
     * intent wrapped in a chooser.
     */
    private Intent createShareIntent(int index) {
        if (index < 0) {
            return (null);
        }
        if (adapter == null || adapter.getItemCount() == 0) {
            return (null);
        }
        Intent shareIntent;
        Tweet item = null;
        // An index past the end is caught here and becomes null instead of throwing.
        try {
            item = adapter.getItem(index);
        } catch (IndexOutOfBoundsException e) {
            item = null;
        }
        if (item == null) {
            return (null);
        }
        String shareText = item.getText();
        if (shareText == null || shareText.equals("")) {
            return (null);
        }
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return (Intent.createChooser(shareIntent, this.getString(R.string.share_using)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (loading && task == null) {
            // Cleared first because loadNewer and loadOlder do nothing while loading is true.
            loading = false;
            if (lastLoadNewer) {
                loadNewer();
            } else {
                loadOlder();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // hideRefreshing also cancels and drops the running task while loading stays true, which
        // is what onResume checks for.
        hideRefreshing();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Each call replaces the task reference, so only the latest fetch can be cancelled by
     * hideRefreshing.
     */
    private void loadTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        task = new TimelineFetchTask(userCache, this,
                consumerKey, consumerSecret, accessToken, accessTokenSecret,
                paging, newer);
        task.execute(screenName);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item's group id is used as the adapter position of the tweet.
        int position = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.share:
                if (position < 0) {
                    return super.onContextItemSelected(item);
                }
                Intent shareIntent = createShareIntent(position);
                if (shareIntent != null) {
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                // Counts as handled even when no intent could be built or no activity accepted it.
                return true;
            case R.id.follow_user:
                // Delegates to the adapter with the same position; the meaning of the last
                // argument lies in TweetAdapter.
                adapter.followUser(this, position, 1);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter20617_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);
        // -1 marks the theme id as not yet read.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            screenName = resources.getString(R.string.Twitter20617_screen_name);
            listName = resources.getString(R.string.Twitter20617_list_name);
            searchString = resources.getString(R.string.Twitter20617_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Fires once the last visible row reaches the end: 5 visible rows from position 15
                // in a list of 20 give 20 >= 20, so older tweets load.
                if (!loading
                        && (visibleItemCount + firstVisibleItem >= totalItemCount)) {
                    loadOlder();
                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadNewer();
                }
            });
        }

        // The adapter is still empty here, so getOlderPaging returns null and the first fetch
        // carries no cursor.
        loadOlder();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // refreshItem does not exist until the menu is inflated, so a load begun in onCreate gets
        // its action view expanded here.
        if (loading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                loadNewer();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Either indicator may be missing: the layout may lack the swipe container and the menu may
     * not be created yet.
     */
    private void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Besides clearing both indicators it cancels and forgets the running task, so code that
     * finishes a load must null task first.
     */
    private void hideRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    /**
     * Cursor for tweets below the last row: a bottom tweet with id 1000 gives maxId 999, so that
     * tweet is not fetched again. Returns null for an empty list or a bottom tweet without an id.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            // paging cursor from bottom of list
            int index = adapter.getItemCount() - 1;
            if (index < 0) {
                return (null);
            }
            try {
                if (index < adapter.getItemCount()) {
                    Tweet tweet = adapter.getItem(index);
                    if (tweet != null && tweet.hasId()) {
                        paging = new Paging();
                        paging.setMaxId(tweet.getId() - 1);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return (paging);
    }

    /**
     * Always returns a Paging, but it has no sinceId when the list is empty or the top tweet has
     * no id.
     */
    private Paging getNewerPaging() {
        // paging cursor from top of list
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
        return (paging);
    }

    /**
     * Sets loading before starting, so a second refresh while this one runs is ignored.
     */
    final void loadNewer() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(getNewerPaging(), true);
        }
    }

    /**
     * Same guard as loadNewer, using the bottom cursor; the first call from onCreate passes null
     * paging.
     */
    final void loadOlder() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(getOlderPaging(), false);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate when the base class signals a delayed ad load.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    // TweetLoadListener interface members

    @Override
    public final String getRetryTime() {
        String retryDate = "";
        // Returns an empty string when nothing has been stored yet.
        SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (preferences != null) {
            retryDate = preferences.getString("RETRY_TIME", "");
        }
        return (retryDate);
    }

    @Override
    public final void setRetryTime(String retryTime) {
        // A null value is ignored and the stored value stays as it was.
        if (retryTime == null) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("RETRY_TIME", retryTime);
                // commit writes synchronously, so a following getRetryTime sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryTime) {
        long now = 0;
        long rateResetTime = 0;
        String message = "";
        rateResetTime = retryTime.getTime();
        now = System.currentTimeMillis();
        rateResetTime -= now;
        if (rateResetTime > 0) {
            // Integer division truncates: 90,000 ms gives 1 minute. Anything under a minute is
            // shown as 1 minute. A reset already reached shows the clock time instead.
            long minutesLeft = (rateResetTime / 1000 / 60);
            if (minutesLeft <= 0) {
                minutesLeft = 1;
            }
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutesLeft);
        } else {
            // Twelve-hour clock with an AM/PM marker, in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            sdf.setTimeZone(TimeZone.getDefault());
            String time = sdf.format(retryTime);
            message = getString(R.string.twitter_rate_limit_exceeded_time, time);
        }
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Clears the spinner, cancels any task and allows the next load.
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets,
                                     HashMap<String, String> users,
                                     boolean newer,
                                     Paging paging) {
        if (adapter != null && tweets != null) {
            if (newer) {
                // Walking the batch from last to first and adding each to the top keeps its order:
                // [C, B, A] becomes C, B, A above the old rows.
                for (ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
                     iter.hasPrevious(); ) {
                    Tweet item = iter.previous();
                    // don't add the tweet at the head of the list already in the adapter
                    if (item != null && item.hasId() && paging != null
                            && item.getId() != paging.getSinceId()) {
                        adapter.addToTop(item);
                    }
                }
            } else {
                // Older tweets are appended in the order received, with no id or duplicate check.
                for (Tweet item : tweets) {
                    adapter.addToBottom(item);
                }
            }
        }
        // store only keys that are not present yet
        if (users != null) {
            Iterator<Map.Entry<String, String>> iter = users.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String value = userCache.get(entry.getKey());
                if (value == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideRefreshing so the task that just finished is not cancelled.
        task = null;
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void showError(String errorMsg) {
        // Only shows the message; the refresh indicator and the loading flag are left unchanged.
        Toast toast = Toast.makeText(this, errorMsg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }
}
