/*
 * Activity that shows a Twitter timeline in a RecyclerView, loading tweets a page at a time
 * through a background task and adding them at the top (pull-to-refresh or the refresh menu item)
 * or at the bottom (the first load and scrolling to the end). Both refresh and loadMore check and
 * set the shared loading flag, show the refresh indicators, and start a TimelineFetchTask whose
 * paging comes from the first or last tweet in the adapter. The task reports back through
 * onTweetsLoaded, onRateLimited or showError. stopRefreshing cancels the running task, and
 * onResume restarts a load that onPause cancelled, using the direction recorded in lastLoadNewer.
 * Users that arrive with tweets are merged into a cache map that is also handed to each task, and
 * the rate-limit retry time is kept in private shared preferences.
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

public class Twitter17296 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    private boolean flagV = false;
    private boolean flagW = false;

    // Parent activity analysis
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Reference to the task actually connecting to Twitter
    private TweetLoadTask currentTask = null;
    /**
     * Direction of the last fetch that was started (true for newer), so onResume can repeat the
     * same kind of load.
     */
    private boolean lastLoadNewer = false;
    private MenuItem refreshItem;
    /**
     * Stays null if the layout has no swipe container, so every use checks for null.
     */
    private SwipeRefreshLayout swipeRefresh;

    // Is refreshing
    boolean loading = false;

    // Timeline user name
    private static String screenName = "";
    /**
     * Static, so these values are shared by all instances; onCreate overwrites them from resources
     * each time.
     */
    private static String listName = "";
    private static String searchString = "";

    // Retrieved tweets
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    // Theme
    int styleId = -1;

    // Users received along with the tweets
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(
            20);

    private final int mode = 0;

    // Shared preferences key to store retry time
    private final String TWITTER_PREFS = "TWITTER_PREFS";
    private final String RETRY_TIME = "RETRY_TIME";

    // Consumer key and consumer secret of the Twitter application
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";

    private String accessToken = "";
    private String accessTokenSecret = "";

    // Toast
    private Toast toast = null;

    // Constructor
    public Twitter17296() {
        super();
    }

    ///////////////////////////////////////////////////////////////////////////
    /// Twitter
    //////////////
    private void fetchTweets(Paging paging, boolean newer) {
        // Recorded before the task starts so that a load cancelled by onPause can be restarted in
        // the same direction.
        lastLoadNewer = newer;

        // The task gets the user cache, this activity as its listener, the credentials, and the
        // paging computed by getNewerPaging or getOlderPaging.
        currentTask = new TimelineFetchTask(cache, this, consumerKey, consumerSecret,
                accessToken, accessTokenSecret, paging, newer);
        // Only screenName is passed to the task; listName and searchString are loaded in onCreate
        // but not used here.
        currentTask.execute(screenName);
    }

    private void startRefreshing() {
        // Either indicator may be absent: the swipe container can be missing, and the menu may not
        // exist yet, in which case onCreateOptionsMenu calls this again while loading.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Does not reset the loading flag; callers do that, except onPause, which leaves it true so
     * onResume sees loading with no task and restarts the fetch.
     */
    private void stopRefreshing() {

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Kill the last issued task if any
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Paging for the tweets older than the last one in the list.
     */
    private Paging getOlderPaging() {
        // Stays null when there is no adapter, the list is empty, or the last tweet has no id, so
        // the task is then started with null paging, as on the first load.
        Paging paging = null;

        if (adapter != null) {
            // End of list
            int lastIndex = adapter.getItemCount() - 1;

            // Item index must be valid
            if (lastIndex >= 0) {
                try {
                    if (lastIndex < adapter.getItemCount()) {

                        Tweet item = adapter.getItem(lastIndex);

                        if (item != null) {
                            if (item.hasId()) {
                                paging = new Paging();
                                // The Twitter max_id bound is inclusive, so one is subtracted to
                                // leave out the tweet already shown: a last id of 1000 gives maxId
                                // 999.
                                paging.setMaxId(item.getId() - 1);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException ex) {
                    // On this exception paging stays null and the fetch goes ahead without bounds.
                    ex.printStackTrace();
                }
            }
        }

        return paging;
    }

    /**
     * Paging for the tweets newer than the first one in the list.
     */
    private Paging getNewerPaging() {

        // Always non-null. When the list is empty, or the first tweet has no id, no sinceId is
        // set.
        Paging paging = new Paging();

        if (adapter != null) {
            try {

                if (adapter.getItemCount() > 0) {

                    Tweet item = adapter.getItem(0);

                    if (item != null) {
                        if (item.hasId()) {
                            // With 500 as the newest shown id, sinceId is 500; onTweetsLoaded also
                            // drops any returned tweet whose id equals 500.
                            paging.setSinceId(item.getId());
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }

        return paging;
    }

    final void refresh() {
        // The one flag guards both directions, so a refresh asked for while older tweets are
        // loading is ignored rather than queued.
        if (!loading) {
            loading = true;
            startRefreshing();
            fetchTweets(getNewerPaging(), true);
        }
    }

    final void loadMore() {
        if (!loading) {
            loading = true;
            startRefreshing();
            fetchTweets(getOlderPaging(), false);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //// Rate limiting ////
    ///////////////////////
    @Override
    public final String getRetryTime() {

        String retryTime = "";
        // Returns an empty string when no retry time has been stored.
        SharedPreferences prefs = getSharedPreferences(TWITTER_PREFS, MODE_PRIVATE);

        if (prefs != null) {
            retryTime = prefs.getString(RETRY_TIME, "");
        }
        return retryTime;
    }

    @Override
    public final void setRetryTime(String time) {
        if (time != null) {
            SharedPreferences prefs = getSharedPreferences(TWITTER_PREFS, MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString(RETRY_TIME, time);
                    // commit writes synchronously, so the value is on disk before setRetryTime
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryDate) {
        String msg = "";

        // The gap is in milliseconds and is shown in whole minutes, truncated with a floor of one.
        // 150000 ms gives 2 and 30000 ms gives 1; a date already reached shows the clock time.
        long diff = retryDate.getTime() - System.currentTimeMillis();

        if (diff > 0) {
            long minutes = diff / (60 * 1000);

            if (minutes <= 0) {
                minutes = 1;
            }

            msg = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);

        } else {
            // 12-hour clock with an AM/PM marker, shown in the device's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("hh:mm:ss aa");
            fmt.setTimeZone(TimeZone.getDefault());

            msg = getString(R.string.twitter_rate_limit_exceeded_time,
                    fmt.format(retryDate));
        }

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);

        if (toast != null) {
            toast.show();
        }

        // Cancels any task and clears the flag, so a later scroll or refresh can try again.
        stopRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets,
                                     HashMap<String, String> users, boolean newer, Paging paging) {

        ////////////////////
        // Update content //
        ////////////////////
        if (adapter != null) {

            if (tweets != null) {

                // If the tweets have been retrieved to be "newer", beginning of the list,
                // we must add them in reverse order (recent on top)
                if (newer) {
                    // Tweets are walked from last to first and each is pushed to the top, so
                    // newest-first input stays newest-first: [30, 20, 10] is added as 10, then 20,
                    // then 30, leaving 30 on top above the older items.
                    for (ListIterator<Tweet> i = tweets.listIterator(tweets.size()); i.hasPrevious(); ) {
                        Tweet item = i.previous();
                        if (item != null) {
                            // On the newer path, null items, items without an id, and all items
                            // when paging is null are skipped. The older path below appends every
                            // item unchecked.
                            if (item.hasId() && paging != null) {
                                // Skips the tweet matching the since id so the newest tweet
                                // already shown is not added twice.
                                if (item.getId() != paging.getSinceId()) {
                                    adapter.addToTop(item);
                                }
                            }
                        }
                    }
                } else {
                    // Appended in the order received, below the existing items.
                    for (Tweet item : tweets) {
                        adapter.addToBottom(item);
                    }
                }
            }
        }

        /////////////////////
        // Update user map //
        /////////////////////
        if (users != null) {

            // We're getting here an Hash<String,String> so Map.Entry<String,String>
            for (Map.Entry<String, String> entry : users.entrySet()) {

                // The first value stored for a key is kept; later values for the same user are
                // ignored.
                String value = cache.get(entry.getKey());

                if (value == null) {
                    cache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Cleared before stopRefreshing so that a task that has already finished is not cancelled.
        currentTask = null;
        stopRefreshing();
        loading = false;
    }

    @Override
    public final void showError(String message) {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter17296_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper shared by all instances of this activity.
        return parentChecker.isParentReachable(this, "material");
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

        // The context menu item's group id carries the adapter position of the tweet that was
        // pressed.
        int position = item.getGroupId();

        switch (item.getItemId()) {
            case R.id.share:
                // With a negative position, share is handed to the superclass instead of being
                // consumed here.
                if (position >= 0) {
                    Intent share = createShareIntent(position);

                    if (share != null) {
                        try {
                            // If no app can handle the chooser, the exception is ignored and the
                            // item still counts as handled.
                            startActivity(share);
                        } catch (ActivityNotFoundException ex) {
                            // Ignore
                        }
                    }

                    return true;
                }

                return super.onContextItemSelected(item);

            case R.id.follow_user: {
                // The position comes from the group id, as for share, but is not checked for being
                // negative here.
                adapter.followUser(this, position, 1);
            }
            break;

            default:
                // Try with base class
                return super.onContextItemSelected(item);
        }

        // Done consuming at this level
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set title through ancestor window
        setToolbarTitle(R.string.Twitter17296_activity_title);

        // Layout for refresh
        swipeRefresh = findViewById(R.id.swipe_container);

        ///////////////////////////////
        // Set the appropriate theme //
        ///////////////////////////////
        if (styleId == -1) {
            // Only set when still at the -1 "not yet chosen" value.
            styleId = ThemeHelper.getThemeId(this);
        }

        // Set a few parameters
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to the adapter's contents do not
        // change its own size.
        recyclerView.setHasFixedSize(true);

        // Create layout
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Load params
        Resources res = getApplicationContext().getResources();

        if (res != null) {
            // Any of these strings may be empty in resources; only screenName reaches the fetch
            // task.
            screenName = res.getString(R.string.Twitter17296_screen_name);
            listName = res.getString(R.string.Twitter17296_list_name);
            searchString = res.getString(R.string.Twitter17296_search_string);
        }

        // Create adapter
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());

        // Assign to recycler view
        recyclerView.setAdapter(adapter);

        // Load more when the end of the list is reached
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Loads more once the last item is on screen: 5 visible children starting at
                // position 15 of 20 items gives 5 + 15 = 20, which is at least 20, so loadMore
                // runs unless a load is already under way.
                if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
                    loadMore();
                }
            }
        });

        // Refresh
        if (swipeRefresh != null) {
            // A swipe-down gesture calls refresh, which fetches tweets newer than the first one
            // shown.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refresh();
                }
            });
        }

        //////////////
        // Timeline //
        //////////////

        // Initial load
        loadMore();

        ///////////////
        // Ad Banner //
        ///////////////
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);

        // A load may already be running when the menu is built (the first load starts in
        // onCreate), so the refresh item's indicator is turned on here.
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        //////////////
        // Ad Banner //
        //////////////
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // Ignored if a load is already running, but the item is still reported as handled.
                refresh();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the running task but leaves loading set, which is what onResume checks.
        stopRefreshing();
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
        if (loading && currentTask == null) {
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
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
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

    /**
     * Returns null for a negative position, no adapter, an empty list, a position out of range, a
     * null tweet or empty text; otherwise a chooser wrapping a plain-text send intent.
     */
    private Intent createShareIntent(int position) {

        if (position < 0) {
            return null;
        }

        if (adapter == null) {
            return null;
        }

        if (adapter.getItemCount() == 0) {
            return null;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        Tweet item = null;

        try {
            item = adapter.getItem(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }

        if (item != null) {

            String text = item.getText();

            if (text != null && !text.equals("")) {

                // The send intent carries only the tweet text, as plain text.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                String title = getString(R.string.share_using);

                return Intent.createChooser(intent, title);
            }
        }

        return null;
    }

}
