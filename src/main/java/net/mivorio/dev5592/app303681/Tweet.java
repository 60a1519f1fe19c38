/*
 * An immutable value holding what a row shows, plus the id that orders the timeline and bounds its
 * pages.
 */
package net.mivorio.dev5592.app303681;

import java.util.Date;

/**
 * One tweet of a timeline, as its row shows it.
 */
public class Tweet
{
	private final long id;
	private final String text;
	private final String name;
	private final String screenName;
	/**
	 * This may be null; the adapter then shows an empty time.
	 */
	private final Date createdAt;

	public Tweet(long id, String text, String name, String screenName, Date createdAt)
	{
		this.id = id;
		this.text = text;
		this.name = name;
		this.screenName = screenName;
		this.createdAt = createdAt;
	}

	public long getId()
	{
		return id;
	}

	// Twitter's ids are positive; a tweet without one can't bound a page.
	public boolean hasId()
	{
		return id > 0;
	}

	public String getText()
	{
		return text;
	}

	public String getName()
	{
		return name;
	}

	public String getScreenName()
	{
		return screenName;
	}

	public Date getCreatedAt()
	{
		return createdAt;
	}
}
