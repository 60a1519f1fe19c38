/*
 * Shows a user's timeline as a scrolling list of tweets. It loads them a page at a time through a
 * background TimelineFetchTask, and the results come back through the TweetLoadListener callbacks
 * on this activity. Starting the activity or scrolling to the bottom pages backward, using a max
 * id one below the oldest shown tweet. Pull-to-refresh and the refresh menu item page forward,
 * using a since id taken from the newest tweet. The isLoading flag lets one request run at a time;
 * a string cache is shared with each task and merged with what it returns.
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
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter16150 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    private final int loadMode;

    /**
     * Starts empty in the constructor and goes unchanged into every fetch task, together with the
     * consumer pair and the other token.
     */
    private String accessToken;

    private String accessTokenSecret;

    /**
     * Static, so the value read from resources in onCreate is shared by every instance of this
     * activity.
     */
    private static String searchString = "";

    private String consumerKey;

    private String consumerSecret;

    private final static String TWITTER_PREFS_NAME = "TWITTER_PREFS";

    private final static String RETRY_TIME_LABEL = "RETRY_TIME";

    /**
     * Handed to each fetch task and filled by onTweetsLoaded, which keeps any value already stored
     * under a key.
     */
    private final ConcurrentHashMap<String, String> cache;

    /**
     * Refresh action view, set in onCreateOptionsMenu. It stays null until the menu exists, which
     * is why both loading indicator methods check it.
     */
    private MenuItem refreshItem;

    private SwipeRefreshLayout swipeRefresh;

    protected RecyclerView recyclerView;

    protected TweetAdapter adapter;

    protected LinearLayoutManager layoutManager;

    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Static screen name, read from resources in onCreate and passed as the single execute
     * argument of each fetch task.
     */
    private static String screenName = "";

    private static String listName = "";

    private Toast toast;

    private boolean isActive;

    /**
     * The running fetch task, or null when none runs. hideLoadingIndicator cancels and clears it,
     * and onResume treats null together with isLoading true as a load that was cut off.
     */
    private TweetLoadTask fetchTask;
    /**
     * Direction of the most recent fetch, true for newer tweets, so onResume can repeat the same
     * kind of load.
     */
    private boolean lastLoadNewer = false;

    /**
     * Blocks overlapping requests. It is set by loadOlderTweets and refreshTimeline, and cleared
     * only when a page or a rate-limit notice arrives, or by onResume just before it restarts a
     * load.
     */
    boolean isLoading;

    /**
     * -1 means not yet resolved; onCreate fills it from ThemeHelper.
     */
    int themeId;

    private boolean isFinished;

    /**
     * Builds the forward page from the item at position 0, the newest. With no adapter, an empty
     * list or a tweet without an id, the Paging comes back with no since id set.
     */
    private Paging buildNewerPaging() {
        Paging newPaging = new Paging();
        try {
            if ((adapter != null) && (adapter.getItemCount() > 0)) {
                Tweet newestTweet = adapter.getItem(0);
                if ((newestTweet != null) && (newestTweet.hasId())) {
                    newPaging.setSinceId(newestTweet.getId());
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
        return newPaging;
    }

    /**
     * Builds the backward page from the last item. It returns null when the adapter is missing or
     * empty or that item has no id. The max id is one below the oldest id so that tweet is not
     * fetched again, e.g. an oldest id of 1000 gives a max id of 999.
     */
    private Paging buildOlderPaging() {
        int oldestTweetIndex;
        Paging newPaging = null;
        if ((adapter != null)
                && ((oldestTweetIndex = adapter.getItemCount() - 1) >= 0))
            try {
                if (oldestTweetIndex < adapter.getItemCount()) {
                    Tweet oldestTweet = adapter.getItem(oldestTweetIndex);
                    if ((oldestTweet != null) && (oldestTweet.hasId())) {
                        newPaging = new Paging();
                        newPaging.setMaxId(oldestTweet.getId() - 1);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }

        return newPaging;
    }

    /**
     * Returns a chooser wrapping an ACTION_SEND text intent for the tweet at the given position.
     * It returns null for a negative position, a missing or empty adapter, a position past the
     * end, or a tweet whose text is null or empty.
     */
    private Intent buildShareIntent(int position) {
        Intent share = null;

        // return if position is invalid or there is nothing to share
        if ((position < 0)
                || (adapter == null)
                || (adapter.getItemCount() == 0)
            ) {
                return null;
            }

        share = new Intent(Intent.ACTION_SEND);
        Tweet tweetItem = null;
        try {
            // A position past the end leaves tweetItem null, which leads to the null result below.
            tweetItem = adapter.getItem(position);
        } catch (IndexOutOfBoundsException ex) {
        }
        if (tweetItem != null) {
            String itemText = tweetItem.getText();
            if ((itemText != null)
                    && (!itemText.equals("")))
            {
                // Opens chooser
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, itemText);
                share = Intent.createChooser(share, getString(R.string.share_using));
            } else {
                share = null;
            }
        } else {
            share = null;
        }

        return share;
    }

    private void fetchTweets(
            Paging paging,
			boolean addToTop
    ) {
        // Records the direction so onResume can repeat it, then builds a new task with this
        // activity as its listener and starts it for screenName.
        lastLoadNewer = addToTop;
        fetchTask = new TimelineFetchTask(
                cache,
                this,
                consumerKey,
                consumerSecret,
                accessToken,
                accessTokenSecret,
                paging,
                addToTop
        );
        fetchTask.execute(screenName);
    }

    /**
     * Stops the spinner, collapses the refresh view and cancels any running task. isLoading is
     * left alone, so callers that finish a load clear it themselves, and onResume can still spot a
     * load that was interrupted.
     */
    private void hideLoadingIndicator() {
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
    public final String getRetryTime() {
        SharedPreferences settings = getSharedPreferences(TWITTER_PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            return settings.getString(RETRY_TIME_LABEL, "");
        } else {
            return "";
        }
    }

    @Override
    public final void setRetryTime(String dateTime) {
        // A null value is ignored so the stored one stays; commit writes synchronously.
        if (dateTime == null)
            return;
        SharedPreferences settings = getSharedPreferences(TWITTER_PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(RETRY_TIME_LABEL, dateTime);
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date rateLimitReset) {
        Toast newToast;
        String messageText;
        long rateLimitETA = rateLimitReset.getTime() - System.currentTimeMillis();
        // Shows the clock time when the reset has come or passed. Otherwise it shows whole
        // minutes.
        if (rateLimitETA <= 0) {
            // 12-hour clock with an AM/PM marker in the device zone, so a reset at 14:05:09 shows
            // as 02:05:09 PM.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            sdf.setTimeZone(TimeZone.getDefault());
            messageText =
                    getString(
                    R.string.twitter_rate_limit_exceeded_time,
                    sdf.format(rateLimitReset));
        } else {
            // Integer division floors to whole minutes. 150000 ms gives 2, 30000 ms gives 0, and
            // that is raised to 1 below.
            rateLimitETA = (rateLimitETA / DateUtils.MINUTE_IN_MILLIS);
            if (rateLimitETA <= 0) {
                rateLimitETA = 1;
            }
            messageText =
                    getString(
                    R.string.twitter_rate_limit_exceeded_minutes,
                    rateLimitETA);
        }

        newToast = Toast.makeText(
                this,
                messageText,
                Toast.LENGTH_LONG);
        if (newToast != null) {
            newToast.show();
        }
        hideLoadingIndicator();
        isLoading = false;
    }

    @Override
    public final void onTweetsLoaded(
            List<Tweet> tweets,
            HashMap<String, String> cache,
            boolean addToTop,
            Paging paging) {
        if ((adapter != null)
                && (tweets != null)) {
            if (addToTop == true) {
                // insert all tweets to the top of the listView
                ListIterator<Tweet> iter = tweets.listIterator(tweets.size());
                while (iter.hasPrevious()) {
                    Tweet item = iter.previous();
                    // On a refresh, items without an id are dropped, and nothing is added at all
                    // when paging is null.
                    if ((item != null)
                            && (item.hasId())
                            && (paging != null)) {
                        if (item.getId() != paging.getSinceId())
                            // skip the tweet matching since_id to prevent duplicates
                        {
                            adapter.addToTop(item);
                        }
                    }
                }
            } else {
                // add all tweets to the bottom of the listView
                Iterator<Tweet> iterator = tweets.iterator();
                while (iterator.hasNext()) {
                    Tweet item = iterator.next();
                    adapter.addToBottom(item);
                }
            }
        }

        // merge the received entries into the cache
        if (cache != null) {
            for (Map.Entry<String, String> currentEntry : cache.entrySet()) {
                // do not overwrite an existing cache entry
                if (this.cache.get(currentEntry.getKey()) == null) {
                    this.cache.put(currentEntry.getKey(), currentEntry.getValue());
                }
            }
        }
        // Cleared first, so hideLoadingIndicator below has no task left to cancel.
        fetchTask = null;

        hideLoadingIndicator();

        // everything loaded so we can now accept
        // requests from the user to load more resources
        isLoading = false;
    }

    @Override
    public final void showError(String messageText) {
        Toast newToast = Toast.makeText(
                this,
                messageText,
                Toast.LENGTH_LONG);
        if (newToast != null) {
            newToast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter16150_activity_title);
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
        // The parent class names come from a string array resource.
        return (getResources()).getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return (
                activityHelper.isParentReachable(
                        this,
                        "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Pages backward unless a load is already running. It is called from onCreate, the scroll
     * listener and onResume.
     */
    final void loadOlderTweets() {
        if (!isLoading) {
            isLoading = true;
            showLoadingIndicator();
            fetchTweets(
                    buildOlderPaging(),
                    false);
        }
    }

    /**
     * Pages forward and adds the new tweets at the top. It is triggered by pull-to-refresh, the
     * refresh menu item and onResume.
     */
    final void refreshTimeline() {
        if (!isLoading) {
            isLoading = true;
            showLoadingIndicator();
            fetchTweets(
                    buildNewerPaging(),
                    true);
        }
    }

    private void showLoadingIndicator() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Sets up state before onCreate runs. The cache starts with room for 20 entries, and themeId
     * -1 marks the theme as not yet chosen.
     */
    public Twitter16150() {
        loadMode = 0;

        cache = new ConcurrentHashMap<String, String>(20);
        consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
        consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
        accessToken = "";
        accessTokenSecret = "";

        themeId = -1;
        toast = null;
        isActive = false;
        isFinished = false;
        isLoading = false;
        fetchTask = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // For both commands, the group id of the context menu item carries the adapter position.
        int itemId = item.getItemId();
        switch (itemId) {
        // this is a "follow user" command
        case R.id.follow_user:
            adapter.followUser(
                    this,
                    item.getGroupId(),
                    1);
            return true;

        // this is a "share content" command
        case R.id.share:
            int position = item.getGroupId();
            if (position < 0) {
                // return if position is invalid
                return super.onContextItemSelected(item);
            }
            // Nothing starts when no intent could be built, and a missing share target is ignored.
            Intent shareIntent = buildShareIntent(position);
            if (shareIntent != null) {
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException ex) {
                    // nothing to do here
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

        setToolbarTitle(R.string.Twitter16150_activity_title);

        // swipeRefresh may be null, and every use of it checks for that.
        swipeRefresh = findViewById(R.id.swipe_container);

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources appResources = getApplicationContext().getResources();
        if (appResources != null) {
            // These static values must be set before the first load below, because fetchTweets
            // passes screenName to the task.
            screenName = appResources.getString(R.string.Twitter16150_screen_name);
            listName = appResources.getString(R.string.Twitter16150_list_name);
            searchString = appResources.getString(R.string.Twitter16150_search_string);
        }

        adapter = new TweetAdapter(
				this,
				new ArrayList<Tweet>()
        );
        recyclerView.setAdapter(adapter);
        // Endless scrolling: reaching the end of the list asks for the next older page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx,
                                             int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // if we have scrolled to bottom of current list and no load task in progress
                if ((!isLoading)
                        // visibleItemCount = number of children currently in the RecyclerView
                        // firstVisibleItem = position of the first visible item in RecyclerView
                        // totalItemCount = total number of children in the data model
                        // that means that we have scrolled to the bottom of the data set
                        && ((visibleItemCount + firstVisibleItem) >= totalItemCount)
                    ) {
                        loadOlderTweets();
                    }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshTimeline();
                }
            });
        }

        // The adapter is still empty here, so buildOlderPaging returns null for this first
        // request.
        loadOlderTweets();

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(
                this,
                findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        // The menu can be built after the first load has started, so the indicator is shown again
        // if a load is still in progress.
        refreshItem = menu.findItem(R.id.refresh);
        if (isLoading) {
            showLoadingIndicator();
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

        // handle item selection

        switch (item.getItemId()) {

        case R.id.refresh:
            refreshTimeline();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the running task but leaves isLoading set, so onResume can restart the same
        // load.
        hideLoadingIndicator();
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
        if (isLoading && fetchTask == null) {
            // Cleared first, because both load methods return early while it is true.
            isLoading = false;
            if (lastLoadNewer) {
                refreshTimeline();
            } else {
                loadOlderTweets();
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
        // Sets twitter_main as the activity's layout.
        setContentView(R.layout.twitter_main);
    }
}
