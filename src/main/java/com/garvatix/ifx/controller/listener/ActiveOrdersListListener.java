package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;

public interface ActiveOrdersListListener extends BaseListener {

	/**
	 * Callback method for the fully refreshed set of active orders
	 * 
	 * @param apiActiveOrders updated list of OTC active orders 
	 */
	public void updateActiveOrders(final ApiActiveOrderDTO[] apiActiveOrders);
	
	/**
	 * DMA active orders arrive separately from the OTC list above.
	 */
	public void updateActiveDmaOrders(final ApiDmaOrderDTO[] dmaActiveOrders);
	
}
