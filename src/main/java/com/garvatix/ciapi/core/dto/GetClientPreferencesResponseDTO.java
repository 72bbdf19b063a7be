/*
 * Serializable holder for an array of client preference entries. The field has no modifier, so
 * classes in this package can reach it without the accessors.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class GetClientPreferencesResponseDTO implements Serializable {

	ClientPreferenceKeyDTO[] ClientPreferences;

	public GetClientPreferencesResponseDTO() {
	}

	public ClientPreferenceKeyDTO[] getClientPreferences() {
		return ClientPreferences;
	}


	public void setClientPreferences(ClientPreferenceKeyDTO[] clientPreferences) {
		ClientPreferences = clientPreferences;
	}
}
