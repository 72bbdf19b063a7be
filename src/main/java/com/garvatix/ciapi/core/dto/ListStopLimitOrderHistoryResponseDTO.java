/*
 * Wraps an array of stop/limit order history entries. The setter keeps the caller's array
 * reference, and the getter returns that same array.
 */
package com.garvatix.ciapi.core.dto;

public class ListStopLimitOrderHistoryResponseDTO {

	private ApiStopLimitOrderHistoryDTO[] StopLimitOrderHistory;
	
	public ListStopLimitOrderHistoryResponseDTO() {
	}

	public ApiStopLimitOrderHistoryDTO[] getStopLimitOrderHistory() {
		return StopLimitOrderHistory;
	}

	public void setStopLimitOrderHistory(
			ApiStopLimitOrderHistoryDTO[] stopLimitOrderHistory) {
		StopLimitOrderHistory = stopLimitOrderHistory;
	}
}
