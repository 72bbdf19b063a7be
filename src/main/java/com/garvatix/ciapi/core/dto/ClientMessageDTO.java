/*
 * Holds one client message with id, priority, headline, image URI, message text and a mandatory
 * flag, exposed through plain getters and setters.
 */
package com.garvatix.ciapi.core.dto;

public class ClientMessageDTO {
	private int Id;
	private int Priority;
	private String Headline;
	private String ImageUri;
	private String Message;
	private boolean IsMandatory;
	
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		this.Id = id;
	}
	public int getPriority() {
		return Priority;
	}
	public void setPriority(int priority) {
		this.Priority = priority;
	}
	public String getHeadline() {
		return Headline;
	}
	public void setHeadline(String headline) {
		this.Headline = headline;
	}
	public String getMessage() {
		return Message;
	}
	public void setMessage(String message) {
		this.Message = message;
	}
	/**
	 * The getter is named isIsMandatory because the boolean field itself is called IsMandatory and
	 * the is prefix is added on top.
	 */
	public boolean isIsMandatory() {
		return IsMandatory;
	}
	public void setIsMandatory(boolean isMandatory) {
		this.IsMandatory = isMandatory;
	}
	public String getImageUri() {
		return ImageUri;
	}
	public void setImageUri(String imageUri) {
		this.ImageUri = imageUri;
	}

}
