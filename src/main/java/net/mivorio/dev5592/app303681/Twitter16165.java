/*
 * Shows a Twitter timeline in a RecyclerView with swipe-to-refresh, a refresh menu item and
 * loading on scroll. refresh asks for tweets newer than the top item and loadMore for tweets older
 * than the bottom one. Both build a Paging from the adapter and start a TimelineFetchTask, which
 * reports back through onTweetsLoaded, onRateLimited and showError. The isLoading flag, loadTask
 * and lastLoadNewer together allow one load at a time and let onResume restart a load that onPause
 * cancelled. A retry time is kept in shared preferences, and a context menu offers follow and
 * share actions on a tweet.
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

public class Twitter16165 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    /**
     * These are static, so the values onCreate reads from resources are shared by every instance
     * of this activity; they stay empty until the first onCreate.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private final int pageLimit;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    /**
     * -1 means no theme id has been looked up yet; onCreate fills it once through ThemeHelper.
     */
    int themeId = -1;
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();
    /**
     * Handed to each fetch task and filled from the users map in onTweetsLoaded, so user data
     * gathered by earlier loads is kept for later ones.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);
    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessTokenSecret;
    private MenuItem refreshMenuItem;
    private SwipeRefreshLayout swipeRefresh;
    private Toast toast;
    private boolean initialized;
    private boolean paused;
    /**
     * Package-private so the scroll listener in onCreate can check it before calling loadMore.
     */
    boolean isLoading;
    /**
     * Holds the running task, or null. onResume treats isLoading with a null task as a load that
     * onPause cancelled.
     */
    private TweetLoadTask loadTask;
    /**
     * Records which kind of load ran last, so onResume restarts the same kind.
     */
    private boolean lastLoadNewer = false;

    /**
     * Returns null for a negative position, a missing or empty adapter, a position the adapter
     * rejects, or a tweet with no text. The caller then skips the share.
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
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Tweet tweet = null;
        // The position comes from the context menu, so it may no longer be in range; the exception
        // is swallowed and the null check below ends the method.
        try {
            tweet = adapter.getItem(position);
        } catch (IndexOutOfBoundsException ignore) {
        }
        if (tweet == null) {
            return null;
        }
        String shareText = tweet.getText();
        if (shareText == null || shareText.equals("")) {
            return null;
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Wraps the plain-text send intent in a chooser titled with the share_using string, so the
        // user picks the target app.
        return Intent.createChooser(shareIntent, getString(R.string.share_using));
    }

    public Twitter16165() {
        pageLimit = 0;
        consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
        consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
        accessToken = "";
        accessTokenSecret = "";
        toast = null;
        initialized = false;
        paused = false;
        isLoading = false;
        loadTask = null;
    }

    /**
     * The user cache is handed to the fetch task, and only the screen name is passed to
     * execute; the list name and search string are not used here.
     */
    private void loadTweets(Paging paging, boolean newTweetsOnly) {
        // Stored before the task starts, so onResume knows which load to rerun if this one is
        // cancelled.
        lastLoadNewer = newTweetsOnly;
        loadTask = new TimelineFetchTask(userCache, this, consumerKey,
                consumerSecret, accessToken, accessTokenSecret, paging, newTweetsOnly);
        loadTask.execute(screenName);
    }

    private void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Besides stopping both progress indicators, this cancels any running task. onTweetsLoaded
     * clears loadTask first, so a finished load is not cancelled here.
     */
    private void hideRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns null when the adapter is missing, empty, or its last tweet has no id. The fetch task
     * then gets no paging, which is how the very first load in onCreate runs.
     */
    private Paging createOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int last = adapter.getItemCount() - 1;
            if (last < 0) {
                paging = null;
            }
            else if (last < adapter.getItemCount()) {
                try {
                    Tweet tweet = adapter.getItem(last);
                    if (tweet != null && tweet.hasId()) {
                        paging = new Paging();
                        // maxId is inclusive, so subtracting one leaves out the last shown tweet.
                        // For example, a bottom tweet with id 500 asks for ids up to 499.
                        paging.setMaxId(tweet.getId() - 1);
                    }
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Unlike the older-paging builder, this always returns a Paging, without a since id when the
     * list is empty or the top tweet has no id.
     */
    private Paging createNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getItem(0);
                    if (tweet != null && tweet.hasId()) {
                        // Uses the top tweet's id, for example 900. onTweetsLoaded skips any
                        // returned tweet whose id equals this value.
                        paging.setSinceId(tweet.getId());
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * The isLoading flag lets only one load run at a time. It is cleared in onTweetsLoaded and
     * onRateLimited.
     */
    final void refresh() {
        if (isLoading == false) {
            isLoading = true;
            showRefreshing();
            Paging paging = createNewerPaging();
            loadTweets(paging, true);
        }
    }

    final void loadMore() {
        if (isLoading == false) {
            isLoading = true;
            showRefreshing();
            Paging paging = createOlderPaging();
            loadTweets(paging, false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Reads the retry time the listener stored under RETRY_TIME; an empty string means none
        // was stored.
        SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString("RETRY_TIME", "");
        }
        return "";
    }

    @Override
    public final void setRetryTime(String retryTime) {
        // A null time is ignored, so it never overwrites a stored value.
        if (retryTime == null) {
            return;
        }
        SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("RETRY_TIME", retryTime);
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryDate) {
        String errorMessage = "";
        // With the retry time 90 s away, msDiff is 90000 and the quotient gives 1 minute. At 30 s
        // away the quotient is 0, which is raised to 1 so the message never says zero minutes.
        long msRetryTime = retryDate.getTime();
        long msNow = System.currentTimeMillis();
        long msDiff = msRetryTime - msNow;
        if (msDiff > 0) {
            long minutesDiff = msDiff / DateUtils.MINUTE_IN_MILLIS;
            if (minutesDiff <= 0) {
                minutesDiff = 1;
            }
            errorMessage = getString(R.string.twitter_rate_limit_exceeded_minutes, minutesDiff);
        }
        else {
            // A retry time already past is shown as a clock time (hours, minutes, seconds and
            // AM/PM) in the device's default time zone instead of a countdown.
            SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm:ss aa");
            simpleDate.setTimeZone(TimeZone.getDefault());
            errorMessage = getString(R.string.twitter_rate_limit_exceeded_time, simpleDate.format(retryDate));
        }
        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Clears the loading state like a normal finish, so a later refresh or scroll can try
        // again.
        hideRefreshing();
        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users,
                                     boolean newerTweetsOnly, Paging paging) {
        if (adapter != null) {
            if (tweets != null) {
                if (newerTweetsOnly) {
                    // Walk backwards so the newest tweet ends up on top; skip the since-id tweet itself
                    ListIterator<Tweet> li = tweets.listIterator(tweets.size());
                    while (li.hasPrevious()) {
                        Tweet tweet = li.previous();
                        if (tweet != null && tweet.hasId()) {
                            // With since id 900 and returned ids 905, 902, 900, the backward walk
                            // skips 900, then puts 902 on top and 905 above it. Nothing is added
                            // if paging is null.
                            if (paging != null && tweet.getId() != paging.getSinceId()) {
                                adapter.addToTop(tweet);
                            }
                        }
                    }
                }
                else {
                    // Older tweets arrive in list order and are appended, so the list keeps its
                    // order below the existing items.
                    for (Tweet tweet : tweets) {
                        adapter.addToBottom(tweet);
                    }
                }
            }
        }
        // Existing cache entries win; a user is stored only under a key the cache does not
        // have yet.
        if (users != null) {
            for (Map.Entry<String,String> entry : users.entrySet()) {
                String value = userCache.get(entry.getKey());
                if (value == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideRefreshing so the completed task is not cancelled there.
        loadTask = null;
        hideRefreshing();
        isLoading = false;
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
        return getString(R.string.Twitter16165_activity_title);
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
        return navHelper.isParentReachable(this, "material");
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
        // The group id of the context menu item carries the adapter position of the tweet it was
        // opened on.
        int position = item.getGroupId();
        int id = item.getItemId();
        if (id == R.id.follow_user) {
            adapter.followUser(this, position, 1);
            return true;
        }
        else if (id == R.id.share) {
            // A negative position falls back to the default handling instead of claiming the item.
            if (position < 0) {
                return super.onContextItemSelected(item);
            }
            Intent shareIntent = createShareIntent(position);
            if (shareIntent != null) {
                try {
                    startActivity(shareIntent);
                }
                catch (ActivityNotFoundException ignore) {}
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter16165_activity_title);
        swipeRefresh = findViewById(R.id.swipe_container);
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Resources resources = this.getApplicationContext().getResources();
        if (resources != null) {
            screenName = resources.getString(R.string.Twitter16165_screen_name);
            listName = resources.getString(R.string.Twitter16165_list_name);
            searchString = resources.getString(R.string.Twitter16165_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        // Starts loadMore once the end is on screen. With 10 items, 4 children shown and the first
        // visible at 6, 4 + 6 >= 10 triggers. The isLoading check stops repeated scroll events
        // from starting more loads.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (isLoading == false) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadMore();
                    }
                }
            }
        });
        // Pull-to-refresh follows the same path as the refresh menu item, loading tweets newer
        // than the top one.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refresh();
                }
            });
        }
        // Starts the first load after the adapter is set, because createOlderPaging reads the
        // adapter. With an empty list the paging is null.
        loadMore();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu may be built after onCreate has already started a load, so the refresh item's
        // spinner is turned on here to match.
        if (isLoading) {
            showRefreshing();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int selectedItemId = item.getItemId();
        if (selectedItemId == R.id.refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the running task but leaves isLoading true, so onResume can tell the load was
        // interrupted.
        hideRefreshing();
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
        if (isLoading && loadTask == null) {
            // Cleared first because refresh and loadMore do nothing while isLoading is true.
            isLoading = false;
            if (lastLoadNewer) {
                refresh();
            } else {
                loadMore();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }
}
