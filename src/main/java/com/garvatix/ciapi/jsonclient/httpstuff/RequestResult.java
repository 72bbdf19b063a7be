/*
 * Exposes one finished request: the error flag chooses between the connection's error stream and
 * the normal response, and close disconnects the connection.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import java.io.InputStream;
import java.net.HttpURLConnection;

class RequestResult implements IRequestResult
{

	private final AbstractHttpRequestItem request;
	private boolean hasError = false;

	RequestResult(AbstractHttpRequestItem request, boolean hasError)
	{
		this.request = request;
		this.hasError = hasError;
	}

	RequestResult(AbstractHttpRequestItem request)
	{
		this(request, false);
	}

	@Override
	public InputStream getStream()
	{
		if (this.hasError)
		{
			// The error stream may be null when the server sent no body, and non-HTTP connections
			// fall through to getResult.
			if (this.request.connection instanceof HttpURLConnection)
			{
				return ((HttpURLConnection) this.request.connection).getErrorStream();
			}
		}
		return this.request.getResult();
	}

	@Override
	public void close()
	{

		if (this.request.connection instanceof HttpURLConnection)
		{
			((HttpURLConnection) this.request.connection).disconnect();
		}

	}

}
