/*
 * Carries a single order id string, null until setOrderId is called.
 */
package com.garvatix.ciapi.core.dto;

public class ApiTradeDmaExecutionReportDTO {

	private String OrderId;

	public String getOrderId() {
		return OrderId;
	}

	public void setOrderId(String orderId) {
		this.OrderId = orderId;
	}
}
