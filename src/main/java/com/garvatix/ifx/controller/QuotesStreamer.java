/*
 * Streams quote updates over a single Lightstreamer table subscription and turns each update into
 * a QuoteDTO for a QuotesStreamingListener. Subscribing and unsubscribing are not done inline:
 * subscribeToQuotes and doSubscribeAll queue a request object on the inherited processor, while
 * subscribe builds the table from the constants below and registers it with the inherited
 * lsManager. The stream listener from createStreamListener reads fields by their position in
 * SCHEMA, so the schema string and the parse order must change together.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.lightstreamer.ls_client.HandyTableListener;
import com.lightstreamer.ls_client.SimpleTableInfo;
import com.lightstreamer.ls_client.SubscribedTableKey;
import com.lightstreamer.ls_client.UpdateInfo;

import java.util.Arrays;

public class QuotesStreamer extends BaseSingleSubscriptionStreamer
{

    /**
     * Public entry point that delegates to doSubscribeAll, so outside callers reach the same
     * queued request path.
     */
    public void subscribeToQuotes()
    {
        doSubscribeAll();
    }
    
    private static final boolean SNAPSHOT_NEED = false;
    private static final String SUBSCRIPTION_MODE = "RAW";
    private static final String ADAPTER_DATA = "QUOTES";
    /**
     * One string holding all 17 field names separated by spaces; subscribe passes only element 0
     * to SimpleTableInfo, and the update handler reads position 1 as QuoteId through position 17
     * as TradingAccountId.
     */
    private static final String[] SCHEMA = new String[] {
            "QuoteId OrderId MarketId BidPrice BidAdjust OfferPrice OfferAdjust Quantity CurrencyId StatusId TypeId RequestDateTimeUTC ApprovalDateTimeUTC BreathTimeSecs IsOversize ReasonId TradingAccountId" };
    private static final String[] ITEMS = new String[] { "QUOTES" };

    @Override
    protected void doSubscribeAll()
    {
        QuotesSubscribeRequest action = new QuotesSubscribeRequest();
        // The request is flagged as not clearable before it is queued; what that flag changes is
        // decided by the base request and the processor.
        action.setClearable(false);
        processor.processRequest(action);
    }
    
    /**
     * Adds nothing to BaseSubscribeRequest; as a non-static inner class each instance is bound to
     * this streamer.
     */
    private class QuotesSubscribeRequest extends BaseSubscribeRequest
    {
        private QuotesSubscribeRequest()
        {
            super();
        }
    }


    @Override
    protected void doUnsubscribeAll(boolean clearCache)
    {
        QuotesUnsubscribeRequest action = new QuotesUnsubscribeRequest();
        processor.processRequest(action);
    }

    private class QuotesUnsubscribeRequest extends BaseUnsubscribeRequest
    {
        private QuotesUnsubscribeRequest()
        {
            super();
        }
    }


    @Override
    protected String[] getItems()
    {
        return ITEMS;
    }

    @Override
    protected String[] getSchema()
    {
        return SCHEMA;
    }

    public void setListener(QuotesStreamingListener listener)
    {
        this.listener = listener;
    }

    /**
     * Casts the inherited listener field, which setListener fills with a QuotesStreamingListener.
     */
    private QuotesStreamingListener getListener()
    {
        return (QuotesStreamingListener) listener;
    }

    @Override
    protected SubscribedTableKey[] subscribe(HandyTableListener listener)
    {
        return subscribe(getItems(), listener);
    }

    /**
     * Uses only items[0], so each call makes one table and a successful result holds exactly one
     * key. Returns null when either the table cannot be built or subscribeTable throws; the error
     * is logged and not rethrown.
     */
    @Override
    protected SubscribedTableKey[] subscribe(String[] items, HandyTableListener listener)
    {
        SimpleTableInfo table;
        try
        {
            table = new SimpleTableInfo(items[0], getMode(), getSchema()[0], isSnapshot());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception when creating table: " + e.getMessage());
            return null;
        }
        // Routes the table to the QUOTES data adapter.
        table.setDataAdapter(getAdapter());

        SubscribedTableKey[] keys = new SubscribedTableKey[1];

        try
        {
            keys[0] = lsManager.subscribeTable(table, listener, false);
            Log.streaming(TAG, "Subscribed: " + Arrays.toString(keys));
        }
        catch (Exception e)
        {
            // Reset to null so a failed subscription is reported as null rather than as a
            // one-element array holding null.
            keys = null;
            Log.e(TAG, "Exception when subscribing: " + e.getMessage());
        }
        return keys;
    }

    @Override
    protected StreamListener createStreamListener()
    {
        return new StreamListener()
        {
            @Override
            public void onUpdateReceived(UpdateInfo updateInfo)
            {
                // Numeric fields go through parseInt or parseDouble; a missing or non-numeric
                // value throws here, and the listener is not called for that update.
                QuoteDTO quote = new QuoteDTO();
                quote.setQuoteId(Integer.parseInt(updateInfo.getNewValue(1)));
                quote.setOrderId(Integer.parseInt(updateInfo.getNewValue(2)));
                quote.setMarketId(Integer.parseInt(updateInfo.getNewValue(3)));
                quote.setBidPrice(Double.parseDouble(updateInfo.getNewValue(4)));
                quote.setBidAdjust(Double.parseDouble(updateInfo.getNewValue(5)));
                quote.setOfferPrice(Double.parseDouble(updateInfo.getNewValue(6)));
                quote.setOfferAdjust(Double.parseDouble(updateInfo.getNewValue(7)));
                quote.setQuantity(Double.parseDouble(updateInfo.getNewValue(8)));
                quote.setCurrencyId(Integer.parseInt(updateInfo.getNewValue(9)));
                quote.setStatusId(Integer.parseInt(updateInfo.getNewValue(10)));
                quote.setTypeId(Integer.parseInt(updateInfo.getNewValue(11)));
                // Both timestamps are passed on as raw strings, without parsing.
                quote.setRequestDateTimeUTC(updateInfo.getNewValue(12));
                quote.setApprovalDateTimeUTC(updateInfo.getNewValue(13));
                quote.setBreathTimeSecs(Integer.parseInt(updateInfo.getNewValue(14)));
                // Boolean.parseBoolean never throws: anything other than a case-insensitive
                // "true", including null, becomes false.
                quote.setIsOversize(Boolean.parseBoolean(updateInfo.getNewValue(15)));
                quote.setReasonId(Integer.parseInt(updateInfo.getNewValue(16)));
                quote.setTradingAccountId(Integer.parseInt(updateInfo.getNewValue(17)));
                // Called synchronously inside onUpdateReceived, on whatever thread delivers the
                // update.
                getListener().quoteUpdated(quote);
            }
        };
    }

    @Override
    protected String getAdapter()
    {
        return ADAPTER_DATA;
    }

    @Override
    protected String getMode()
    {
        return SUBSCRIPTION_MODE;
    }

    /**
     * False, so the table is created without asking for a snapshot of the current state.
     */
    @Override
    protected boolean isSnapshot()
    {
        return SNAPSHOT_NEED;
    }
}
