/*
 * Fills list-row views for trade history and stop/limit order history from API DTOs, and maps
 * order status ids to labels, which the order renderer also uses. Both renderers look up child
 * views by id inside the given row and format prices, dates and money through Common. They colour
 * the buy/sell badge with up/down colours read from the theme, falling back to colour resources.
 * Several fields are written only when their value is present; otherwise the view is left
 * untouched.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

public class HistoryHelper {

    /**
     * Compared case-sensitively with equals; any other direction, including null, renders as sell
     * with the down colour.
     */
    private static final String BUY = "buy";
    
    public static void renderTradeHistoryBrowseItem(ApiTradeHistoryDTO tradeHistoryDTO, View view) {
        TextView opening_price = (TextView) view.findViewById(R.id.tradeHistoryItemOpeningPrice);
        TextView openCloseLabel = (TextView) view.findViewById(R.id.tradeHistoryItemOpenCloseLabel);
        
        Context context = opening_price.getContext();
        Controller ctrl = Controller.getInstance();
        
        // Resource colours are kept only if the theme lookup below throws.
        int upColor = context.getResources().getColor(R.color.colorChangeUp);
        int downColor = context.getResources().getColor(R.color.colorChangeDown);

        // getting value from theme/attributes
        try {
            final TypedValue value = new TypedValue();
            // One TypedValue is reused: upColor is copied out of value.data before the second
            // lookup overwrites it.
            context.getTheme().resolveAttribute(R.attr.colorChangeUp, value, true);

            upColor = value.data;

            context.getTheme().resolveAttribute(R.attr.colorChangeDown, value, true);

            downColor = value.data;
        } catch (Exception e) {/*Exception if theme isn't set for some reason*/}

        // The second argument is true when a knock-out level is present; Common decides how that
        // changes the price text.
        opening_price.setText(Common.formatHistoryPrice(tradeHistoryDTO.getPrice(), tradeHistoryDTO.getKnockOutLevel() != null));
        
        TextView realisedPnL = (TextView) view.findViewById(R.id.tradeHistoryRealizedPnL);

        // profit, loss and neutral colors from TradeStyledAttrs
        TypedArray attrs = view.getContext().obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        // Indexes into the TradeStyledAttrs array, with black when unset. attrs is recycled right
        // after these three reads and must not be read again.
        int colorProfit = attrs.getColor(35, Color.BLACK);
        int colorLoss = attrs.getColor(32, Color.BLACK);
        int colorNeutral = attrs.getColor(26, Color.BLACK);
        attrs.recycle();

        // A present realised PnL switches the label to closing price and colours the amount by
        // sign: 12.5 uses the profit colour, -3 the loss colour, 0 the neutral colour. Without it
        // the opening-price label is shown and the PnL text is cleared.
        if (tradeHistoryDTO.getRealisedPnl() != null) {
            openCloseLabel.setText(R.string.trade_history_closing_price_colon);
            realisedPnL.setText(Common.formatMoneyWithCurrencyCode(tradeHistoryDTO.getRealisedPnlCurrency(), tradeHistoryDTO.getRealisedPnl()));
            if (tradeHistoryDTO.getRealisedPnl() > 0) {
                realisedPnL.setTextColor(colorProfit);
            } else if (tradeHistoryDTO.getRealisedPnl() < 0) {
                realisedPnL.setTextColor(colorLoss);
            } else {
                realisedPnL.setTextColor(colorNeutral);
            }
        } else {
            openCloseLabel.setText(R.string.opening_price_colon);
            realisedPnL.setText("");
        }

        // Both date fields are written only when the DTO carries a value.
        if (tradeHistoryDTO.getExecutedDateTimeUtc() != null) {
            ((TextView) view.findViewById(R.id.tradeHistoryItemDateExecuted)).setText(Common.formatDateTimeFromJson(tradeHistoryDTO.getExecutedDateTimeUtc(), view.getContext()));
        }
        if (tradeHistoryDTO.getLastChangedDateTimeUtc() != null) {
            ((TextView) view.findViewById(R.id.tradeHistoryItemDateLastChanged)).setText(Common.formatDateTimeFromJson(tradeHistoryDTO.getLastChangedDateTimeUtc(), view.getContext()));
        }
        ((TextView)view.findViewById(R.id.tradeHistoryItemQuantity)).setText(Common.decimalFormat(tradeHistoryDTO.getOriginalQuantity()));

        TextView tradeType = ((TextView) view.findViewById(R.id.tradeHistoryItemTradeType));
        // The same direction test drives both the badge text and its background colour.
        tradeType.setText(BUY.equals(tradeHistoryDTO.getDirection()) ? R.string.buy : R.string.sell);
        tradeType.setBackgroundColor(BUY.equals(tradeHistoryDTO.getDirection()) ? upColor : downColor);

        ((TextView)view.findViewById(R.id.tradeHistoryItemSerialNumberLabel)).setText(R.string.serial_number_colon);
        ((TextView)view.findViewById(R.id.tradeHistoryItemSerialNumber)).setText(String.valueOf(tradeHistoryDTO.getOrderId()));

        // The container is only made visible here, never hidden. The commission is negated for
        // display: 4.2 becomes -4.2 in the client account currency.
        if (ctrl.isCostOfTradeCommissionsEnabled()) {
            view.findViewById(R.id.tradeHistoryItemCommissionContainer).setVisibility(View.VISIBLE);
            TextView commission = (TextView) view.findViewById(R.id.tradeHistoryItemCommission);
            if (tradeHistoryDTO.getCommission() != null) {
                commission.setText(Common.formatMoneyWithCurrencyCode(ctrl.getClientAccountCurrency(), tradeHistoryDTO.getCommission() * -1));
            }
        }

        // Unlike commission, spread cost is shown with its sign unchanged.
        if (ctrl.isCostOfTradeSpreadCostEnabled()) {
            view.findViewById(R.id.tradeHistoryItemSpreadCostContainer).setVisibility(View.VISIBLE);
            TextView spreadCost = (TextView) view.findViewById(R.id.tradeHistoryItemSpreadCost);
            if (tradeHistoryDTO.getSpreadCost() != null) {
                spreadCost.setText(Common.formatMoneyWithCurrencyCode(ctrl.getClientAccountCurrency(), tradeHistoryDTO.getSpreadCost()));
            }
        }
    }

    /**
     * Fills an order-history row; status text comes from getOrderStatusString with the same
     * context.
     */
    public static void renderOrderHistoryBrowseItem(ApiStopLimitOrderHistoryDTO orderHistoryDTO, View view) {
        final TextView trigger_price = (TextView) view.findViewById(R.id.orderHistoryItemTriggerPrice);

        Context context = trigger_price.getContext();

        int upColor = context.getResources().getColor(R.color.colorChangeUp);
        int downColor = context.getResources().getColor(R.color.colorChangeDown);

        // getting value from theme/attributes
        try {
            final TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.colorChangeUp, value, true);

            upColor = value.data;

            context.getTheme().resolveAttribute(R.attr.colorChangeDown, value, true);

            downColor = value.data;
        } catch (Exception e) {
            /*Exception if theme isn't set for some reason*/
        }

        trigger_price.setText(Common.formatHistoryPrice(orderHistoryDTO.getTriggerPrice(), orderHistoryDTO.getKnockOutLevel() != null));
        // The execution price is written only when above 0.0; otherwise the view keeps its
        // existing text.
        if (orderHistoryDTO.getPrice() > 0.0) {
            TextView execution_price = (TextView) view.findViewById(R.id.orderHistoryItemExecutionPrice);
            execution_price.setText(Common.formatHistoryPrice(orderHistoryDTO.getPrice(), orderHistoryDTO.getKnockOutLevel() != null));
        }

        if (orderHistoryDTO.getCreatedDateTimeUtc() != null) {
            ((TextView) view.findViewById(R.id.orderHistoryItemDatePlaced)).setText(Common.formatDateTime(orderHistoryDTO.getCreatedDateTimeUtc(), view.getContext()));
        }
        if (orderHistoryDTO.getLastChangedDateTimeUtc() != null) {
            ((TextView) view.findViewById(R.id.orderHistoryItemDateClosed)).setText(Common.formatDateTime(orderHistoryDTO.getLastChangedDateTimeUtc(), view.getContext()));
        }
        TextView tvGoodUntil = (TextView) view.findViewById(R.id.orderHistoryItemGoodUntil);
        // Ids 1, 2 and 3 select the history_gtt, history_gtc and history_gfd labels; any other id
        // leaves the text as it was.
        switch (orderHistoryDTO.getOrderApplicabilityId()) {
            case 1:
                tvGoodUntil.setText(R.string.history_gtt);
                break;
            case 2:
                tvGoodUntil.setText(R.string.history_gtc);
                break;
            case 3:
                tvGoodUntil.setText(R.string.history_gfd);
                break;
        }
        ((TextView)view.findViewById(R.id.orderHistoryItemQuantity)).setText(Common.decimalFormat(orderHistoryDTO.getOriginalQuantity()));

        TextView tradeType = ((TextView) view.findViewById(R.id.orderHistoryItemTradeType));
        tradeType.setText(BUY.equals(orderHistoryDTO.getDirection()) ? R.string.buy : R.string.sell);
        tradeType.setBackgroundColor(BUY.equals(orderHistoryDTO.getDirection()) ? upColor : downColor);
        
        // Only a typeId equal to Common.STOP shows the stop label; every other value shows limit.
        int typeId = orderHistoryDTO.getTypeId();

        ((TextView)view.findViewById(R.id.orderHistoryItemOrderType))
                .setText(ResourceUtils.format(view.getContext(), typeId == Common.STOP? R.string.stop : R.string.limit));

        ((TextView)view.findViewById(R.id.orderHistoryItemSerialNumberLabel)).setText(R.string.order_serial_number_colon);
        ((TextView)view.findViewById(R.id.orderHistoryItemSerialNumber)).setText(String.valueOf(orderHistoryDTO.getOrderId()));

        // The section is hidden for single-product accounts, but the product text below is still
        // set.
        if (!Controller.getInstance().isMultipleProducts()) {
            view.findViewById(R.id.product_type_section).setVisibility(View.GONE);
        }
        // Only the exact strings "CFD" and "Spread Betting" map to labels; any other account type,
        // including null, shows "?".
        String accountType = Controller.getInstance().getTradingAccountTypeById(orderHistoryDTO.getTradingAccountId());
        TextView productType = (TextView) view.findViewById(R.id.orderHistoryItemProduct);
        if ("CFD".equals(accountType)) {
            productType.setText(R.string.cfd);
        } else if ("Spread Betting".equals(accountType)){
            productType.setText(R.string.spread_bet);
        } else {
            productType.setText("?");
        }
        ((TextView)view.findViewById(R.id.orderHistoryItemStatus)).setText(getOrderStatusString(view.getContext(), orderHistoryDTO));
    }

    /**
     * Ids 2, 3, 4, 5, 9 and 10 map to localized labels; any other id yields an empty string.
     */
    public static String getOrderStatusString(Context context, ApiStopLimitOrderHistoryDTO order) {
        String statusString = "";
        switch (order.getStatusId()) {
            case 2:
                statusString = ResourceUtils.format(context, R.string.order_status_accepted);
                break;
            case 3:
                statusString = ResourceUtils.format(context, R.string.order_status_open);
                break;
            case 4:
                statusString = ResourceUtils.format(context, R.string.cancelled);
                break;
            case 5:
                statusString = ResourceUtils.format(context, R.string.order_status_rejected);
                break;
            case 9:
                statusString = ResourceUtils.format(context, R.string.closed);
                break;
            case 10:
                statusString = ResourceUtils.format(context, R.string.order_status_redcard);
                break;
        }
        return statusString;
    }

}
