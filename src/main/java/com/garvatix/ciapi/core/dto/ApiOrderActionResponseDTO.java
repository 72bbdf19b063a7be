/*
 * Carries the result of one action on an order: the ids of the order acted on and the order doing
 * the action, the quantity involved, the profit or loss with its currency, and an action type id.
 * The object is plain mutable state with a getter and setter for each field and no checks.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiOrderActionResponseDTO implements Serializable {

	private int ActionedOrderId;
	private int ActioningOrderId;
	/**
	 * A double rather than an int, so fractional quantities pass through.
	 */
	private double Quantity;
	private double ProfitAndLoss;
	/**
	 * The currency is kept apart from the amount, so a ProfitAndLoss value only makes sense
	 * together with this field.
	 */
	private String ProfitAndLossCurrency;
	private int OrderActionTypeId;

	public ApiOrderActionResponseDTO() {
	}

	public int getActionedOrderId() {
		return ActionedOrderId;
	}

	public void setActionedOrderId(int actionedOrderId) {
		ActionedOrderId = actionedOrderId;
	}

	public int getActioningOrderId() {
		return ActioningOrderId;
	}

	public void setActioningOrderId(int actioningOrderId) {
		ActioningOrderId = actioningOrderId;
	}

	public double getQuantity() {
		return Quantity;
	}

	public void setQuantity(double quantity) {
		Quantity = quantity;
	}

	public double getProfitAndLoss() {
		return ProfitAndLoss;
	}

	public void setProfitAndLoss(double profitAndLoss) {
		ProfitAndLoss = profitAndLoss;
	}

	public String getProfitAndLossCurrency() {
		return ProfitAndLossCurrency;
	}

	public void setProfitAndLossCurrency(String profitAndLossCurrency) {
		ProfitAndLossCurrency = profitAndLossCurrency;
	}

	public int getOrderActionTypeId() {
		return OrderActionTypeId;
	}

	public void setOrderActionTypeId(int orderActionTypeId) {
		OrderActionTypeId = orderActionTypeId;
	}

}
