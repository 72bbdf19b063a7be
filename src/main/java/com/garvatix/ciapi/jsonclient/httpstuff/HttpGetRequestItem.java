/*
 * GET request item: all setup comes from the base constructor, and this class only opens the
 * connection from the URL, leaving the request method at its default of GET.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetRequestItem extends AbstractHttpRequestItem
{	
	public HttpGetRequestItem(String url, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException
	{
		super(url, trustAllSSLCertificates, useSocketTimeout);
	}

	@Override
	protected URLConnection getRequestItem(String url) throws IOException
	{
		return new URL(url).openConnection();
	}

}
