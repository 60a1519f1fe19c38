/*
 * Shows a scrolling list of tweets for a screen name read from string resources, fetched in the
 * background by a TimelineFetchTask that reports back through the TweetLoadListener callbacks.
 * refresh asks for tweets newer than the top item and loadMore for tweets older than the bottom
 * one. Both set the loading flag, show the refresh indicators and start one fetch, and
 * onTweetsLoaded or onRateLimited clears the flag. Loading starts in onCreate, when the list is
 * scrolled to its end, on a swipe, or from the refresh menu item. onPause cancels a running fetch
 * but leaves loading set, so onResume can start the same kind of load again.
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

public class Twitter16169 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

	private final int mode = 0;
    
	/**
	 * These are static, so they are shared by every instance of this activity, and onCreate
	 * overwrites them from resources each time.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";
	
	private String consumerKey = "YOUR_CONSUMER_KEY";
	private String consumerSecret = "YOUR_CONSUMER_SECRET";
	private String accessToken = "";
	private String accessSecret = "";
    
    /** Theme ID, -1 until it is read in onCreate */
    int themeId = -1;
    
    /**
     * Maps user keys to values and is handed to each fetch task. onTweetsLoaded only adds keys
     * that are missing and never replaces an entry that is already there.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);

	private TweetLoadTask fetchTask;
	/**
	 * Records whether the last load was a refresh or a loadMore, so onResume can restart the same
	 * kind of load after onPause cancels it.
	 */
	private boolean lastLoadNewer = false;

    private static ActivityHelper activityHelper = new ActivityHelper();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	protected TweetAdapter adapter;

	private SwipeRefreshLayout swipeLayout;
	private MenuItem refreshItem;
	
	private Toast toast = null;
	private boolean initialized = false;	
	private boolean paused = false;
	
	/**
	 * Guards refresh and loadMore so that only one fetch runs at a time. It is set before a fetch
	 * starts and cleared only in onTweetsLoaded or onRateLimited.
	 */
	boolean loading = false;
	
	/**
	 * Returns a chooser for sharing the text of the tweet at position. It returns null for a
	 * negative or out-of-range position, for an empty or null adapter, and for a tweet whose text
	 * is null or empty.
	 */
	private Intent createShareIntent(int position) {

		if (position < 0) {
            return null;
        }
        
        if (adapter != null && adapter.getItemCount() != 0) {
	        Intent intent = new Intent(Intent.ACTION_SEND);
			Tweet tweet = null;
            
            try {
                tweet = adapter.getItem(position);
            } catch (IndexOutOfBoundsException e) {
                // leave tweet = null;
            }
            
            if (tweet != null) {
        	    String message = tweet.getText();
    		    if ( message != null && ! message.equals( "" ) ) {

    			    intent.setType("text/plain");
    			    intent.putExtra(Intent.EXTRA_TEXT, message);

                    return Intent.createChooser(intent, getString(R.string.share_using));
    		    }
            }
        }
        
        return null;
    }

    private void loadTweets( Paging paging, boolean newer ) {
        lastLoadNewer = newer;
    	
        // Each call replaces fetchTask with a new task. The loading flag in the callers keeps a
        // second task from starting while one is still running.
        fetchTask = new TimelineFetchTask(
        	userCache,
        	this,
         	consumerKey,
        	consumerSecret,
        	accessToken,
        	accessSecret,
        	paging,
        	newer );
        
        // The screen name is the task argument; the newer flag comes back in onTweetsLoaded to
        // choose between inserting at the top and appending.
        fetchTask.execute(screenName);
    }

	private void startRefreshing() {
		
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(true);
		}
		
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}
	
	/**
	 * This also cancels and drops any running fetch. onTweetsLoaded clears fetchTask first, so a
	 * task that has already finished is not cancelled.
	 */
	private void stopRefreshing() {

		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
		
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        if (fetchTask != null) {
			fetchTask.cancel(true);
	        fetchTask = null;
		}
    }
    
    /**
     * Builds paging that asks for tweets below the bottom item. With an empty adapter the position
     * becomes -1, so the method returns null and the fetch gets no paging at all. This is what
     * happens on the first loadMore called from onCreate.
     */
    private Paging getOlderPaging() {

    	Paging paging = null;
    	
    	if (adapter != null) {
    		int position = adapter.getItemCount();
    		position--;
        	
    		if (position >= 0 && position < adapter.getItemCount())	{

    			Tweet tweet = null;
    			
                try {
                    tweet = adapter.getItem(position);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if (tweet != null && tweet.hasId()) {
    				paging = new Paging();
                    // Subtracting 1 leaves the bottom tweet out of the result: if its id is 1000,
                    // maxId is set to 999.
                    paging.setMaxId(tweet.getId() - 1);
                }
            }
        }
        
        return paging;
    }
    
    /**
     * Unlike getOlderPaging, this never returns null. When the list is empty or the top tweet has
     * no id, the paging has no since id set.
     */
    private Paging getNewerPaging() {

    	Paging paging = new Paging();

    	if (adapter != null) {
    		if (adapter.getItemCount() > 0) {

    			Tweet tweet = null;
    			
                try {
                    tweet = adapter.getItem(0);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if (tweet != null && tweet.hasId()) {
    				// A tweet with exactly this id may come back in the results. onTweetsLoaded
    				// compares ids against this value and skips that tweet so it is not shown
    				// twice.
    				paging.setSinceId(tweet.getId());
    			}
    		}
    	}
    	
    	return paging;
    }
    
    final void refresh() {
        
    	if (! loading) {
            loading = true;
            
    	    startRefreshing();
            loadTweets(getNewerPaging(), true);
    	}
    }

    final void loadMore() {
    
    	if (! loading) {
        	loading = true;
        	
    	    startRefreshing();
    	    loadTweets(getOlderPaging(), false);
    	}
    }
    
	@Override
	public final String getRetryTime() {

		// An empty string means no retry time has been saved.
		SharedPreferences p = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
        
	    return p != null ? p.getString("RETRY_TIME", "") : "";
	}
	
	@Override
	public final void setRetryTime(String time) {

        // A null time is ignored, so the stored value stays the same. commit writes the change
        // synchronously.
        if (time != null) {
		    SharedPreferences p = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
 
		    if (p != null) {
                SharedPreferences.Editor e = p.edit();
                
			    if (e != null) {
                    e.putString("RETRY_TIME", time);
                    e.commit();
		    	}
            }
        }
    }

	@Override
	public final void onRateLimited(Date date) {

		String message;
		// Milliseconds from now until the rate limit resets. The date is expected to be non-null.
		long delta = date.getTime() - System.currentTimeMillis();
        
		// A delta of zero or less shows the clock time instead of a minute count.
		if (delta <= 0) {
			// The time is shown in 12-hour format with an AM/PM marker, in the device's default
			// time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			String time = sdf.format(date);
			message = getString(R.string.twitter_rate_limit_exceeded_time, time);
		} else {
			// Whole minutes, rounded down and raised to at least 1: a delta of 150000 ms gives 2,
			// and 30000 ms gives 1.
			long minutes = delta / DateUtils.MINUTE_IN_MILLIS;
            
			if (minutes <= 0) {
                minutes = 1;
            }
            
			message = getString(R.string.twitter_rate_limit_exceeded_minutes, minutes);
		}
        
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        
        if (toast != null) {
            toast.show();
        }
        
		// This cancels the fetch and clears loading, so a later scroll or swipe can try again.
		stopRefreshing();
		loading = false;
	}
    
    /**
     * This runs when a fetch finishes. It places the tweets according to the newer flag that
     * loadTweets passed to the task, merges new user entries into userCache, and then ends the
     * loading state.
     */
    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging) {

    	if (adapter != null && tweets != null) {
			// Newer tweets come from refresh and go on top; otherwise older tweets
			// from loadMore are appended in order.
			if (newer) {
				// Walks the batch backwards, so with each tweet added to the top in turn, the
				// first tweet of the batch is the last one added.
				for (ListIterator<Tweet> it = tweets.listIterator(tweets.size()); it.hasPrevious();) {
					Tweet tweet = it.previous();
				    
                    if (tweet != null && tweet.hasId()) {
                        
						// In this branch tweets are only added when the paging passed back is
						// non-null. The tweet whose id equals the since id is skipped.
						if (paging != null && tweet.getId() != paging.getSinceId()) {
							adapter.addToTop(tweet);
						}
					}
				}
			} else {
		    	for (Tweet tweet : tweets) {
                    adapter.addToBottom(tweet);
                }
			}
		}
    	
        if (users != null) {
            for (Map.Entry<String, String> entry : users.entrySet()) {
                if (userCache.get(entry.getKey()) == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Cleared before stopRefreshing so that the task that just finished is not cancelled.
        fetchTask = null;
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
        return getString(R.string.Twitter16169_activity_title);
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
    protected boolean isParentReachable()  {
        return Twitter16169.activityHelper.isParentReachable(this, "material");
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
        // The group id of the context item carries the adapter position of the tweet it was opened
        // for.
        int position = item.getGroupId();

        switch (item.getItemId()) {
        
        case R.id.share:
            if (position < 0) {
                return super.onContextItemSelected(item);
            }
            
            Intent intent = createShareIntent(position);
            
	        if (intent != null) {
	        
                try {
                    startActivity(intent);
	            } catch (ActivityNotFoundException e) {
                    // ignored: no app can handle the share
	            }
	        }
            
            return true;

        case R.id.follow_user:
            // The position is passed through without the negative check that the share case makes.
            adapter.followUser(this, position, 1);
            
            return true;
	    }
	    
        return super.onContextItemSelected(item);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Twitter16169_activity_title);
        
        swipeLayout = findViewById(R.id.swipe_container);

        // The theme id is only looked up while it still holds the -1 sentinel.
        if ( themeId == -1 ) {
            themeId = ThemeHelper.getThemeId(this);
        }
        
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Resources resources = getApplicationContext().getResources();
        if (resources != null) {
			// These come from the application context's resources. Only screenName is used, as the
			// argument to each fetch task.
			screenName = resources.getString(R.string.Twitter16169_screen_name);
			listName = resources.getString(R.string.Twitter16169_list_name);
			searchString = resources.getString(R.string.Twitter16169_search_string);
        }
        
	    adapter = new TweetAdapter(this, new ArrayList<Tweet>());
	    recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = layoutManager.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

				// Load older tweets once the end of the list is visible
				if (!loading && (visibleItemCount + firstVisibleItem) >= totalItemCount) {
					loadMore();
				}
			}
		});

    	if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});
    	}
    	
        // The first load goes through loadMore while the adapter is still empty, so getOlderPaging
        // returns null and the task is started without paging.
        loadMore();
		// Additional content based ad
        AdLoader.loadAd(
			this,
		    findViewById(R.id.contentAdLayout),
            AdConfig.Placement.CONTENT );
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.twitter_list_options_menu, menu);
		 
		// Looked up here because the menu is created after onCreate, so startRefreshing had no
		// item to expand during the first load.
		refreshItem = menu.findItem(R.id.refresh);

    	// If a load started before the menu existed, the refresh item is expanded now so it
    	// matches the swipe indicator.
    	if (loading) {
    		startRefreshing();
    	}
    	
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Delayed content based ad
        AdLoader.loadAd(
        	this,
            findViewById(R.id.contentAdLayout),
            AdConfig.Placement.CONTENT );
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
	protected void onPause()
    {
		super.onPause();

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

	@Override
	protected void onResume() {
		super.onResume();
		// A load that onPause cancelled starts again.
		if (loading && fetchTask == null) {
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
        setContentView(R.layout.twitter_main);
    }
}
