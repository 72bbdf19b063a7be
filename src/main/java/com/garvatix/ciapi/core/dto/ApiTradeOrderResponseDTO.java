package com.garvatix.ciapi.core.dto;

/**
 * Reply to a trade, stop/limit or cancel request. The request succeeded when Status is not -1
 * and StatusReason is 1; Orders holds the result of each order it touched.
 */
public class ApiTradeOrderResponseDTO {

	private int Status;
	private int StatusReason;
	private int OrderId;
	private ApiOrderResponseDTO[] Orders;
	private ApiQuoteResponseDTO Quote;
	private ApiOrderActionResponseDTO[] Actions;
	private String ErrorMessage;

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getStatusReason() {
		return StatusReason;
	}

	public void setStatusReason(int statusReason) {
		StatusReason = statusReason;
	}

	public int getOrderId() {
		return OrderId;
	}

	public void setOrderId(int orderId) {
		OrderId = orderId;
	}

	public ApiOrderResponseDTO[] getOrders() {
		return Orders;
	}

	public ApiQuoteResponseDTO getQuote() {
		return Quote;
	}

	public ApiOrderActionResponseDTO[] getActions() {
		return Actions;
	}

	public String getErrorMessage() {
		return ErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		ErrorMessage = errorMessage;
	}
}
