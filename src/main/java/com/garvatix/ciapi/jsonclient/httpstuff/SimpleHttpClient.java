/*
 * Issues GET or POST requests by URL and returns a closable result exposing the response stream.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;

public interface SimpleHttpClient
{

	public abstract IRequestResult makeGetRequest(String url) throws IOException;

	public abstract IRequestResult makePostRequest(String url, String content) throws IOException;

}
