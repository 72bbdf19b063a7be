// Stand-in for the maker's kSOAP2 fork (org.cityindex.ksoap2): only the members this app calls.
package org.cityindex.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cityindex.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP over HTTP(S) with java.net.HttpURLConnection. SOAP 1.1 sends the action in a SOAPAction
 * header with text/xml; SOAP 1.2 sends it as the action parameter of application/soap+xml.
 */
public class HttpTransportSE extends Transport {

	public HttpTransportSE(String url, int timeout) {
		super(url, timeout);
	}

	@Override
	public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
		byte[] request = createRequestData(envelope);
		requestDump = debug ? new String(request, "UTF-8") : null;
		responseDump = null;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			if (envelope.version >= SoapEnvelope.VER12) {
				connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			} else {
				connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			}
			if (headers != null) {
				for (Object header : headers) {
					Map.Entry entry = (Map.Entry) header;
					connection.setRequestProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
				}
			}
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			List<Map.Entry<String, String>> responseHeaders = new ArrayList<Map.Entry<String, String>>();
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
				if (field.getKey() != null) {
					for (String value : field.getValue()) {
						responseHeaders.add(new AbstractMap.SimpleEntry<String, String>(field.getKey(), value));
					}
				}
			}
			byte[] response = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
			if (debug) {
				responseDump = new String(response, "UTF-8");
			}
			// Faults come with an error status; only a reply that is not XML is an HTTP failure.
			String contentType = connection.getContentType();
			if (status != HttpURLConnection.HTTP_OK
					&& (response.length == 0 || contentType == null || !contentType.contains("xml"))) {
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			parseResponse(envelope, response);
			return responseHeaders;
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in == null) {
			return out.toByteArray();
		}
		try {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
