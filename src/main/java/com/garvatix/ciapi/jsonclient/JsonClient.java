package com.garvatix.ciapi.jsonclient;

/**
 * Sends one request to a complete URL and turns the JSON reply into an object of the given class.
 * A server error reply, a transport failure or an unreadable reply comes back as ApiException.
 */
public interface JsonClient {

	<T> T get(String url, Class<T> clazz) throws ApiException;

	<T> T post(String url, String json, Class<T> clazz) throws ApiException;
}
