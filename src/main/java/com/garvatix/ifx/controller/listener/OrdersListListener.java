/*
 * Receives ApiStopLimitOrderDTO updates either one at a time or as an array.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;

public  interface OrdersListListener extends BaseListener {

	public void updateOrder(final ApiStopLimitOrderDTO order);
	public void updateOrders(final ApiStopLimitOrderDTO[] orders);
}
