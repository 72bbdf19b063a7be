package com.garvatix.ciapi.jsonclient;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One server: a base URL that relative paths are appended to, and the constant parameters (user
 * name and session once logged in) that travel with every call as URL query parameters.
 */
public class JsonApi {

	private volatile String baseUrl;
	private final JsonClient client;
	private final Map<String, String> constantParams = new LinkedHashMap<String, String>();

	public JsonApi(String baseUrl, JsonClient client) {
		this.baseUrl = baseUrl;
		this.client = client;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Adding a name again replaces its value.
	 */
	public synchronized void addConstantParameter(String name, String value) {
		constantParams.put(name, value);
	}

	public synchronized void clearConstantParams() {
		constantParams.clear();
	}

	public <T> T callGetMethod(String path, Class<T> clazz) throws ApiException {
		return client.get(buildUrl(path, true), clazz);
	}

	/**
	 * A GET that sends none of the constant parameters, so the session and user name never go to
	 * a host that is not the trading server.
	 */
	public <T> T safeCallGetMethod(String path, Class<T> clazz) throws ApiException {
		return client.get(buildUrl(path, false), clazz);
	}

	public <T> T callPostMethod(String path, String body, Class<T> clazz) throws ApiException {
		return client.post(buildUrl(path, true), body, clazz);
	}

	public <T> T callPostMethod(String path, JsonObject body, Class<T> clazz) throws ApiException {
		return callPostMethod(path, body.toString(), clazz);
	}

	/**
	 * Example: base "http://host/api", path "market/information" and the session "abc" give
	 * "http://host/api/market/information?session=abc"; a path that already has a query gets
	 * "&session=abc".
	 */
	private synchronized String buildUrl(String path, boolean withConstantParams) {
		StringBuilder url = new StringBuilder(baseUrl);
		if (!baseUrl.endsWith("/") && !path.startsWith("/"))
			url.append('/');
		url.append(path);
		if (withConstantParams) {
			boolean hasQuery = path.contains("?");
			for (Map.Entry<String, String> param : constantParams.entrySet()) {
				url.append(hasQuery ? '&' : '?').append(encode(param.getKey())).append('=')
						.append(encode(String.valueOf(param.getValue())));
				hasQuery = true;
			}
		}
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
