/*
 * POST request item whose constructor sets the method and writes the body as UTF-8 immediately, so
 * by the time makeRequest runs only the response remains to be read.
 */
package com.garvatix.ciapi.jsonclient.httpstuff;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpPostRequestItem extends AbstractHttpRequestItem
{

	public HttpPostRequestItem(String url, String content, boolean trustAllSSLCertificates, boolean useSocketTimeout) throws IOException
	{
		super(url, trustAllSSLCertificates, useSocketTimeout);
						
		((HttpURLConnection) this.connection).setRequestMethod("POST");
		
		// Null or empty content sends no body and leaves output disabled.
		if (!TextUtils.isEmpty(content))
		{
			this.connection.setDoOutput(true);
			BufferedOutputStream out = null;
			try
			{
				out = new BufferedOutputStream(this.connection.getOutputStream());
				out.write(content.getBytes("UTF8"));
				out.flush();
				out.close();
			}
			catch (IOException e)
			{
				// On a failed write the stream is closed quietly and the connection is dropped
				// before the original exception is rethrown.
				if (out != null)
				{
					try
					{
						out.close();
					}
					catch (IOException ignored)
					{
					}
				}
				((HttpURLConnection) this.connection).disconnect();
				throw e;
			}
		}
	}

	@Override
	protected URLConnection getRequestItem(String url) throws IOException
	{
		return new URL(url).openConnection();
	}
}
