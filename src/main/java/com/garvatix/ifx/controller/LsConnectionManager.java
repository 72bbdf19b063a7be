/*
 * Keeps one Lightstreamer client connection per metadata adapter, in two lazily created instances:
 * the default "STREAMINGALL" one and the "FIXDMA" one. It wraps subscribe and unsubscribe calls so
 * that each call blocks until a connection is open. ConnectionEntry receives the client's events,
 * and each failure clears the shared connected flag and calls reconnect. reconnect starts
 * ReconnectManager, whose timer task opens the connection, sets the flag and wakes the
 * FlaggedWaiter, or schedules the next attempt if opening fails. Set the URL, user and session id
 * before the first subscription, because the connection is opened from that shared ConnectionInfo.
 */
package com.garvatix.ifx.controller;

import android.os.SystemClock;

import com.garvatix.Log;
import com.lightstreamer.ls_client.ConnectionInfo;
import com.lightstreamer.ls_client.ConnectionListener;
import com.lightstreamer.ls_client.ExtendedTableInfo;
import com.lightstreamer.ls_client.HandyTableListener;
import com.lightstreamer.ls_client.LSClient;
import com.lightstreamer.ls_client.PushConnException;
import com.lightstreamer.ls_client.PushServerException;
import com.lightstreamer.ls_client.PushUserException;
import com.lightstreamer.ls_client.SimpleTableInfo;
import com.lightstreamer.ls_client.SubscrException;
import com.lightstreamer.ls_client.SubscribedTableKey;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton class for managing connection to lightstreamer server
 * Also it is used to perform operations with subscription and hold current session information
 */
final class LsConnectionManager {

	/**
	 * Bundles the client, its ConnectionInfo and the connected flag, and is itself the listener
	 * passed to openConnection. The connected flag decides whether reconnect starts a new attempt.
	 */
	public class ConnectionEntry implements ConnectionListener {
		private final AtomicBoolean connected = new AtomicBoolean(false); 
		private LSClient client = null;
		private ConnectionInfo connectionInfo = null;

		@Override
		public void onSessionStarted(boolean isPolling) {
			// connectionInfo is assigned in createConnectionObject right after construction, so
			// every callback can dereference it.
			Log.streaming(TAG, "onSessionStarted: isPolling=" + isPolling + " " + connectionInfo.adapter);
		}

		@Override
		public void onFailure(PushConnException e) {
			Log.w(TAG, "onFailure(PushConn): " + e.getMessage() + " " + connectionInfo.adapter);
			// The flag must be cleared first, because reconnect only starts the manager while
			// connected is false.
			connected.set(false);
			LsConnectionManager.this.reconnect();
		}

		@Override
		public void onFailure(PushServerException e) {
			Log.e(TAG, "onFailure(PushServer): " + e.getMessage() + " " + connectionInfo.adapter);
			connected.set(false);
			LsConnectionManager.this.reconnect();
		}

		@Override
		public void onEnd(int cause) {
			Log.e(TAG, "onEnd: " + cause + " " + connectionInfo.adapter);
			// compareAndSet makes only a real transition from connected trigger a reconnect. After
			// closeConnection has already cleared the flag, the end event is ignored.
			if(connected.compareAndSet(true, false)){
				LsConnectionManager.this.reconnect();
			}

		}

		@Override
		public void onDataError(PushServerException e) {
			Log.e(TAG, "onDataError: " + e.getMessage() + " " + connectionInfo.adapter);
			connected.set(false);
			LsConnectionManager.this.reconnect();

		}

		/** Is supposed to not use */
		@Override
		public void onNewBytes(long bytes) {
		}

		@Override
		public void onConnectionEstablished() {
			Log.controller(TAG, "onConnectionEstablished " + connectionInfo.adapter);
			Log.controller(TAG, "onConnectionEstablished " + connectionInfo.adapter);
			// The timer task also sets the flag after openConnection returns, so it may already be
			// true here.
			connected.compareAndSet(false, true);
			// The field is copied to a local, so a listener replaced between the null check and
			// the call cannot cause a failure.
			final LSConnectionListener listener = connectionListener;
			if (listener != null) {
				listener.OnConnectionEstablished();
			}
		}

