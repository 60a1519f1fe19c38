package net.mivorio.dev5592.app303681;

import android.content.ActivityNotFoundException;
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

/**
 * Shows the configured screen name's timeline in a RecyclerView and receives fetch results through
 * the TweetLoadListener callbacks; the loading flag allows only one fetch at a time.
 */
public class Twitter20706 extends MivorioActivity implements TweetLoadTask.TweetLoadListener {

	int theme = -1;

    private static String screenName = "";
    private static String listName = "";
    private static String searchString = "";

    /**
     * Shared with every fetch task started by this activity and filled from each result's
     * temporary cache.
     */
    private final ConcurrentHashMap<String,String> cache = new ConcurrentHashMap<>(20);

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected TweetAdapter adapter;
    private MenuItem refreshMenuItem;
    private SwipeRefreshLayout swipeRefresh;

    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /** OAuth keys for Twitter login */
    private final int offset = 0;
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessSecret = "";

	private Toast toast = null;

    private boolean statusFlag = false;
    private boolean errorFlag = false;

    /**
     * Set by refresh() and loadMore() and cleared only in onTweetsLoaded() or
     * onRateLimited(); while it is true, further refresh and load-more requests are
     * dropped.
     */
    boolean loading = false;

    /**
     * Handle creating the Intent needed for sharing a Tweet
     * @param position the index of the item whose share text is needed.
     * @return Intent to create the share activity chooser - or null if there is no item at index position.
     */
    private Intent createShareIntent(int position) {
        // Returns a chooser only for an existing item with non-empty text. An index past the end
        // is caught and yields null, as do a negative index and an empty adapter.
        Intent shareIntent = null;

        // make sure user clicked on a valid item and not on a header
        if (position < 0)
            return null;

        // Get the Tweet data for this index in the adapter.
        if (adapter != null) {
            if (adapter.getItemCount() == 0)
                return null;

            shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            Tweet curItem = null;
            try {
                curItem = adapter.getItem(position);
            } catch (IndexOutOfBoundsException ignored) {
            }

            if (curItem != null) {
                String text = curItem.getText();

                if ((text != null) && !text.equals("")) {
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                    return Intent.createChooser(shareIntent, getString(R.string.share_using));
                }
            }
        }

        return null;
    }

