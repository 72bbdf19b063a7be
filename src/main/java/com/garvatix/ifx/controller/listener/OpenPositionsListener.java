/*
 * Receives either an array of ApiTradeOrderDTO objects or a single one, plus BaseListener
 * callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

public interface OpenPositionsListener extends BaseListener {

	public void updateOpenPositions(final ApiTradeOrderDTO[] openPositions);
	
	public void updateOpenPosition(final ApiTradeOrderDTO apiOpenPosition);
}
