/*
 * Streams order updates from the GTXORDERS adapter in RAW mode with no snapshot, over the DMA
 * connection manager. Subscribing and unsubscribing do not call subscribe directly; they queue
 * request objects on the QueueProcessor, so setProcessor must be called first or processRequest
 * fails with a NullPointerException. Each update is converted by DmaUtils and passed to the
 * OrderStreamingListener given through setListener.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.util.DmaUtils;
import com.lightstreamer.ls_client.UpdateInfo;

public class DmaOrderStreamer extends
		BaseSingleSubscriptionStreamer {
	private static final String[] SCHEMA = new String[] { "TradingAccountId",
			"ClientOrderId", "OrderId", "OrderStatus", "ExecType",
			"OrderRejectReason", "MarketId", "Symbol", "BuySell", "OrderType",
			"OrderQty", "Price", "StopPrice", "TimeInForce", "ExpireDateTime",
			"ExpireTimeMs", "LastQty", "LastPrice", "AveragePrice",
			"CumulativeQty", "LeavesQty", "Text", "TransactionDateTime" };
	private static final String[] ITEMS = { "GTXORDERS" };
	
	private static final String ADAPTER_DATA = "GTXORDERS";
	private static final String SUBSCRIPTION_MODE = "RAW";
	private static final boolean SNAPSHOT_NEED = false;
	
	/**
	 * Switches to the DMA manager at construction, so every later subscription from this streamer
	 * uses it.
	 */
	DmaOrderStreamer() {
		createDmaConnectionManager();
	}
	
	public void subscribeToOrders() {
		doSubscribeAll();
	}

	@Override
	protected void doSubscribeAll() {
		OrdersSubscribeRequest subscribeRequest = new OrdersSubscribeRequest();
		subscribeRequest.setClearable(false);

		// processor is read here and is null until setProcessor is called.
		processor.processRequest(subscribeRequest);
	}

	@Override
	protected void doUnsubscribeAll(boolean forgetSubscriptions) {
		processor.processRequest(new OrdersUnsubscribeRequest());
	}
	
	@Override
	protected String[] getItems() {
		return ITEMS;
	}
	
	@Override
	protected String[] getSchema() {
		return SCHEMA;
	}

	/**
	 * Stored in the base class field; while it is null, the base StreamListener drops incoming
	 * updates.
	 */
	public void setListener(OrderStreamingListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Casts the base field, so this throws ClassCastException if that field holds a different
	 * BaseListener type.
	 */
	public OrderStreamingListener getListener() {
		return (OrderStreamingListener) listener;
	}
	
	@Override
	protected StreamListener createStreamListener() {
		return new StreamListener() {
			@Override
			public void onUpdateReceived(UpdateInfo update) {
				// The first argument is always null here; only the order converted from the update
				// is passed.
				getListener().orderUpdated(null, DmaUtils.INSTANCE.fromUpdateInfo(update));
			}
		};
	}

	@Override
	protected String getAdapter() {
		return ADAPTER_DATA;
	}

	@Override
	protected String getMode() {
		return SUBSCRIPTION_MODE;
	}

	@Override
	protected boolean isSnapshot() {
		return SNAPSHOT_NEED;
	}

	private class OrdersUnsubscribeRequest extends
			BaseUnsubscribeRequest {
	}

	private class OrdersSubscribeRequest extends BaseSubscribeRequest {
	}
}
