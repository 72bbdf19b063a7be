/*
 * Adds an updateOpenPositions overload that also carries a trading account id string with the
 * array.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

public interface OpenPositionsListenerWithAccount extends OpenPositionsListener {

	public void updateOpenPositions(final String tradingAccountId, final ApiTradeOrderDTO[] openPositions);
}
