/*
 * Shows a scrolling list of tweets for a screen name read from string resources. It loads older
 * tweets when the end of the list scrolls into view, and newer ones on pull-to-refresh or the
 * refresh menu item. Each load sets the loading flag, shows progress and starts a
 * TimelineFetchTask whose paging is built from the first or last tweet in the adapter. The task
 * reports back through onTweetsLoaded, onRateLimited or showError. onPause cancels a running task
 * and onResume starts the same kind of load again, and a retry time string is kept in shared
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

public class Twitter20621 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Static and overwritten from resources in each onCreate. It is the single argument every
     * fetch task is executed with.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    /**
     * -1 means unset; onCreate replaces it with the theme id only while it still holds -1.
     */
    int themeId;
    private final int timelineType;
    /**
     * Handed to every fetch task and filled by onTweetsLoaded, which adds only keys not already
     * present, so the first value seen for a key is kept.
     */
    private final ConcurrentHashMap<String, String> userCache;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Guards against overlapping loads: loadNewTweets and loadMoreTweets set it and do nothing
     * while it is set. onTweetsLoaded, onRateLimited and onResume clear it; showError does not.
     */
    boolean loading;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The running task, or null when none is running. When this is null while loading is still
     * true, onResume treats the load as one that onPause cancelled.
     */
    private TweetLoadTask loadTask;
    /**
     * Direction of the most recent load, true for newer, so onResume can restart the same kind.
     */
    private boolean lastLoadNewer = false;
    private String consumerKey;
    private String consumerSecret;
    private String accessToken;
    private String accessTokenSecret;
    private Toast toast;
    private boolean loadedOnce;
    private boolean optionsPrepared;
    protected TweetAdapter adapter;

    public Twitter20621() {
        this.themeId = -1;
        this.timelineType = 0;
        this.userCache = new ConcurrentHashMap<String, String>(20);
        this.consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
        this.consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
        this.accessToken = "";
        this.accessTokenSecret = "";
        this.toast = null;
        this.loadedOnce = false;
        this.optionsPrepared = false;
        loading = false;
        this.loadTask = null;
    }

    /**
     * Returns a chooser wrapping a plain-text send of the tweet's text at this adapter position.
     * It returns null for a negative position, a missing or empty adapter, an out-of-range
     * position, a null tweet, or null or empty text.
     */
    private Intent getShareIntent(int position) {
        Intent intent = null;
        if (position < 0) {
            return intent;
        }
        if (this.adapter != null) {
            if (this.adapter.getItemCount() != 0) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Tweet tweet = null;
                try {
                    // An out-of-range position leaves the tweet null, so the method returns null
                    // instead of throwing.
                    tweet = this.adapter.getItem(position);
                } catch (IndexOutOfBoundsException e) {
                }
                if (tweet != null) {
                    String text = tweet.getText();
                    if (text != null && !text.equals("")) {
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    }
                }
            }
        }
        return intent;
    }

    /**
     * Records the direction before starting, so onResume can repeat it. Paging is null for an
     * older load on an empty list, and that null is passed to the task as is.
     */
    private void fetchTweets(Paging paging, boolean newer) {
        lastLoadNewer = newer;
        loadTask = new TimelineFetchTask(this.userCache, this, this.consumerKey, this.consumerSecret, this.accessToken, this.accessTokenSecret, paging, newer);
        loadTask.execute(screenName);
    }

    /**
     * Drives both the swipe spinner and the refresh action view. Each is null-checked because the
     * menu may not exist yet; onCreateOptionsMenu calls this again if a load is already running.
     */
    private void showProgress() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(true);
        }
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    private void hideProgress() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Hiding progress also cancels any running task. onPause relies on this to stop a load
        // while leaving loading true. In onTweetsLoaded the task is already null, so nothing is
        // cancelled there.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
    }

    // Paging for tweets older than the last one shown, or null if there is none
    private Paging getOlderPaging() {
        Paging paging = null;
        if (this.adapter != null) {
            int lastIndex = this.adapter.getItemCount() - 1;
            if (lastIndex >= 0) {
                try {
                    if (lastIndex < this.adapter.getItemCount()) {
                        Tweet tweet = this.adapter.getItem(lastIndex);
                        if (tweet != null) {
                            if (tweet.hasId()) {
                                paging = new Paging();
                                // The bound is one below the last shown id, e.g. last id 1000
                                // gives maxId 999, so the older page starts past that tweet. With
                                // an empty adapter or a tweet without an id, null is returned.
                                paging.setMaxId(tweet.getId() - 1);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return paging;
    }

    // Paging for tweets newer than the first one shown
    private Paging getNewerPaging() {
        Tweet tweet;
        // Never returns null. With no items, or a first tweet without an id, the Paging carries no
        // sinceId at all.
        Paging paging = new Paging();
        if (this.adapter != null) {
            try {
                if (this.adapter.getItemCount() > 0) {
                    tweet = this.adapter.getItem(0);
                    if (tweet != null && tweet.hasId()) {
                        // E.g. a first tweet with id 5000 gives sinceId 5000. onTweetsLoaded later
                        // skips a returned tweet whose id equals this value.
                        paging.setSinceId(tweet.getId());
                    }
                    return paging;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    final void loadNewTweets() {
        // A no-op while a load is running, so repeated pulls or menu taps don't start a second
        // task.
        if (!this.loading) {
            this.loading = true;
            showProgress();
            fetchTweets(getNewerPaging(), true);
        }
    }

    @Override
    public final void onRateLimited(Date date) {
        String message;
        // Milliseconds until the limit resets. Zero or less shows the clock time; otherwise whole
        // minutes are shown, rounded down with a floor of 1, so 150000 ms gives 2.
        long time = date.getTime() - System.currentTimeMillis();
        if (time <= 0) {
            // Twelve-hour clock with an AM/PM marker, in the device's default time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss aa");
            simpleDateFormat.setTimeZone(TimeZone.getDefault());
            message = getString(R.string.twitter_rate_limit_exceeded_time, simpleDateFormat.format(date));
        } else {
            long minutes = time / DateUtils.MINUTE_IN_MILLIS;
            if (minutes <= 0) {
                minutes = 1;
            }
            message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        }
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // Ends the load: the running task is cancelled and cleared and loading is reset, so a
        // later scroll or refresh can try again.
        hideProgress();
        this.loading = false;
    }

    @Override
    public final void showError(String message) {
        // Only shows the message; loading, progress and the task are left as they are.
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20621_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final String getRetryTime() {
        // Stored as a string under RETRY_TIME in the private TWITTER_PREFS file; an empty string
        // means nothing is stored.
        SharedPreferences sharedPreferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        return sharedPreferences != null ? sharedPreferences.getString("RETRY_TIME", "") : "";
    }

    @Override
    public final void setRetryTime(String time) {
        // A null time is ignored, leaving the stored value unchanged. commit writes it
        // synchronously.
        if (time != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", time);
                    editor.commit();
                }
            }
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id carries the adapter position of the tweet the context menu was opened for.
        int groupId = menuItem.getGroupId();
        int itemId = menuItem.getItemId();
        if (itemId != R.id.follow_user) {
            if (itemId != R.id.share) {
                return super.onContextItemSelected(menuItem);
            }
            if (groupId < 0) {
                return super.onContextItemSelected(menuItem);
            }
            Intent shareIntent = getShareIntent(groupId);
            if (shareIntent != null) {
                try {
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
            // Returns true even when there is no share intent or no app can handle it;
            // ActivityNotFoundException is swallowed above.
            return true;
        }
        // The follow action passes the position and the value 1 to the adapter and always reports
        // the item as handled.
        this.adapter.followUser(this, groupId, 1);
        return true;
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Twitter20621_activity_title);
        this.swipeRefreshLayout = findViewById(R.id.swipe_container);
        // -1 marks the theme id as unset, so it is read only once.
        if (this.themeId == -1) {
            this.themeId = ThemeHelper.getThemeId(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            // Written to static fields, so each onCreate refreshes the values used by every later
            // fetch.
            screenName = resources.getString(R.string.Twitter20621_screen_name);
            listName = resources.getString(R.string.Twitter20621_list_name);
            searchString = resources.getString(R.string.Twitter20621_search_string);
        }
        // The adapter starts empty, so the first loadMoreTweets below gets null paging from
        // getOlderPaging.
        this.adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int childCount = Twitter20621.this.layoutManager.getChildCount();
                int itemCount = Twitter20621.this.layoutManager.getItemCount();
                int firstVisibleItem = Twitter20621.this.layoutManager.findFirstVisibleItemPosition();
                // Load older tweets once the end of the list comes into view
                if (!Twitter20621.this.loading && childCount + firstVisibleItem >= itemCount) {
                    Twitter20621.this.loadMoreTweets();
                }
            }
        });
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public final void onRefresh() {
                    Twitter20621.this.loadNewTweets();
                }
            });
        }
        // First load of the activity, made through the older path with no paging bound.
        loadMoreTweets();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Same path as the pull-to-refresh gesture, so both are blocked while any load is
                // running.
                loadNewTweets();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    protected void onPause() {
        super.onPause();
        // Cancels the running task but leaves loading true, which is what onResume checks.
        hideProgress();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (loading && loadTask == null) {
            // Cleared first because both load methods do nothing while loading is true.
            loading = false;
            if (lastLoadNewer) {
                loadNewTweets();
            } else {
                loadMoreTweets();
            }
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }

    final void loadMoreTweets() {
        // Like loadNewTweets, a no-op while a load is running, so scroll callbacks can call it
        // freely.
        if (!this.loading) {
            this.loading = true;
            showProgress();
            fetchTweets(getOlderPaging(), false);
        }
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging) {
        if (this.adapter != null && tweets != null) {
            if (newer) {
                // Newer tweets go on top, oldest first so the newest ends up first
                ListIterator<Tweet> listIterator = tweets.listIterator(tweets.size());
                while (listIterator.hasPrevious()) {
                    Tweet tweet = listIterator.previous();
                    if (tweet != null) {
                        if (tweet.hasId()) {
                            // Newer tweets with a null value, no id or null paging are dropped.
                            // E.g. a result of ids 300, 200, 100 with sinceId 100 skips 100, then
                            // adds 200 and then 300 to the top, leaving 300 first.
                            if (paging != null) {
                                if (tweet.getId() != paging.getSinceId()) {
                                    this.adapter.addToTop(tweet);
                                }
                            }
                        }
                    }
                }
            } else {
                // Older results are appended in the order given, with no id or null checks.
                for (Tweet tweet : tweets) {
                    this.adapter.addToBottom(tweet);
                }
            }
        }
        // User entries are merged even when no tweets came back, and existing keys are never
        // overwritten.
        if (users != null) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                String cached = this.userCache.get(entry.getKey());
                if (cached == null) {
                    this.userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Runs whether or not tweets were added. The task is cleared before hideProgress, so the
        // finished task is not cancelled, and loading is reset last.
        this.loadTask = null;
        hideProgress();
        this.loading = false;
    }
}
