/*
 * Turns streamed trade margin updates into TradeMarginDTO objects, reports each one to the
 * registered TradeMarginListener and stores it in a cache keyed by order id. The base streamer is
 * configured through getAdapter, getItems, getSchema, getMode and isSnapshot: one item named
 * TRADEMARGIN, fifteen schema fields, RAW mode and no snapshot. Subscribing and unsubscribing work
 * by handing request objects to the inherited processor. The cache outlives unsubscribing and is
 * emptied only by clearCache, so subscribeToTradeMargin and requestCachedValues can hand stored
 * margins to a listener outside the update stream.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.lightstreamer.ls_client.UpdateInfo;

import java.util.List;

/**
 * Streams trade margin updates and keeps the latest value per order in a cache.
 */
public class TradeMarginStreamer extends BaseSingleSubscriptionStreamer {

    protected static final String TAG = "TradeMarginStreamer";

    /**
     * Field names requested for each update; parse reads all fifteen by these exact names, so
     * adding, removing or renaming one here needs the same change there.
     */
    private static final String[] SCHEMA = new String[] { "ClientAccountId", "DirectionId", "MarginRequirementConverted",
            "MarginRequirementConvertedCurrencyId", "MarginRequirementConvertedCurrencyISOCode", "MarketId",
            "MarketTypeId", "Multiplier", "OrderId", "OTEConverted", "OTEConvertedCurrencyId",
            "OTEConvertedCurrencyISOCode", "PriceCalculatedAt", "PriceTakenAt", "Quantity" };

    /**
     * Used both as the adapter name and as the only subscribed item.
     */
    private static final String ADAPTER_DATA = "TRADEMARGIN"; // Adapter that is used
    private static final String SUBSCRIPTION_MODE = "RAW";
    /**
     * With no snapshot requested, values that arrived before a subscription are reachable only
     * through the cache.
     */
    private static final boolean SNAPSHOT_NEED = false;

    private static final String[] ITEMS = { ADAPTER_DATA };

    /**
     * Written by the stream callback and read in full by the getters and requestCachedValues; keys
     * are each update's OrderId.
     */
    private final StreamingCache<Integer, TradeMarginDTO> streamingCache;

    public TradeMarginStreamer() {
        streamingCache = new StreamingCache<Integer, TradeMarginDTO>();
    }

    public List<TradeMarginDTO> getMarginFromCache() {
        return streamingCache.getAll();
    }

    /**
     * Sends the cached margins as one list before subscribing, and only when there is at least
     * one; with a non-empty cache this needs a listener already set.
     */
    public void subscribeToTradeMargin() {
        List<TradeMarginDTO> tradeMargins = getMarginFromCache();
        if (tradeMargins.size() > 0 ) {
            getListener().updateTradeMargin(tradeMargins);
        }
        doSubscribeAll();
    }

    @Override
    protected void doSubscribeAll() {
        TradeMarginSubscribeRequest request = new TradeMarginSubscribeRequest();
        request.setClearable(false);
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean forgetSubscriptions) {
        TradeMarginUnsubscribeRequest request = new TradeMarginUnsubscribeRequest();
        processor.processRequest(request);
    }

    @Override
    protected String[] getItems() {
        return ITEMS;
    }

    @Override
    protected String[] getSchema() {
        return SCHEMA;
    }

    public void setListener(TradeMarginListener listener) {
        this.listener = listener;
    }

    public TradeMarginListener getListener() {
        // The inherited listener field is cast back; setListener here stores only
        // TradeMarginListener values.
        return (TradeMarginListener) listener;
    }

    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener() {

            @Override
            public void onUpdateReceived(UpdateInfo updateInfo) {
                // A new bean per update, so objects already handed to the listener or cached are
                // not changed by later updates.
                TradeMarginDTO bean = new TradeMarginDTO();
                parse(bean, updateInfo);
                // The listener, if set, is notified before the cache is updated.
                TradeMarginListener marginListener = getListener();
                if (marginListener != null) {
                    marginListener.updateTradeMargin(bean);
                }
                streamingCache.put(bean.getOrderId(), bean);
            }
        };
    }

    /**
     * Copies the fifteen schema fields into the bean, converting numeric ones with
     * Integer.parseInt or Float.parseFloat and keeping the two ISO codes as text; for example
     * Quantity "2.5" becomes 2.5f. A missing or non-numeric value throws, so that update reaches
     * neither the listener nor the cache.
     */
    private void parse(TradeMarginDTO bean, UpdateInfo updateInfo) {
        bean.setClientAccountId(Integer.parseInt(updateInfo.getNewValue("ClientAccountId")));
        bean.setDirectionId(Integer.parseInt(updateInfo.getNewValue("DirectionId")));
        bean.setMarginRequirementConverted(Float.parseFloat(updateInfo.getNewValue("MarginRequirementConverted")));
        bean.setMarginRequirementConvertedCurrencyId(Integer.parseInt(updateInfo.getNewValue("MarginRequirementConvertedCurrencyId")));
        bean.setMarginRequirementConvertedCurrencyISOCode(updateInfo.getNewValue("MarginRequirementConvertedCurrencyISOCode"));
        bean.setMarketId(Integer.parseInt(updateInfo.getNewValue("MarketId")));
        bean.setMarketTypeId(Integer.parseInt(updateInfo.getNewValue("MarketTypeId")));
        bean.setMultiplier(Float.parseFloat(updateInfo.getNewValue("Multiplier")));
        bean.setOrderId(Integer.parseInt(updateInfo.getNewValue("OrderId")));
        bean.setOTEConverted(Float.parseFloat(updateInfo.getNewValue("OTEConverted")));
        bean.setOTEConvertedCurrencyId(Integer.parseInt(updateInfo.getNewValue("OTEConvertedCurrencyId")));
        bean.setOTEConvertedCurrencyISOCode(updateInfo.getNewValue("OTEConvertedCurrencyISOCode"));
        bean.setPriceCalculatedAt(Float.parseFloat(updateInfo.getNewValue("PriceCalculatedAt")));
        bean.setPriceTakenAt(Float.parseFloat(updateInfo.getNewValue("PriceTakenAt")));
        bean.setQuantity(Float.parseFloat(updateInfo.getNewValue("Quantity")));
    }

    public void clearCache() {
        streamingCache.clear();
    }

    /**
     * Requests the cached values
     */
    public void requestCachedValues() {
        // Unlike subscribeToTradeMargin, this sends the list even when the cache is empty, and
        // sends nothing when no listener is set.
        List<TradeMarginDTO> list = streamingCache.getAll();
        TradeMarginListener listener = getListener();
        if (listener != null) {
            listener.updateTradeMargin(list);
        }
    }

    /**
     * Delivers to the given listener instead of the registered one, which must not be null.
     */
    public void requestCachedValues(TradeMarginListener listener) {
        List<TradeMarginDTO> list = streamingCache.getAll();
        listener.updateTradeMargin(list);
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

    private class TradeMarginSubscribeRequest extends BaseSingleSubscriptionStreamer.BaseSubscribeRequest {
    }

    private class TradeMarginUnsubscribeRequest extends BaseSingleSubscriptionStreamer.BaseUnsubscribeRequest {
    }
}
