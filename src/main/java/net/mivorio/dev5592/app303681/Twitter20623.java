/*
 * Shows a tweet timeline in a RecyclerView and fills it page by page through TimelineFetchTask,
 * asking for newer tweets on swipe or the refresh menu item and older ones on first start and
 * whenever the list end scrolls into view. A single loading flag lets only one fetch start at a
 * time, and fetchTask holds the running task. Results come back through the TweetLoadListener
 * callbacks onTweetsLoaded or onRateLimited, which hide the indicators and clear the flag. onPause
 * cancels the task but leaves loading set, so onResume repeats the same direction, and the retry
 * time is kept in shared preferences.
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
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter20623 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * Static and set in onCreate from resources; it is the argument handed to each fetch task's
     * execute call.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private static ActivityHelper activityHelper = new ActivityHelper();
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeRefresh;
    int themeId = -1;
    /**
     * Handed to every TimelineFetchTask and merged in onTweetsLoaded, so lookups made for earlier
     * pages stay available to later fetches.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);
    private final int startPage = 0;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * Set true before a fetch starts and reset only in onTweetsLoaded, onRateLimited or onResume's
     * restart; refresh and loadOlder do nothing while it is true.
     */
    boolean loading = false;
    /**
     * Null once results arrive or after hideLoading cancels the task; onResume reads null together
     * with loading as a cancelled fetch.
     */
    private TweetLoadTask fetchTask = null;
    /**
     * Direction of the most recent fetch, so onResume can repeat it.
     */
    private boolean lastLoadNewer = false;

    public Twitter20623() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    /**
     * Returns null for a negative position, a missing or empty adapter, an out-of-range index, or
     * a tweet whose text is null or empty; otherwise a chooser wrapping a plain-text ACTION_SEND.
     */
    private Intent createShareIntent(int position) {
        Intent shareIntent;
        if (position < 0) {
            return null;
        }
        if (adapter != null) {
            if (adapter.getItemCount() == 0) {
                return null;
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            Tweet tweet = null;
            // A position past the end throws here; the catch leaves tweet null, so the method
            // falls through to return null.
            try {
                tweet = adapter.getItem(position);
            } catch (IndexOutOfBoundsException ignored) {
            }
            if (tweet != null) {
                String text = tweet.getText();
                if ((text != null) && !text.equals("")) {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    return Intent.createChooser(shareIntent, getString(R.string.share_using));
                }
            }
        }
        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position of the tweet is read from the menu item's group id.
        int position = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.share:
                if (position >= 0) {
                    Intent shareIntent = createShareIntent(position);
                    if (shareIntent != null) {
                        try {
                            // If no app can take the share, the exception is dropped and the item
                            // still counts as handled.
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                } else {
                    return super.onContextItemSelected(item);
                }
                return true;

            case R.id.follow_user:
                adapter.followUser(this, position, 1);
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the direction for onResume, then starts a fresh task with the credentials and
     * paging; its outcome arrives later in onTweetsLoaded or onRateLimited.
     */
    private void loadTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        fetchTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret,
                accessToken, accessTokenSecret, paging, newer);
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
     * Besides hiding both indicators it cancels any running fetch, which is why onPause calling
     * this aborts a load without resetting loading.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks for tweets below the bottom one by setting maxId to its id minus one, so the boundary
     * tweet is not fetched again: a bottom id of 1000 gives maxId 999. Returns null when the list
     * is empty or the bottom tweet has no id, so the first load in onCreate passes null paging.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int lastIndex = adapter.getItemCount() - 1;
            if (lastIndex >= 0) {
                try {
                    if (lastIndex < adapter.getItemCount()) {
                        Tweet tweet = adapter.getItem(lastIndex);
                        if ((tweet != null) && tweet.hasId()) {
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
     * Never returns null: sinceId is the top tweet's id when there is one, otherwise the Paging is
     * left unset.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getItem(0);
                    if ((tweet != null) && tweet.hasId()) {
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
     * Ignored while any fetch is running, so repeated swipes or menu taps do not stack tasks.
     */
    final void refresh() {
        if (!loading) {
            loading = true;
            showLoading();
            loadTweets(getNewerPaging(), true);
        }
    }

    final void loadOlder() {
        if (!loading) {
            loading = true;
            showLoading();
            loadTweets(getOlderPaging(), false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter20623_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);

        // -1 marks a theme id not yet looked up.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            screenName = resources.getString(R.string.Twitter20623_screen_name);
            listName = resources.getString(R.string.Twitter20623_list_name);
            searchString = resources.getString(R.string.Twitter20623_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        // Load older tweets once the end of the list becomes visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // Fires when the last item is on screen: with the first visible item at 15, 5
                // children and 20 items, 15 + 5 >= 20 loads older tweets. An empty list reports
                // position -1, so -1 + 0 >= 0 fails and no load starts from scrolling.
                if (!loading && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
                    loadOlder();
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
        // The adapter is still empty here, so this first fetch runs with null paging.
        loadOlder();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public final void onRateLimited(Date date) {
        // Positive when the reset time lies in the future.
        long msDiff = date.getTime() - System.currentTimeMillis();
        String message;

        // A difference of zero or less shows the clock time instead of a minute count.
        if (msDiff > 0) {
            // Whole minutes until the reset, rounded down. For example, 90000 ms gives 1 minute,
            // and 30000 ms gives 0, which the next line raises to 1.
            long minutes = msDiff / (1000 * 60);
            if (minutes <= 0)
                minutes = 1;
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            // A reset time already reached is shown as a 12-hour clock time with an AM/PM marker
            // in the device's zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss aa");
            dateFormat.setTimeZone(TimeZone.getDefault());
            message = getString(R.string.twitter_rate_limit_exceeded_time, dateFormat.format(date));
        }

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
        // Clearing the indicators and the flag lets the next swipe or scroll try again.
        hideLoading();
        loading = false;

    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging) {
        if ((adapter != null) && (tweets != null)) {
            if (newer) {
                // Walking backwards and prepending each tweet keeps the batch's own order at the
                // top: for [A, B, C], C goes in first, then B above it, then A above both.
                ListIterator<Tweet> li = tweets.listIterator(tweets.size());
                while (li.hasPrevious()) {
                    Tweet tweet = li.previous();
                    if (tweet != null && tweet.hasId()) {
                        // The tweet whose id equals sinceId is the current top tweet and is
                        // skipped so it is not shown twice; if paging is null, no newer tweet is
                        // added at all.
                        if (paging != null && tweet.getId() != paging.getSinceId()) {
                            adapter.addToTop(tweet);
                        }
                    }
                }
            } else {
                // Older batches are appended in their given order with no id filtering.
                for (Tweet tweet : tweets) {
                    adapter.addToBottom(tweet);
                }
            }
        }
        if (users != null) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                // The first URL stored for a key wins. Later entries with the same key never
                // replace it.
                if (userCache.get(entry.getKey()) == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideLoading so the finished task is not cancelled, and so onResume does
        // not mistake it for an aborted fetch.
        fetchTask = null;
        hideLoading();
        loading = false;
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (loading && fetchTask == null) {
            // The flag must be cleared first, or the guard in refresh and loadOlder would skip the
            // restart.
            loading = false;
            if (lastLoadNewer) {
                refresh();
            } else {
                loadOlder();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideLoading();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        // Kept so showLoading and hideLoading can expand and collapse it; if a fetch began before
        // the menu existed, as onCreate's loadOlder does, the indicator is turned on here.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showLoading();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final String getRetryTime() {
        // Read as a string under RETRY_TIME in TWITTER_PREFS; an empty string comes back when
        // nothing was stored.
        SharedPreferences settingsPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        String retryTime = "";
        if (settingsPrefs != null)
            retryTime = settingsPrefs.getString("RETRY_TIME", "");
        return retryTime;
    }

    @Override
    public final void setRetryTime(String time) {
        // A null time is ignored and the stored value stays as it was; commit writes the new value
        // synchronously.
        if (time == null)
            return;
        SharedPreferences settingsPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (settingsPrefs != null) {
            SharedPreferences.Editor prefsEditor = settingsPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("RETRY_TIME", time);
                prefsEditor.commit();
            }
        }
    }

    @Override
    public final void showError(String message) {
        // Only shows the message; the loading flag and indicators are left as they are.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Twitter";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20623_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

}
