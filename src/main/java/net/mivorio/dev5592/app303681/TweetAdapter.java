/*
 * Binds a list the caller owns to rows and edits that list in place. addToTop and addToBottom
 * change the list and tell the RecyclerView which position appeared, so rows already on screen
 * keep their state. The view holder builds the context menu on a long press, and followUser acts
 * on one of the positions that menu carries.
 */
package net.mivorio.dev5592.app303681;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.List;

/**
 * The rows of a timeline, one tweet each. A long press on a row opens a context menu whose items
 * (R.id.share, R.id.follow_user) carry the row's position as their group id; the screen's
 * onContextItemSelected handles them.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.TweetViewHolder>
{
	/**
	 * The screen name is appended after URI encoding.
	 */
	private static final String FOLLOW_URL = "https://twitter.com/intent/follow?screen_name=";

	private final Context context;
	/**
	 * This is the caller's own list, held by reference. Changes made to it outside this class must
	 * be followed by a notify call.
	 */
	private final List<Tweet> tweets;
	/**
	 * Short date and time in the default locale, made once per adapter.
	 */
	private final DateFormat timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public TweetAdapter(Context context, List<Tweet> tweets)
	{
		this.context = context;
		this.tweets = tweets;
	}

	static class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener
	{
		final TextView author;
		final TextView screenName;
		final TextView text;
		final TextView time;

		TweetViewHolder(View row)
		{
			super(row);
			author = row.findViewById(R.id.tweet_author);
			screenName = row.findViewById(R.id.tweet_screen_name);
			text = row.findViewById(R.id.tweet_text);
			time = row.findViewById(R.id.tweet_time);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The position is read when the menu opens and carried in the group id, because a menu
			// item has no other link to its row. It can be RecyclerView.NO_POSITION (-1) for a row
			// being removed, and followUser ignores that value.
			int position = getAdapterPosition();

			// The orders 0 and 1 put Share above Follow.
			menu.add(position, R.id.share, 0, R.string.share);
			menu.add(position, R.id.follow_user, 1, R.string.follow);
		}
	}

	@Override
	public TweetViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new TweetViewHolder(LayoutInflater.from(context).inflate(R.layout.tweet_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TweetViewHolder holder, int position)
	{
		Tweet tweet = tweets.get(position);

		holder.author.setText(tweet.getName());
		holder.screenName.setText("@" + tweet.getScreenName());
		holder.text.setText(tweet.getText());
		// A tweet without a date shows an empty time instead of failing.
		holder.time.setText(tweet.getCreatedAt() == null ? "" : timeFormat.format(tweet.getCreatedAt()));
	}

	@Override
	public int getItemCount()
	{
		return tweets.size();
	}

	// Throws IndexOutOfBoundsException for a position that is not in the list.
	public Tweet getItem(int position)
	{
		return tweets.get(position);
	}

	public void addToTop(Tweet tweet)
	{
		// Each call inserts at position 0, so newer tweets added one by one must go oldest first.
		// Adding 1004 and then 1005 above 1003 gives 1005, 1004, 1003.
		tweets.add(0, tweet);
		notifyItemInserted(0);
	}

	public void addToBottom(Tweet tweet)
	{
		tweets.add(tweet);
		notifyItemInserted(tweets.size() - 1);
	}

	/**
	 * Opens the follow page of the author of the tweet at this position; the screens hold no user
	 * token to follow through the API.
	 */
	public void followUser(Activity activity, int position, int requestCode)
	{
		// A position out of range, such as NO_POSITION from a stale menu, does nothing.
		if (position < 0 || position >= tweets.size())
			return;

		// Uri.encode keeps characters in the screen name from breaking the query.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(FOLLOW_URL + Uri.encode(getItem(position).getScreenName())));

		try
		{
			// The page opens for a result with the caller's request code. If no app can open it,
			// nothing happens.
			activity.startActivityForResult(intent, requestCode);
		}
		catch(ActivityNotFoundException anfe)
		{
		}
	}
}
