/*
 * Runs the dealer-quote flow for a trade order. Once showDealerDialogIfNeed sees a pending quote
 * in an order response, it stores the quote id and turns on dealer quote mode. quoteUpdated then
 * reacts to streamed quotes with that id: it refreshes prices, reports a rejection, or shows an
 * accept layout with a countdown that ends in showQuoteExpired. Streamed prices for the market set
 * by setMarketInformation pass through adjustPrice, which records the latest bid, offer and audit
 * id and adds the active quote's adjustments. resumeQuotes registers the streaming listener with
 * the controller and pauseQuotes removes it.
 */
package com.garvatix.ifx.activity.helper;

import android.os.CountDownTimer;
import android.os.Handler;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class QuoteModeHelper {
    protected static final String TAG = "QuoteModeHelper";

    /**
     * Status values compared against the quote status; any status other than pending, accepted or
     * cancelled is treated as a rejection.
     */
    public static final int QUOTE_PENDING_CODE = 1;
    public static final int QUOTE_ACCEPTED_CODE = 2;
    private static final int QUOTE_CANCELLED_CODE = 4;
    private static final int UNDEFINED_QUOTE_ID = -1;
    /**
     * Order-response status reason that, together with a pending quote, makes
     * showDealerDialogIfNeed show the wait dialog.
     */
    public static final int QUOTE_STATUS_REASON = 96;

    private static final long COUNT_INTERVAL = 100;

    private final ThemeLanguageAwareActivity activity;

    private final QuoteModeOutput layoutInterface;
    private final QuotesStreamingListener quotesListener;

    private ApiMarketInformationDTO marketInformation;

    private AcceptQuoteTimer acceptQuoteTimer;

    /**
     * Id of the quote being followed. quoteUpdated acts only on quotes with this id, and the id is
     * reset to UNDEFINED_QUOTE_ID once the quote is accepted, rejected, expired or cancelled.
     */
    private int savedQuoteId;
    /**
     * Latest audit id, bid and offer from a matching streaming price, written by
     * saveStreamingPrice; quoted prices are these values plus the quote's adjustments.
     */
    private String savedAuditId;
    private double savedBid;
    private double savedOffer;

    /**
     * True from a pending quote response until expiry, cancel, error or resume; together with
     * lastQuoteData it makes adjustPrice and refillQuottedPrices apply quote adjustments.
     */
    private boolean dealerQuoteMode;
    /**
     * Mirrors what was last passed to the output's showAcceptQuoteLayout, so a repeated accepted
     * update does not restart the countdown.
     */
    private boolean isAcceptLayoutShown;
    private boolean isCachingEnabled = true;
    private QuoteDTO lastQuoteData;

    /**
     * Quotes for the current market whose id did not match savedQuoteId when they arrived.
     */
    private List<QuoteDTO> cacheQuotes = new ArrayList<QuoteDTO>();

    private Controller getController() {
        return activity != null ? activity.getController() : null;
    }

    public QuoteModeHelper(final ThemeLanguageAwareActivity activity, QuoteModeOutput layoutInterface) {
        this.activity = activity;

        this.layoutInterface = layoutInterface;
        // Forwards streaming callbacks to the activity, which may be null; getHandler then returns
        // null.
        this.quotesListener = new QuotesStreamingListener() {
            @Override
            public void quoteUpdated(QuoteDTO quoteDTO) {
                QuoteModeHelper.this.quoteUpdated(quoteDTO);
            }

            @Override
            public void showLatencyWarning() {
                if (activity != null) activity.showLatencyWarning();
            }

            @Override
            public void onError(Throwable e) {
                if (activity != null) activity.onError(e);
            }

            @Override
            public void logIn(int code, String message) {
                if (activity != null) activity.logIn(code, message);
            }

            @Override
            public void handleException(ApiException e, byte codeType) {
                if (activity != null) activity.handleException(e, codeType);
            }

            @Override
            public Handler getHandler() {
                return activity != null ? activity.getHandler() : null;
            }
        };
    }

    /**
     * Reports progress on each tick as remaining and total milliseconds, and on finish resets
     * quote mode and shows the expired dialog.
     */
    private class AcceptQuoteTimer extends CountDownTimer {
        private final long maxValue;

        public AcceptQuoteTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            maxValue = millisInFuture;
        }

        public void startTimer() {
            start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            layoutInterface.acceptQuoteProgress((int) millisUntilFinished, (int) maxValue);
        }

        @Override
        public void onFinish() {
            showQuoteExpired();
        }
    }

    private boolean isQuoteAccepted(QuoteDTO quoteData) {
        return quoteData.getStatusId() == QUOTE_ACCEPTED_CODE;
    }

    /**
     * Pending (1) and cancelled (4) count as neither accepted nor rejected; e.g. status 3 is a
     * rejection, while status 4 gets only the price refresh in quoteUpdated.
     */
    private boolean isQuoteRejected(QuoteDTO quoteData) {
        return quoteData.getStatusId() != QUOTE_ACCEPTED_CODE
                && quoteData.getStatusId() != QUOTE_PENDING_CODE
                && quoteData.getStatusId() != QUOTE_CANCELLED_CODE;
    }

    /**
     * Returns the saved streaming price plus the quote's adjustment; e.g. a saved offer of 1.2500
     * with an adjust of 0.0004 gives 1.2504.
     */
    private double choosePrice(double newPrice, double savedStreamingPrice, double adjust) {
        return savedStreamingPrice + adjust;
    }

    private void saveQuoteId(ApiTradeOrderResponseDTO tradeOrderResponseDTO) {
        if (tradeOrderResponseDTO.getQuote() != null) {
            savedQuoteId = tradeOrderResponseDTO.getQuote().getQuoteId();
        }
    }

    private void showAcceptQuote(QuoteDTO quoteData) {
        layoutInterface.fillQuottedPrices(choosePrice(quoteData.getOfferPrice(), savedOffer, quoteData.getOfferAdjust()),
                choosePrice(quoteData.getBidPrice(), savedBid, quoteData.getBidAdjust()));
        layoutInterface.refillQuottedOrderRequest(choosePrice(quoteData.getBidPrice(), savedBid, quoteData.getBidAdjust()),
                choosePrice(quoteData.getOfferPrice(), savedOffer, quoteData.getOfferAdjust()), quoteData.getQuoteId(), savedAuditId);

        // The timer is created only on the first accepted update, so later updates only refresh
        // prices.
        if (!isAcceptLayoutShown) {
            showAcceptQuoteLayout(true);

            // Uses the quote's breathing time if positive, else the market default parsed as an
            // integer, which needs marketInformation set; e.g. 0 seconds with a default of "15"
            // gives 15000 ms after the next step.
            int quoteTime = quoteData.getBreathTimeSecs() > 0 ? quoteData.getBreathTimeSecs()
                    : Integer.parseInt(marketInformation.getDefaultQuoteLength());

            quoteTime *= 1000;

            // Cancels any earlier timer so it cannot fire onFinish and expire the new quote.
            stopAcceptQuoteTimer();

            acceptQuoteTimer = new AcceptQuoteTimer(quoteTime, COUNT_INTERVAL);
            acceptQuoteTimer.startTimer();
        }
    }

    private void showQuoteExpired() {
        showAcceptQuoteLayout(false);
        dealerQuoteMode = false;
        lastQuoteData = null;
        savedQuoteId = UNDEFINED_QUOTE_ID;
        layoutInterface.showQuoteExpiredDialog();
    }

    /**
     * Show or hide layout with accept or quote button
     *
     * @param show true: show the layout; false: hide the layout
     */
    private void showAcceptQuoteLayout(boolean show) {
        isAcceptLayoutShown = show;

        layoutInterface.showAcceptQuoteLayout(show);
    }

    /**
     * Clears quote state and UI left from an earlier session before listening again; savedQuoteId
     * is kept.
     */
    public void resumeQuotes() {
        dealerQuoteMode = false;
        lastQuoteData = null;
        layoutInterface.hideToastsAndDialogs();
        showAcceptQuoteLayout(false);
        stopAcceptQuoteTimer();

        Controller controller = getController();
        if (controller != null) {
            controller.setQuotesStreamingListener(quotesListener);
        }
    }

    public void pauseQuotes() {
        Controller controller = getController();
        if (controller != null) {
            controller.setQuotesStreamingListener(null);
        }
    }

    /**
     * Replays cached quotes whose id now equals savedQuoteId, then empties the cache. Caching is
     * off during the loop so quoteUpdated cannot add to the list being iterated, which would throw
     * ConcurrentModificationException.
     */
    public void processingCachedQuotes() {
        isCachingEnabled = false;

        for (QuoteDTO quotes : cacheQuotes) {
            if (quotes.getQuoteId() == savedQuoteId) {
                quoteUpdated(quotes);
            }
        }
        cacheQuotes.clear();

        isCachingEnabled = true;
    }

    public void quoteUpdated(final QuoteDTO quoteData) {
        Log.d(TAG, "Saved QuoteId: " + savedQuoteId +
                "; Quote Updated: " + new Gson().toJson(quoteData));

        // Non-matching quotes are dropped, except same-market ones, which are cached while caching
        // is enabled.
        if (savedQuoteId != quoteData.getQuoteId()) {
            if (isCachingEnabled && marketInformation != null &&
                    marketInformation.getMarketId() == quoteData.getMarketId()) {
                cacheQuotes.add(quoteData);
            }

            return;
        }

        lastQuoteData = quoteData;
        layoutInterface.fillQuottedPrices(choosePrice(quoteData.getOfferPrice(), savedOffer, quoteData.getOfferAdjust()),
                choosePrice(quoteData.getBidPrice(), savedBid, quoteData.getBidAdjust()));

        if (isQuoteRejected(quoteData)) {
            Log.d(TAG, "Quote Rejected");
            savedQuoteId = UNDEFINED_QUOTE_ID;
            // clear dialogs if some of them will be shown from quoteRejected handler
			layoutInterface.hideToastsAndDialogs();
			layoutInterface.quoteRejected(quoteData);
        } else if (isQuoteAccepted(quoteData)) {
            Log.d(TAG, "Quote Accepted");
            savedQuoteId = UNDEFINED_QUOTE_ID;
            // clear dialogs before showing the accept quote layout
            layoutInterface.hideToastsAndDialogs();
            showAcceptQuote(quoteData);
        }
    }

    /**
     * Like cancelQuote, but it also hides toasts and dialogs and keeps the cache.
     */
    public void restoreAfterError() {
        dealerQuoteMode = false;
        lastQuoteData = null;
        layoutInterface.hideToastsAndDialogs();
        savedQuoteId = UNDEFINED_QUOTE_ID;
        showAcceptQuoteLayout(false);
        if (acceptQuoteTimer != null)
            stopAcceptQuoteTimer();
    }

    /**
     * Also empties the cache so stale quotes cannot be replayed by processingCachedQuotes.
     */
    public void cancelQuote() {
        dealerQuoteMode = false;
        lastQuoteData = null;
        savedQuoteId = UNDEFINED_QUOTE_ID;

        cacheQuotes.clear();

        showAcceptQuoteLayout(false);
        if (acceptQuoteTimer != null)
            stopAcceptQuoteTimer();
    }

    public void setMarketInformation(ApiMarketInformationDTO marketInformation) {
        this.marketInformation = marketInformation;
    }

    /**
     * Check the status of response
     *
     * @param response trade order response
     * @return true if the quote wait dialog was shown
     */
    public boolean showDealerDialogIfNeed(ApiTradeOrderResponseDTO response) {
        // A pending quote always turns on dealer mode and saves the id. The wait dialog is shown,
        // and true returned, only when the status reason is also QUOTE_STATUS_REASON, e.g. status
        // 1 with reason 96.
        if (response.getQuote() != null
                && response.getQuote().getStatus() == QuoteModeHelper.QUOTE_PENDING_CODE) {
            dealerQuoteMode = true;
            saveQuoteId(response);
            if (response.getStatusReason() == QuoteModeHelper.QUOTE_STATUS_REASON) {
                layoutInterface.hideToastsAndDialogs();
                layoutInterface.showQuoteWaitDialog();
                return true;
            }
        }

        return false;
    }

    public void stopAcceptQuoteTimer() {
        if (acceptQuoteTimer != null) {
            acceptQuoteTimer.cancel();
        }
    }

    private void saveStreamingPrice(PriceDTO streamingPrice) {
        savedAuditId = streamingPrice.getAuditId();
        savedBid = streamingPrice.getBid();
        savedOffer = streamingPrice.getOffer();
    }


    /**
     * Changes the given PriceDTO in place; prices for other markets, or when no market is set, are
     * left untouched.
     */
    @Deprecated
    public void adjustPrice(PriceDTO streamingPrice) {
        if (marketInformation != null &&
                streamingPrice.getMarketId() == marketInformation.getMarketId()) {

            saveStreamingPrice(streamingPrice);

            if (dealerQuoteMode && lastQuoteData != null) {
                streamingPrice.setBid(choosePrice(lastQuoteData.getBidPrice(),
                        streamingPrice.getBid(), lastQuoteData.getBidAdjust()));
                streamingPrice.setOffer(choosePrice(lastQuoteData.getOfferPrice(),
                        streamingPrice.getOffer(), lastQuoteData.getOfferAdjust()));
            }
        }
    }

    /**
     * Adjusted bid and offer are set on a new StreamingPriceDTO, not on the argument, and the
     * saved prices are taken from it before adjustment; e.g. a bid of 1.1000 with a bid adjust of
     * -0.0002 returns 1.0998. Prices for other markets come back as the same object.
     */
    public StreamingPriceDTO adjustPrice(StreamingPriceDTO streamingPrice) {
        if (marketInformation != null &&
                streamingPrice.getMarketId() == marketInformation.getMarketId()) {

            StreamingPriceDTO copy = new StreamingPriceDTO(streamingPrice);

            saveStreamingPrice(copy);

            if (dealerQuoteMode && lastQuoteData != null) {
                copy.setBid(choosePrice(lastQuoteData.getBidPrice(),
                        copy.getBid(), lastQuoteData.getBidAdjust()));
                copy.setOffer(choosePrice(lastQuoteData.getOfferPrice(),
                        copy.getOffer(), lastQuoteData.getOfferAdjust()));
            }

            return copy;
        }

        return streamingPrice;
    }

    /**
     * Re-sends quoted prices to the output as the saved streaming prices plus the last quote's
     * adjustments; the argument is used only for its market id.
     */
    public void refillQuottedPrices(StreamingPriceDTO streamingPrice) {
        if (marketInformation != null &&
                streamingPrice.getMarketId() == marketInformation.getMarketId() &&
                dealerQuoteMode && lastQuoteData != null) {

            final double adjOffer = choosePrice(savedOffer, savedOffer, lastQuoteData.getOfferAdjust());
            final double adjBid = choosePrice(savedBid, savedBid, lastQuoteData.getBidAdjust());

            layoutInterface.fillQuottedPrices(adjOffer, adjBid);
            layoutInterface.refillQuottedOrderRequest(adjBid, adjOffer, lastQuoteData.getQuoteId(), savedAuditId);
        }
    }

    public interface QuoteModeOutput {
        /**
         * Update quoted prices.
         */
        void fillQuottedPrices(double ask, double bid);

        /**
         * Fill Order Ticket Dialog with quoted prices.
         */
        void refillQuottedOrderRequest(double buyPrice, double sellPrice, int quoteId, String auditId);

        void showAcceptQuoteLayout(boolean visible);

        /**
         * Report remaining time for AcceptQuote button
         */
        void acceptQuoteProgress(int millisUntilFinished, int totalInMillis);

        void showQuoteWaitDialog();

        void quoteRejected(QuoteDTO quoteData);

        void hideToastsAndDialogs();

        void showQuoteExpiredDialog();
    }
}
