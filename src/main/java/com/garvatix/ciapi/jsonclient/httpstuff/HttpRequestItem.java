/*
 * One request: makeRequest performs it, after which isComplete and getResult report it.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.io.InputStream;

public interface HttpRequestItem
{

	public InputStream makeRequest() throws IOException;

	public boolean isComplete();

	public InputStream getResult();

}
