/*
 * Shows a scrolling Twitter timeline for the screen name read from string resources, fetching
 * pages with TimelineFetchTask and merging them into a TweetAdapter. refresh asks for tweets newer
 * than the top one and loadMore for tweets older than the bottom one; both are gated by the shared
 * loading flag, which onTweetsLoaded or onRateLimited clears when the task reports back.
 * Swipe-to-refresh, the refresh menu item and scrolling to the end of the list drive these calls,
 * and onCreate starts the first load. onPause cancels a running task and onResume starts the same
 * kind of load again. getRetryTime and setRetryTime keep a rate-limit retry time in private shared
 * preferences.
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

public class Twitter20620 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshMenuItem;
    /**
     * -1 means no theme has been resolved yet; onCreate resolves it once from ThemeHelper and
     * leaves any other value alone.
     */
    int themeResId = -1;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Static, so every instance shares it; onCreate overwrites it from resources, and loadTweets
     * passes it to each fetch task as the timeline to load.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    /**
     * Handed to every TimelineFetchTask; onTweetsLoaded adds entries from each load but never
     * replaces a key that is already present.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>(20);

    private final int initialPage = 0;

    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";

    private String accessToken = "";
    private String accessTokenSecret = "";

    private Toast toast = null;

    private boolean hasLoaded = false;
    private boolean isPaused = false;

    boolean loading = false;

    /**
     * Returns null for a negative position, a missing or empty adapter, a position past the end,
     * or a tweet with null or empty text; otherwise it wraps a plain-text ACTION_SEND in a chooser
     * titled by share_using.
     */
    private Intent createShareIntent(int pos) {
        if(pos<0){
            return null;
        }
        if (adapter == null) {
            return null;
        }
        if (adapter.getItemCount() == 0) {
            return null;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String shareText = null;
        Tweet t = null;
        try {
            t = adapter.getItem(pos);
        } catch (IndexOutOfBoundsException ignored) {
        }
        if (t != null) shareText = t.getText();
        if (shareText == null || shareText.equals("")) {
            return null;
        }
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return Intent.createChooser(shareIntent, getString(R.string.share_using));
    }

    /**
     * Remembers the direction so onResume can restart the same kind of load, and keeps the task so
     * hideProgress can cancel it.
     */
    private void loadTweets(Paging paging, boolean onRefresh) {
        lastLoadNewer = onRefresh;
        currentTask = new TimelineFetchTask(cache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, onRefresh);
        currentTask.execute(screenName);
    }

    /**
     * Either indicator may be absent: the swipe layout if the layout file lacks it, and the menu
     * item until onCreateOptionsMenu has run.
     */
    private void showProgress() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also cancels and drops any running task, so onPause stops a load in flight; loading stays
     * set, which is how onResume knows a load was cut short.
     */
    private void hideProgress() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Pages below the bottom tweet: a last tweet with id 1000 gives a max id of 999, so that tweet
     * is not fetched again. Returns null when the list is empty or the last tweet has no id.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int p = adapter.getItemCount() - 1;
            if (p >= 0) {
                try {
                    if (p < adapter.getItemCount()) {
                        Tweet t = adapter.getItem(p);
                        if (t != null && t.hasId()) {
                            paging = new Paging();
                            paging.setMaxId(t.getId() - 1);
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
     * Always returns a Paging; its since id is set to the top tweet's id only when the list has a
     * first tweet with an id, so onTweetsLoaded can drop that tweet if it comes back.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet t = adapter.getItem(0);
                    if (t != null && t.hasId()) {
                        paging.setSinceId(t.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * The loading flag keeps refresh and loadMore from running at once. In this class it is
     * cleared only by onTweetsLoaded and onRateLimited.
     */
    final void refresh() {
        if (loading) return;
        loading = true;
        showProgress();
        loadTweets(getNewerPaging(), true);
    }

    /**
     * On an empty list getOlderPaging gives null, and that null paging is what the first load from
     * onCreate hands to the task.
     */
    final void loadMore() {
        if (loading) return;
        loading = true;
        showProgress();
        loadTweets(getOlderPaging(), false);
    }

    @Override
    public final String getRetryTime() {
        String retryTime = "";
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null) {
            retryTime = prefs.getString("RETRY_TIME", "");
        }
        return retryTime;
    }

    @Override
    public final void setRetryTime(String time) {
        if (time == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("RETRY_TIME", time);
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date rateLimitResetDate) {
        // Milliseconds left until the rate limit resets. Zero or less shows the reset clock time.
        // Any other value is shown in whole minutes, clamped to at least 1: 150000 ms gives 2.
        long remaining = rateLimitResetDate.getTime() - System.currentTimeMillis();
        String msg;
        if (remaining <= 0) {
            SimpleDateFormat df = new SimpleDateFormat("hh:mm:ss aa");
            df.setTimeZone(TimeZone.getDefault());
            msg = getString(R.string.twitter_rate_limit_exceeded_time, df.format(rateLimitResetDate));
        } else {
            long minutes = remaining / DateUtils.MINUTE_IN_MILLIS;
            if (minutes <= 0) {
                minutes = 1;
            }
            msg = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        }

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
        hideProgress();
        loading = false;
    }

    private TweetLoadTask currentTask = null;
    private boolean lastLoadNewer = false;

    @Override
    public final void onTweetsLoaded(List<Tweet> result, HashMap<String, String> urlCache, boolean onRefresh, Paging paging) {
        if (adapter != null && result != null) {
            // Refresh results are walked from last to first and each is pushed to the top, so the
            // list ends up in result's order with result's first element on top. Tweets without an
            // id, and all tweets when paging is null, are dropped, and the tweet whose id equals
            // the since id is skipped so the old top tweet is not shown twice.
            if (onRefresh) {
                ListIterator<Tweet> iter = result.listIterator(result.size());
                while (iter.hasPrevious()) {
                    Tweet t = iter.previous();
                    if (t != null) {
                        if (t.hasId()) {
                            if (paging != null) {
                                if (t.getId() != paging.getSinceId()) {
                                    adapter.addToTop(t);
                                }
                            }
                        }
                    }
                }
            } else {
                // Older pages are appended in the order received, with no duplicate check here.
                for (Tweet t : result) {
                    adapter.addToBottom(t);
                }
            }
        }
        if (urlCache != null) {
            for (Map.Entry<String, String> entry : urlCache.entrySet()) {
                if (cache.get(entry.getKey()) == null) {
                    cache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Cleared before hideProgress so that the task which just finished is not cancelled.
        currentTask = null;
        hideProgress();
        loading = false;
    }

    @Override
    public final void showError(String msg) {
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20620_activity_title);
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
        // The check goes through the static helper shared by all instances, with the string
        // "material".
        return helper.isParentReachable(this, "material");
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
        // The menu item's group id is read as the list position of the tweet it was opened on.
        int pos = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.share: {
                if (pos < 0) {
                    return super.onContextItemSelected(item);
                }
                // A null intent means there is nothing to share; the item still counts as handled,
                // as it does when no app can take the share.
                Intent shareIntent = createShareIntent(pos);
                if (shareIntent != null) {
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }

            case R.id.follow_user: {
                adapter.followUser(Twitter20620.this, pos, 1);
                return true;
            }

        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter20620_activity_title);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        if (themeResId == -1) {
            themeResId = ThemeHelper.getThemeId(this);
        }

        // The layout manager is kept in a field because the scroll listener reads its counts on
        // every scroll.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per creation; if resources are unavailable the static values keep whatever an
        // earlier instance set.
        Resources res = getApplicationContext().getResources();

        if (res != null) {
            screenName = res.getString(R.string.Twitter20620_screen_name);
            listName = res.getString(R.string.Twitter20620_list_name);
            searchString = res.getString(R.string.Twitter20620_search_string);
        }

        // The adapter must exist before the first loadMore, since getOlderPaging reads it and the
        // items land in it.
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // With 5 rows visible, the first visible at position 15 and 20 items in all, 5 +
                // 15 >= 20 triggers loadMore. On an empty list the first visible position is -1,
                // so 0 + -1 >= 0 is false and nothing loads from scrolling.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                if (!loading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        //check if we've scrolled to the bottom of the list
                        //load more when we're at the end
                        loadMore();
                    }
                }
            }
        });

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refresh();
                }
            });
        }

        // Starts the initial fetch; the loading flag then blocks further scroll-triggered loads
        // until it returns.
        loadMore();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The first load starts in onCreate before this menu exists, so showProgress could not
        // expand the refresh item then; it is done here if that load is still running.
        if (loading) {
            showProgress();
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
        if (item.getItemId() == R.id.refresh) {
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideProgress();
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
                refresh();
            } else {
                loadMore();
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
        // The inflated layout must contain swipe_container, recycler and contentAdLayout, which
        // onCreate and the ad calls look up by id; recycler is used without a null check.
        setContentView(R.layout.twitter_main);
    }

    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
}
