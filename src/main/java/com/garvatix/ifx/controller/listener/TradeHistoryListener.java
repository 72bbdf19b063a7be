/*
 * Receives an array of ApiTradeHistoryDTO objects, plus BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;

public interface TradeHistoryListener extends BaseListener {

	public void updateTradeHistoryList(final ApiTradeHistoryDTO[] tradeHistories);
}