		@Override
		public void onClose() {
			Log.controller(TAG, "onClose " + connectionInfo.adapter);
			if(connected.compareAndSet(true, false)){
				LsConnectionManager.this.reconnect();
			}
		}

		@Override
		public void onActivityWarning(boolean on) {
			Log.controller(TAG, "onActivityWarning: " + on + " " + connectionInfo.adapter);
		}

	}

	interface LSConnectionListener {
		void OnConnectionEstablished();
	}

	/**
	 * Runs at most one pending TimerTask on its own Timer thread. The delay before each attempt
	 * grows with trialsCount.
	 */
	private class ReconnectManager {

		private static final int RECONNECT_TIMEOUT = 5000;
		private static final int RECONNECTION_TRIALS = 5;
		private static final int RECONNECT_TIMEOUT_LONG = 30000;
		private static final int RECONNECTION_TRIALS_LONG = 2;
		/**
		 * Used as milliseconds: a start more than 3000 ms after the end of the last attempt resets
		 * trialsCount.
		 */
		private static final int TRESHOLD_TRIALS_COUNT = 3000;

		int trialsCount = 0;

		/**
		 * elapsedRealtime at the end of the last attempt; it is 0 before any attempt, so the first
		 * start always resets the count.
		 */
		private long connectionOpenTime;
		private final Timer timer = new Timer("ReconnectionManager");
		private TimerTask task;

		ReconnectManager() {
		}

		/** Build task for completing reconnection */
		private TimerTask getTask() {
			return new TimerTask() {

				@Override
				public void run() {
					// Each attempt holds the monitor of the connection entry while it opens the
					// connection.
					synchronized (connection) {
						try {
							connection.client.openConnection(connection.connectionInfo, connection);
							// openConnection returning without throwing counts as success. The
							// flag is set before the finally block so that the check below sees
							// it.
							connection.connected.set(true);
							Log.d(TAG, "Connection opened with Metadata Adapter:" + connection.connectionInfo.adapter);
						} catch (Exception e) {
							// failed attempt: a new one is scheduled below
						} finally{
							// Recorded after a success or a failure, so that
							// increaseTrialIfPossible measures the gap from the end of this
							// attempt.
							connectionOpenTime = SystemClock.elapsedRealtime();
							// Clearing task is required so that start() below is not rejected by
							// its task != null guard.
							stopTask();

							if (connection.connected.get()) {
								// Releases threads blocked in waitForConnection, or pre-arms the
								// waiter if none is blocked yet.
								waiter.breakWaiting();
								Log.d(TAG, "Reconnection completed");
							} else {
								// A failed attempt reschedules at once; because connectionOpenTime
								// was just set, the trial count increases.
								start();
							}
						}
					}
				}
			};
		}

		/**
		 * Delay per trial: trialsCount 0 gives 0 ms, trialsCount 1 to 5 gives 5000 ms, and 6 or
		 * more gives 30000 ms.
		 */
		private long getDelay() {
			if (trialsCount == 0) {
				return 0;
			} else if (trialsCount > ReconnectManager.RECONNECTION_TRIALS) {
				return ReconnectManager.RECONNECT_TIMEOUT_LONG;
			}
			return ReconnectManager.RECONNECT_TIMEOUT;
		}

		/**
		 * Repeated reconnect calls from several callbacks collapse into the one pending task.
		 */
		public synchronized void start() {
			if (task != null) {
				return;
			}
			// The count is updated before the task is scheduled so that getDelay reflects this
			// attempt.
			increaseTrialIfPossible();
			task = getTask();
			timer.schedule(task, getDelay());
			Log.d(TAG, "Reconnection start with delay "+getDelay());
		}

		public synchronized void stopTask() {
			if (task == null) {
				return;
			}
			task.cancel();
			task = null;
			// Removes cancelled tasks from the timer queue.
			timer.purge();
		}

		/**
		 * Does not reset trialsCount and does not stop the Timer thread.
		 */
		public void stop() {
			stopTask();
			Log.d(TAG, "Task stopped");
		}

