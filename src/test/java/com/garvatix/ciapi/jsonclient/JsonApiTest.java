/*
 * Each test drives a JsonApi through a real HTTP round trip. startServer binds an HttpServer
 * before each test. handle records each request's method, URI, content type and body, then answers
 * with replyStatus and replyBody. Tests set the reply before a call and read the recorded fields
 * after it returns, so each request and its answer are checked against one another.
 */
package com.garvatix.ciapi.jsonclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * JsonApi over DefaultJsonClient against a small server on 127.0.0.1: what goes on the wire, how a
 * reply fills a DTO, how a server error and a dead server come back. Robolectric because the
 * client's layers use android.text and org.json; a plain Application, as the client needs none of
 * the app's start-up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonApiTest {

	private HttpServer server;
	private String baseUrl;

	/** What the server saw last, and what it answers next. */
	private volatile String method, uri, contentType, body;
	/**
	 * The default reply is an empty JSON object with status 200, so a test that only checks the
	 * request still gets an answer it can parse.
	 */
	private volatile int replyStatus = 200;
	private volatile String replyBody = "{}";

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and baseUrl reads the chosen port back from the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so every URL under /TradingApi reaches handle.
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/TradingApi";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// These fields are written on the server's thread and read on the test thread, hence
		// volatile.
		method = exchange.getRequestMethod();
		uri = exchange.getRequestURI().toString();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		byte[] reply = replyBody.getBytes(StandardCharsets.UTF_8);
		// The length given is the byte count of the UTF-8 reply, which can differ from its
		// character count.
		exchange.sendResponseHeaders(replyStatus, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private JsonApi api() {
		// Each call builds a new JsonApi and client, so constant parameters added to one are
		// absent from the next.
		return new JsonApi(baseUrl, new DefaultJsonClient(false, true));
	}

	@Test
	public void getSendsPathAndConstantParametersAndFillsTheDto() throws Exception {
		JsonApi api = api();
		api.addConstantParameter("UserName", "demo user");
		api.addConstantParameter("session", "5f3a-01");
		replyBody = "{\"PriceBars\":[{\"BarDate\":\"/Date(1700000000000)/\",\"Open\":1.1,\"High\":1.3,\"Low\":1.0,\"Close\":1.2}],"
				+ "\"PartialPriceBar\":{\"BarDate\":\"/Date(1700000060000+0100)/\",\"Close\":1.25}}";

		GetPriceBarResponseDTO response = api.callGetMethod("market/400/barhistory?interval=MINUTE&span=1", GetPriceBarResponseDTO.class);

		assertEquals("GET", method);
		// The query already on the path is kept, and the constant parameters follow it in the
		// order they were added. The space in "demo user" arrives form-encoded as +.
		assertEquals("/TradingApi/market/400/barhistory?interval=MINUTE&span=1&UserName=demo+user&session=5f3a-01", uri);
		assertEquals(1, response.getPriceBars().length);
		assertEquals(1.2, response.getPriceBars()[0].getClose(), 1e-9);
		// Both dates come out as instants. The +0100 on the partial bar does not shift
		// 1700000060000.
		assertEquals(1700000000000L, response.getPriceBars()[0].getBarDate().getTime());
		assertEquals(1700000060000L, response.getPartialPriceBar().getBarDate().getTime());

		// The user name is replaced, not repeated; the safe call sends no constant parameters.
		api.addConstantParameter("UserName", "other");
		api.callGetMethod("margin/ClientAccountMargin", Object.class);
		assertEquals("/TradingApi/margin/ClientAccountMargin?UserName=other&session=5f3a-01", uri);
		api.safeCallGetMethod("index.php?service=media&format=1", Object.class);
		assertEquals("/TradingApi/index.php?service=media&format=1", uri);
	}

	@Test
	public void postSendsJsonBodyAndStopsSendingParametersOnceCleared() throws Exception {
		JsonApi api = api();
		api.addConstantParameter("session", "abc");
		JsonObject logOn = new JsonObject();
		logOn.addProperty("UserName", "demo");
		replyBody = "{\"Session\":\"abc\",\"PasswordChangeRequired\":false,\"Is2FAEnabled\":true,\"TwoFAToken\":\"t-1\"}";

		ApiLogOnResponseDTO response = api.callPostMethod("session/", logOn, ApiLogOnResponseDTO.class);

		assertEquals("POST", method);
		// Constant parameters go into the POST's query string. The JSON body holds only the object
		// passed in.
		assertEquals("/TradingApi/session/?session=abc", uri);
		assertEquals("application/json", contentType);
		assertEquals("{\"UserName\":\"demo\"}", body);
		assertEquals("abc", response.getSession());

		api.clearConstantParams();
		replyBody = "17";
		// After clearing, no query string is added at all. The bare JSON number 17 is read
		// straight into an Integer.
		assertEquals(Integer.valueOf(17), api.callPostMethod("pricealert", "{}", Integer.class));
		assertEquals("/TradingApi/pricealert", uri);
	}

	@Test
	public void serverErrorBodyBecomesApiException() {
		replyStatus = 401;
		replyBody = "{\"ErrorCode\":4010,\"ErrorMessage\":\"Invalid username or password\",\"HttpStatus\":401}";
		try {
			api().callPostMethod("session/", "{}", ApiLogOnResponseDTO.class);
			fail("no exception");
		} catch (ApiException e) {
			// The 401 reply's JSON body supplies the error code and message. The exception keeps
			// these apart from the HTTP status.
			assertEquals(ApiException.INVALID_CREDENTIALS_CODE, e.getErrorCode());
			assertEquals(401, e.getHttpStatus());
			assertEquals("Invalid username or password", e.getErrorMessage());
		}

		// A body that is no JSON at all gives an exception without a server error code.
		replyStatus = 500;
		replyBody = "<html><body>Internal error</body></html>";
		try {
			// A 500 with an HTML body still yields ApiException rather than a parse error escaping
			// the call.
			api().callGetMethod("order/activeorders", ApiLogOnResponseDTO.class);
			fail("no exception");
		} catch (ApiException e) {
			assertEquals(ApiException.NO_ERROR_CODE, e.getErrorCode());
		}
	}

	@Test
	public void unreachableServerGivesApiExceptionCausedByIOException() {
		// Stopping the server before the call leaves its port closed, so the connection itself
		// fails.
		server.stop(0);
		try {
			api().callGetMethod("market/conversionratefxmarkets", Object.class);
			fail("no exception");
		} catch (ApiException e) {
			// Trade calls turn exactly this case into a network-error response.
			assertTrue(e.getCause() instanceof IOException);
			assertEquals(ApiException.NO_ERROR_CODE, e.getErrorCode());
		}
	}
}
