/*
 * Shows a pending order on the chart and builds its text summary and action dialog. toString
 * labels the order as entry, stop, trailing or limit, with its side, quantity, trigger price and
 * any attached orders. showActionDialog shows that text with amend and delete buttons. Amend picks
 * an order screen from the parent order, found through the parent window as an IOrderManager.
 * Delete asks for confirmation before sending a delete request through the Controller.
 */
package com.garvatix.chart.objects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garvatix.chart.IChartWindow;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ModifyStopOrLimitOrderActivity;
import com.garvatix.ifx.activity.OrderActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;

/**
 * Represents active order object on chart
 */
public class OrderChartObject extends ActiveOrderChartObject {

    /**
     * Creates new order chart object
     *
     * @param parentWindow parent chart window
     * @param objectName   name
     */
    public OrderChartObject(IChartWindow parentWindow, String objectName, String caption, double price) {
        super(parentWindow, objectName, caption, price);
    }

    public int getParentOrderId() {
        // Returns -1 for a missing order or a disposed object. Otherwise the parent id string is
        // parsed. When that string is empty or not a number, the order's own id is returned, so an
        // entry order resolves to itself.
        if (getOrder() == null || isDisposed()) {
            return -1;
        }
        ApiStopLimitOrderDTO orderDTO = (ApiStopLimitOrderDTO) getOrder();
        int parentOrderId = orderDTO.getOrderId();
        if (!TextUtils.isEmpty(orderDTO.getParentOrderId())) {
            try {
                parentOrderId = Integer.parseInt(orderDTO.getParentOrderId());
            } catch (NumberFormatException nfe) {
            }
        }

        return parentOrderId;
    }

    @Override
    protected void setOrder(ApiOrderDTO order) {
        super.setOrder(order);

        // Set after super.setOrder, so type 2 orders get this fixed marker colour on top of
        // whatever the base applied.
        if (this.getType() == 2) {
            priceMarkerPaint.setColor(Color.rgb(204, 153, 0));
        }
    }

    @Override
    public String toString() {
        if (isDisposed()) {
            return "";
        }
        ApiStopLimitOrderDTO orderDTO = (ApiStopLimitOrderDTO) getOrder();

        StringBuilder text = new StringBuilder();

        // Five decimal places are used unless market info supplies a count that parses.
        int pricePrecision = 5;
        if (marketInfo != null) {
            try {
                pricePrecision = Integer.parseInt(marketInfo.getPriceDecimalPlaces());
            } catch (NumberFormatException nfe) {
            }
        }

        // First line
        if (TextUtils.isEmpty(orderDTO.getParentOrderId())) {
            text.append(getStringFromResources(R.string.entry_order));
        } else {
            // Could be because limit, stop order or trailing
            if (orderDTO.getTypeId() == Common.STOP) {
                text.append(getStringFromResources((orderDTO.getTrailingDistance() > 1e-05) ? R.string.trailing : R.string.stop_order));
            } else {
                text.append(getStringFromResources(R.string.limit_order));
            }
        }

        // Second line
        text.append('\n');
        // Any direction other than buy, matched without case, is labelled sell.
        text.append("buy".equalsIgnoreCase(orderDTO.getDirection()) ?
                getStringFromResources(R.string.buy_colon) : getStringFromResources(R.string.sell_colon));
        text.append(Common.formatQuantity(orderDTO.getQuantity()));

        // Third line
        text.append('\n');
        text.append(getStringFromResources(R.string.order_price_colon));
        text.append(Common.roundPrice(orderDTO.getTriggerPrice().doubleValue(), pricePrecision));

        //Forth line
        if (TextUtils.isEmpty(orderDTO.getParentOrderId())) { // it is entry order

            if (orderDTO.getIfDone() != null && orderDTO.getIfDone().length > 0) {
                ApiIfDoneDTO[] ifDoneArray = orderDTO.getIfDone();
                boolean stopAttached = false;
                boolean limitAttached = false;

                // now check wether this parent order contains both stop and limit
                for (int i = 0; i < ifDoneArray.length; i++) {
                    if (orderDTO.getIfDone()[i].getLimit() != null
                            && orderDTO.getIfDone()[i].getStop() != null) {
                        // stop and limit both attached here
                        limitAttached = true;
                        stopAttached = true;
                        break;
                    } else if (orderDTO.getIfDone()[i].getLimit() != null) {
                        limitAttached = true;
                        if (stopAttached) {
                            break;
                        }
                    } else {
                        stopAttached = true;
                        if (limitAttached) {
                            break;
                        }
                    }
                }

                if (stopAttached && limitAttached) {
                    text.append('\n');
                    text.append(getStringFromResources(R.string.order_stop_and_limit_attached));
                } else if (limitAttached) {
                    text.append('\n');
                    text.append(getStringFromResources(R.string.order_limit_attached));
                } else {
                    text.append('\n');
                    text.append(getStringFromResources(R.string.order_stop_attached));
                }
            }
        }

        return text.toString();
    }

