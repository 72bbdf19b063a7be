/*
 * Specializes the market list screen so that, in regular mode, it uses a MarketLazyListAdapter
 * rather than the plain adapter. updateMarketsList hands control to the parent whenever a charts
 * adapter is active. Otherwise it rebuilds rows only when forced or when the market set differs.
 * When the set is unchanged, it re-subscribes streaming for just the adapter's active markets.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.adapter.MarketChartsListAdapter;
import com.garvatix.ifx.adapter.MarketLazyListAdapter;
import com.garvatix.ifx.adapter.MarketListAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.List;

public abstract class InstrumentsLazyListActivity extends
		InstrumentsListActivity

{
	/**
	 * Update markets list for regular and for charts modes.
	 */
	@Override
	public void updateMarketsList(ApiMarketDTO[] markets, boolean forceEqual)
	{
		MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
		if (adapter instanceof MarketChartsListAdapter)
		{
			super.updateMarketsList(markets, forceEqual);
			return;
		}
		this.markets = markets;
		setLoadingIndicatorVisible(false);
		// Rows are rebuilt when forced or when the lists differ; unlike the parent, no
		// renewMarketList call follows, so this path requests no historical prices.
		if (forceEqual || !adapter.isListsEqual(markets))
		{
			adapter.clear();
			getController().unsubscribeFromAllMarkets();
			getController().clearRequestQueue();
			// A null array still leaves the list cleared and every subscription dropped.
			if (markets == null)
			{
				return;
			}
			List<StreamingPriceDTO> marketStreams = new ArrayList<StreamingPriceDTO>();
			for (ApiMarketDTO market : markets)
			{
				StreamingPriceDTO marketStream = new StreamingPriceDTO();
				marketStream.setMarketName(market.getName());
				marketStream.setMarketId(market.getMarketId());
				marketStream.setWeighting(market.getWeighting());
				marketStreams.add(marketStream);
			}
			adapter.addAll(marketStreams);
		}
		else
		{
			// the lists are equal so no visual update is needed;
			// but we still need to manage streaming events.
			int marketIds[] = ((MarketLazyListAdapter) adapter)
					.getActiveMarkets();
			// Only the ids returned by getActiveMarkets are streamed, not every market in the
			// array; the cast relies on chooseListAdapter producing a MarketLazyListAdapter in
			// non-chart mode.
			getController().streamMarket(marketIds, true);
		}

	}

	@Override
	protected ListAdapter chooseListAdapter()
	{
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean useRegularList = prefs
				.getBoolean(
						"preference_alternative_markets_view",
						Controller.defaultAlternativeMarketsView);

		if (useRegularList)
			return new MarketLazyListAdapter(this, TRADE_ORIGIN);
		else
			return new MarketChartsListAdapter(this,
					R.layout.section_market_list_row);
	}
}
