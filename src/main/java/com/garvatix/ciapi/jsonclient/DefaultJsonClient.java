package com.garvatix.ciapi.jsonclient;

import com.garvatix.Log;
import com.garvatix.ciapi.jsonclient.httpstuff.DefaultSimpleHttpClient;
import com.garvatix.ciapi.jsonclient.httpstuff.IRequestResult;
import com.garvatix.ciapi.jsonclient.httpstuff.SimpleHttpClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * JsonClient over DefaultSimpleHttpClient. Dates are read and written in the WCF form
 * "/Date(ms)/".
 */
public class DefaultJsonClient implements JsonClient {

	private final String TAG = getClass().getSimpleName();

	private final SimpleHttpClient httpClient;
	private final Gson gson;

	public DefaultJsonClient(boolean trustAllCertificates, boolean useSocketTimeout) {
		this.httpClient = new DefaultSimpleHttpClient(trustAllCertificates, useSocketTimeout);
		this.gson = new GsonBuilder().registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
				.registerTypeAdapter(Date.class, new DateTypeAdapter())
				.registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
				.create();
	}

	@Override
	public <T> T get(String url, Class<T> clazz) throws ApiException {
		Log.http(TAG, "GET " + url);
		try {
			return parse(read(httpClient.makeGetRequest(url)), clazz);
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}

	@Override
	public <T> T post(String url, String json, Class<T> clazz) throws ApiException {
		Log.http(TAG, "POST " + url + " " + json);
		try {
			return parse(read(httpClient.makePostRequest(url, json)), clazz);
		} catch (IOException e) {
			throw new ApiException(e);
		}
	}

	/**
	 * Reads the whole reply, or the error body when the status was not OK, and releases the
	 * connection. No stream at all means nothing came back (the server could not be reached), which
	 * is thrown as an IOException like any other transport failure.
	 */
	private static String read(IRequestResult result) throws IOException {
		try {
			InputStream stream = result.getStream();
			if (stream == null)
				throw new IOException("No reply from the server");
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1)
					text.append(buffer, 0, count);
			}
			return text.toString();
		} finally {
			result.close();
		}
	}

	/**
	 * The result carries no status, so an error is told by its body: the server's error object
	 * holds ErrorCode and HttpStatus, which ApiException reads. An empty reply gives null.
	 */
	@SuppressWarnings("unchecked")
	private <T> T parse(String data, Class<T> clazz) throws ApiException {
		Log.http(TAG, "reply " + data);
		try {
			JsonElement element = JsonParser.parseString(data);
			if (element.isJsonObject()) {
				JsonObject object = element.getAsJsonObject();
				if (object.has("ErrorCode") && object.has("HttpStatus")) {
					JsonElement message = object.get("ErrorMessage");
					throw new ApiException(message != null && message.isJsonPrimitive() ? message.getAsString()
							: "HTTP " + object.get("HttpStatus"), data);
				}
				if (clazz == JSONObject.class)
					return (T) new JSONObject(data);
			}
			return gson.fromJson(element, clazz);
		} catch (JsonSyntaxException e) {
			throw new GsonParseException(e, data);
		} catch (JSONException e) {
			throw new ApiException(e);
		}
	}
}