		/**
		 * Trace: the first start resets to 0 and attempts immediately. When that attempt fails,
		 * start runs right after connectionOpenTime is set, giving 1, then 2 and so on, with waits
		 * of 5 s up to 5 and 30 s from 6. A warning is logged past 7.
		 */
		private void increaseTrialIfPossible() {
			if (connectionOpenTime + TRESHOLD_TRIALS_COUNT < SystemClock.elapsedRealtime()) {
				trialsCount = 0;
				Log.d(TAG, "Trials count was reseted");
			} else {
				trialsCount++;
				if(trialsCount > RECONNECTION_TRIALS_LONG+RECONNECTION_TRIALS){
					Log.w(TAG, "Too much reconnection");
				}
				Log.d(TAG, "Trials count increased to " + trialsCount);
			}
		}

	}

	/**
	 * Custumized wait behavior: wait while manager is starting ( actually initializing inside <code>ls_client</code> ) 
	 * as much as needed and
	 * must avoid waiting if already started, and that could start before call to wait so we finish waiting right after it
	 */
	private class FlaggedWaiter {

		/**
		 * Remembers a breakWaiting that arrives before anyone waits, so that the wakeup is not
		 * lost.
		 */
		private boolean avoidWaiting;

		synchronized void breakWaiting() {
			avoidWaiting = true;
			notifyAll();
		}

		/**
		 * Returns at once if a break is pending, otherwise waits once. Either way the flag is
		 * re-armed to false, so the caller must re-check the connection state in a loop.
		 */
		synchronized void waitUntilBreak() throws InterruptedException {
			if (!avoidWaiting) {
				this.wait();
			}
			avoidWaiting = false;
		}

	}

	private final String TAG = getClass().getSimpleName();

	private static LsConnectionManager instance;
	/**
	 * Each instance has its own client, ConnectionInfo, waiter and reconnect timer.
	 */
	private static LsConnectionManager instanceDma;
	private LSConnectionListener connectionListener;
	private LsExceptionHandler exceptionHandler;
	private ConnectionEntry connection;
	private final FlaggedWaiter waiter = new FlaggedWaiter();
	private ReconnectManager reconnectManager;
	/**
	 * Must be set before init, because getConnectionInfo copies it into info.adapter. That is why
	 * the meta constructor assigns it before calling init.
	 */
	private String adapterMeta = "STREAMINGALL";

	private LsConnectionManager() {
		init();
	};

	private LsConnectionManager(String meta) {
		adapterMeta = meta;
		init();
	}


	/**
	 * createConnectionObject must run first; the exception handler and the reconnect manager both
	 * dereference connection.
	 */
	private void init() {
		createConnectionObject();
		exceptionHandler = new LsExceptionHandler();
		reconnectManager = new ReconnectManager();
	}

	public static synchronized LsConnectionManager getInstance() {
		if (instance == null) {
			instance = new LsConnectionManager();
		}
		return instance;
	}

	public static synchronized LsConnectionManager getDmaInstance() {
		if (instanceDma == null) {
			instanceDma = new LsConnectionManager("FIXDMA");
		}
		return instanceDma;
	}

	/**
	 * Connection-level failures (PushConn, PushServer, Subscr) clear the flag and reconnect, while
	 * PushUserException and other exceptions are only logged.
	 */
	private class LsExceptionHandler {

		public void handle(Exception exception) {
			if (exception instanceof PushConnException || exception instanceof PushServerException || exception instanceof SubscrException) {
				connection.connected.set(false);
				LsConnectionManager.this.reconnect();
			} else if (exception instanceof PushUserException) {
				Log.w(TAG, "Check subscription parameters, there are something wrong with them");
			} else {
				Log.w(TAG, "Can't handle unknown exception");
			}
			Log.e(TAG, "Exception " + exception.getClass().getName() + " "+  exception.getMessage() + " " + connection.connectionInfo.adapter);
		}

	}

	private void createConnectionObject() {
		connection = new ConnectionEntry();
		connection.client = new LSClient();
		// The entry is created before getConnectionInfo runs, because that method reads
		// connection.connectionInfo; it is still null here, so the defaults are built.
		connection.connectionInfo = getConnectionInfo();

	}

