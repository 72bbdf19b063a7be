/*
 * Wraps one URLConnection per request: the constructor opens it through the subclass hook
 * getRequestItem, then sets the JSON content type, the timeouts and, optionally, an SSL socket
 * factory, and makeRequest later reads the response. The connection is a package-visible field, so
 * subclasses and RequestResult configure and inspect it directly.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

abstract class AbstractHttpRequestItem implements HttpRequestItem
{

	private static final int SOCKET_TIMEOUT = 120000;
	private static final int CUSTOM_TIMEOUT = 30000;
	protected final String TAG = this.getClass().getSimpleName();

	protected final static String CONTENT_TYPE_JSON = "application/json";

	private boolean complete = false;

	URLConnection connection;

	private InputStream result;

	AbstractHttpRequestItem(String url, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException
	{
		Objects.requireNonNull(url, "The url cannot be null");
		// getRequestItem runs inside this constructor, so fields declared in a subclass are not
		// yet initialised when it executes.
		this.connection = this.getRequestItem(url);

		this.connection.setRequestProperty("Content-Type", CONTENT_TYPE_JSON);
				
		// Order matters here: a register URL with useSocketTimeout set ends with 30000 ms, not
		// 120000, because the URL check below runs second.
		if (useSocketTimeout)			
			this.connection.setConnectTimeout(SOCKET_TIMEOUT);
		
		// Registration requests use a shorter connect timeout
		if (url.contains("Recipient/Register"))
			this.connection.setConnectTimeout(CUSTOM_TIMEOUT);

		if (trustAllSSLCertificates)
		{
			if (this.connection instanceof HttpsURLConnection)
			{
				try
				{
					((HttpsURLConnection) this.connection).setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
				}
				catch (Exception e)
				{
					throw new IOException(e);
				}
			}
		}
	}

	@Override
	public InputStream makeRequest() throws IOException
	{
		// complete stays false unless getInputStream returns without throwing.
		this.result = this.connection.getInputStream();

		this.complete = true;
		return this.result;
	}

	@Override
	public boolean isComplete()
	{
		return this.complete;
	}

	@Override
	public InputStream getResult()
	{
		return this.result;
	}

	protected abstract URLConnection getRequestItem(String url) throws IOException;

}
