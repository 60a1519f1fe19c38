/*
 * Shows a scrolling list of tweets for the screen name read from resources, fetched page by page
 * through a TimelineFetchTask that reports back through the TweetLoadListener callbacks. refresh
 * asks for tweets newer than the top item, and loadMore asks for tweets older than the bottom
 * item, which is triggered by scrolling to the end and once at startup. The loading flag blocks a
 * second fetch until onTweetsLoaded or onRateLimited clears it. onPause cancels a running task but
 * leaves loading set, and onResume then repeats the load in the direction stored in lastLoadNewer.
 * A long-press menu on a tweet can share its text or follow its author.
 */
package net.mivorio.dev5592.app303681;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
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

public class Twitter16144  extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    /**
     * These static strings are overwritten in onCreate from string resources, and screenName is
     * the argument each fetch task is executed with.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    int themeId = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    /**
     * This cache is handed to every TimelineFetchTask and filled in onTweetsLoaded, so all fetches
     * of this activity share it; 20 is only the initial capacity.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeLayout;
    private final int startPage = 0;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    /**
     * loading is true from refresh or loadMore until a callback or onResume clears it, fetchTask
     * is null whenever no task is running, and lastLoadNewer holds the direction of the latest
     * fetch.
     */
    private boolean exhausted = false;
    private boolean paused = false;
    boolean loading = false;
    private TweetLoadTask fetchTask = null;
    private boolean lastLoadNewer = false;

    /**
     * Returns null for a negative position, a missing or empty adapter, a position past the end, a
     * null tweet or empty text, and otherwise returns a chooser that wraps an ACTION_SEND intent
     * with the tweet text as text/plain.
     */
    private Intent createShareIntent(int position) {

        String text = "";

        if (position < 0)
            return null;

        if (adapter == null)
            return null;

        if (adapter.getItemCount() == 0)
            return null;

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        Tweet tweet = null;
        // An out-of-range position is swallowed here and leaves tweet null, so the method falls
        // through and returns null.
        try {
            tweet = adapter.getItem(position);
        } catch (IndexOutOfBoundsException e) {}
        if (tweet != null) {
            text = tweet.getText();
            if (text != null && !text.equals("")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * The direction is recorded before the task starts so that onResume can repeat the same kind
     * of load if this task is cancelled.
     */
    private void fetchTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        fetchTask = new TimelineFetchTask(userCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret, paging, newer);
        fetchTask.execute(screenName);
    }

    private void showLoading() {
        if (swipeLayout != null)
            swipeLayout.setRefreshing(true);
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Besides stopping the spinners, this cancels and drops the running task. When onPause calls
     * it, the fetch is aborted while loading stays true.
     */
    private void hideLoading() {
        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    /**
     * Pages backwards from the bottom tweet by setting maxId one below its id, so that tweet is
     * not returned again; a last id of 500 gives maxId 499. It returns null when the list is empty
     * or the last tweet has no id, and fetchTweets passes that null on as it is.
     */
    private Paging buildOlderPaging() {
        Paging paging = null;
        int lastIndex = 0;

        if (adapter != null) {
            lastIndex = adapter.getItemCount() - 1;
            if (lastIndex >= 0) {
                try {
                    if (lastIndex < adapter.getItemCount()) {
                        final Tweet tweet = adapter.getItem(lastIndex);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            paging.setMaxId(tweet.getId() - 1);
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
     * Always returns a Paging object. sinceId is set to the top tweet's id when there is one, and
     * stays unset for an empty list or a tweet without an id.
     */
    private Paging buildNewerPaging() {
        Paging paging = new Paging();

        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    final Tweet tweet = adapter.getItem(0);
                    if (tweet != null && tweet.hasId())
                        paging.setSinceId(tweet.getId());
                }
            } catch (final ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return paging;
    }

    /**
     * The guard stops overlapping fetches, because the flag is set here and cleared only by
     * onTweetsLoaded, onRateLimited or onResume, so showError alone leaves loading true.
     */
    final void refresh() {
        if (!loading) {
            loading = true;
            showLoading();
            fetchTweets(buildNewerPaging(),true);
        }
    }

    /**
     * Uses the same guard as refresh, but requests the page below the last tweet.
     */
    final void loadMore() {
        if (!loading) {
            loading = true;
            showLoading();
            fetchTweets(buildOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        String retryTime = "";

        // The value sits under RETRY_TIME in the private TWITTER_PREFS store and comes back as an
        // empty string when it was never set.
        SharedPreferences p = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (p != null)
            retryTime = p.getString("RETRY_TIME", "");

        return retryTime;
    }

    @Override
    public final void setRetryTime(String retryTime) {
        // A null retry time is ignored, so the stored value stays as it was; commit writes
        // synchronously.
        if (retryTime != null) {
            SharedPreferences p = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putString("RETRY_TIME", retryTime);
                    e.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date date) {
        String msg;
        // diff is in milliseconds. 150000 ms gives 150000/1000/60 = 2 minutes through integer
        // division, while a reset time already passed shows the clock time with an AM/PM marker in
        // the default zone.
        long diff = date.getTime() - System.currentTimeMillis();

        if (diff > 0) {
            long minutes = diff / 1000 / 60;
            // A reset less than a minute away is still reported as 1 minute.
            if (minutes <= 0)
                minutes = 1;
            msg = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            sdf.setTimeZone(TimeZone.getDefault());
            msg = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(date));
        }
        final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
        // Stopping the spinner and clearing loading lets a later refresh or scroll start a new
        // fetch after the limit.
        hideLoading();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging) {
        if (adapter != null && tweets != null) {
            if (newer) {
                // Newer tweets are walked from the end of the list, so the list's first element is
                // added last. A tweet whose id equals the sinceId is skipped so the old top tweet
                // is not duplicated, and nothing is added when paging is null.
                for (final ListIterator<Tweet> it = tweets.listIterator(tweets.size()); it.hasPrevious(); ) {
                    final Tweet tweet = it.previous();
                    if (tweet != null && tweet.hasId()) {
                        if (paging != null)
                            if (tweet.getId() != paging.getSinceId())
                                adapter.addToTop(tweet);
                    }
                }
            } else {
                // Older tweets are appended in the order received, with no null or id check.
                for (final Tweet tweet : tweets) {
                    adapter.addToBottom(tweet);
                }
            }
        }
        // Only keys not already present are added, so a stored user is never replaced by a later
        // one.
        if (users != null) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                String cached = userCache.get(entry.getKey());
                if (cached == null)
                    userCache.put(entry.getKey(),entry.getValue());
            }
        }
        // fetchTask is cleared before hideLoading so that the finished task is not cancelled.
        fetchTask = null;
        hideLoading();
        loading = false;
    }

    @Override
    public final void showError(String msg) {
        final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null)
            toast.show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter16144_activity_title);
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
        // The group id of the menu item carries the adapter position of the pressed tweet.
        int itemClicked = item.getGroupId();
        int id = item.getItemId();

        switch (id) {
            // A negative position is passed to the superclass, and a failed share intent or
            // missing share app is ignored; either way the item counts as handled.
            case R.id.share:
                if (itemClicked < 0)
                    return (super.onContextItemSelected(item));

                final Intent intent = createShareIntent(itemClicked);

                if (intent != null)
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException a) {
                        // No applications installed to support sharing
                    }

                return true;

            case R.id.follow_user:
                // Passes the position and the value 1 to the adapter's followUser.
                adapter.followUser(this, itemClicked, 1);
                return true;

            default:
                return(super.onContextItemSelected(item));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter16144_activity_title);

        swipeLayout = findViewById(R.id.swipe_container);

        // The theme id is looked up only while the field is still -1.
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources r = getApplicationContext().getResources();
        if (r != null) {
            screenName = r.getString(R.string.Twitter16144_screen_name);
            listName = r.getString(R.string.Twitter16144_list_name);
            searchString = r.getString(R.string.Twitter16144_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        // Loads more when the first visible position plus the visible child count reaches the
        // total, for example 10 + 5 >= 15, unless a fetch is already running.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if (!loading) {
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        loadMore();
                    }
                }
            }
        });

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refresh();
                }
            });
        }

        // Starts the first fetch. With the list still empty, buildOlderPaging returns null.
        loadMore();

        AdLoader.loadAd(this,findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        // The refresh item only exists once the menu is created, so a fetch started earlier in
        // onCreate shows its spinner here.
        this.refreshItem = menu.findItem(R.id.refresh);
        if(loading) {
            showLoading();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this,findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                refresh();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels any running fetch when the activity leaves the foreground.
        hideLoading();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (loading && fetchTask == null) {
            // loading must be cleared first, because refresh and loadMore return at once while it
            // is true.
            loading = false;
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
        // Inflates the layout that provides the recycler, swipe container and ad views that
        // onCreate looks up.
        setContentView(R.layout.twitter_main);
    }
}
