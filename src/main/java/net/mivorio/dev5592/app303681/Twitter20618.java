/*
 * Shows a Twitter timeline in a RecyclerView and fetches its pages in the background through
 * TimelineFetchTask, which reports back through the TweetLoadListener methods here. Scrolling to
 * the end loads older tweets below the last one, and swipe or the refresh menu item loads newer
 * tweets above the first one. The isLoading flag allows one load at a time: refresh and loadMore
 * set it, and onTweetsLoaded or onRateLimited clear it. currentTask holds the running task, which
 * hideRefreshing cancels, including on pause. onResume then repeats the interrupted load in the
 * direction kept in lastLoadNewer. A rate-limit retry time is kept in shared preferences.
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

/**
 * Acts as the listener for its own fetch tasks, so the load callbacks run against this activity's
 * adapter and flags.
 */
public class Twitter20618 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {
    int themeId = -1;  // Set in onCreate based on theme
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;

    /**
     * Static, so the values are shared by every instance; onCreate overwrites them from resources
     * each time it runs.
     */
    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    //-----------------------------------------------
    // Members for Twitter download and caching
    //-----------------------------------------------
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);

    private final int startPage = 0;
	private String consumerKey = "YOUR_CONSUMER_KEY";
	private String consumerSecret = "YOUR_CONSUMER_SECRET";

	private String accessToken = "";
	private String accessTokenSecret = "";

    private MenuItem refreshItem;
    private SwipeRefreshLayout swipeLayout;
	private Toast toast = null;

    private boolean flagV = false;
    private boolean flagW = false;
    /**
     * Package-private so the scroll listener in onCreate can read it; cleared only by the load
     * callbacks and by onResume before it restarts a load.
     */
    boolean isLoading = false;
	/**
	 * Set by loadPage and nulled by onTweetsLoaded or by hideRefreshing after cancelling; null
	 * while isLoading is true means a load was interrupted.
	 */
	private TweetLoadTask currentTask = null;
	/**
	 * Direction of the last load started (true for newer), read by onResume to restart the same
	 * kind of load.
	 */
	private boolean lastLoadNewer = false;
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

    // Listener interface methods
    @Override
    public final String getRetryTime() {
        // Gives an empty string when no retry time was ever stored; the same preferences file and
        // key are written by setRetryTime.
        String retryTime="";
        SharedPreferences twitterPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (twitterPrefs != null) {
            retryTime = twitterPrefs.getString("RETRY_TIME", "");
        }

        return retryTime;
    }

    @Override
    public final void setRetryTime(String retryTime) {
        // A null value is ignored, so the stored time stays as it was.
        if (retryTime == null) {
            return;
        }
        SharedPreferences twitterPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        if (twitterPrefs != null) {
            SharedPreferences.Editor editor = twitterPrefs.edit();
            if (editor != null) {
                editor.putString("RETRY_TIME", retryTime);
                // commit writes synchronously, so the value is stored before this method returns.
                editor.commit();
            }
        }
    }

    @Override
    public final void onRateLimited(Date retryTime) {

        String errMsg = "";
        // Integer division rounds toward zero, so 90000 ms gives 1 minute and 179999 ms also gives
        // 1. A sub-minute retry time is reported as 1 minute.
        long msDiff = retryTime.getTime() - System.currentTimeMillis();
        // For a retry time five minutes ahead, msDiff is 300000 and minutes is 300000 / 60000 = 5.
        if (msDiff > 0) {
            long minutes = msDiff / DateUtils.MINUTE_IN_MILLIS;
            // Report at least one minute
            if (minutes <= 0) {
                minutes = 1;
            }
            errMsg = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
        } else {
            // Reached when the retry time has come or passed. hh is the 12-hour clock and aa
            // adds the AM/PM marker.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            // Formats the retry time in the device's local zone.
            sdf.setTimeZone(TimeZone.getDefault());
            errMsg = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(retryTime));
        }
        Toast toast = Toast.makeText(this, errMsg, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
        // hideRefreshing also cancels currentTask if it is still set; isLoading is cleared last so
        // the next scroll or refresh can start a new load.
        hideRefreshing();
        isLoading = false;
    }

	/**
	 * Callers set isLoading first. prepend true means a newer-tweets load whose results go to the
	 * top of the list; the shared userCache map is handed to the task.
	 */
	private void loadPage(Paging paging, boolean prepend) {
        lastLoadNewer = prepend;
        currentTask = new TimelineFetchTask(
			userCache, this, consumerKey, consumerSecret, accessToken, accessTokenSecret,
			paging, prepend);
		// screenName is the task's only argument; its results arrive in onTweetsLoaded,
		// onRateLimited or showError.
		currentTask.execute(screenName);
	}

    @Override
    public final void onTweetsLoaded(List<Tweet> fetchedTweets, HashMap<String, String> users, boolean prepend, Paging paging) {
        if ((adapter != null) && (fetchedTweets != null)) {
            // Incoming tweets arrive newest first. When adding to the top of the list they are
            // added oldest first, so that the newest ends up at the top.
            if (prepend) {
                // Walk the newest-first list from its end so each addToTop pushes a newer tweet
                // above an older one. For example, [30, 20, 10] is added as 10, 20, 30, leaving 30
                // on top.
                final ListIterator<Tweet> iterator = fetchedTweets.listIterator(fetchedTweets.size());
                while (iterator.hasPrevious()) {
                    final Tweet tweet = iterator.previous();
                    // A tweet with no ID, or any prepend with a null paging, adds nothing to the
                    // top.
                    if (tweet != null && tweet.hasId() && (paging != null)) {
                        // Skip the tweet that marks the refresh point (its ID is the SinceId).
                        if (tweet.getId() != paging.getSinceId()) {
                            adapter.addToTop(tweet);
                        }
                    }
                }
            } else {
                // Older tweets keep their newest-first order and go below the ones already shown.
                for (final Tweet tweet: fetchedTweets) {
                    // Add new ones to bottom
                    adapter.addToBottom(tweet);
                }
            }
        }
        // Only names not yet cached are added, so an existing entry keeps its first value even
        // when the new map has another.
        if (users != null) {
            for (Map.Entry<String, String> e : users.entrySet()) {
                String cached = userCache.get(e.getKey());
                if (cached == null) {
                    userCache.put(e.getKey(), e.getValue());
                }
            }
        }
        // Nulled before hideRefreshing so the task that just finished is not cancelled.
        currentTask = null;
        hideRefreshing();
        isLoading = false;
    }

    @Override
    public final void showError(String  text) {
        // Only shows the message; the loading flag and indicators are left as they are.
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Either indicator may be missing: refreshItem stays null until onCreateOptionsMenu has run.
     */
    private void showRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cancelling and nulling here lets onResume spot a load that onPause interrupted.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

	/**
	 * Gives a chooser intent with the tweet text, or null for a negative position, an empty
	 * adapter, a position past the end, or a tweet with no text.
	 */
	private Intent createShareIntent(int position) {
		if (position < 0) {
			return null;
		}

		if (adapter == null || adapter.getItemCount() == 0) {
			return null;
		}

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        Tweet tweet = null;
        try {
            tweet = adapter.getItem(position);
        } catch (IndexOutOfBoundsException e) {
            // Nothing to share for an invalid position
        }
        if (tweet != null) {
            String txt = tweet.getText();
            if (txt != null && !txt.equals("")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, txt);
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return null;
	}

    /**
     * Gives a Paging whose maxId is one below the last tweet's ID, so that tweet is not fetched
     * again: a last ID of 1000 gives maxId 999. Gives null when the list is empty or the last
     * tweet has no ID, and loadPage passes that on as is, as on the first load from onCreate.
     */
    private Paging getOlderPaging() {
        Paging paging = null;
        if (adapter != null) {
            int itemPos = adapter.getItemCount() - 1;
            if (itemPos >= 0) {
                try {
                    if (itemPos < adapter.getItemCount()) {
                        Tweet tweetInfo = adapter.getItem(itemPos);
                        if (tweetInfo != null && tweetInfo.hasId()) {
                            paging = new Paging();
                            paging.setMaxId(tweetInfo.getId() - 1);
                        }
                    }
                }
                catch (ArrayIndexOutOfBoundsException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return paging;
    }

    /**
     * Always gives a Paging; sinceId is set only when the top tweet has an ID. With a top ID of
     * 500, the fetch asks for tweets after 500, and onTweetsLoaded skips any tweet whose ID is
     * 500.
     */
    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet tweetInfo = adapter.getItem(0);
                    if (tweetInfo != null && tweetInfo.hasId()) {
                        paging.setSinceId(tweetInfo.getId());
                    }
                }
            }
            catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }
        return paging;
    }

    /**
     * isLoading is set before anything starts, so further scroll or refresh events during this
     * load are ignored.
     */
    final void refresh() {
        if (!isLoading) {
            isLoading = true;
            showRefreshing();
            loadPage(getNewerPaging(),true);
        }
    }

    /**
     * Same guard as refresh, but fetches tweets older than the last one shown and appends them.
     */
    final void loadMore() {
        if (!isLoading) {
            isLoading = true;
            showRefreshing();
            loadPage(getOlderPaging(),false);
        }
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Twitter";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Twitter20618_activity_title);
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
    public boolean onContextItemSelected (MenuItem item){

        boolean result = true; // Assume true
        // The context menu item's group ID carries the adapter position of the tweet that was
        // pressed.
        int position = item.getGroupId();
        switch(item.getItemId()) {
            case R.id.share: {
                if (position < 0) {
                    result = super.onContextItemSelected(item);
                } else {
                    Intent intent = createShareIntent(position);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Ignore if no Activities available to receive this intent
                        }
                    }
                }
            }
            break;
            case R.id.follow_user: {
                // Unlike share, this branch passes the position on without checking it.
                adapter.followUser(this, position, 1);
                result = true;
            }
            break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        setToolbarTitle(R.string.Twitter20618_activity_title);

        swipeLayout = findViewById(R.id.swipe_container);

        // -1 means not yet set, so the theme id is looked up only once per instance.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeId(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Reloads the static name and search fields on every create.
        Resources res = getApplicationContext().getResources();
        if(res != null){
            screenName = res.getString(R.string.Twitter20618_screen_name);
            listName = res.getString(R.string.Twitter20618_list_name);
            searchString = res.getString(R.string.Twitter20618_search_string);
        }

        // specify an adapter
        adapter = new TweetAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Check if reached end of recycler view and load more if needed
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                if (!isLoading) {
                    // A last visible row at the end starts loadMore: first visible 15 with 5
                    // visible and 20 in total gives 20 >= 20.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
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
        // First load of the timeline; with the list empty, getOlderPaging gives null.
        loadMore();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu){
    	// inflate the options menu
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        // The load started in onCreate may still be running when the menu is built, so the refresh
        // action view is expanded here to match.
        if (isLoading) {
            showRefreshing();
        }
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout that onCreate used.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        switch (item.getItemId()){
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
        // Cancels any running task but leaves isLoading true, which onResume uses to restart the
        // load.
        hideRefreshing();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	return super.onPrepareOptionsMenu(menu);
    }   
   
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A load that onPause cancelled starts again.
        if (isLoading && currentTask == null) {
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
        // This layout must provide the recycler and contentAdLayout views that onCreate finds;
        // swipe_container is checked for null, the recycler is not.
        setContentView(R.layout.twitter_main);
    }
    
}
