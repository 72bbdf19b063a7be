/*
 * Closes every open position of the current account by sending one opposite-direction order per
 * group of positions that share a market, direction and knockout level. On resume the dialog asks
 * for open positions. It then builds the close items, requests their market information and starts
 * streaming their prices. Once each item's market has a price and market information has arrived,
 * the superclass processing starts and calls processItem for each item. Order responses, dealer
 * quotes and user choices in the quote dialogs then mark the item and its whole group done or
 * failed.
 */
package com.garvatix.ifx.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.LookupsHelper;
import com.garvatix.ifx.activity.helper.QuoteModeHelper;
import com.garvatix.ifx.activity.helper.TradeDialogBuilder;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.markets.MarketHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class CloseAllPositionsDialog extends CloseAllDialog implements OpenPositionsListener, MarketStreamingListener, QuoteModeHelper.QuoteModeOutput {
    public static final String TAG = CloseAllPositionsDialog.class.getSimpleName();
    /**
     * Latest streamed price per market id. An incoming price replaces the earlier one for the same
     * market, and processItem copies from it the audit id, bid and offer for the close order.
     */
    private final SparseArray<PriceDTO> prices = new SparseArray<>();
    /**
     * Set back to true each time positions are rebuilt, so that the next price to complete the set
     * starts processing again; it is cleared as soon as processing starts, so startProcessing runs
     * once per rebuild.
     */
    private boolean waitingForPrices = true;
    private TextView closeBuyTextView;
    private TextView closeSellTextView;
    /**
     * Request for the item being processed. The accept-quote button resends it after
     * refillQuottedOrderRequest has put the dealer's quoted prices into it, so it must stay the
     * same object for the whole life of that item.
     */
    private NewTradeOrderRequestDTO orderRequest;
    private ProgressBar progressBar;
    private Button acceptQuote;
    private TextView quoteExpiresTimeView;
    private AlertDialog dealerDialog;
    /**
     * A new helper is made for each processed item; it may be null before the first item, which is
     * why most callers check it.
     */
    private QuoteModeHelper quoteHelper;
    private LookupsHelper lookupHelper;

    @Override
    public void orderResponse(ApiTradeOrderResponseDTO response) {
        // The response counts as an error only if it fails both the standard and the DMA success
        // check.
        boolean error = !Common.isTradeSuccessful(response) && !Common.isDmaTradeSuccessful(response);

        // With no current item the id is -1; processRelatedOrdersStatus then marks nothing,
        // because it also needs a non-null current item.
        int orderId = currentProcessingItem == null ? -1 : currentProcessingItem.id;

        if (error) {
            // If the helper turns the failure into a dealer quote, the item is neither done nor
            // failed yet; it waits for the quote callbacks or the user's choice.
            if (quoteHelper.showDealerDialogIfNeed(response)) {
                quoteHelper.processingCachedQuotes();
            } else {
                processErrorOrder(orderId);
            }
        } else {
            processDoneOrder(orderId);
        }
    }

    @Override
    protected void processItem(CloseItem item) {
        // Null when no price has streamed for this market; the request is then sent without audit
        // id, bid or offer.
        PriceDTO priceDTO = prices.get(item.item.getMarketId());

        orderRequest = new NewTradeOrderRequestDTO();

        ApiTradeOrderDTO order = (ApiTradeOrderDTO) item.item;
        // The previous item's helper is paused and its quote cancelled before being replaced by a
        // fresh helper for this item.
        if(quoteHelper!=null) {
            quoteHelper.pauseQuotes();
            quoteHelper.cancelQuote();
        }

        quoteHelper = new QuoteModeHelper(getOurActivity(), this);
        quoteHelper.resumeQuotes();

        quoteHelper.setMarketInformation(infos.get(item.item.getMarketId()));
        // Re-enabled for each item because the accept button disables itself when tapped.
        acceptQuote.setEnabled(true);


        if (priceDTO != null) {
            quoteHelper.adjustPrice(priceDTO);
            orderRequest.setAuditId(priceDTO.getAuditId());
            orderRequest.setBidPrice(priceDTO.getBid());
            orderRequest.setOfferPrice(priceDTO.getOffer());
        }

        // A position is closed by trading in the opposite direction
        orderRequest.setDirection("buy".equals(order.getDirection()) ? "sell" : "buy");
        orderRequest.setMarketId(order.getMarketId());
        // Quantity is the sum of the group and close lists every order id in it, so one request
        // closes the whole group. For example, buy positions of 2 and 3 in one market without a
        // knockout level are closed by one sell of 5 that names both orders.
        orderRequest.setQuantity(item.relatedOrderQuantitySum);
        orderRequest.setTradingAccountId(order.getTradingAccountId());
        orderRequest.setIfDone(null);
        orderRequest.setClose(item.relatedOrderIds);
        // Reads the origin that onResume set on the controller before super.onResume.
        orderRequest.setOrigin(Controller.getInstance().getOrigin(false));

        // Price tolerance is set only for non-DMA markets.
        if (!item.isDmaMarket)
            orderRequest.setPriceTolerance(item.priceTolerance);

        Controller.getInstance().requestNewTradeOrder(orderRequest, item.isDmaMarket, this);
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] positions) {
        // Items are rebuilt from scratch on every positions update and keyed by order id, so a
        // position that has closed meanwhile drops out.
        items.clear();

        for (ApiTradeOrderDTO position : positions) {
            CloseItem item = new CloseItem();
            item.id = position.getOrderId();
            ApiMarketInformationDTO info = MarketHelper.INSTANCE.getCachedMarketInfo(position.getMarketId());
            if (info != null) {
                item.name = info.getName();
            }
            item.knockoutLevel = KnockoutUtil.INSTANCE.getKOLevel(position);
            item.item = position;
            // Members of a group share the arrays computed for the first member, because both
            // helpers look for an earlier item with the same key first. With positions A (buy,
            // market 1, 2), B (buy, market 1, 3) and C (sell, market 1, 1), A and B both get ids
            // [A, B] and sum 5, and C gets [C] and 1.
            item.relatedOrderIds = getSameMarketDirectionOrderIds(position, positions, item.knockoutLevel);
            item.relatedOrderQuantitySum = getRelatedOrdersQuantitySum(position, positions, item.knockoutLevel);
            items.put(item.id, item);
        }

        int[] marketIds = getMarketIds();
        // marketUpdated also requires market information to be present, so processing waits for
        // both the streamed prices and the information requested here.
        waitingForPrices = true;
        final Controller controller = Controller.getInstance();
        MarketHelper.INSTANCE.requestCloseAllMarketsInfo(marketIds, this);
        controller.streamMarket(marketIds, true);
        notifyInvalidateData();
        // Hides the indicator that requestPositions showed.
        setLoadingIndicatorVisible(false);
    }

    @Override
    void processDoneOrder(int id) {
        // Done marks the group with status 2 and errors with status 3 before the superclass
        // handles the item itself.
        processRelatedOrdersStatus(id, 2);
        super.processDoneOrder(id);
    }

    @Override
    void processErrorOrder(int id) {
        processRelatedOrdersStatus(id, 3);
        super.processErrorOrder(id);
    }

    /**
     * Uses the same grouping rule as the related-order helpers. When the current item has a
     * knockout level, only items with an equal level are marked; without one, every item in the
     * same market and direction is marked. It acts only if id is the current item's id.
     */
    private void processRelatedOrdersStatus(int id, int status) {
        if (currentProcessingItem != null && currentProcessingItem.id == id) {
            for (int i = 0; i < items.size(); i++) {
                CloseAllDialog.CloseItem item = items.valueAt(i);
                if (currentProcessingItem.item.getMarketId() == item.item.getMarketId()
                        && currentProcessingItem.item.getDirection().equals(item.item.getDirection())) {
                    if (currentProcessingItem.knockoutLevel != null) {
                        if (item.knockoutLevel != null && currentProcessingItem.knockoutLevel.equals(item.knockoutLevel)) {
                            item.status = status;
                        }
                    } else {
                        item.status = status;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.closing_all_positions);

        acceptQuote = ((Button) view.findViewById(R.id.acceptQuote));

        acceptQuote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so that a second tap cannot resend the request; processItem
                // enables it again for the next item.
                acceptQuote.setEnabled(false);
                quoteHelper.stopAcceptQuoteTimer();
                Controller.getInstance().requestNewTradeOrder(orderRequest, currentProcessingItem.isDmaMarket, CloseAllPositionsDialog.this);
            }
        });

        ((Button) view.findViewById(R.id.cancelQuote)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptQuote.setEnabled(false);
                quoteHelper.cancelQuote();
                showAcceptQuoteLayout(false);
                // Cancelling a quote counts the current item, and through it the whole group, as
                // failed.
                processErrorOrder(currentProcessingItem.id);
            }
        });

        closeSellTextView = ((TextView) view.findViewById(R.id.positionCloseSellPriceTextView));
        closeBuyTextView = ((TextView) view.findViewById(R.id.positionCloseBuyPriceTextView));
        progressBar = ((ProgressBar) view.findViewById(R.id.acceptProgressBar));
        quoteExpiresTimeView = ((TextView) view.findViewById(R.id.quote_expires_time));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The quote accept and cancel controls stay hidden until the quote helper asks to show
        // them.
        showAcceptQuoteLayout(false);
    }

    @Override
    public void onResume() {
        Controller controller = Controller.getInstance();
        // Set before super.onResume and before any order is built, since processItem reads the
        // origin when each request is created.
        controller.setOrigin("origin322");
        super.onResume();

        // Any helper left from an earlier resume is dismissed before a new one replaces it.
        if(lookupHelper!=null)
            lookupHelper.dismiss();
        lookupHelper = new LookupsHelper(getOurActivity());


        controller.addMarketStreamingListener(this);
        controller.addOpenPositionsListener(this);
        // Positions are requested again on every resume, which rebuilds the items through
        // updateOpenPositions.
        requestPositions(getOurActivity().getSessionSettings().getCurrentAccountId());
        if(quoteHelper!=null)
            quoteHelper.resumeQuotes();
    }


    @Override
    public void onPause() {
        // Mirrors onResume: the listeners are removed and quote timing paused, and onResume
        // resumes the helper if it still exists.
        super.onPause();

        if(lookupHelper!=null)
            lookupHelper.dismiss();
        Controller controller = Controller.getInstance();
        controller.removeOpenPositionsListener(this);
        controller.removeMarketStreamingListener(this);

        if(quoteHelper!=null)
            quoteHelper.pauseQuotes();
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.screen_close_all_positions;
    }

    private void requestPositions(String activeAccountId) {
        setLoadingIndicatorVisible(true);
        Controller controller = Controller.getInstance();
        controller.requestOpenPositions(activeAccountId, this);
    }

    @Override
    public void orderUpdated(OrderDTO bean, DmaOrderDTO dmaBean) {
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO position) {
    }

    @Override
    public void marketUpdated(StreamingPriceDTO bean) {
        // The helper is given the bean before the null check, so it also receives null values.
        if(quoteHelper!=null)
            quoteHelper.adjustPrice(bean);
        if (bean == null)
            return;

        prices.put(bean.getMarketId(), bean);

        // allMarketsLoaded is true for an empty item list, so the infos check is what keeps
        // processing from starting with no market information.
        if (waitingForPrices && allMarketsLoaded() && infos.size() > 0) {
            waitingForPrices = false;
            startProcessing();
        }
        // Runs after the item's price is stored, so the quoted prices are refilled from the latest
        // update.
        if(quoteHelper!=null)
            quoteHelper.refillQuottedPrices(bean);
    }

    /**
     * True only when every item's market id has a stored price; an empty item list also returns
     * true.
     */
    private boolean allMarketsLoaded() {
        for (int i = 0; i < items.size(); i++) {
            int id = items.valueAt(i).item.getMarketId();
            if (prices.indexOfKey(id) < 0)
                return false;
        }

        return true;
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> bean) {
        for (StreamingPriceDTO streamingPriceDTO : bean) {
            marketUpdated(streamingPriceDTO);
        }
    }

    @Override
    protected String getFailedMessage() {
        // The count shown is total minus successful items: with 5 items of which 3 succeeded, the
        // message gets "2".
        return String.format(getString(R.string.closed_all_positions_failed), (getCloseItemsTotalCount() - getCloseItemsExecutedSuccessfulCount()) + "");
    }

    @Override
    protected String getSuccessMessage() {
        return getString(R.string.closed_all_positions_successfull);
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] infos) {
        super.updateMarketInformation(infos);
        // Market information can arrive after an item has started, so the current helper is
        // refreshed with its market's entry.
        if(currentProcessingItem!=null && quoteHelper!=null)
        quoteHelper.setMarketInformation(this.infos.get(currentProcessingItem.item.getMarketId()));
    }

    @Override
    public void fillQuottedPrices(double bid,double offer) {
        // Five decimal places is the fallback when the market information is missing or its value
        // does not parse; any exception keeps the default.
        int dp=5;
        try{
            dp = Integer.parseInt(infos.get(currentProcessingItem.item.getMarketId()).getPriceDecimalPlaces());}catch (Exception e){}

        // The bid goes to the close-buy view and the offer to the close-sell view.
        closeBuyTextView.setText(Common.roundPrice(bid, dp));
        closeSellTextView.setText(Common.roundPrice(offer, dp));
    }

    @Override
    public void refillQuottedOrderRequest(final double bid, final double offer, final int quoteId, final String auditId) {
        // Copies the dealer's quote into the pending request, so the next accept sends the quoted
        // prices with the quote id and audit id.
        if (orderRequest != null) {
            orderRequest.setBidPrice(bid);
            orderRequest.setOfferPrice(offer);
            orderRequest.setQuoteId(quoteId + "");
            orderRequest.setAuditId(auditId);
        }
    }

    @Override
    public void showQuoteExpiredDialog() {
        // Does nothing when no request exists or the activity is paused.
        if(orderRequest==null)return;

        if (getOurActivity().isPaused())return;

        // The quote id is cleared so that the expired quote cannot be sent again with the request.
        orderRequest.setQuoteId("");

        new TradeDialogBuilder(getOurActivity())
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(1)
                .setTitle(R.string.error)
                .setMessage(R.string.quote_period_has_expired)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming or cancelling the expiry dialog both fail the current item.
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);

                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);

                        }
                    }
                }).show();
    }

    @Override
    public void showQuoteWaitDialog() {
        // Kept in a field so that hideToastsAndDialogs can dismiss it when the quote flow moves
        // on.
        dealerDialog = new TradeDialogBuilder(getOurActivity())
                .setLayout(R.layout.section_alert_dialog_ok)
                .setDialogReason(2)
                .setTitle(R.string.wait_for_a_quote)
                .setMessage(R.string.your_trade_has_been_sent_to_dealer)
                .setNeutralButtonText(R.string.cancel_trade)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentProcessingItem != null) {
                            // Choosing to cancel the trade, or dismissing the dialog, fails the
                            // current item and then cancels its pending quote.
                            processErrorOrder(currentProcessingItem.id);

                            if (quoteHelper != null) {
                                quoteHelper.cancelQuote();

                            }
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentProcessingItem != null) {
                            processErrorOrder(currentProcessingItem.id);

                            if (quoteHelper != null) {
                                quoteHelper.cancelQuote();

                            }
                        }
                    }
                }).show();
    }

    @Override
    public void quoteRejected(final QuoteDTO data) {
        // The message is built inside one lookup call, and the dialog is shown inside a second
        // call with the same key.
        lookupHelper.runWithLookups(7, new Runnable() {
            @Override
            public void run() {
                String s = null;

                s = Common.quoteErrorMessage(data, ((TradingApplication) CloseAllPositionsDialog.this.getOurActivity().getApplication()).getApplicationLocale());


                final String message = s;
                lookupHelper.runWithLookups(7,new Runnable() {
                    @Override
                    public void run() {
                        new TradeDialogBuilder(getOurActivity())
                                .setLayout(R.layout.section_alert_dialog_ok)
                                .setDialogReason(1)
                                .setTitle(R.string.error)
                                .setMessage(message)
                                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both ways of closing the error dialog restore the quote
                                        // helper first and then fail the current item.
                                        quoteHelper.restoreAfterError();
                                        if (currentProcessingItem != null) {
                                            processErrorOrder(currentProcessingItem.id);

                                        }
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        quoteHelper.restoreAfterError();
                                        if (currentProcessingItem != null) {
                                            processErrorOrder(currentProcessingItem.id);

                                        }
                                    }
                                }).show();
                    }
                });
            }
        });
    }

    @Override
    public void hideToastsAndDialogs() {
        // Only the dealer wait dialog is tracked; the field is cleared so a later call does
        // nothing.
        if (dealerDialog != null && dealerDialog.isShowing()) {
            dealerDialog.dismiss();
            dealerDialog = null;
        }
    }

    @Override
    public void showAcceptQuoteLayout(boolean show) {
        View anchorContainer = getView();
        // The view is null before creation and after destruction, and in that case the call has no
        // effect.
        if (anchorContainer != null) {
            if (show) {
                anchorContainer.findViewById(R.id.acceptQuoteLayout).setVisibility(View.VISIBLE);
            } else {
                anchorContainer.findViewById(R.id.acceptQuoteLayout).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void acceptQuoteProgress(int progress, int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            progressBar.setProgress(progress);
        }
        // The progress value also drives the expiry text shown next to the bar.
        quoteExpiresTimeView.setText(Common.getQuoteExpiresTime(progress));
    }

    /**
     * Returns the summed quantity of orders with the same market, direction and knockout level as
     * orderDTO. An earlier item with the same key is reused. With a null knockout level, any
     * earlier item in that market and direction is reused, and every order there is counted
     * whatever its own level.
     */
    private double getRelatedOrdersQuantitySum(ApiTradeOrderDTO orderDTO, ApiTradeOrderDTO orders[], Double ko) {
        for (int i = 0; i < items.size(); i++) {
            CloseAllDialog.CloseItem item = items.valueAt(i);
            if (orderDTO.getMarketId() == item.item.getMarketId() && item.item.getDirection().equals(orderDTO.getDirection())) {
                if(ko==null) return item.relatedOrderQuantitySum;
                else{
                    if(item.knockoutLevel!=null && item.knockoutLevel.equals(ko))
                        return item.relatedOrderQuantitySum;
                }

            }
        }
        // BigDecimal sums the quantities exactly and is then rounded to five places with HALF_UP;
        // for example 0.1 plus 0.2 gives 0.30000 and returns 0.3, not the double sum
        // 0.30000000000000004.
        BigDecimal bigDecimal = BigDecimal.ZERO;
        for (ApiTradeOrderDTO order : orders) {
            if (order.getMarketId() == orderDTO.getMarketId() && order.getDirection().equals(orderDTO.getDirection())) {
                if(ko!=null){
                    Double k=KnockoutUtil.INSTANCE.getKOLevel(order);
                    if(k!=null && k.equals(ko))
                        bigDecimal = bigDecimal.add(BigDecimal.valueOf(order.getQuantity()));
                }else{
                    bigDecimal = bigDecimal.add(BigDecimal.valueOf(order.getQuantity()));
                }

            }
        }
        bigDecimal = bigDecimal.setScale(5, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * Collects order ids with the same selection rules as getRelatedOrdersQuantitySum, so the ids
     * and the summed quantity always describe the same group.
     */
    private int[] getSameMarketDirectionOrderIds(ApiTradeOrderDTO orderDTO, ApiTradeOrderDTO orders[], Double ko) {
        for (int i = 0; i < items.size(); i++) {
            CloseAllDialog.CloseItem item = items.valueAt(i);
            if (orderDTO.getMarketId() == item.item.getMarketId() && item.item.getDirection().equals(orderDTO.getDirection())) {
                if(ko==null) return item.relatedOrderIds;
                else{
                    if(item.knockoutLevel!=null && item.knockoutLevel.equals(ko))
                        return item.relatedOrderIds;
                }
            }
        }
        List<Integer> ids = new ArrayList<>();
        for (ApiTradeOrderDTO order : orders) {
            if (order.getMarketId() == orderDTO.getMarketId() && order.getDirection().equals(orderDTO.getDirection())) {
                if(ko!=null){
                    Double k=KnockoutUtil.INSTANCE.getKOLevel(order);
                    if(k!=null && k.equals(ko))
                        ids.add(order.getOrderId());
                }else{
                    ids.add(order.getOrderId());
                }
            }
        }

        // The ids keep the order of the positions array, and the boxed list is copied into the int
        // array the close request takes.
        int[] intIds = new int[ids.size()];

        for (int i = 0; i < ids.size(); i++) {
            intIds[i] = ids.get(i);
        }

        return intIds;
    }
}
