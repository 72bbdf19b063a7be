/*
 * Receives an ApiMarketDTO array, in addition to the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;

public  interface MarketsListListener  extends BaseListener {

	public void updateMarketsList(final ApiMarketDTO[] apiMarkets);
}
