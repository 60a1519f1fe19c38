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

public class Twitter16362 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    private static ActivityHelper helper = new ActivityHelper();

    /**
     * These fields are static, so every instance shares them and each onCreate overwrites them
     * from resources.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    protected TweetAdapter adapter;

    private final int initialPage = 0;
    private MenuItem refreshMenuItem;
    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    private boolean destroyed = false;
    private boolean visible = false;
    boolean loading = false;
    private TweetLoadTask loadTask = null;
    private boolean lastLoadNewer = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    int themeId = -1;
    /**
     * This map is passed to every TimelineFetchTask and merged into in onTweetsLoaded. Entries are
     * only ever added here, never removed.
     */
    private final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<String, String>(20);

    public Twitter16362 () {
    }

    /**
     * Create the share intent.
     *
     * @return Share intent or null if the status field is blank.
     */
    private Intent createShareIntent(int groupId) {
        Intent shareIntent = null;

        // The group id is an adapter position. Negative positions and an empty list give no
        // intent.
        if (groupId < 0 || adapter == null || adapter.getItemCount() == 0) {
            return null;
        }

        shareIntent = new Intent(Intent.ACTION_SEND);

        Tweet tweet = null;

        // A position beyond the list gives no intent instead of an exception.
        try {
            tweet = adapter.getItem(groupId);
        }
        catch (IndexOutOfBoundsException e) {
            return null;
        }
        if (tweet == null) {
            return null;
        }

        String shareBody = tweet.getText();
        // Tweets with no share text produce no intent, so the caller shows nothing.
        if (shareBody == null || shareBody.equals("")) {
            return null;
        }

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        // The chooser lets the user pick the target app for the plain-text share.
        return Intent.createChooser(shareIntent, getString(R.string.share_using));

    }

    private void loadTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        // Only screenName is passed to the task; the paging and direction come back unchanged in
        // onTweetsLoaded.
        loadTask = new TimelineFetchTask(cache, this, consumerKey, consumerSecret, accessToken,
                        accessTokenSecret, paging, newer);
        loadTask.execute(screenName);
    }


    private void startRefreshing() {
        // Both the swipe spinner and the refresh menu item may be absent, so each is checked
        // before use.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cancelling also drops the reference, so a second stop does nothing more.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private Paging createOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int index = adapter.getItemCount() - 1;
            if (index >= 0) {
                try {
                    if (index < adapter.getItemCount()) {
                        Tweet tweet = adapter.getItem(index);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            // Twitter's max id is inclusive, so one is subtracted to avoid
                            // fetching the bottom tweet again. For example, a bottom tweet with id
                            // 1000 gives max id 999.
                            paging.setMaxId(tweet.getId() - 1);
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    private Paging createNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getItem(0);
                    if (tweet != null && tweet.hasId()) {
                        // The since id is the top tweet's id; onTweetsLoaded filters that tweet
                        // out of the reply. With an empty list no since id is set, so the fetch is
                        // unbounded.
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

    final void loadNewer() {
        // The loading flag allows one fetch at a time, whether newer or older. Only onTweetsLoaded
        // and onRateLimited clear it.
        if (!loading) {
            loading = true;
            startRefreshing();
            loadTweets(createNewerPaging(), true);
        }
    }

    final void loadOlder() {
        if (!loading) {
            loading = true;
            startRefreshing();
            loadTweets(createOlderPaging(), false);
        }
    }

    /**
     * Get the stored retry time for the Twitter rate limit. If we can't get the time, return empty string.
     *
     * @return stored retry time. If we can't get the time, return empty string.
     */
    @Override
    public final String getRetryTime() {
        // getRetryTime and setRetryTime use the same preferences file and key. Nothing stored
        // yields an empty string.
        SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString("RETRY_TIME", "");
        }
        return "";
    }

    /**
     * Store the new retry time for the Twitter rate limit.
     *
     * @param retryTime retry time value
     */
    @Override
    public final void setRetryTime(String retryTime) {
        // A null retry time leaves the stored value unchanged.
        if (retryTime != null) {
            SharedPreferences settings = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes synchronously, so a following getRetryTime sees the new value.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date date) {
        long ms = date.getTime() - System.currentTimeMillis();
        String rateLimitMsg = "";
        if (ms <= 0) {
            // no time left to wait, so show the retry time itself
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            sdf.setTimeZone(TimeZone.getDefault());
            rateLimitMsg = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(date));
        } else {
            // show the minutes left until a retry, at least one
            long minutes = ms / (60 * 1000);
            if (minutes <= 0) {
                minutes = 1;
            }
            rateLimitMsg = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        }

        Toast toast = Toast.makeText(this, rateLimitMsg, Toast.LENGTH_LONG);
        // hmm, does this happen?
        if (toast != null) {
            toast.show();
        }
        stopRefreshing();
        // Resetting the flag lets a later scroll or refresh try again after the rate limit
        // message.
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> result, HashMap<String, String> imageMap, boolean newer, Paging paging) {

        if (adapter != null && result != null) {
            if (newer) {
                // newer tweets are loading, add them to the top starting with the oldest
                ListIterator<Tweet> it = result.listIterator(result.size());
                while (it.hasPrevious()) {
                    Tweet t = it.previous();
                    // With a null paging every tweet in this branch is skipped. The tweet matching
                    // the since id is dropped because it is already at the top of the list.
                    if (t == null || !t.hasId() || paging == null || t.getId() == paging.getSinceId()) {
                        // skip null tweets, tweets without id and the tweet we already have
                        continue;
                    }
                    adapter.addToTop(t);
                }
            } else {
                // we're loading older tweets (scrolling down), so just add them onto bottom of list
                for (Tweet t : result) {
                    adapter.addToBottom(t);
                }
            }
        }

        if (imageMap != null) {
            for (Map.Entry<String, String> e : imageMap.entrySet()) {
                // Entries already in the cache win; only keys it lacks are taken from the fetch
                // result.
                String value = cache.get(e.getKey());
                if (value == null) {
                    cache.put(e.getKey(), e.getValue());
                }
            }
        }

        // The task reference is cleared before stopRefreshing, so that call has nothing to cancel.
        // The loading flag is reset last so a new load can start only once the spinner is off.
        loadTask = null;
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
        return getString(R.string.Twitter16362_activity_title);
    }


    /**
     * Get the activity type, e.g. activity, settings, etc.
     *
     * @return activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }


    /**
     * No thanks, the colors come from resources
     *
     * @return false, meaning we don't want to set the colors ourselves.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names.
     *
     * @return class names from resources
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Return whether parent activity is reachable.
     *
     * @return true if parent is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    /**
     * The toolbar is shown for this activity.
     *
     * @return true
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * This is not a detail activity.
     *
     * @return false
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Processes a click in a context menu
     *
     * @param item menu item which should have group id set to cursor position
     * @return true if this was handled by us
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // group id holds the item position
        int position = item.getGroupId();
        switch (item.getItemId()) {
            case R.id.share:
                // long press for share
                if (position < 0) {
                    // this shouldn't happen!
                    return super.onContextItemSelected(item);
                }
                Intent shareIntent = createShareIntent(position);
                // A null intent means nothing can be shared; the item still counts as handled.
                if (shareIntent != null) {
                    // With no app able to receive the share, the click is silently ignored.
                    try {
                        startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        // Nothing to do
                    }
                }
                return true;
            case R.id.follow_user:
                adapter.followUser(this, position, 1 );
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Creates the activity, sets up the tweet list and starts loading tweets.
     *
     * @param savedInstanceState previously saved data (if not null)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter16362_activity_title);
        swipeRefreshLayout = findViewById(R.id.swipe_container);

        // The theme id is looked up only while it still holds its unset value of -1.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        recyclerView = findViewById(R.id.recycler);

        // The RecyclerView's own size does not change with the adapter's contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);


        recyclerView.setLayoutManager(layoutManager);

        // read the feed settings from resources
        Resources r = getApplicationContext().getResources();
        if (r != null) {
            screenName = r.getString(R.string.Twitter16362_screen_name);
            listName = r.getString(R.string.Twitter16362_list_name);
            searchString = r.getString(R.string.Twitter16362_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount =layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems =layoutManager.findFirstVisibleItemPosition();

                if (!loading) {
                    // The end is reached when the first visible position plus the visible count
                    // covers every item. For example, first visible 15 plus 5 visible equals 20
                    // items, so older tweets load.
                    if ( (visibleItemCount+pastVisibleItems) >= totalItemCount)
                    {
                        // end of list reached
                        loadOlder();
                    }
                }
            }
        });
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadNewer();
                }
            });
        }
        // The adapter is still empty here, so createOlderPaging returns null and this first load
        // has no max id.
        loadOlder();

        // Load the content ad into its layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

    }

    /**
     * Create the menu options.
     *
     * @param menu Menu object to add the options menu items to.
     * @return result of the superclass handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // The menu can be built after a load has started, so the refresh item's state is reapplied
        // here.
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Load the advertisements when delayed ad loading is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the content ad into its layout
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Handler for destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handle menu clicks.
     *
     * @param item MenuItem that was selected.
     * @return true if we processed this
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                loadNewer();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handler for pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen stops any refresh indicator and cancels a pending load task.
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

    /**
     * Handler for resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (loading && loadTask == null) {
            loading = false;
            if (lastLoadNewer) {
                loadNewer();
            } else {
                loadOlder();
            }
        }
    }

    /**
     * Save the instance state.
     *
     * @param savedInstanceState  bundle to store information into.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Handler for start.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Handler for stop.
     */
    @Override
    protected void onStop() {
        super.onStop();

    }


    /**
     * Per-Activity logic to call setContentView on the activity layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }
}
