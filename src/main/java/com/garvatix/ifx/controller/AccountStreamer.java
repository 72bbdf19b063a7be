/*
 * Streams client account margin figures over a single Lightstreamer subscription and keeps the
 * latest result as a cached summary. Subscribe and unsubscribe are wrapped as requests handed to
 * the inherited processor, and their run methods in BaseSingleSubscriptionStreamer create the
 * stream listener and store the subscription key. Each stream update is parsed into a new DTO,
 * pushed to the current listener and then cached. A REST response can seed the cache only while it
 * is empty. A listener attached later gets the cached summary at once, and clearCache empties it
 * so the next seed or update starts fresh.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.lightstreamer.ls_client.UpdateInfo;

class AccountStreamer extends BaseSingleSubscriptionStreamer {

    /**
     * onUpdateReceived reads exactly these field names back, so the two must stay in step.
     */
    String[] SCHEMA = new String[] { "Cash", "Margin", "MarginIndicator", "NetEquity",
        "OpenTradeEquity", "TradeableFunds", "PendingFunds", "TradingResource",
        "TotalMarginRequirement", "CurrencyId", "CurrencyISO"
    };
    String ADAPTER_DATA = "CLIENTACCOUNTMARGIN";
    String[] ITEMS = new String[] { "CLIENTACCOUNTMARGIN" };
    /**
     * With snapshot on and MERGE mode, the server first sends the current values of the one item
     * and then merges changes into it.
     */
    static boolean SNAPSHOT_NEED = true;
    static String SUBSCRIPTION_MODE = "MERGE";

    private ClientAccountMarginDTO lastAccountSummary;

    public void subscribeToAccount() {
        doSubscribeAll();
    }

    @Override
    protected void doSubscribeAll() {
        AccountSubscribeRequest request = new AccountSubscribeRequest();
        // The request is marked not clearable, unlike the BaseRequest default of true.
        request.setClearable(false);
        processor.processRequest(request);
    }

    @Override
    protected void doUnsubscribeAll(boolean clearSubscriptions) {
        processor.processRequest(new AccountUnsubscribeRequest());
    }

    @Override
    protected String[] getItems() {
        return ITEMS;
    }

    @Override
    protected String getMode() {
        return SUBSCRIPTION_MODE;
    }

    @Override
    protected String[] getSchema() {
        return SCHEMA;
    }

    @Override
    protected boolean isSnapshot() {
        return SNAPSHOT_NEED;
    }

    @Override
    protected String getAdapter() {
        return ADAPTER_DATA;
    }

    public void setListener(AccountSummaryListener listener) {
        this.listener = listener;
        // Replay the cached summary to the newly attached listener
        if (lastAccountSummary != null && listener != null) {
            listener.updateAccountSummary(lastAccountSummary);
        }
    }

    /**
     * Casts the inherited listener field, which setListener fills.
     */
    AccountSummaryListener getListener() {
        return (AccountSummaryListener) listener;
    }

    @Override
    protected StreamListener createStreamListener() {
        return new StreamListener() {
            @Override
            public void onUpdateReceived(UpdateInfo update) {
                // Every schema field is copied from a stream update.
                // A missing or non-numeric value makes parseDouble throw, and that
                // update is then neither delivered nor cached.
                ClientAccountMarginDTO dto = new ClientAccountMarginDTO();
                dto.setCash(Double.parseDouble(update.getNewValue("Cash")));
                dto.setMargin(Double.parseDouble(update.getNewValue("Margin")));
                dto.setMarginIndicator(Double.parseDouble(update.getNewValue("MarginIndicator")));
                dto.setNetEquity(Double.parseDouble(update.getNewValue("NetEquity")));
                dto.setTradingResource(Double.parseDouble(update.getNewValue("TradingResource")));
                dto.setOpenTradeEquity(Double.parseDouble(update.getNewValue("OpenTradeEquity")));
                dto.setTradeableFunds(Double.parseDouble(update.getNewValue("TradeableFunds")));
                dto.setPendingFunds(Double.parseDouble(update.getNewValue("PendingFunds")));
                dto.setTotalMarginRequirement(Double.parseDouble(update.getNewValue("TotalMarginRequirement")));
                dto.setCurrencyId(Integer.parseInt(update.getNewValue("CurrencyId")));
                dto.setCurrencyISO(update.getNewValue("CurrencyISO"));
                // The listener is read at delivery time, so one set mid-stream gets the next
                // update. Because the listener is notified before caching, a listener that throws
                // leaves the previous summary cached.
                AccountSummaryListener listener = getListener();
                if (listener != null) {
                    listener.updateAccountSummary(dto);
                }
                lastAccountSummary = dto;
            }
        };
    }

    /**
     * Returns the one cached summary for any argument. It is null before the first update or seed
     * and after clearCache.
     */
    public ClientAccountMarginDTO getAccountSummary(String tradinAccauntId) {
        return lastAccountSummary;
    }

    /**
     * Seeds the cache from a REST margin response only while nothing is cached, so it never
     * overwrites a stream value. A null response or a filled cache does nothing.
     */
    public void updateClientAccountMargin(ApiClientAccountMarginResponseDTO response) {
        if (lastAccountSummary == null && response != null) {
            ClientAccountMarginDTO dto = new ClientAccountMarginDTO();
            dto.setCash(response.getCash());
            dto.setMargin(response.getMargin());
            dto.setMarginIndicator(response.getMarginIndicator());
            dto.setTradingResource(response.getTradingResource());
            dto.setOpenTradeEquity(response.getOpenTradeEquity());
            dto.setNetEquity(response.getNetEquity());
            dto.setTradeableFunds(response.getTradeableFunds());
            dto.setPendingFunds(response.getPendingFunds());
            dto.setTotalMarginRequirement(response.getTotalMarginRequirement());
            dto.setCurrencyId(response.getCurrencyId());
            dto.setCurrencyISO(response.getCurrencyIsoCode());
            AccountSummaryListener listener = getListener();
            if (listener != null) {
                listener.updateAccountSummary(dto);
            }
            lastAccountSummary = dto;
        }
    }

    public void clearCache() {
        lastAccountSummary = null;
    }

    /**
     * These empty subclasses only bind the base run methods to this streamer.
     */
    private class AccountUnsubscribeRequest extends BaseUnsubscribeRequest {
    }

    private class AccountSubscribeRequest extends BaseSubscribeRequest {
    }
}
