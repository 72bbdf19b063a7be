/*
 * Builds a new GET or POST request item on each call, passing the flags through unchanged. For
 * POST the body is written during construction, so network I/O and its IOException can already
 * happen here.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;

public class DefaultHttpRequestItemFactory implements HttpRequestItemFactory
{

	@Override
	public HttpPostRequestItem getHttpPostRequestItem(String url, String content, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException
	{

		return new HttpPostRequestItem(url, content, trustAllSSLCertificates, useSocketTimeout);

	}

	@Override
	public HttpGetRequestItem getHttpGetRequestItem(String url, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException
	{

		return new HttpGetRequestItem(url, trustAllSSLCertificates, useSocketTimeout);
	}

}
