/*
 * Receives an array of ApiStopLimitOrderHistoryDTO objects, plus the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;

public interface OrderHistoryListener extends BaseListener {
	public void updateOrderHistListScreen(final ApiStopLimitOrderHistoryDTO[] stopLimitOrderHistories);
}
