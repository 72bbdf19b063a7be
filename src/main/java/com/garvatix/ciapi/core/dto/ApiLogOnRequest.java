/*
 * Carries the fields of a log-on request: the user name, the password, the application key, the
 * version and free-text comments. Each field has a plain getter and setter that store the value as
 * given, with no check or trimming, so null or empty values pass through unchanged.
 */
package com.garvatix.ciapi.core.dto;

public class ApiLogOnRequest {

	private String UserName;
	private String Password;
	private String AppKey;
	private String AppVersion;
	private String AppComments;

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}

	public String getAppKey() {
		return AppKey;
	}

	public void setAppKey(String appKey) {
		AppKey = appKey;
	}

	public String getAppVersion() {
		return AppVersion;
	}

	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}

	public String getAppComments() {
		return AppComments;
	}

	public void setAppComments(String appComments) {
		AppComments = appComments;
	}
}
