package com.garvatix.ifx.gcm;

/**
 * Body of a push unregistration: the device token to forget.
 */
public class UnRegisterDeviceRequestDTO {
	private String RegistrationKey;

	public void setRegistrationKey(String registrationKey) {
		RegistrationKey = registrationKey;
	}
}
