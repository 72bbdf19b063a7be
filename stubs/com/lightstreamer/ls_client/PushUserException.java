// Stand-in for the legacy Lightstreamer client's PushUserException: only the members this app calls.
package com.lightstreamer.ls_client;

/** The server refused a subscription because of its parameters (items, fields, adapter, mode). */
public class PushUserException extends Exception {
	public PushUserException(int code, String message) {
		super("Error " + code + ": " + message);
	}
}
