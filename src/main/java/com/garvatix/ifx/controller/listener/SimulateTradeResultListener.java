/*
 * Receives an ApiSimulateTradeOrderResponseDTO, in addition to the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;

public interface SimulateTradeResultListener extends BaseListener {

	public void simulateTradeResponse(final ApiSimulateTradeOrderResponseDTO response);

}
