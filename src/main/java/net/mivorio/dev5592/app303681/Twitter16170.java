/*
 * Shows a timeline of tweets in a RecyclerView, fetched in pages by a background TimelineFetchTask
 * and merged into a TweetAdapter. refresh asks for entries newer than the top item and loadMore
 * asks for entries older than the bottom item. Both set the loading flag, show progress and start
 * a task, and the callbacks onTweetsLoaded and onRateLimited clear the flag and hide progress.
 * loadMore is triggered by onCreate and by scrolling to the end, and refresh by the swipe gesture
 * or the refresh menu item. onPause cancels a running task, onResume restarts it in the direction
 * kept in lastLoadNewer, and a retry time is stored in private shared preferences.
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

public class Twitter16170 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    /**
     * Static, so every instance of this activity shares them; onCreate overwrites all three from
     * string resources, and only screenName is passed to the fetch task.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";
    private static MivorioActivity.ActivityHelper helper = new ActivityHelper();
    int themeId = -1;
    /**
     * A concurrent map, since the same instance is handed to each background task; onTweetsLoaded
     * adds entries from each finished load and keeps the first value seen for a key.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);
    private final int flags = 0;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";
    private Toast toast = null;
    private boolean unusedFlagV = false;
    private boolean unusedFlagW = false;
    /**
     * Guards against overlapping loads. It is set before a task starts and cleared by
     * onTweetsLoaded and onRateLimited, while onPause leaves it set so onResume can tell that a
     * load was interrupted.
     */
    boolean loading = false;
    private TweetAdapter adapter;
    private TweetLoadTask loadTask = null;
    /**
     * Direction of the most recent load, so that onResume repeats an interrupted load as a refresh
     * or as a loadMore.
     */
    private boolean lastLoadNewer = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Builds a chooser for a plain-text send of the tweet at index. Returns null for a negative
     * index, a missing or empty adapter, an index past the end, or a tweet whose text is null or
     * empty.
     */
    private Intent createShareIntent(int index) {
        if (index < 0) {
            return null;
        } else if (this.adapter == null) {
            return null;
        } else if (this.adapter.getItemCount() == 0) {
            return null;
        } else {
            Intent share = new Intent(Intent.ACTION_SEND);
            Tweet tweet = null;
            try {
                // An index past the end throws here and is handled like a missing tweet.
                tweet = this.adapter.getItem(index);
            } catch (IndexOutOfBoundsException e) {
            }
            if (tweet == null) {
                return null;
            }
            String shareBody = tweet.getText();
            if (shareBody == null || shareBody.equals("")) {
                return null;
            }
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareBody);
            return Intent.createChooser(share, getString(R.string.share_using));
        }
    }

    private void loadTweets(Paging paging, boolean newer) {
        // Recorded before the task starts, so onResume knows which direction to repeat even if
        // onPause cancels this task.
        lastLoadNewer = newer;
        // The shared cache and the credentials go to every task, and newer is passed through
        // unchanged. Only screenName is sent as the task argument.
        loadTask = new TimelineFetchTask(this.userCache, this, this.consumerKey, this.consumerSecret, this.accessToken, this.accessTokenSecret, paging, newer);
        loadTask.execute(screenName);
    }

    private void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Besides stopping both progress indicators, this cancels any running task, but it leaves
     * loading unchanged; onResume depends on that after onPause.
     */
    private void hideRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        //Cancel any existing task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Asks for tweets strictly older than the bottom item by setting maxId to that item's id minus
     * one, because maxId is inclusive in the paging API. For example, a bottom id of 500 gives
     * maxId 499. Returns null when the list is empty or the bottom tweet has no id, and that null
     * is passed on to the task.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        //Find the last older ID from the list
        if (adapter != null) {
            int lastPosition = adapter.getItemCount() - 1;
            if (lastPosition >= 0) {
                try {
                    if (lastPosition < adapter.getItemCount()) {
                        Tweet tweet = adapter.getItem(lastPosition);
                        if (tweet != null && tweet.hasId()) {
                            paging = new Paging();
                            paging.setMaxId(tweet.getId()-1);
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
     * Always returns a Paging; sinceId is set from the top item's id when there is one and is
     * otherwise left unset.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();

        //Find the newest ID from the list
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweet = adapter.getItem(0);
                    if (tweet != null && tweet.hasId()) {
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
     * Does nothing while a load is running. The flag is set first, so scroll events and repeated
     * taps are ignored until a callback clears it.
     */
    final void refresh() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(getNewerPaging(), true);
        }
    }

    final void loadMore() {
        if (!loading) {
            loading = true;
            showRefreshing();
            loadTweets(getOlderPaging(), false);
        }
    }

    @Override
    public final String getRetryTime() {
        // Returns an empty string when nothing has been stored yet.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getString("RETRY_TIME", "");
        }

        return "";
    }

    @Override
    public final void setRetryTime(String retryTime) {
        if (retryTime != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("RETRY_TIME", retryTime);
                    // commit writes the value synchronously before this method returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onRateLimited(Date resetDate) {
        String msg;

        // Time left until the limit resets, in milliseconds; zero or negative means the reset time
        // has already come.
        long millis = resetDate.getTime() - System.currentTimeMillis();

        if (millis > 0L) {
            // Integer division rounds down, and anything under a minute is shown as 1. For
            // example, 90000 ms gives 1 and 30000 ms gives 0, which becomes 1.
            long minutes = millis / DateUtils.MINUTE_IN_MILLIS;

            if (minutes <= 0L) {
                minutes = 1L;
            }

            msg = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            // A 12-hour clock with AM/PM in the device time zone; this is reached when the reset
            // time has come or passed.
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm:ss aa");
            formatter.setTimeZone(TimeZone.getDefault());

            msg = getString(R.string.twitter_rate_limit_exceeded_time, formatter.format(resetDate));
        }

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }

        // The task is cancelled and loading is cleared, so a later scroll, swipe or menu tap can
        // try again.
        hideRefreshing();
        loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> urls, boolean newer, Paging paging) {
        if (adapter != null && tweets != null) {
            if(newer){
                // Newer tweets are walked from last to first, and each is added to the top. For
                // example, a result [c, b, a] adds a, then b, then c, so c ends at position 0 and
                // the received order is kept.
                for(ListIterator<Tweet> iterator = tweets.listIterator(tweets.size()); iterator.hasPrevious();){
                    Tweet tweet = iterator.previous();
                    if(tweet != null && tweet.hasId()){

                        // Skips the tweet whose id equals the sinceId taken from the top item;
                        // when paging is null, every newer tweet is skipped. Tweets that are null
                        // or have no id are skipped as well.
                        if(paging == null || tweet.getId() == paging.getSinceId()) continue;

                        adapter.addToTop(tweet);
                    }
                }
            } else {
                // Older results are appended in the order received, and here nulls are not
                // filtered out.
                for (Tweet tweet : tweets) {
                    adapter.addToBottom(tweet);
                }
            }
        }
        if (urls != null) {

            for (Map.Entry<String, String> entry : urls.entrySet()) {
                // An existing entry is never replaced, so the first value cached for a key stays.
                if (userCache.get(entry.getKey()) == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Cleared before hideRefreshing so that the finished task is not cancelled.
        loadTask = null;

        hideRefreshing();

        loading = false;
    }

    @Override
    public final void showError(String msg) {
        // Only shows the message. It does not clear loading or hide progress, so those wait for
        // another callback.
        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter16170_activity_title);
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
        // The adapter position of the pressed row is carried in the menu item's group id.
        int position = item.getGroupId();
        Intent intent;
        switch (item.getItemId()) {
            case R.id.follow_user:
                adapter.followUser(this, position, 1);
                return true;
            case R.id.share:
                if (position < 0) {
                    return super.onContextItemSelected(item);
                } else {
                    intent = createShareIntent(position);
                    if (intent != null) {
                        try {
                            // If no app can take the chooser, the exception is swallowed and the
                            // item is still reported as handled.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }

                    return true;
                }

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Twitter16170_activity_title);

        swipeRefresh = findViewById(R.id.swipe_container);

        // -1 means the theme has not been resolved yet, so it is looked up only once for each
        // instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Resources res = getApplicationContext().getResources();
        if (res != null) {
            screenName = res.getString(R.string.Twitter16170_screen_name);
            listName = res.getString(R.string.Twitter16170_list_name);
            searchString = res.getString(R.string.Twitter16170_search_string);
        }

        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerview, int dx, int dy) {
                super.onScrolled(recyclerview, dx, dy);

                // Loads more once the last item is on screen, when first visible position plus
                // visible count reaches the total. For example, with 20 items, first position 14
                // and 6 visible children, 14 + 6 = 20 fires loadMore. With an empty list the first
                // position is -1, so -1 + 0 never reaches 0.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!loading) {
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) {
                        loadMore();
                    }

                }
            }
        });

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refresh();
                }
            });
        }

        // The first load goes through loadMore; with the list still empty, getOlderPaging returns
        // null.
        loadMore();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);

        // A load started in onCreate runs before the menu exists, so the refresh item is expanded
        // here to match it.
        if (loading) {
            showRefreshing();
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
        switch (item.getItemId()) {
            case R.id.refresh:
                refresh();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the running task but leaves loading set, so onResume starts the load again.
        hideRefreshing();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (loading && loadTask == null) {
            // Cleared first because refresh and loadMore do nothing while loading is set.
            loading = false;
            if (lastLoadNewer) {
                refresh();
            } else {
                loadMore();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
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
