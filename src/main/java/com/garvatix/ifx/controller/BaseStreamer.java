/*
 * Builds Lightstreamer table subscriptions from the items, mode, schema, adapter and snapshot flag
 * that each subclass supplies, and sends them through a connection manager. The constructor picks
 * the regular LsConnectionManager instance; a subclass that needs the DMA instance calls
 * createDmaConnectionManager before subscribing, since subscribe reads lsManager at call time.
 * StreamListener logs every Lightstreamer callback and passes updates to onUpdateReceived only
 * while the outer listener field is set.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.lightstreamer.ls_client.ExtendedTableInfo;
import com.lightstreamer.ls_client.HandyTableListener;
import com.lightstreamer.ls_client.SubscribedTableKey;
import com.lightstreamer.ls_client.UpdateInfo;

import java.util.Arrays;

/**
 * Some logic of working with Lightstreamer subscriptions / unsubscriptions
 * 
 */
public abstract class BaseStreamer {
	/**
	 * Uses the runtime class, so log lines carry the concrete subclass name rather than
	 * BaseStreamer.
	 */
	final String TAG = getClass().getSimpleName();

	LsConnectionManager lsManager;
	QueueProcessor processor;
	BaseListener listener;
	StreamListener streamingListener;

	BaseStreamer() {
		lsManager = LsConnectionManager.getInstance();
	}

	/**
	 * Replaces the manager chosen in the constructor; only subscriptions made after this call go
	 * through the DMA instance.
	 */
	public void createDmaConnectionManager() {
		lsManager = LsConnectionManager.getDmaInstance();
	}

	protected abstract void doSubscribeAll();

	protected abstract void doUnsubscribeAll(boolean forgetSubscriptions);

	protected abstract boolean isSnapshot();

	protected abstract String getMode();

	protected abstract String getAdapter();

	protected abstract String[] getSchema();

	protected abstract String[] getItems();

	public void setProcessor(final QueueProcessor processor) {
		this.processor = processor;
	}

	/**
	 * Subscribes the streamer's own items with the given listener.
	 */
	SubscribedTableKey[] subscribe(HandyTableListener listener) {
		String[] items = getItems();
		return subscribe(items, listener);
	}

	/**
	 * Errors from building ExtendedTableInfo or setting its adapter are logged with the adapter
	 * name instead of being thrown to the caller.
	 */
	SubscribedTableKey[] subscribe(String[] items, HandyTableListener listener) {
		ExtendedTableInfo tableInfo = null;
		try {
			tableInfo = new ExtendedTableInfo(items, getMode(), getSchema(),
					isSnapshot());
			tableInfo.setDataAdapter(getAdapter());
		} catch (Exception ex) {
		    Log.e(TAG, "Exception when creating ExtendedTableInfo: " + ex.getMessage() + " " + getAdapter());
		}

		SubscribedTableKey[] keys = lsManager.subscribeItems(tableInfo,
				listener);

		// Only the first item is logged; an empty items array logs "no item found" instead of
		// failing on items[0].
		Log.streaming(TAG, "Key: " + Arrays.toString(keys) + " item: " + (items.length > 0 ? items[0] : "no item found") + " " +
				getAdapter());

		return keys;
	}

	/**
	 * Non-static inner class, so each listener reads the enclosing streamer's TAG, getAdapter()
	 * and listener field.
	 */
	public abstract class StreamListener implements HandyTableListener {

		protected abstract void onUpdateReceived(final UpdateInfo update);

		@Override
		public void onUpdate(int itemPos, String itemName, UpdateInfo update) {
			Log.streaming(TAG, "Received data for " + itemName + ": " + update + " " +
					getAdapter());
			// Updates that arrive while no listener is set are logged and then dropped, not
			// queued.
			if (listener == null) {
				return;
			}			 
			onUpdateReceived(update);
		}

		@Override
		public void onUnsubscrAll() {
			Log.streaming(TAG, "onUnsubscribeAll " + getAdapter());
		}

		@Override
		public void onUnsubscr(int itemPos, String itemName) {
			Log.streaming(TAG, "onUnsubscribe for " + itemName + " " +
					getAdapter());
		}

		@Override
		public void onSnapshotEnd(int itemPos, String itemName) {
			Log.w(TAG, "onSnapshotEnd for " + itemName + " " +
					getAdapter());
		}

		@Override
		public void onRawUpdatesLost(int itemPos, String itemName,
				int lostUpdates) {
			Log.w(TAG, "onRawUpdatesLost for " + itemName
					+ " " +
					getAdapter());
		}
	}
}
