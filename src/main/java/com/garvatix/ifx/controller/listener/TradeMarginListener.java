/*
 * Takes a List of cached TradeMarginDTOs or a single streamed one; both overloads must be
 * implemented.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.TradeMarginDTO;

import java.util.List;

public interface TradeMarginListener extends BaseListener {
	public void updateTradeMargin(final List<TradeMarginDTO> tradeMargins);
	public void updateTradeMargin(final TradeMarginDTO tradeMargin);
}
