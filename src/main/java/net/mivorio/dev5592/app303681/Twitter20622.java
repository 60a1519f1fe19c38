/*
 * Shows a tweet timeline in a RecyclerView and loads it page by page through TimelineFetchTask.
 * Swipe-to-refresh and the refresh menu item call refreshTweets, which asks for tweets newer than
 * the top one. Reaching the end of the list calls loadOlderTweets, which asks for tweets older
 * than the bottom one. Both set the loading flag, show the spinner and start one task, and the
 * task reports back through onTweetsLoaded or onRateLimited, which clear the flag. onPause cancels
 * a running task, and onResume starts it again in the same direction.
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

public class Twitter20622 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private static ActivityHelper featureChecker = new ActivityHelper();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeContainer;
    int themeId = -1;
    /**
     * Screen-name-to-value map shared with every fetch task and filled by onTweetsLoaded;
     * concurrent because the tasks receive the same instance.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<>(20);
    private final int baseIndex = 0;
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    private boolean initialized = false;
    private boolean destroyed = false;
    /**
     * Package-private so the anonymous scroll listener in onCreate can read it; true from the
     * start of a fetch until its callback or an onResume restart.
     */
    boolean loading = false;
    private TweetLoadTask currentTask = null;
    /**
     * Direction of the most recent fetch, which onResume uses to choose between refreshTweets and
     * loadOlderTweets.
     */
    private boolean lastLoadNewer = false;

    /**
     * Returns null for a negative index, an empty or null adapter, an index the adapter rejects, a
     * null tweet, or null or empty text; otherwise it returns a chooser that wraps a text/plain
     * ACTION_SEND carrying the tweet text.
     */
    private Intent getShareIntent(int index) {
        if (index < 0) return null;
        if (adapter == null || adapter.getItemCount() == 0) return null;
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        Tweet selected = null;
        try {
            selected = adapter.getItem(index);
        } catch (final IndexOutOfBoundsException e) {
            // Don't do anything then.
        }
        if (selected != null) {
            final String text = selected.getText();
            if (text != null && !text.equals("")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Overwrites currentTask without cancelling the previous one, so callers must start a fetch
     * only while loading is false. The static screenName is the task's only execute argument.
     */
    private void fetchTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        currentTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
        currentTask.execute(screenName);
    }

    private void showLoading() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Cancelling here is what stops an in-flight fetch on onPause; onTweetsLoaded nulls
     * currentTask first so that a finished task is not cancelled.
     */
    private void hideLoading() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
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
     * Returns null when the adapter is empty or the last tweet has no id, which is the case for
     * the first load in onCreate. Example: if the bottom tweet has id 1000, maxId becomes 999, so
     * id 1000 lies outside the requested range.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int index = adapter.getItemCount() - 1;
            if (index >= 0) {
                try {
                    if (index < adapter.getItemCount()) {
                        Tweet twitterStatus = adapter.getItem(index);
                        if (twitterStatus != null && twitterStatus.hasId()) {
                            paging = new Paging();
                            paging.setMaxId(twitterStatus.getId() - 1);
                        }
                    }
                } catch (final ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Never returns null; sinceId is set only when the top tweet exists and has an id. Example: if
     * the top tweet has id 5000, sinceId becomes 5000.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet twitterStatus = adapter.getItem(0);
                    if (twitterStatus != null && twitterStatus.hasId()) {
                        paging.setSinceId(twitterStatus.getId());
                    }
                }
            } catch (final ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    final void refreshTweets() {
        // This flag allows only one fetch at a time. It is cleared only in onTweetsLoaded and
        // onRateLimited.
        if (!loading) {
            loading = true;
            showLoading();
            Paging paging = getNewerPaging();
            fetchTweets(paging, true);
        }
    }

    final void loadOlderTweets() {
        if (!loading) {
            loading = true;
            showLoading();
            Paging paging = getOlderPaging();
            fetchTweets(paging, false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Yields an empty string when nothing has been stored yet or the preferences object is
        // null.
        String retryTime = "";
        // The retry time lives under the "RETRY_TIME" key in the "TWITTER_PREFS" file.
        SharedPreferences sharedPref = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (sharedPref != null) {
            retryTime = sharedPref.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    @Override
    public final void setRetryTime(final String retryTime) {
        // A null retry time is ignored, so the stored value is left unchanged.
        if (retryTime != null) {
            SharedPreferences sharedPref = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    // commit writes synchronously on the calling thread.
                    editor.putString("RETRY_TIME", retryTime).commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(final Date date) {
        // Calculate the rate limit reset time in minutes or time
        long millis = date.getTime() - System.currentTimeMillis();
        long minutes = 0;
        String time = "";
        // A reset time that is now or already past is shown as a clock time in the default zone,
        // not as a countdown.
        if (millis <= 0L) {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss aa");
            format.setTimeZone(TimeZone.getDefault());
            time = format.format(date);
        } else {
            // Integer division rounds down, and a result of zero is raised to 1. Example: 90,000
            // ms gives 1 minute, and 30,000 ms gives 0, which becomes 1.
            final long mins = millis / DateUtils.MINUTE_IN_MILLIS;
            minutes = (mins > 0) ? mins : 1;
        }
        Toast toast;
        if (millis <= 0L) {
            toast = Toast.makeText(Twitter20622.this, getString(R.string.twitter_rate_limit_exceeded_time, time), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(Twitter20622.this, getString(R.string.twitter_rate_limit_exceeded_minutes, minutes), Toast.LENGTH_LONG);
        }
        if (toast != null) {
            toast.show();
        }
        // Ends the fetch the same way a successful load does, so the next scroll or refresh can
        // start a new one.
        hideLoading();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(final List<Tweet> tweets, final HashMap<String, String> users, final boolean newer, final Paging paging) {

        if (adapter != null && tweets != null) {
            if (newer) {
                // Walks the batch from its last element to its first, so addToTop receives the
                // tweets in the reverse of the list's order.
                ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
                while(iter.hasPrevious()) {
                    Tweet tweet = iter.previous();
                    // Make sure the status was fetched and found
                    if (tweet != null && tweet.hasId()) {
                        // Tweets whose id equals the since id are dropped. When paging is null,
                        // nothing from a newer batch is added.
                        if (paging != null && tweet.getId() != paging.getSinceId()) {
                            adapter.addToTop(tweet);
                        }
                    }
                }
            } else {
                // Older tweets are appended in list order, without the null and id checks that the
                // newer branch applies.
                for (final Tweet tweet : tweets) {
                    adapter.addToBottom(tweet);
                }
            }
        }
        if (users != null) {
            // Users are merged first-wins: keys already present keep their value, and only new
            // keys are added. The same map instance is handed to every TimelineFetchTask.
            for (final Map.Entry<String, String> entry : users.entrySet()) {
                String currentValue = userCache.get(entry.getKey());
                if (currentValue == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideLoading, so the finished task is not cancelled and onResume does not
        // see a pending load.
        currentTask = null;
        hideLoading();
        loading = false;
    }

    @Override
    public final void showError(final String message) {
        Toast toast = Toast.makeText(Twitter20622.this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20622_activity_title);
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
        return featureChecker.isParentReachable(this, "material");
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
        // The menu group id holds the adapter position of the tweet whose context menu was opened.
        final int index = item.getGroupId();
        final int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                // Only the share action checks for a negative position; follow_user passes the
                // index to the adapter as it is.
                if (index < 0) return super.onContextItemSelected(item);
                final Intent intent = getShareIntent(index);
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (final ActivityNotFoundException e) {
                        // Don't do anything then.
                    }
                }
                // The event is consumed even when no intent was built or no activity could handle
                // it.
                return true;
            }
            case R.id.follow_user: {
                adapter.followUser(this, index, 1);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter20622_activity_title);
        swipeContainer = findViewById(R.id.swipe_container);
        // -1 marks the theme id as not yet looked up, so ThemeHelper is queried only once per
        // instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            // These fields are static, so each new instance overwrites them for all instances;
            // screenName is what fetchTweets passes to each task.
            screenName = resources.getString(R.string.Twitter20622_screen_name);
            listName = resources.getString(R.string.Twitter20622_list_name);
            searchString = resources.getString(R.string.Twitter20622_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // A fetch starts once the first visible position plus the visible count reaches
                // the total. Example: with 5 visible rows starting at position 15 and 20 items in
                // total, 15 + 5 = 20 triggers loadOlderTweets.
                if (!loading && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                    loadOlderTweets();
                }
            }
        });
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshTweets();
                }
            });
        }
        // The first load goes through the older path; because the adapter is still empty,
        // getOlderPaging returns null.
        loadOlderTweets();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after onCreate has already started a fetch, so the refresh item
        // is expanded here to match the running load.
        if (loading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            refreshTweets();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The task is cancelled but loading stays true, which is the state onResume uses to detect
        // an interrupted fetch.
        hideLoading();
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
            loading = false;
            if (lastLoadNewer) {
                refreshTweets();
            } else {
                loadOlderTweets();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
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

}
