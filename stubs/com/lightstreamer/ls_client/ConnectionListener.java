// Stand-in for the legacy Lightstreamer client's ConnectionListener: only the members this app calls.
package com.lightstreamer.ls_client;

/**
 * Told about one session's life. LSClient calls it from the thread that opens or closes the
 * connection and from the session's reader thread.
 */
public interface ConnectionListener {
	void onConnectionEstablished();

	void onSessionStarted(boolean isPolling);

	void onNewBytes(long bytes);

	void onDataError(PushServerException e);

	void onActivityWarning(boolean warningOn);

	void onClose();

	void onEnd(int cause);

	void onFailure(PushServerException e);

	void onFailure(PushConnException e);
}
