/*
 * Streams per-trading-account margin figures and keeps the most recent summary for each account id
 * so that it can be replayed. The constructor replaces the inherited table settings; setListener
 * and swapCache replay the stored summaries to the current listener; each stream update is parsed
 * by field name, sent to the listener and then stored. clearCache empties both the inherited cache
 * and this map.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ifx.bean.TradeAccountMarginDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.lightstreamer.ls_client.UpdateInfo;

import java.util.concurrent.ConcurrentHashMap;

public class TradeAccountsStreamer extends AccountStreamer 
{
    /**
     * Keyed by trading account id, so a newer update for the same id replaces the older one; being
     * concurrent, swapCache can iterate it while updates are stored, and that iteration may or may
     * not include them.
     */
    final ConcurrentHashMap<Integer, TradeAccountMarginDTO> lastAccountsBean = new ConcurrentHashMap<Integer, TradeAccountMarginDTO>(5);
    
    public TradeAccountsStreamer()
    {
        // Ten separate field names, which the update handler reads by name, so their order here
        // does not affect parsing.
        SCHEMA = new String[] { "Cash", "Margin", "MarginIndicator", "NetEquity", "OpenTradeEquity", "TradeableFunds", "TradingResource", "TotalMarginRequirement", "CurrencyId", "TradingAccountId" };
        ADAPTER_DATA = "TRADINGACCOUNTMARGIN";
        SUBSCRIPTION_MODE = "RAW";
        SNAPSHOT_NEED = false;
        ITEMS = new String[] { "TRADINGACCOUNTMARGIN" };
    }
    
    @Override
    public void subscribeToAccount()
    {
        doSubscribeAll();
    }
    
    @Override
    public void setListener(AccountSummaryListener listener) 
    {
        this.listener = listener;
        // A newly set listener immediately receives every stored summary.
        swapCache();
    }
    
    @Override
    public void clearCache() 
    {
        super.clearCache();
        lastAccountsBean.clear();
    }

    /**
     * Sends a summary with trading account id -1 and every other field at its default; no stored
     * summary is changed.
     */
    public void resetStreaming()
    {      
        AccountSummaryListener listener = getListener();
        if (listener != null) 
        {
            TradeAccountMarginDTO reset = new TradeAccountMarginDTO();
            reset.setTradingAccountId(-1);
            listener.updateAccountSummary(reset);
        }
    }
    
    public void swapCache()
    {      
        AccountSummaryListener listener = getListener();
        if (listener != null) 
        {
            // Replay follows the map's iteration order, not the order in which updates arrived.
            for(TradeAccountMarginDTO dto : lastAccountsBean.values())
            {
                listener.updateAccountSummary(dto);
            }
        }
    }
    
    @Override
    protected StreamListener createStreamListener() 
    {
        return new StreamListener() 
        {
            @Override
            public void onUpdateReceived(UpdateInfo updateInfo)  
            {
                TradeAccountMarginDTO accountSummary = new TradeAccountMarginDTO();
                // A missing or non-numeric field throws here, before the listener is called or the
                // map is updated.
                accountSummary.setCash(Double.parseDouble(updateInfo.getNewValue("Cash")));
                accountSummary.setMargin(Double.parseDouble(updateInfo.getNewValue("Margin")));
                accountSummary.setMarginIndicator(Double.parseDouble(updateInfo.getNewValue("MarginIndicator")));
                accountSummary.setNetEquity(Double.parseDouble(updateInfo.getNewValue("NetEquity")));
                accountSummary.setTradingResource(Double.parseDouble(updateInfo.getNewValue("TradingResource")));
                accountSummary.setOpenTradeEquity(Double.parseDouble(updateInfo.getNewValue("OpenTradeEquity")));
                accountSummary.setTradeableFunds(Double.parseDouble(updateInfo.getNewValue("TradeableFunds")));
                accountSummary.setTotalMarginRequirement(Double.parseDouble(updateInfo.getNewValue("TotalMarginRequirement")));
                accountSummary.setCurrencyId(Integer.parseInt(updateInfo.getNewValue("CurrencyId")));
                accountSummary.setTradingAccountId(Integer.parseInt(updateInfo.getNewValue("TradingAccountId")));
                // The listener, if set, is notified before the summary is stored.
                AccountSummaryListener listener = getListener();
                if (listener != null)
                {
                    listener.updateAccountSummary(accountSummary);
                }
                // Because this runs after notification, a listener call that throws leaves the map
                // without this update.
                lastAccountsBean.put(accountSummary.getTradingAccountId(), accountSummary);
            }
        };
    }
}