	@Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * If this returns true, apply a custom status bar tint.
	 * @return true if custom status bar color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter20706_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Twitter";
	}

	private void startTask(Paging paging, boolean goingForward) {
        lastLoadNewer = goingForward;
        loadTask = new TimelineFetchTask(cache, this, consumerKey, consumerSecret, accessToken, accessSecret, paging, goingForward);
        loadTask.execute(screenName);
    }

    private void showRefreshing() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(true);
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }

    private void hideRefreshing() {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        // Hiding the UI probably means that the task has completed, so kill the task and reset.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private TweetLoadTask loadTask = null;
    private boolean lastLoadNewer = false;

    private Paging getOlderPaging() {
        Paging paging = null;

        if (adapter != null) {
            int curItemNum = adapter.getItemCount() - 1;
            if (curItemNum >= 0) {
                try {
                    // We are going backwards and we are not on a header (has to be a valid item position for us to get a TweetID.
                    if (curItemNum < adapter.getItemCount()) {
                        final Tweet curTweet = adapter.getItem(curItemNum);
                        if (curTweet != null) {
                            // Need to make sure tweet is valid. Might be a  header
                            if (curTweet.hasId()) {
                                paging = new Paging();
                                // Subtract one so the oldest tweet already shown is not fetched
                                // again. With a last id of 1000, max id 999 asks for tweets up to
                                // 999. The paging stays null when the list is empty or its last
                                // item is not a tweet.
                                paging.setMaxId(curTweet.getId() - 1L); // id of tweet to start from backwards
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

    private Paging getNewerPaging() {
        Paging paging = new Paging();
        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    // We are going forwards and we are on a valid item (not header), so get the tweet id.
                    final Tweet curTweet = adapter.getItem(0);
                    if (curTweet != null) {
                        // Need to make sure tweet is valid. Might be a  header.
                        if (curTweet.hasId()) {
                            // Only tweets newer than the current top item are requested. With no
                            // usable top item, the paging carries no since id.
                            paging.setSinceId(curTweet.getId()); // id of tweet to start from going forward
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return paging;
    }

    final void refresh() {
        if (!loading) {
            loading = true;
            showRefreshing();
            final Paging paging = getNewerPaging();
            startTask(paging, true);
        }
    }

    final void loadMore() {
        if (!loading) {
            loading = true;
            showRefreshing();
            final Paging paging = getOlderPaging();
            startTask(paging, false);
        }
    }

	/**
	 * Returns a String containing a time stamp for when
	 * the retry button can be used again.
	 * @return the stored retry time, or an empty string if none is available.
	 */
	@Override
	public final String getRetryTime() {
		// The preference file and key must match those in setRetryTime().
		final SharedPreferences twitterSharedPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);

		if (twitterSharedPrefs != null)
			return twitterSharedPrefs.getString("RETRY_TIME","");

		// Empty string when no preferences are available.
		return "";
	}

	/**
	 * Stores current time stamp info for when this can next be accessed.
	 * @param retryTime String containing time when retry will succeed.
	 */
	@Override
	public final void setRetryTime(final String retryTime) {
    	// A null retry time leaves any stored value unchanged.
    	if (retryTime != null) {
    		final SharedPreferences twitterSharedPrefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);
    		if (twitterSharedPrefs != null) {
    			final SharedPreferences.Editor prefsEdit = twitterSharedPrefs.edit();
    			if (prefsEdit != null) {
    				prefsEdit.putString("RETRY_TIME",retryTime);
    				prefsEdit.commit();
    			}
    		}
    	}
	}

	@Override
	public final void onRateLimited(final Date msgRetryTime) {
		String msg = "";

		final long waitTime = msgRetryTime.getTime() - System.currentTimeMillis();

		if (waitTime > 0) {
			// Integer division truncates and the result is raised to at least one minute: 90 s
			// shows 1, 150 s shows 2. A retry time already reached falls through to the
			// clock-time message.
			long waitMinutes = waitTime / (60L * 1000L);
			if (waitMinutes <= 0)
				waitMinutes = 1L;
			msg = getString(R.string.twitter_rate_limit_exceeded_minutes, waitMinutes);
		} else {
			// 12-hour clock with an AM/PM marker, in the device's default zone.
			final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
			sdf.setTimeZone(TimeZone.getDefault());
			msg = getString(R.string.twitter_rate_limit_exceeded_time, sdf.format(msgRetryTime));
		}

		final Toast rateLimitToast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		if (rateLimitToast != null)
			rateLimitToast.show();

		// Hide the refresh icon on the UI since processing will not be done yet.
		hideRefreshing();
		// Reset for the next request.
		loading = false;
    }

    @Override
    public final void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> tempCache, boolean goingForward, Paging paging) {
        if (adapter != null) {
            if (tweets != null) {
                if (goingForward) {
                    // Walk the result from last to first so that prepending one by one keeps its
                    // order. For results [C, B, A], A is prepended first and C last, so the list
                    // starts C, B, A.
                    ListIterator<Tweet> i = tweets.listIterator(tweets.size());
                    while (i.hasPrevious()) {
                        Tweet tweet = i.previous();
                        if (tweet != null) {
                            if (tweet.hasId()) {
                                // Move newer tweets to the top of the list, skipping the one referenced
                                // by paging since that one is already at the top.
                                if (paging != null) {
                                    // The since id is the newest tweet already shown, so an equal
                                    // id would be a duplicate at the top.
                                    if (tweet.getId() != paging.getSinceId())
                                        adapter.addToTop(tweet);
                                }
                            }
                        }
                    }
                } else {
                    for (Tweet tweet : tweets)
                        adapter.addToBottom(tweet);
                }
            }
        }
        if (tempCache != null) {
            // Add any new entries to the cache.
            for (Map.Entry<String, String> entry : tempCache.entrySet())
                if (cache.get(entry.getKey()) == null)
                    cache.put(entry.getKey(), entry.getValue());
        }

        // Cleared before hideRefreshing() so the finished task is not cancelled there.
        loadTask = null;
        hideRefreshing();
        // Done.  Reset for next call.
        loading = false;
    }

    /**
	 * Helper method for most common use case.
	 * @param msg message to be displayed - be sure it is formatted by caller.
	 */
	@Override
	public final void showError(final String msg) {
		final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		if (toast != null)
			toast.show();
	}

    @Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable() {
 		return parentChecker.isParentReachable(this,"material");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        // onCreate() starts the first load before the menu exists, so the refreshing state is
        // reapplied once the refresh item is available.
        if (loading)
            showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                refresh();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item's group id is read as the adapter position.
        final int adapterIndex = item.getGroupId();

        final int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // A negative position skips sharing and falls through to the superclass handler.
                if (adapterIndex >= 0) {
                    final Intent intent = createShareIntent(adapterIndex);
                    if (intent != null) {
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    return true;
                }
                break;
            case R.id.follow_user:
                // Action 1: follow the user of the selected tweet.
                adapter.followUser(this, adapterIndex, 1);
                return true;
        }
        return super.onContextItemSelected(item);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A load that onPause cancelled starts again.
		if (loading && loadTask == null) {
			loading = false;
			if (lastLoadNewer) {
				refresh();
			} else {
				loadMore();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Since nothing will be updating messages while we are paused, turn off UI
        hideRefreshing();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Twitter20706_activity_title);
        swipeRefresh = findViewById(R.id.swipe_container);

        // The theme id is looked up only once per instance.
        if (theme == -1) {
	        theme = ThemeHelper.getThemeId(this);
        }

        recyclerView = findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
        final Resources resources = getApplicationContext().getResources();
        if (resources != null) {
            // These are static fields, so every onCreate() overwrites the values shared by all
            // instances.
            screenName = resources.getString(R.string.Twitter20706_screen_name);
            listName = resources.getString(R.string.Twitter20706_list_name);
            searchString = resources.getString(R.string.Twitter20706_search_string);
        }
        adapter = new TweetAdapter(this, new ArrayList<>());
	    recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                if (!loading) {
                    // Loads more once the last item is on screen. With first visible 10, 5 visible
                    // and 15 total, 10 + 5 >= 15 triggers it. The loading check keeps repeated
                    // scroll events from starting overlapping fetches.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount)
                        loadMore();
                }
            }
        });
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public final void onRefresh() {
                            refresh();
                        }
                    }
            );
        }
        // Initial fetch: the adapter is empty here, so the paging passed on is null.
        loadMore();

        // Load ads.
	    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

	    AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
        }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
}
