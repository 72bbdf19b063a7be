// Stand-in for the legacy Lightstreamer client's PushServerException: only the members this app calls.
package com.lightstreamer.ls_client;

/** The streaming server refused a request with an error code and message. */
public class PushServerException extends Exception {
	public PushServerException(int code, String message) {
		super("Error " + code + ": " + message);
	}
}
