package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.InputStream;

public interface IRequestResult
{

	/**
	 * Returns the response body, or the error body when the status was not OK.
	 */
	public abstract InputStream getStream();

	/**
	 * Should always be called when the stream is no longer required; releases
	 * the underlying connection.
	 */
	public abstract void close();

}
