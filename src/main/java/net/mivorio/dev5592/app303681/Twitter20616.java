/*
 * Shows a tweet timeline in a RecyclerView, fetching pages through TimelineFetchTask and receiving
 * the results through the TweetLoadListener callbacks. Scrolling to the last row or first opening
 * the screen loads older tweets below the list. Swipe-to-refresh and the refresh menu item load
 * newer tweets above it. The isLoading flag lets only one fetch run at a time: it is set before a
 * task starts and cleared in onTweetsLoaded or onRateLimited. A user map shared with each task,
 * the paging built from the adapter's first and last rows, and a retry time kept in
 * SharedPreferences tie the fetch and display sides together.
 */
package net.mivorio.dev5592.app303681;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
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

public class Twitter20616 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * These three are static, so they are shared by every instance; each onCreate overwrites them
     * from string resources, and screenName is the argument every fetch task is executed with.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    /**
     * One static helper answers isParentReachable for all instances of this activity.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    /**
     * -1 marks the theme as not yet resolved; onCreate looks it up only in that case.
     */
    int themeId = -1;
    private final int initialPage = 0;
    /**
     * Handed to every TimelineFetchTask and filled in onTweetsLoaded, so users already fetched
     * stay available to later loads.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);
    private MenuItem refreshMenuItem;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

    @Nullable
    private Toast currentToast = null;
    private boolean pendingRefresh = false;
    private boolean noMoreTweets = false;

    /**
     * Guards loadNewer and loadOlder and the scroll trigger. It stays true from the start of a
     * load until onTweetsLoaded or onRateLimited clears it, including while paused.
     */
    boolean isLoading = false;
    private TweetLoadTask loadTask = null;
    /**
     * Records the direction of the last load, so onResume can restart the same kind of load after
     * onPause cancelled it.
     */
    private boolean lastLoadNewer = false;

    public Twitter20616() {
    }

    @Override
    @NonNull protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20616_activity_title);
    }

    @Override
    @NonNull protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Nullable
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

    /**
     * The menu item's group id is used as the adapter position of the row whose context menu was
     * opened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getGroupId();
        switch(item.getItemId()) {
            case R.id.follow_user: {
                // Asks the adapter to follow the user of the row at idx.
                adapter.followUser(this, idx, 1);
                break;
            }
            case R.id.share: {
                // A negative position means no row is attached, so the item goes to the superclass
                // instead.
                if (idx < 0) {
                    return super.onContextItemSelected(item);
                }
                Intent intent = createShareIntent(idx);
                if (intent != null) {
                    try {
                        // With no app able to take the share, the exception is swallowed and the
                        // item still counts as handled.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns null for a negative position, a missing or empty adapter, a row not yet loaded, or a
     * tweet with no text. Otherwise it returns a chooser wrapping a plain-text ACTION_SEND that
     * carries the tweet text.
     */
    private Intent createShareIntent(int idx) {
        if (idx < 0) {
            return null;
        }
        Intent intent;
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                return null;
            }
            intent = new Intent(Intent.ACTION_SEND);
        } else {
            return null;
        }

        // Get the details item for this row.
        Tweet tweet = null;
        try {
            tweet = adapter.getItem(idx);
        } catch(IndexOutOfBoundsException iEx) {
            // It's possible to try to reference an item for which data hasn't loaded yet.
        }

        if (tweet != null) {
            String data = tweet.getText();
            if ((data != null) && (!data.equals(""))) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstances) {
        super.onCreate(savedInstances);
        setToolbarTitle(R.string.Twitter20616_activity_title);

        // Initialize refresh container
        swipeRefresh = findViewById(R.id.swipe_container);

        // Initialize the list
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            // Resources are read only when getResources returns non-null; otherwise the static
            // values from an earlier instance remain.
            screenName = resources.getString(R.string.Twitter20616_screen_name);
            listName = resources.getString(R.string.Twitter20616_list_name);
            searchString = resources.getString(R.string.Twitter20616_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        // Loads older tweets once the last row becomes visible. For example, with 10 items, the
        // first visible at 6 and 4 on screen, 4 + 6 >= 10 triggers loadOlder. The isLoading check
        // keeps repeated scroll events from starting a second fetch.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading ) {
                    if ( (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadOlder();
                    }
                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() { loadNewer(); }
            });
        }

        // The first load goes through loadOlder. With an empty adapter, getOlderPaging returns
        // null, so the first page is requested without a max id.
        loadOlder();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load started in onCreate ran startRefreshing before this menu item existed, so the
        // item is expanded here to match.
        if (isLoading) {
            startRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.refresh:
                loadNewer();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopRefreshing also cancels and drops the running task but leaves isLoading true. That
        // combination is what onResume checks for when it restarts the load.
        stopRefreshing();
    }

    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (isLoading && loadTask == null) {
            isLoading = false;
            if (lastLoadNewer) {
                loadNewer();
            } else {
                loadOlder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The task is created with the shared user map, the credentials and the paging, and it reports
     * back through this activity as its listener.
     */
    private void loadTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        loadTask = new TimelineFetchTask(this.userCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
        loadTask.execute(screenName);
    }

    private void startRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Besides clearing the spinner and collapsing the menu item, this cancels any running task.
     * Every path that ends a load, including pause and rate limiting, therefore drops the task.
     */
    private void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Asks for tweets strictly older than the bottom row. If the last tweet has id 500, max id
     * becomes 499, so that tweet is not fetched again. Returns null when the list is empty or the
     * last tweet has no id.
     */
    @Nullable private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int lastPosition = adapter.getItemCount() - 1;
            if ((lastPosition >= 0) && (lastPosition < adapter.getItemCount())) {
                try {
                    Tweet tweet = adapter.getItem(lastPosition);
                    if ((tweet != null) && (tweet.hasId())) {
                        paging = new Paging();
                        paging.setMaxId(tweet.getId() - 1);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Always returns a Paging. When the top row has an id, since id is set to it: a top tweet of
     * 900 gives since id 900. An empty list leaves the paging without a since id.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getItem(0);
                    if ((tweet != null) && (tweet.hasId())) {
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
     * Does nothing while another load runs. Otherwise it marks loading, shows progress and fetches
     * above the current top tweet.
     */
    final void loadNewer() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        startRefreshing();
        loadTweets(getNewerPaging(), true);
    }

    /**
     * Same guard as loadNewer, but it fetches below the current bottom tweet.
     */
    final void loadOlder() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        startRefreshing();
        loadTweets(getOlderPaging(), false);
    }

    @Override
    public final String getRetryTime() {
        String retryTime = "";
        // The retry time is kept as a string under RETRY_TIME in private preferences; an empty
        // string is returned when none was stored.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Activity.MODE_PRIVATE);
        if (prefs != null) {
            retryTime = prefs.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    @Override
    public final void setRetryTime(@Nullable String retryTime) {
        // A null value leaves the stored retry time unchanged.
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so the value is saved before this method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(@NonNull Date retryTime) {
        String message = "";
        // Milliseconds left until the retry time; zero or less means the time has already come.
        long time = retryTime.getTime() - System.currentTimeMillis();
        if (time > 0) {
            // Integer division truncates: 90,000 ms shows 1 minute, 150,000 ms shows 2. Anything
            // under one minute is shown as 1.
            long minutes = (time / (60 * 1000));
            long minutesToDisplay = (minutes > 0) ? minutes : 1;
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutesToDisplay);
        } else {
            // 12-hour clock with an AM/PM marker in the device's time zone; used when the retry
            // time has come or passed.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
            formatter.setTimeZone(TimeZone.getDefault());
            message = getString(R.string.twitter_rate_limit_exceeded_time, formatter.format(retryTime));
        }

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Ends the load as a finished fetch would, so a later refresh or scroll can start a new
        // one.
        stopRefreshing();
        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> list, HashMap<String, String> users, boolean newer, Paging paging) {
        if ((adapter != null) && (list != null)) {
            if (newer) {
                // Walks the list from its end to its start, placing each tweet at the top. As a
                // result, the list's first element ends up as the adapter's first row and the
                // list's order is kept.
                ListIterator<Tweet> listIterator = list.listIterator(list.size());
                while (listIterator.hasPrevious()) {
                    Tweet t = listIterator.previous();
                    // A tweet whose id equals the since id used for the request is skipped,
                    // because it is the row already at the top.
                    if ((t != null) && (t.hasId()) && (paging != null) && (t.getId() != paging.getSinceId())) {
                        adapter.addToTop(t);
                    }
                }
            } else {
                // Older tweets are appended in the order received, below the current last row.
                for (Tweet t : list) {
                    adapter.addToBottom(t);
                }
            }
        }
        if (users != null) {
            // Merge incoming users only for keys not yet present, so a value stored earlier is
            // never overwritten by a later batch.
            for (Map.Entry<String, String> entry : users.entrySet()) {
                if (userCache.get(entry.getKey()) == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // The finished task is dropped before stopRefreshing, which then has no task to cancel.
        loadTask = null;
        stopRefreshing();
        isLoading = false;
    }

    @Override
    public final void showError(String message) {
        // Only shows the message; isLoading and the refresh indicator are left as they are.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }
}
