/*
 * Drives a scrolling tweet list backed by a TweetAdapter. onCreate wires up the RecyclerView, a
 * scroll listener and an optional swipe layout, then starts the first load. Both refresh and
 * loadMore go through fetchTweets, which builds a TimelineFetchTask whose Paging is bounded by the
 * newest or oldest tweet on screen. The task reports back through onTweetsLoaded, onRateLimited or
 * showError. The loading flag, fetchTask, lastLoadNewer and userCache are shared between these
 * callbacks and the lifecycle methods, which lets onPause cancel a running fetch and onResume
 * repeat it.
 */
package net.mivorio.dev5592.app303681;

import android.app.Activity;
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

// Shows a Twitter timeline in a list and loads
// newer or older tweets on refresh and scrolling.
public class Twitter20619 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    // The screen name whose timeline is fetched.
    private static String screenName = "";
    /**
     * Read from resources in onCreate together with screenName.
     */
    private static String listName = "";
    private static String searchString = "";
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeLayout;
    // The theme for this activity
    int themeId = -1;

    // Users (screen name to profile image URL) from earlier loads,
    // shared with every new fetch.
    private final ConcurrentHashMap<String, String> userCache =
            new ConcurrentHashMap<String, String>(20);

    private final int startOffset = 0;

    private String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";
    private Toast toast = null;
    private boolean initialized = false;
    private boolean hasError = false;
    /**
     * Set before a fetch starts; while it is true, refresh, loadMore and the scroll listener start
     * nothing. onTweetsLoaded and onRateLimited reset it. onPause leaves it true, which is how
     * onResume tells that a fetch was cut off.
     */
    boolean loading = false;
    /**
     * The running task; hideRefreshing cancels it and sets this to null.
     */
    private TweetLoadTask fetchTask = null;
    /**
     * Direction of the last fetch started, so onResume can repeat it with refresh (true) or
     * loadMore (false).
     */
    private boolean lastLoadNewer = false;


    // Overrides from the base class

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20619_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    // Activity UI event handlers

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The group id carries the adapter position of the tweet the menu was opened on.
        int groupId = item.getGroupId();
        final int id = item.getItemId();

        switch(id) {
            case R.id.follow_user:
                adapter.followUser(Twitter20619.this, groupId, 1);
                return true;

            case R.id.share:
                // A negative group id has no tweet behind it, so the base class handles the item.
                if(groupId < 0) {
                    return super.onContextItemSelected(item);
                }

                Intent shareIntent = getShareIntent(groupId);

                if(shareIntent != null) {
                    // If no app can take the share, the exception is swallowed and the item still
                    // counts as handled.
                    try{
                        startActivity(shareIntent);
                    } catch(ActivityNotFoundException e) {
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
        setToolbarTitle(R.string.Twitter20619_activity_title);
        swipeLayout = findViewById(R.id.swipe_container);

        // The theme is looked up only once for each instance, while it still holds the -1
        // sentinel.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }

        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        Resources res = getApplicationContext().getResources();

        if(res != null) {
            screenName = res.getString(R.string.Twitter20619_screen_name);
            listName = res.getString(R.string.Twitter20619_list_name);
            searchString = res.getString(R.string.Twitter20619_search_string);
        }

        this.adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        this.recyclerView.setAdapter(this.adapter);
        // Loads older tweets once the last row comes into view. For example, with 5 rows visible,
        // the first visible at position 15 and 20 items in total, 5 + 15 >= 20 triggers loadMore.
        // The loading check stops repeated scroll events from starting overlapping fetches.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = Twitter20619.this.layoutManager.getChildCount();
                int totalItemCount = Twitter20619.this.layoutManager.getItemCount();
                int pastVisibleItems = Twitter20619.this.layoutManager.findFirstVisibleItemPosition();
                if (!loading) {
                    if ( (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        Twitter20619.this.loadMore();
                    }
                }
            }
        });
        // The layout may have no swipe container, so the pull-to-refresh listener is attached only
        // when one is found.
        if(this.swipeLayout != null) {
            this.swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                      @Override
                                                      public void onRefresh() {
                                                          Twitter20619.this.refresh();
                                                      }

                                                  }
            );
        }
        // The adapter is still empty here, so getOlderPaging returns null and the first fetch
        // carries no paging bounds.
        loadMore();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Returns null when the position is negative, the adapter is empty, the position no longer
     * maps to a tweet, or the tweet has no text. Otherwise it returns a plain-text ACTION_SEND
     * wrapped in a chooser.
     */
    private Intent getShareIntent(final int position) {
        if(position < 0) {
            return null;
        }

        Intent shareIntent = null;
        if((adapter != null) && (adapter.getItemCount() > 0)) {
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            Tweet tweet = null;
            // the position could be out of bounds because
            // it could change in the middle of the function call
            try { tweet = adapter.getItem(position); } catch(IndexOutOfBoundsException e) {}

            if(tweet != null) {
                String text = tweet.getText();

                if((text != null) && !(text.equals(""))) {
                    shareIntent.setType("text/plain"); //**** set the MIME type of the intent
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text); //**** pass the text to be shared as an intent extra
                    shareIntent = Intent.createChooser(shareIntent,	getString(R.string.share_using)); //**** wrap the intent in a chooser
                } else {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.twitter_list_options_menu, menu);

        // Kept so that showRefreshing and hideRefreshing can expand and collapse the refresh
        // action view.
        refreshItem = menu.findItem(R.id.refresh);

        // The first load starts in onCreate, before the menu exists, so the refresh indicator is
        // applied again once the item is available.
        if(loading) {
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
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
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
        // hideRefreshing also cancels the running task, but loading stays true so onResume can
        // restart the same kind of load.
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
        if (loading && fetchTask == null) {
            loading = false;
            // loading is cleared first; otherwise refresh and loadMore would see a load in
            // progress and do nothing.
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
        setContentView(R.layout.twitter_main);
    }

    /**
     * The prepend flag and paging travel with the task and come back in onTweetsLoaded. The
     * userCache map itself is shared with the task.
     */
    private void fetchTweets(Paging paging, boolean prepend) {
        // Recorded before the task starts so an interrupted fetch can be retried in the same
        // direction.
        lastLoadNewer = prepend;
        fetchTask = new TimelineFetchTask(userCache, this,
                consumerKey, consumerSecret,
                accessToken, accessSecret, paging, prepend);
        fetchTask.execute(screenName);
    }

    private void showRefreshing() {
        if(this.swipeLayout != null) {
            this.swipeLayout.setRefreshing(true);
        }

        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshing() {
        if(this.swipeLayout != null) {
            this.swipeLayout.setRefreshing(false);
        }

        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // A task still running when the indicator is hidden gets cancelled. Callers that finish
        // normally must clear fetchTask first so the completed task is left alone.
        if(fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
    }

    private Paging getOlderPaging() {
        Paging paging = null;
        if(this.adapter != null) {
            // get the oldest tweet in the list
            int index = this.adapter.getItemCount() - 1;

            if(index >= 0) {
                // the list may shrink while this runs,
                // which may cause an exception to be thrown
                try {
                    if(index < this.adapter.getItemCount()) {
                        Tweet oldestTweet = this.adapter.getItem(index);

                        if((oldestTweet != null) && oldestTweet.hasId()) {
                            // and get all of its previous tweets
                            paging = new Paging();
                            long oldestTweetId = oldestTweet.getId();
                            // Max id is one below the oldest id shown, so that tweet is not
                            // fetched again. For example, an oldest id of 1000 gives a max id of
                            // 999.
                            paging.setMaxId(oldestTweetId - 1);
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // just print out a stack trace and don't do anything
                    e.printStackTrace();
                }
            }
        }

        return paging;
    }

    private Paging getNewerPaging() {
        Paging paging = new Paging();
        // get the newest tweet in the list
        if(this.adapter != null) {
            try {
                if (this.adapter.getItemCount() > 0) {
                    Tweet newestTweet = this.adapter.getItem(0);

                    if ((newestTweet != null) && newestTweet.hasId()) {
                        // With an empty list or a tweet without an id, the Paging is returned
                        // without a since id rather than as null.
                        paging.setSinceId(newestTweet.getId());
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // just print out a stack trace and don't do anything
                e.printStackTrace();
            }
        }

        return paging;
    }

    // loads tweets newer than the first one in the list
    final void refresh() {
        // Only one fetch at a time; a second refresh while loading is ignored rather than queued.
        if(!loading) {
            loading = true;
            showRefreshing();
            fetchTweets(getNewerPaging(), true);
        }
    }

    // loads tweets older than the last one in the list
    final void loadMore() {
        if(!loading) {
            loading = true;
            showRefreshing();
            fetchTweets(getOlderPaging(), false);
        }
    }

    // TweetLoadListener implemented interface functions

    @Override
    public final String getRetryTime() {
        // Returns an empty string when nothing has been stored under RETRY_TIME.
        SharedPreferences tweetPrefs = this.getSharedPreferences("TWITTER_PREFS", Activity.MODE_PRIVATE);
        String savedTime = "";

        if(tweetPrefs != null) {
            savedTime = tweetPrefs.getString("RETRY_TIME", "");
        }

        return savedTime;
    }

    @Override
    public final void setRetryTime(String time) {
        // A null time is ignored, so the stored value stays as it was.
        if(time == null) { return; }
        SharedPreferences tweetPrefs = this.getSharedPreferences("TWITTER_PREFS", Activity.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = null;

        if(tweetPrefs != null) {
            prefsEditor = tweetPrefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("RETRY_TIME", time);
                // commit writes synchronously, so a getRetryTime call made after this returns sees
                // the new value.
                prefsEditor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date dateTime) {

        long currTime = System.currentTimeMillis();
        long waitTime = dateTime.getTime() - currTime;
        String outString = "";

        // waitTime is in milliseconds and truncates to whole minutes, never below one. For
        // example, 150000 ms shows 2 minutes and 30000 ms shows 1. A reset time already reached
        // shows the clock time.
        if(waitTime > 0) {
            long minutes = waitTime / DateUtils.MINUTE_IN_MILLIS;
            if(minutes <= 0)
                minutes = 1;

            outString = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            // create a new date formatter
            SimpleDateFormat sdFormat = new SimpleDateFormat("hh:mm:ss aa");
            // Formats the reset time on a 12-hour clock with an AM/PM marker, in the device's
            // default time zone.
            sdFormat.setTimeZone(TimeZone.getDefault());

            String timeString = sdFormat.format(dateTime);

            outString = getString(R.string.twitter_rate_limit_exceeded_time, timeString);
        }

        Toast toast = Toast.makeText(this, outString, Toast.LENGTH_LONG);
        if(toast != null) {
            toast.show();
        }

        // Stops the indicator and cancels the task, and clearing loading lets the next scroll or
        // refresh try again.
        hideRefreshing();
        this.loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean prepend, Paging paging) {
        if(this.adapter != null) {
            if (tweets != null) {
                // newer tweets are inserted starting from the oldest one,
                // older tweets are appended
                if(prepend) {
                    // Walks the batch from its last element back to its first, adding each one at
                    // the top. For a batch [c, b, a], a goes in first, then b above it, then c on
                    // top, so the batch keeps its order above the rows already shown.
                    ListIterator<Tweet> tweetListIter = tweets.listIterator(tweets.size());
                    while(tweetListIter.hasPrevious()) {
                        Tweet tweet = tweetListIter.previous();
                        if(tweet != null) {
                            // skip the tweet the since id points at,
                            // it is already in the list
                            if((tweet.hasId()) && (paging != null) &&
                                    (tweet.getId() != paging.getSinceId())) {
                                adapter.addToTop(tweet);
                            }
                        }
                    }
                } else {
                    for(Tweet tweet : tweets) {
                        adapter.addToBottom(tweet);
                    }
                }
            }
        }

        if (users != null) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                // Keys already cached keep their stored value; only users new to the cache are
                // added from this batch.
                if (userCache.get(entry.getKey()) == null)
                    userCache.put(entry.getKey(), entry.getValue());
            }
        }

        // Cleared before hideRefreshing so that the task which just delivered these results is not
        // cancelled.
        fetchTask  = null;

        hideRefreshing();
        this.loading = false;
    }

    @Override
    public final void showError(String error) {
        Toast toast = Toast.makeText(this, error, Toast.LENGTH_LONG);
        if(toast != null) {
            toast.show();
        }
    }
}
