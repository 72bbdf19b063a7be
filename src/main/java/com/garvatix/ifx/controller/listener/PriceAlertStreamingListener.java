/*
 * Receives each PriceAlertDTO update individually, in addition to the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.PriceAlertDTO;

public interface PriceAlertStreamingListener extends BaseListener {

	public void priceAlertUpdated(final PriceAlertDTO updatedPriceAlert);

}
