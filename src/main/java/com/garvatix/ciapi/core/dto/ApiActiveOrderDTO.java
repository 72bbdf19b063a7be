/*
 * Carries one active order as a TypeId plus two references, a trade order and a stop-limit order.
 * Nothing in the class ties TypeId to which reference is set, so readers must check each for null.
 */
package com.garvatix.ciapi.core.dto;

public class ApiActiveOrderDTO {

    private int TypeId;

    private ApiTradeOrderDTO TradeOrder;

    private ApiStopLimitOrderDTO StopLimitOrder;

    public ApiTradeOrderDTO getTradeOrder() {
        return TradeOrder;
    }

    public void setTradeOrder(ApiTradeOrderDTO tradeOrder) {
        TradeOrder = tradeOrder;
    }

    public ApiStopLimitOrderDTO getStopLimitOrder() {
        return StopLimitOrder;
    }

    public void setStopLimitOrder(ApiStopLimitOrderDTO stopLimitOrder) {
        StopLimitOrder = stopLimitOrder;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int typeId) {
        this.TypeId = typeId;
    }
}
