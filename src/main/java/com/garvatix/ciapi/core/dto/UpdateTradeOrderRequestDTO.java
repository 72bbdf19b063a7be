/*
 * Adds an OrderId to everything NewTradeOrderRequestDTO carries; OrderId is 0 until set.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class UpdateTradeOrderRequestDTO extends NewTradeOrderRequestDTO implements Serializable
{
    private int OrderId;

    public int getOrderId()
    {
        return OrderId;
    }

    public void setOrderId(int orderId)
    {
        OrderId = orderId;
    }
}
