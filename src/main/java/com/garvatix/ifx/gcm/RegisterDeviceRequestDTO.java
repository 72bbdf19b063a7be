package com.garvatix.ifx.gcm;

/**
 * Body of a push registration: the device token and what the backend needs to address the user.
 */
public class RegisterDeviceRequestDTO {
	private int LocaleId;
	private String RegistrationKey;
	private String SessionKey;
	private String UserName;
	private String BrandKey;

	public void setLocaleId(int localeId) {
		LocaleId = localeId;
	}

	public void setRegistrationKey(String registrationKey) {
		RegistrationKey = registrationKey;
	}

	public void setSessionKey(String sessionKey) {
		SessionKey = sessionKey;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public void setBrandKey(String brandKey) {
		BrandKey = brandKey;
	}
}