    @Override
    public AlertDialog showActionDialog(final DialogInterface.OnDismissListener onCloseAction) {
        if (isDisposed()) {
            return null;
        }
        boolean editDeleteEnabled = true;
        // Type 1 skips the parent lookup below, so its delete button always gets its click
        // handler.
        if (this.type == 1) {
            editDeleteEnabled = false;
        }

        final AlertDialog dialog = prepareAlertDialog(R.layout.section_alert_dialog_two_buttons, onCloseAction);
        if (dialog == null) {
            return null;
        }
        // The dialog is shown before its views are looked up and filled. Clearing the dim flag
        // leaves the chart behind it undimmed.
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        TextView textView = dialog.findViewById(com.dralevan.investforex.R.id.dialogMessage);
        textView.setText(toString());
        dialog.findViewById(com.dralevan.investforex.R.id.dialogTitle).setVisibility(View.GONE);

        Button amendButton = dialog.findViewById(com.dralevan.investforex.R.id.dialogButtonOk);
        amendButton.setText(R.string.amend);
        amendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the action, the dialog is dismissed and onCloseAction is called directly
                // with it.
                amendOrder();
                dialog.dismiss();
                onCloseAction.onDismiss(dialog);
            }
        });
        Button deleteButton = dialog.findViewById(com.dralevan.investforex.R.id.dialogButtonCancel);
        deleteButton.setText(R.string.delete);

        if (editDeleteEnabled) {
            // The parent id is parsed from the order and looked up through the parent window. If
            // it resolves to another stop or limit order, the delete button is disabled and the
            // dialog returns without a delete handler.
            int parentOrderId = Integer.parseInt(((ApiStopLimitOrderDTO) getOrder()).getParentOrderId());
            ApiOrderDTO parentOrder = ((IOrderManager) parentWindow).findOrder(parentOrderId);
            if (parentOrder != null && parentOrder instanceof ApiStopLimitOrderDTO) {
                deleteButton.setEnabled(false); // we don't allow to delete oco stop
                return dialog;
            }
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteOrder();
                dialog.dismiss();
                onCloseAction.onDismiss(dialog);
            }
        });

        return dialog;
    }

    /**
     * Shows Confirm Delete dialog
     */
    private void deleteOrder() {
        if (isDisposed()) {
            return;
        }
        // The context is cast to ThemeLanguageAwareActivity for the builder. The order is read
        // again at confirm time, and a null order sends nothing. Otherwise the delete request
        // carries the order id, the account id as a string and the DMA flag, followed by a
        // tracking event.
        new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) context)
                .setLayout(R.layout.section_alert_dialog_two_buttons)
                .setTitle(R.string.delete_order)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_order)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final ApiOrderDTO order = getOrder();
                        if (order != null) {
                            Controller.getInstance().requestDeleteOrder(order.getOrderId(), String.valueOf(order.getTradingAccountId()), marketInfo.isDma(), null);
                            TrackingUtils.sendOrderOnDeleteEvent(marketInfo, (ApiStopLimitOrderDTO) order);
                        }
                    }
                }).setPositiveButtonText(R.string.delete)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    // The cancel button adds no action of its own.
                    @Override
                    public void onClick(View view) {
                        // cancel
                    }
                })
                .show();
    }

    /**
     * Edits order on dialog button click
     */
    private void amendOrder() {
        if (isDisposed()) {
            return;
        }
        // The casts below need the parent window to be an IOrderManager; if it is not, amend does
        // nothing.
        if (parentWindow == null || !(parentWindow instanceof IOrderManager)) {
            return;
        }
        // For type 2, a parent that is a trade opens the modify stop or limit screen for that
        // position with this order's id. A parent that is a stop or limit order is amended as an
        // entry order instead. If the parent is not found, nothing happens.
        if (getType() == 2) { // go to modify stop orders
            ApiStopLimitOrderDTO piorOrder = (ApiStopLimitOrderDTO) getOrder();
            int parentPositionId = Integer.parseInt(piorOrder.getParentOrderId());
            ApiOrderDTO parentOrder = (((IOrderManager) parentWindow)).findOrder(parentPositionId);
            if (parentOrder == null) {
                return;
            }
            if (parentOrder instanceof ApiTradeOrderDTO) {
                Intent orderIntent = new Intent(context, ModifyStopOrLimitOrderActivity.class);
                orderIntent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
                orderIntent.putExtra("com.garvatix.ifx.intent_extra.button_text", R.string.update_orders);
                orderIntent.putExtra("com.garvatix.ifx.intent_extra.position_id", parentPositionId);
                orderIntent.putExtra("com.garvatix.ifx.intent_extra.order_id", piorOrder.getOrderId());
                orderIntent.putExtra("showAttachedPosition", true);
                orderIntent.putExtra("com.garvatix.ifx.intent_extra.show_good_until_section", true);
                context.startActivity(orderIntent);
            } else if (parentOrder instanceof ApiStopLimitOrderDTO) {
                amendEntryOrder((ApiStopLimitOrderDTO) parentOrder);
            }
        } else {
            // All other types amend this order itself as an entry order.
            amendEntryOrder((ApiStopLimitOrderDTO) getOrder());
        }
    }

    /**
     * Starts amend entry order dialog
     *
     * @param order entry order dto
     */
    private void amendEntryOrder(ApiStopLimitOrderDTO order) {
        if (isDisposed()) {
            return;
        }
        // Called only from amendOrder after its IOrderManager check, which the casts on
        // parentWindow rely on.
        ActiveOrdersAdapterDTO adapterDTO = new ActiveOrdersAdapterDTO(order);
        Intent intent = new Intent(context, OrderActivity.class);
        intent.putExtra("com.garvatix.ifx.intent_extra.market_info", marketInfo);
        intent.putExtra("com.garvatix.ifx.intent_extra.order_bean", adapterDTO);
        int parentOrder = ((IOrderManager) parentWindow).getParentOrderIdForOcoOrder(adapterDTO.getOrderId());
        // When the manager reports a parent (0 or more) that can be found, main_order_id is added.
        // The order_bean extra is then replaced by the parent DTO, since putExtra with the same
        // key overwrites it.
        if (parentOrder >= 0) {
            ApiOrderDTO pOrder = ((IOrderManager) parentWindow).findOrder(parentOrder);
            if (pOrder != null) {
                intent.putExtra("com.garvatix.ifx.intent_extra.main_order_id", pOrder.getOrderId());
                intent.putExtra("com.garvatix.ifx.intent_extra.order_bean", pOrder);
            }
        }
        context.startActivity(intent);
    }

}
