// Stand-in for the legacy Lightstreamer client's SubscrException: only the members this app calls.
package com.lightstreamer.ls_client;

/** A table description is invalid, or there is no open session to subscribe on. */
public class SubscrException extends Exception {
	public SubscrException(String message) {
		super(message);
	}
}
