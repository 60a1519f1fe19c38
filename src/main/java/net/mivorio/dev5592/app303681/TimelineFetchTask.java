/*
 * Turns each status of one timeline call into a Tweet. For every author the shared cache lacks, it
 * records the profile image URL, so the base task can hand both to the listener. It signs in again
 * on every fetch, always with the keys the task was built with.
 */
package net.mivorio.dev5592.app303681;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Fetches a user's timeline through twitter4j. With no access token it signs in as the application
 * alone (an OAuth2 bearer token got with the consumer key and secret), else as the user. The API's
 * addresses come from twitter4j's own settings. (twitter4j.Status is named in full: AsyncTask has a
 * Status of its own.)
 */
public class TimelineFetchTask extends TweetLoadTask
{
	/**
	 * The four credentials are held as given. A null or empty access token selects
	 * application-only sign-in.
	 */
	private final String consumerKey;
	private final String consumerSecret;
	private final String accessToken;
	private final String accessTokenSecret;

	public TimelineFetchTask(ConcurrentHashMap<String, String> cache, TweetLoadListener listener, String consumerKey, String consumerSecret, String accessToken, String accessTokenSecret, Paging paging, boolean newer)
	{
		super(cache, listener, paging, newer);
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
	}

	@Override
	protected List<Tweet> fetchTweets(String screenName, HashMap<String, String> newUsers) throws TwitterException
	{
		Twitter twitter = signIn();
		// Without paging, the call carries no count or id bounds; with paging, those bounds pick
		// the page.
		List<twitter4j.Status> statuses = (paging == null) ? twitter.getUserTimeline(screenName) : twitter.getUserTimeline(screenName, paging);
		List<Tweet> tweets = new ArrayList<Tweet>();

		for (twitter4j.Status status: statuses)
		{
			User user = status.getUser();

			tweets.add(new Tweet(status.getId(), status.getText(), user.getName(), user.getScreenName(), status.getCreatedAt()));

			// Only cache misses are collected. An author who appears twice in one page is put
			// again under the same key, so newUsers keeps one entry per user.
			if (!cache.containsKey(user.getScreenName()))
			{
				newUsers.put(user.getScreenName(), user.getProfileImageURL());
			}
		}

		return tweets;
	}

	private Twitter signIn() throws TwitterException
	{
		ConfigurationBuilder builder = new ConfigurationBuilder()
			.setOAuthConsumerKey(consumerKey)
			.setOAuthConsumerSecret(consumerSecret);

		if (accessToken == null || accessToken.isEmpty())
		{
			Twitter twitter = new TwitterFactory(builder.setApplicationOnlyAuthEnabled(true).build()).getInstance();
			// The bearer token is requested before returning, so a bad key or secret fails here as
			// a TwitterException, which the base task then reports.
			twitter.getOAuth2Token();
			return twitter;
		}

		builder.setOAuthAccessToken(accessToken).setOAuthAccessTokenSecret(accessTokenSecret);
		return new TwitterFactory(builder.build()).getInstance();
	}
}
