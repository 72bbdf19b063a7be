/*
 * Receives an ActiveOrdersAdapterDTO with a MarketEventDto.EventLimit; it does not extend
 * BaseListener.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;

public interface OrderDeleteIntentListener {

	public void orderDeleteIntent(final ActiveOrdersAdapterDTO orderDTO, final MarketEventDto.EventLimit eventLimit);

}
