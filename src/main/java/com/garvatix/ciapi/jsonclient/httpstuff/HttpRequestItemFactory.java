/*
 * Creates GET and POST request items from a URL plus the SSL and timeout flags; only POST also
 * takes the body text.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;

public interface HttpRequestItemFactory
{

	public abstract HttpPostRequestItem getHttpPostRequestItem(String url, String content, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException;

	public abstract HttpGetRequestItem getHttpGetRequestItem(String url, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException;

}
