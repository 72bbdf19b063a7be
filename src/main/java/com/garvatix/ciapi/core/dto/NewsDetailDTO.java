/*
 * Holds the full text of one news story behind a plain getter and setter.
 */
package com.garvatix.ciapi.core.dto;

public class NewsDetailDTO
{

	private String Story;

	
	public String getStory()
	{
		return Story;
	}

	
	public void setStory(String Story)
	{
		this.Story = Story;
	}

}
