package com.garvatix.ifx.view.tradingView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;

/**
 * The fields of a stop or limit order that TradingViewImpl draws on the chart.
 */
class ChartOrder {
    int orderId;
    String parentOrderId;
    double quantity;
    String direction;
    double triggerPrice;
    int typeId;

    ChartOrder(ApiStopLimitOrderDTO order) {
        this.orderId = order.getOrderId();
        this.parentOrderId = order.getParentOrderId();
        this.quantity = order.getQuantity();
        this.direction = order.getDirection();
        this.triggerPrice = order.getTriggerPrice();
        this.typeId = order.getTypeId();
    }
}
