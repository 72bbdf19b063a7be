/*
 * Holds the result of a simulated trade order: status and reason codes, cash and total margin
 * requirement both as simulated and as actual, a currency id, and one result entry per order. It
 * is a plain holder with getters and setters and no logic of its own.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSimulateTradeOrderResponseDTO {

	/**
	 * Status and StatusReason are plain ints, so an unset value reads as 0 rather than null.
	 */
	private int Status;
	
	private int StatusReason;

	private double SimulatedCash;

	private double ActualCash;

	private double SimulatedTotalMarginRequirement;

	private double ActualTotalMarginRequirement;

	private int CurrencyId;

	private ApiSimulateOrderResponseDTO[] Orders;

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		this.Status = status;
	}

	public int getStatusReason() {
		return StatusReason;
	}

	public void setStatusReason(int statusReason) {
		this.StatusReason = statusReason;
	}

	public double getSimulatedCash() {
		return SimulatedCash;
	}

	public void setSimulatedCash(double simulatedCash) {
		this.SimulatedCash = simulatedCash;
	}

	public double getActualCash() {
		return ActualCash;
	}

	public void setActualCash(double actualCash) {
		this.ActualCash = actualCash;
	}

	public double getSimulatedTotalMarginRequirement() {
		return SimulatedTotalMarginRequirement;
	}

	public void setSimulatedTotalMarginRequirement(
			double simulatedTotalMarginRequirement) {
		this.SimulatedTotalMarginRequirement = simulatedTotalMarginRequirement;
	}

	public double getActualTotalMarginRequirement() {
		return ActualTotalMarginRequirement;
	}

	public void setActualTotalMarginRequirement(
			double actualTotalMarginRequirement) {
		this.ActualTotalMarginRequirement = actualTotalMarginRequirement;
	}

	public int getCurrencyId() {
		return CurrencyId;
	}

	public void setCurrencyId(int currencyId) {
		CurrencyId = currencyId;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to its elements show up in this
	 * object; it is null until setOrders is called.
	 */
	public ApiSimulateOrderResponseDTO[] getOrders() {
		return Orders;
	}

	public void setOrders(ApiSimulateOrderResponseDTO[] orders) {
		this.Orders = orders;
	}

}
