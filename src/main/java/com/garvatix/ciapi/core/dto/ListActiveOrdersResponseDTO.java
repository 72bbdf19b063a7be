/*
 * Wraps an array of active orders. The getter returns the stored array itself, so callers can
 * change its elements.
 */
package com.garvatix.ciapi.core.dto;

public class ListActiveOrdersResponseDTO {

	private ApiActiveOrderDTO[] ActiveOrders;
	
	public ListActiveOrdersResponseDTO() {
	}

	public ApiActiveOrderDTO[] getActiveOrders() {
		return ActiveOrders;
	}

	public void setActiveOrders(ApiActiveOrderDTO[] activeOrders) {
		ActiveOrders = activeOrders;
	}
}
