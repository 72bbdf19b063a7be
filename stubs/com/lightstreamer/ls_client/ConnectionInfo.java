// Stand-in for the legacy Lightstreamer client's ConnectionInfo: only the members this app calls.
package com.lightstreamer.ls_client;

/**
 * Where and as whom LSClient.openConnection connects. pushServerUrl is the streaming base URL,
 * password carries the trading session id and adapter names the adapter set.
 */
public class ConnectionInfo {
	public String pushServerUrl;
	public String user;
	public String password;
	public String adapter;

	public long keepaliveMillis;
	public long probeWarningMillis;
	public long probeTimeoutMillis;
	public long streamingTimeoutMillis;
	public long reconnectionTimeoutMillis;
}
