/*
 * Receives an array of ApiMarketInformationDTO objects, in addition to the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

public interface MarketInformationListener  extends BaseListener{

	public void updateMarketInformation(final ApiMarketInformationDTO[] apiMarketInformations);
}
