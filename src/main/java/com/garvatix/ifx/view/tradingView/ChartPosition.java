/*
 * Holds one open position's order id, quantity, open price and direction copied from a trade DTO,
 * plus a close flag and knock-out level that callers set afterwards.
 */
package com.garvatix.ifx.view.tradingView;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

class ChartPosition {
    boolean isCloseEnabled;
    Double koLevel;
    int orderId;
    double quantity;
    double openPrice;
    String direction;

    ChartPosition(ApiTradeOrderDTO position) {
        this.orderId = position.getOrderId();
        this.quantity = position.getQuantity();
        this.openPrice = position.getPriceDouble();
        this.direction = position.getDirection();
    }
}
