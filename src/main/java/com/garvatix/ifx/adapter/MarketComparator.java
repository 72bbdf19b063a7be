/*
 * Orders StreamingPriceDTO items by fetching each item's market information through the adapter
 * and handing both to MarketSearchComparator, so the order depends on market data rather than on
 * price fields.
 */
package com.garvatix.ifx.adapter;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.utils.MarketSearchComparator;
import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.Comparator;

/**
 * compare markets to provide specific order at groups
 */
public class MarketComparator implements Comparator<StreamingPriceDTO> {
	private final MarketSearchComparator comparator = new MarketSearchComparator();
	private final MarketListAdapter adapter;

	public MarketComparator(final MarketListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int compare(final StreamingPriceDTO tile1, final StreamingPriceDTO tile2) {
		// getMarketInfo can return null for markets whose information has not loaded;
		// MarketSearchComparator decides where those sort.
		final ApiMarketInformationDTO market1 = adapter.getMarketInfo(tile1.getMarketId());
		final ApiMarketInformationDTO market2 = adapter.getMarketInfo(tile2.getMarketId());

		return comparator.compare(market1, market2);
	}
}
