/*
 * Holds the bars of one market, interval and price type, together with its partial bar and two
 * flags. The identifying fields and the bar array reference are final and are returned as stored,
 * without copying. The allHistoricalPriceData flag is fixed by the constructor, while the reused
 * flag is set after construction by HistoricalPriceCache.put.
 */
package com.garvatix.ifx.controller;

import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;

/**
 * Stores information of latest bars
 *
 */
public class HistoricalPriceValue {
	/**
	 * Is true when fewer bars arrived than were needed; HistoricalPriceCache.get then returns all
	 * cached bars instead of null.
	 */
	boolean allHistoricalPriceData = false;
	/**
	 * False until HistoricalPriceCache.put sets it on the stored entry.
	 */
	private boolean reused = false;

	final int marketId;
	final PriceBarsInterval interval;
	final PriceBarDTO[] prices;
	final PriceBarDTO partial;
	final String priceType;

	public HistoricalPriceValue(int marketId, PriceBarsInterval interval, PriceBarDTO[] prices, 
			PriceBarDTO partial, String priceType, boolean allHistoricalPriceData) {
		this.marketId = marketId;
		this.interval = interval;
		this.prices = prices;
		this.partial = partial;
		this.priceType = priceType;
		this.allHistoricalPriceData = allHistoricalPriceData;
	}
	
	public String getPriceType() {
		return priceType;
	}

	public int getMarketId() {
		return marketId;
	}

	public PriceBarsInterval getInterval() {
		return interval;
	}

	public PriceBarDTO[] getPriceBars() {
		return prices;
	}

	public PriceBarDTO getPartialBar() {
		return partial;
	}

	public boolean isAllHistoricalPriceData() {
		return allHistoricalPriceData;
	}
	
	public boolean isReused() {
		return reused;
	}
	
	public void setIsReusedFlag(boolean reused) {
		this.reused = reused;
	}
}
