/*
 * Streams the client's order updates by subscribing to the "ORDERS" item in RAW mode without a
 * snapshot, over 19 fields. The overrides supply the adapter, items, schema, mode and snapshot
 * flag. Subscribe and unsubscribe are queued as requests on the processor. Each update is turned
 * into an OrderDTO and handed to the OrderStreamingListener's orderUpdated with a null second
 * argument.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.lightstreamer.ls_client.UpdateInfo;

/**
 * Streamer for client orders
 */
public class OrderStreamer extends BaseSingleSubscriptionStreamer {
    private static final String ADAPTER_DATA = "ORDERS";
    /**
     * Field order must match what OrderDTO.fromUpdateInfo reads from the update.
     */
    private static final String[] SCHEMA = new String[] { "OrderId", "ClientAccountId", "TradingAccountId",
                    "Currency", "CurrencyId", "Direction", "AutoRollover", "ExecutionPrice", "LastChangedTime",
                    "MarketId", "OpenPrice", "OriginalLastChangedDateTime", "OriginalQuantity", "PositionMethodId",
                    "Price", "Quantity", "Type", "Status", "ReasonId"};
    private static final String SUBSCRIPTION_MODE = "RAW";
    private static final String[] ITEMS = new String[] { ADAPTER_DATA };
    private static final boolean SNAPSHOT_NEED = false;

    /**
     * Call subscribe to order updates
     */
    public void subscribeToOrders() {
    	// Same as doSubscribeAll; it exposes the subscription publicly.
    	doSubscribeAll(); 
    }

    @Override
    protected void doSubscribeAll() {
    	final OrdersSubscribeRequest request = new OrdersSubscribeRequest();
    	// The subscribe request is marked as not clearable.
    	request.setClearable(false);
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean forgetSubscriptions) {
        processor.processRequest(new OrdersUnsubscribeRequest());
    }

    private class OrdersUnsubscribeRequest extends BaseUnsubscribeRequest {
    }

    private class OrdersSubscribeRequest extends BaseSubscribeRequest {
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
     * Set a new listener
     */
    public void setListener(OrderStreamingListener listener) {
        this.listener = listener;

    }

    /**
     * Returns the current @OrderStreamingListener, ensures that before call to this method listener is setted up 
     * in other case call to get listener causes @NullPointerException
     */
    public OrderStreamingListener getListener() {
        // The cast assumes that the stored listener was set through setListener.
        return (OrderStreamingListener) this.listener;
    }

    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener(){

            @Override
            public void onUpdateReceived(UpdateInfo updateInfo) {
                OrderDTO fromUpdateInfo = OrderDTO.fromUpdateInfo(updateInfo);
                // An update arriving before setListener has been called fails here with a
                // NullPointerException.
                getListener().orderUpdated(fromUpdateInfo, null);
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
}
