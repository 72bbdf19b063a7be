/*
 * Two ways to receive historical prices: a PriceBarDTO array with a separate PriceBarDTO named
 * minDateApiPrices, a bar id, an interval and a name, or a prepared List of HistoricalPriceValue
 * objects.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.HistoricalPriceValue;

import java.util.List;

public interface HistoricalPricesListener extends BaseListener {

	public void updateHistoricalPrices(final PriceBarDTO[] apiPrices, final PriceBarDTO minDateApiPrices, final int priceBarId, 
			final PriceBarsInterval interval, final String name);
	
	public void updateHistoricalPrices(final List<HistoricalPriceValue> historicalPrices);
}
