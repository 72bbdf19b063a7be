// Stand-in for the legacy Lightstreamer client's LSClient: only the members this app calls.
package com.lightstreamer.ls_client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One streaming session at a time over HTTP: POST {pushServerUrl}/create_session answers with a
 * stream of lines ("OK id", then updates "U table item v1|v2|...", "EOS table item", "PROBE",
 * "END cause") read by a thread of its own; subscriptions go through POST {pushServerUrl}/control.
 */
public class LSClient {

	private final AtomicReference<Session> current = new AtomicReference<Session>();
	private final AtomicInteger nextTableKey = new AtomicInteger(1);

	/**
	 * Closes any open session, then opens a new one and returns once the server has accepted it.
	 * The listener hears onConnectionEstablished and onSessionStarted before this returns.
	 */
	public void openConnection(ConnectionInfo info, ConnectionListener listener) throws PushConnException, PushServerException {
		closeConnection();
		Session s = new Session(info, listener);
		try {
			s.stream = post(s.baseUrl + "/create_session", timeout(info.keepaliveMillis + info.probeTimeoutMillis),
					"user", info.user, "password", info.password, "adapter", info.adapter,
					"keepalive", String.valueOf(info.keepaliveMillis));
			int status = s.stream.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new PushConnException("HTTP " + status + " from " + s.baseUrl, null);
			}
			s.reader = new BufferedReader(new InputStreamReader(s.stream.getInputStream(), StandardCharsets.UTF_8));
			String first = s.readLine();
			if (first != null && first.startsWith("ERROR")) {
				throw new PushServerException(errorCode(first), errorMessage(first));
			}
			if (first == null || !first.startsWith("OK ")) {
				throw new PushConnException("Unexpected answer from " + s.baseUrl + ": " + first, null);
			}
			s.id = first.substring(3).trim();
		} catch (IOException e) {
			s.disconnect();
			PushConnException failure = new PushConnException(e.getMessage(), e);
			listener.onFailure(failure);
			throw failure;
		} catch (PushConnException e) {
			s.disconnect();
			listener.onFailure(e);
			throw e;
		} catch (PushServerException e) {
			s.disconnect();
			listener.onFailure(e);
			throw e;
		}
		current.set(s);
		listener.onConnectionEstablished();
		listener.onSessionStarted(false);
		Thread reader = new Thread(s::readLoop, "LSClient " + info.adapter);
		reader.setDaemon(true);
		reader.start();
	}

	/** Ends the open session, if any; its listener hears onClose before this returns. */
	public void closeConnection() {
		final Session s = current.getAndSet(null);
		if (s == null || !s.closed.compareAndSet(false, true)) {
			return;
		}
		Thread destroy = new Thread(() -> {
			try {
				control(s, "op", "destroy");
			} catch (PushConnException e) {
				// the server drops the session anyway when its stream is gone
			}
		}, "LSClient destroy");
		destroy.setDaemon(true);
		destroy.start();
		s.disconnect();
		s.listener.onClose();
	}

	/** Subscribes every item as a table of its own: one key per item, in the items' order. */
	public SubscribedTableKey[] subscribeItems(ExtendedTableInfo table, HandyTableListener listener)
			throws SubscrException, PushConnException, PushServerException, PushUserException {
		Session s = openSession();
		String[] fields = table.schema.split(" ");
		SubscribedTableKey[] keys = new SubscribedTableKey[table.items.length];
		try {
			for (int i = 0; i < keys.length; i++) {
				keys[i] = add(s, table, new Table(listener, new String[] { table.items[i] }, i, fields));
			}
		} catch (PushConnException | PushUserException e) {
			List<SubscribedTableKey> added = new ArrayList<SubscribedTableKey>();
			for (SubscribedTableKey key : keys) {
				if (key != null) {
					added.add(key);
				}
			}
			if (!added.isEmpty() && e instanceof PushUserException) {
				unsubscribeTables(added.toArray(new SubscribedTableKey[0]));
			}
			throw e;
		}
		return keys;
	}

	/**
	 * Subscribes the group's items as one table. The server sends every field of an item with each
	 * update, so COMMAND-mode rows need no merging here and commandLogic changes nothing.
	 */
	public SubscribedTableKey subscribeTable(SimpleTableInfo table, HandyTableListener listener, boolean commandLogic)
			throws SubscrException, PushConnException, PushUserException {
		Session s = openSession();
		return add(s, table, new Table(listener, table.group.split(" "), 0, table.schema.split(" ")));
	}

	/**
	 * Stops the tables' updates and tells their listeners. Keys of an earlier session are skipped:
	 * the server dropped those tables with it.
	 */
	public void unsubscribeTables(SubscribedTableKey[] keys) throws SubscrException, PushConnException, PushServerException {
		Session s = openSession();
		StringBuilder ids = new StringBuilder();
		List<Table> removed = new ArrayList<Table>();
		for (SubscribedTableKey key : keys) {
			Table t = s.tables.remove(key.key);
			if (t != null) {
				ids.append(ids.length() == 0 ? "" : " ").append(key.key);
				removed.add(t);
			}
		}
		if (removed.isEmpty()) {
			return;
		}
		String answer = control(s, "op", "delete", "table", ids.toString());
		for (Table t : removed) {
			t.unsubscribed();
		}
		if (!answer.equals("OK")) {
			throw new PushServerException(errorCode(answer), errorMessage(answer));
		}
	}

	private Session openSession() throws SubscrException {
		Session s = current.get();
		if (s == null || s.closed.get()) {
			throw new SubscrException("No open session");
		}
		return s;
	}

	/** The table is known before the server is asked, so its snapshot can't arrive unrecognised. */
	private SubscribedTableKey add(Session s, SimpleTableInfo info, Table t) throws PushConnException, PushUserException {
		int key = nextTableKey.getAndIncrement();
		s.tables.put(key, t);
		String answer;
		try {
			answer = control(s, "op", "add", "table", String.valueOf(key), "adapter", info.dataAdapter,
					"mode", info.mode, "items", String.join(" ", t.items), "schema", info.schema,
					"snapshot", String.valueOf(info.snapshot));
		} catch (PushConnException e) {
			s.tables.remove(key);
			throw e;
		}
		if (!answer.equals("OK")) {
			s.tables.remove(key);
			// a refused subscription is a fault of its items, fields or adapter, not of the session
			throw new PushUserException(errorCode(answer), errorMessage(answer));
		}
		return new SubscribedTableKey(key);
	}

	private static String control(Session s, String... params) throws PushConnException {
		String[] all = new String[params.length + 2];
		all[0] = "session";
		all[1] = s.id;
		System.arraycopy(params, 0, all, 2, params.length);
		try {
			HttpURLConnection c = post(s.baseUrl + "/control", timeout(s.info.probeTimeoutMillis), all);
			int status = c.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				c.disconnect();
				throw new PushConnException("HTTP " + status + " from " + s.baseUrl + "/control", null);
			}
			try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
				String line = r.readLine();
				return line == null ? "" : line.trim();
			}
		} catch (IOException e) {
			throw new PushConnException(e.getMessage(), e);
		}
	}

	private static HttpURLConnection post(String url, int readTimeout, String... params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setReadTimeout(readTimeout);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.setFixedLengthStreamingMode(bytes.length);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes);
		}
		return c;
	}

	private static int timeout(long millis) {
		return millis > 0 && millis < Integer.MAX_VALUE ? (int) millis : 0;
	}

	/** "ERROR <code> <message>" */
	private static int errorCode(String answer) {
		String[] parts = answer.split(" ", 3);
		try {
			return parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String errorMessage(String answer) {
		String[] parts = answer.split(" ", 3);
		return parts.length > 2 ? parts[2] : answer;
	}

	private static String decode(String value) {
		if (value.equals("#")) {
			return null;
		}
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Items of a table: offset is where they start in the caller's item list. */
	private static final class Table {
		final HandyTableListener listener;
		final String[] items;
		final int offset;
		final String[] fields;

		Table(HandyTableListener listener, String[] items, int offset, String[] fields) {
			this.listener = listener;
			this.items = items;
			this.offset = offset;
			this.fields = fields;
		}

		String name(int pos) {
			return pos >= 1 && pos <= items.length ? items[pos - 1] : null;
		}

		void unsubscribed() {
			for (int i = 1; i <= items.length; i++) {
				listener.onUnsubscr(offset + i, items[i - 1]);
			}
			listener.onUnsubscrAll();
		}
	}

	private final class Session {
		final ConnectionInfo info;
		final ConnectionListener listener;
		final String baseUrl;
		final Map<Integer, Table> tables = new ConcurrentHashMap<Integer, Table>();
		final AtomicBoolean closed = new AtomicBoolean(false);
		volatile HttpURLConnection stream;
		BufferedReader reader;
		String id;

		Session(ConnectionInfo info, ConnectionListener listener) {
			this.info = info;
			this.listener = listener;
			String url = info.pushServerUrl == null ? "" : info.pushServerUrl;
			this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		}

		String readLine() throws IOException {
			String line = reader.readLine();
			if (line != null) {
				listener.onNewBytes(line.getBytes(StandardCharsets.UTF_8).length + 2);
			}
			return line;
		}

		void disconnect() {
			HttpURLConnection c = stream;
			if (c != null) {
				c.disconnect();
			}
		}

		/** Runs on the session's own thread until the stream ends, then reports onClose once. */
		void readLoop() {
			try {
				String line;
				while ((line = readLine()) != null && !closed.get()) {
					if (!handle(line)) {
						break;
					}
				}
			} catch (SocketTimeoutException e) {
				// silent longer than keepalive + probe timeout: the stream is taken as lost
				if (!closed.get()) {
					listener.onActivityWarning(true);
				}
			} catch (IOException e) {
				// broken stream: reported as a close below
			}
			current.compareAndSet(this, null);
			if (closed.compareAndSet(false, true)) {
				disconnect();
				listener.onClose();
			}
		}

		/** Returns false once the server has ended the session. */
		private boolean handle(String line) {
			String[] parts = line.split(" ", 4);
			try {
				switch (parts[0]) {
				case "":
				case "PROBE":
					return true;
				case "U": {
					Table t = tables.get(Integer.parseInt(parts[1]));
					int pos = Integer.parseInt(parts[2]);
					String[] raw = (parts.length > 3 ? parts[3] : "").split("\\|", -1);
					String[] values = new String[raw.length];
					for (int i = 0; i < raw.length; i++) {
						values[i] = decode(raw[i]);
					}
					if (t != null) {
						deliver(() -> t.listener.onUpdate(t.offset + pos, t.name(pos), new UpdateInfo(t.fields, values)));
					}
					return true;
				}
				case "EOS": {
					Table t = tables.get(Integer.parseInt(parts[1]));
					int pos = Integer.parseInt(parts[2]);
					if (t != null) {
						deliver(() -> t.listener.onSnapshotEnd(t.offset + pos, t.name(pos)));
					}
					return true;
				}
				case "END":
					if (!closed.get()) {
						listener.onEnd(parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
					}
					return false;
				default:
					listener.onDataError(new PushServerException(0, "Unexpected line: " + line));
					return true;
				}
			} catch (RuntimeException e) {
				listener.onDataError(new PushServerException(0, "Malformed line: " + line));
				return true;
			}
		}

		/** A listener that fails on one update loses that update only, not the stream. */
		private void deliver(Runnable call) {
			try {
				call.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
