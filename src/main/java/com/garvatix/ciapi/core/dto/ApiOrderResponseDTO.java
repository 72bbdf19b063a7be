package com.garvatix.ciapi.core.dto;

/**
 * Result for one order of a trade or order request. Status -1 and StatusReason other than 1 tell
 * of a rejection; OCO and IfDone hold the results of the linked orders.
 */
public class ApiOrderResponseDTO {

	private int OrderId;
	private int Status;
	private int StatusReason;
	private double Price;
	private double Quantity;
	private Double TriggerPrice;
	private ApiOrderResponseDTO OCO;
	private ApiIfDoneResponseDTO[] IfDone;

	public int getOrderId() {
		return OrderId;
	}

	public int getStatus() {
		return Status;
	}

	public int getStatusReason() {
		return StatusReason;
	}

	public double getPrice() {
		return Price;
	}

	public double getQuantity() {
		return Quantity;
	}

	public Double getTriggerPrice() {
		return TriggerPrice;
	}

	public ApiOrderResponseDTO getOCO() {
		return OCO;
	}

	public ApiIfDoneResponseDTO[] getIfDone() {
		return IfDone;
	}
}
