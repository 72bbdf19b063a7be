/*
 * Holds an int OrderId with a double TriggerPrice and Quantity as a Serializable bean with plain
 * accessors.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiBasicStopLimitOrderDTO implements Serializable {
    private int OrderId;
    private double TriggerPrice;
    /**
     * Quantity is a double, so fractional amounts are kept. OrderId is an int, like the orderId
     * that ServiceMethods.CancelOrder takes.
     */
    private double Quantity;

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        OrderId = orderId;
    }

    public double getTriggerPrice() {
        return TriggerPrice;
    }

    public void setTriggerPrice(double triggerPrice) {
        TriggerPrice = triggerPrice;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double quantity) {
        Quantity = quantity;
    }
}
