/*
 * Serializable holder for a news story's id, headline and publish date, read and written through
 * plain accessors.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;

public class NewsDTO
        implements Serializable
{

	private String StoryId;

	private String Headline;

	private Calendar PublishDate;
	
	
	
	
	public String getStoryId()
	{
		return StoryId;
	}

	
	public void setStoryId(String StoryId)
	{
		this.StoryId = StoryId;
	}

	
	public String getHeadline()
	{
		return Headline;
	}

	
	public void setHeadline(String Headline)
	{
		this.Headline = Headline;
	}

	
	/**
	 * Returns the stored Calendar itself, so a caller that changes it changes this object's date.
	 */
	public Calendar getPublishDate()
	{
		return PublishDate;
	}

	
	public void setPublishDate(Calendar PublishDate)
	{
		this.PublishDate = PublishDate;
	}

}
