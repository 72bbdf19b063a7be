package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * One client preference: a key and its value, both text.
 */
public class ClientPreferenceKeyDTO implements Serializable {

	private String Key;
	private String Value;

	public String getKey() {
		return Key;
	}

	public void setKey(String key) {
		Key = key;
	}

	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}
}
