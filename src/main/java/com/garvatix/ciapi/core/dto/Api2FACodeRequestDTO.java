package com.garvatix.ciapi.core.dto;

/**
 * Asks for a 2FA code to be sent to one of the user's contacts.
 */
public class Api2FACodeRequestDTO {

	private String Token;
	private int ContactId;

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	public void setContactId(int contactId) {
		ContactId = contactId;
	}
}
