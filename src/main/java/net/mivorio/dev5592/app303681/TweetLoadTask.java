/*
 * The work is split across AsyncTask's threads. onPreExecute reads the kept retry time on the main
 * thread. doInBackground runs the fetch and records the outcome in fields. onPostExecute, back on
 * the main thread, reads those fields and picks exactly one listener path. A task runs only once,
 * so its fields start fresh for each load.
 */
package net.mivorio.dev5592.app303681;

import android.os.AsyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.TwitterException;

/**
 * Loads tweets in the background for a screen. While the retry time the screen keeps has not
 * passed, it reports the rate limit again and calls nothing. Otherwise its subclass fetches the
 * tweets; the tweets, the users not yet in the cache, the newer flag and the paging go to the
 * listener. A rate limit answer is kept as the new retry time; any other failure is shown, and the
 * listener gets null lists so that it stops loading.
 */
public abstract class TweetLoadTask extends AsyncTask<String, Void, List<Tweet>>
{
	public interface TweetLoadListener
	{
		String getRetryTime();

		void setRetryTime(String time);

		void onRateLimited(Date retryDate);

		void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> users, boolean newer, Paging paging);

		void showError(String error);
	}

	protected final ConcurrentHashMap<String, String> cache;
	protected final Paging paging;

	private final TweetLoadListener listener;
	private final boolean newer;
	/**
	 * Filled by fetchTweets, then handed to the listener unchanged on success.
	 */
	private final HashMap<String, String> newUsers = new HashMap<String, String>();

	/**
	 * Set either from a kept time still in the future or from a fresh rate-limit answer. Non-null
	 * always means the rate-limit path.
	 */
	private Date retryDate = null;
	/**
	 * Tells a fresh answer apart from a kept time, so only a fresh one is written back.
	 */
	private boolean rateLimitAnswered = false;
	private String error = null;

	protected TweetLoadTask(ConcurrentHashMap<String, String> cache, TweetLoadListener listener, Paging paging, boolean newer)
	{
		this.cache = cache;
		this.listener = listener;
		this.paging = paging;
		this.newer = newer;
	}

	/**
	 * Fetches the tweets of this screen name, newest first, putting the users not in the cache
	 * (screen name to profile image URL) in newUsers.
	 */
	protected abstract List<Tweet> fetchTweets(String screenName, HashMap<String, String> newUsers) throws TwitterException;

	@Override
	protected void onPreExecute()
	{
		// The retry time is kept as milliseconds since the epoch; empty when none is kept.
		String retryTime = listener.getRetryTime();

		// A kept time that has already passed, or text that isn't a number, is ignored, and the
		// load goes ahead.
		if (retryTime != null && !retryTime.isEmpty())
		{
			try
			{
				long time = Long.parseLong(retryTime);

				if (time > System.currentTimeMillis())
				{
					retryDate = new Date(time);
				}
			}
			catch(NumberFormatException nfe)
			{
			}
		}
	}

	@Override
	protected List<Tweet> doInBackground(String... screenNames)
	{
		// The task stops here, before any request, while the kept time still lies ahead.
		if (retryDate != null)
			return null;

		try
		{
			// Only the first screen name is used.
			return fetchTweets(screenNames[0], newUsers);
		}
		catch(TwitterException te)
		{
			// A rate-limit answer that carries no status data falls through to the error paths.
			if (te.exceededRateLimitation() && te.getRateLimitStatus() != null)
			{
				// The reset comes in seconds since the epoch. Multiplying by 1000L does the math
				// in long, so it can't overflow int: a reset of 3,000,000 seconds becomes
				// 3,000,000,000 ms.
				retryDate = new Date(te.getRateLimitStatus().getResetTimeInSeconds() * 1000L);
				rateLimitAnswered = true;
			}
			else if (te.getErrorMessage() != null)
			{
				error = te.getErrorMessage();
			}
			else
			{
				// Without an API message, the cause's text is shown, such as a network failure;
				// otherwise the exception's own message.
				error = te.getCause() != null ? te.getCause().toString() : te.getMessage();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(List<Tweet> tweets)
	{
		if (retryDate != null)
		{
			if (rateLimitAnswered)
			{
				// Stored as the decimal text of milliseconds, the form that onPreExecute parses on
				// the next load.
				listener.setRetryTime(Long.toString(retryDate.getTime()));
			}

			// onTweetsLoaded is not called on this path.
			listener.onRateLimited(retryDate);
		}
		else if (error != null)
		{
			listener.showError(error);
			// Null lists, with the same newer flag and paging, let the listener end the load that
			// those two values describe.
			listener.onTweetsLoaded(null, null, newer, paging);
		}
		else
		{
			listener.onTweetsLoaded(tweets, newUsers, newer, paging);
		}
	}
}
