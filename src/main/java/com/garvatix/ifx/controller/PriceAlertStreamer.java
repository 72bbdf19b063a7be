/*
 * Subscribes to the price-alert stream and passes each changed alert to one listener. The
 * overrides supply the subscription's adapter name, its single item, the field schema, RAW mode
 * and no snapshot. doSubscribeAll and doUnsubscribeAll send request objects through the inherited
 * processor. The stream listener built by createStreamListener turns each update into a
 * PriceAlertDTO. It forwards the DTO only when it differs from the previous one and then remembers
 * it in lastAlertBean. A listener must be set before updates arrive, because the stream callback
 * calls getListener without checking for null.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.lightstreamer.ls_client.UpdateInfo;

/**
 * 
 * Handle subscriptions to PriceAlerts
 * 
 */
public class PriceAlertStreamer extends BaseSingleSubscriptionStreamer {

    /**
     * Returned by isSnapshot, so the subscription asks only for new events and not for the current
     * state when it starts.
     */
    private static final boolean SNAPSHOT_NEED = false;

    private static final String ADAPTER_DATA = "PRICEALERTS";

    private static final String SUBSCRIPTION_MODE = "RAW";

    private static final String[] SCHEMA = new String[] { "AlertId", "MarketId", "Criterion",
            "Direction", "FillRate", "EmailAddress", "Expiry", "ExpiryDate", "CreateDate",
            "Comment", "NotificationMethod", "MarketName", "ClientAccountId", "TriggeredPrice",
            "TriggeredDate", "AlertState" };

    /**
     * The adapter name doubles as the only subscribed item.
     */
    private static final String[] ITEMS = new String[] { ADAPTER_DATA };

    /**
     * Hold last alert bean here for preventing dublication of PriceAlert
     * updates.
     */
    private PriceAlertDTO lastAlertBean;

    /*
     * service methods below
     */

    public void subscribeToPriceAlerts() {
        doSubscribeAll();
    }

    @Override
    protected void doSubscribeAll() {
        PriceAlertsSubscribeRequest request = new PriceAlertsSubscribeRequest();
        /*
         * Set clearable to false.
         */
        request.setClearable(false);
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean forgetSubscriptions) {
        // The forgetSubscriptions flag does not affect this override; the same unsubscribe request
        // is sent either way.
        PriceAlertsUnsubscribeRequest request = new PriceAlertsUnsubscribeRequest();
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

    public void setListener(PriceAlertStreamingListener listener) {
        this.listener = listener;
    }

    public PriceAlertStreamingListener getListener() {
        // Casts the inherited listener field back, so that field must hold a
        // PriceAlertStreamingListener whenever updates are delivered.
        return (PriceAlertStreamingListener) this.listener;
    }

    private class PriceAlertsSubscribeRequest extends BaseSubscribeRequest {
    }

    private class PriceAlertsUnsubscribeRequest extends BaseUnsubscribeRequest {
    }

    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener() {

            @Override
            public void onUpdateReceived(UpdateInfo updateInfo) {

                PriceAlertDTO bean = PriceAlertDTO.fromUpdateInfo(updateInfo);
                // The first update is always forwarded because lastAlertBean starts null. A later
                // update that is equal under PriceAlertDTO.equals to the one before it is dropped.
                boolean isUpdated = false;
                if (PriceAlertStreamer.this.lastAlertBean != null) {
                    isUpdated = !PriceAlertStreamer.this.lastAlertBean.equals(bean);
                } else {
                    isUpdated = true;
                }
                if (isUpdated) {
                    PriceAlertStreamer.this.getListener().priceAlertUpdated(bean);
                }
                // Stored even when the update was dropped, so the next comparison is always
                // against the most recent update.
                PriceAlertStreamer.this.lastAlertBean = bean;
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
