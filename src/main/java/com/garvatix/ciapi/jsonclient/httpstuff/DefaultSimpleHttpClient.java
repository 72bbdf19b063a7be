package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Objects;

/**
 * Both flags are fixed per client and passed to every request item it creates.
 */
public class DefaultSimpleHttpClient implements SimpleHttpClient
{

	private final boolean trustAllCertificates;
	private final boolean useSocketTimeout;
	private final HttpRequestItemFactory factory;

	public DefaultSimpleHttpClient(boolean trustAllCertificates, boolean useSocketTimeout)
	{
		this.factory = new DefaultHttpRequestItemFactory();
		this.trustAllCertificates = trustAllCertificates;
		this.useSocketTimeout = useSocketTimeout;
	}

	@Override
	public IRequestResult makeGetRequest(String url) throws IOException
	{
		Objects.requireNonNull(url, "The url cannot be null");
		// A failure while opening the connection is thrown directly, not turned into an error
		// result.
		HttpGetRequestItem request = this.factory.getHttpGetRequestItem(url, this.trustAllCertificates, this.useSocketTimeout);
		try
		{
			request.makeRequest(); // Exception will be thrown if the result
									// code is not OK.
		}

		catch (IOException ex)
		{
			// A non-OK HTTP status reaches the caller as a result whose stream is the error body,
			// which can be null. The caller must still close it.
			if (request.connection instanceof HttpURLConnection)
			{
				// If the error stream is being captured, then the error can be
				// determined properly from it.
				// Therefore return the safe wrapper, identifying that the error
				// stream should be read.
				return new RequestResult(request, true);
			}
			// If an error stream cannot be safely retrieved, pass the
			// exception up.
			throw ex;
		}

		// If no exceptions are thrown, then the result code was OK.
		return new RequestResult(request);
	}

	@Override
	public IRequestResult makePostRequest(String url, String content) throws IOException
	{
		Objects.requireNonNull(url, "The url cannot be null");
		// The POST item writes its body while it is being built, so an IOException here escapes
		// without the error-stream handling below.
		HttpPostRequestItem request = this.factory.getHttpPostRequestItem(url, content, this.trustAllCertificates, this.useSocketTimeout);
		try
		{
			request.makeRequest(); // Exception will be thrown if the result
									// code is not OK.
		}

		catch (IOException ex)
		{
			if (request.connection instanceof HttpURLConnection)
			{
				// If the error stream is being captured, then the error can be
				// determined properly from it.
				// Therefore return the safe wrapper, identifying that the error
				// stream should be read.
				return new RequestResult(request, true);
			}
			else
			{
				// If an error stream cannot be safely retrieved, pass the
				// exception up.
				throw ex;
			}
		}

		// If no exceptions are thrown, then the result code was OK.
		return new RequestResult(request);
	}

}
