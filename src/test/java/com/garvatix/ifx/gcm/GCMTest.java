package com.garvatix.ifx.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Push registration: the call to the registration backend and the stored registration that lets
 * an unchanged one be skipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GCMTest {

	private volatile String uri, body;

	@Test
	public void registerPostsTheDeviceToTheBackendAndReadsSuccess() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			uri = exchange.getRequestURI().toString();
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			byte[] reply = "{\"Success\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			JsonApi api = new JsonApi("http://127.0.0.1:" + server.getAddress().getPort() + "/push",
					new DefaultJsonClient(false, true));
			RegisterDeviceRequestDTO dto = new RegisterDeviceRequestDTO();
			dto.setLocaleId(69);
			dto.setRegistrationKey("token-1");
			dto.setSessionKey("session-1");
			dto.setUserName("demo");
			dto.setBrandKey("brand");

			assertTrue(GCM.registerDevice(dto, api).isSuccess());
			assertEquals("/push/Recipient/Register", uri);
			JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
			assertEquals(69, sent.get("LocaleId").getAsInt());
			assertEquals("token-1", sent.get("RegistrationKey").getAsString());
			assertEquals("session-1", sent.get("SessionKey").getAsString());
			assertEquals("demo", sent.get("UserName").getAsString());
			assertEquals("brand", sent.get("BrandKey").getAsString());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void storedRegistrationIsValidOnlyForTheSameParameters() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("", GCM.getRegistrationId(app));
		assertFalse(GCM.isRegistrationIdValid(app, "demo", 69, "brand", "http://127.0.0.1:18765/push", "token-1"));

		GCM.storeRegistrationId(app, "token-1", "demo", 69, "brand", "http://127.0.0.1:18765/push");

		assertEquals("token-1", GCM.getRegistrationId(app));
		assertTrue(GCM.isRegistrationIdValid(app, "demo", 69, "brand", "http://127.0.0.1:18765/push", "token-1"));
		assertFalse(GCM.isRegistrationIdValid(app, "demo", 69, "brand", "http://127.0.0.1:18765/push", "token-2"));
		assertFalse(GCM.isRegistrationIdValid(app, "other", 69, "brand", "http://127.0.0.1:18765/push", "token-1"));
		assertFalse(GCM.isRegistrationIdValid(app, "demo", 70, "brand", "http://127.0.0.1:18765/push", "token-1"));
	}
}