	/**
	 * These setters modify the shared ConnectionInfo in place, and the changes take effect at the
	 * next openConnection.
	 */
	public void setStreamingUrl(String url) {
		connection.connectionInfo.pushServerUrl = url;
	}

	public void setUserName(String username) {
		connection.connectionInfo.user = username;
	}

	public void setSessionId(String sessId) {
		// The session id is sent as the connection password.
		connection.connectionInfo.password = sessId;
	}

	private ConnectionInfo getConnectionInfo() {
		if (connection.connectionInfo != null) {
			return connection.connectionInfo;
		}
		ConnectionInfo info = new ConnectionInfo();
		info.pushServerUrl = null;
		info.user = null;
		info.password = null;
		info.adapter = adapterMeta;

		// All timeouts are in milliseconds.
		info.keepaliveMillis = 30000;
		info.probeWarningMillis = 20000;
		info.probeTimeoutMillis = 10000;
		info.streamingTimeoutMillis = 10000;
		info.reconnectionTimeoutMillis = 3000;

		return info;
	}

	public void reconnect() {
		if (!connection.connected.get()) {
			reconnectManager.start();
		}
	}

	/**
	 * The reconnect timer is stopped and the flag is cleared before closing, so the resulting
	 * onClose fails its compareAndSet and does not reconnect.
	 */
	public void closeConnection() {
		reconnectManager.stop();
		connection.connected.set(false);
		connection.client.closeConnection();
	}

	/**
	 * wait until an established connection exists
	 */
	private void waitForConnection() {
		// Blocks the calling thread with no time limit until connected. Interrupts are swallowed
		// and the wait is retried.
		if (connection.connected.get()) {
			return;
		}
		// Starts an attempt if none is pending; the loop re-checks the flag after every wakeup.
		reconnectManager.start();
		while (!connection.connected.get()) {
			try {
				waiter.waitUntilBreak();
			} catch (InterruptedException e) {
				// Try again if InterruptedException is thrown
			}
		}
	}

	/** Syncro version of subscription operation */
	public SubscribedTableKey[] subscribeItems(ExtendedTableInfo tableInfo, HandyTableListener tableListener) {
		// Returns null when the client throws, after the exception handler has possibly scheduled
		// a reconnect.
		waitForConnection();
		try {
			return connection.client.subscribeItems(tableInfo, tableListener);
		} catch (Exception e) {
			exceptionHandler.handle(e);
			return null;
		}
	}

	/** Subscription to items and return new subscription table on succes */
	public SubscribedTableKey subscribeTable(SimpleTableInfo simpleTableInfo, HandyTableListener tableListener, boolean dataCommand) {
		waitForConnection();
		try {
			return connection.client.subscribeTable(simpleTableInfo, tableListener, dataCommand);
		} catch (Exception e) {
			exceptionHandler.handle(e);
			return null;
		}
	}


	/** Unsubscribe from items */
	public void unsubscribeTables(final SubscribedTableKey[] key) {
		waitForConnection();
		final SubscribedTableKey[] sanitizeTable = sanitizeTable(key);
		// A null result means nothing is left to unsubscribe, so the client is not called.
		if (sanitizeTable == null) {
			return;
		}
		try {
			connection.client.unsubscribeTables(sanitizeTable);
		} catch (Exception e) {
			exceptionHandler.handle(e);
		}
	}

	/** Allows to avoid nullable table keys */
	private SubscribedTableKey[] sanitizeTable(final SubscribedTableKey[] keys) {
		// Example: [k1, null, k2] becomes [k1, k2]. A null array, an empty array or [null] gives
		// null.
		if (keys == null) {
			return null;
		}
		ArrayList<SubscribedTableKey> notNullTables = new ArrayList<SubscribedTableKey>();
		for(SubscribedTableKey key : keys){
			if(key!=null){
				notNullTables.add(key);
			}
		}
		if(notNullTables.size()>0){
			return notNullTables.toArray(new SubscribedTableKey[notNullTables.size()]);
		}
		return null;
	}

	/** Setup listener on connection established */
	public void addOnConnectionEstablishedListener(LSConnectionListener listener) {
		// Only one listener is held; each call replaces the previous one.
		this.connectionListener = listener;
	}

}
