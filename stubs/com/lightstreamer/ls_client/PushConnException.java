// Stand-in for the legacy Lightstreamer client's PushConnException: only the members this app calls.
package com.lightstreamer.ls_client;

/** The streaming server could not be reached or answered with an HTTP error. */
public class PushConnException extends Exception {
	public PushConnException(String message, Throwable cause) {
		super(message, cause);
	}
}
