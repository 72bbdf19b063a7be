/*
 * Mini candlestick chart that also records which market it belongs to, so streaming prices can be
 * routed to it.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;

import com.garvatix.chart.ChartCandleStickMini;

class PositionChartCandleStickMini extends ChartCandleStickMini {
	private int marketId;

	public PositionChartCandleStickMini(Context context, float density,
			int chartType) {
		super(context, density, chartType);
		
	}

	public int getMarketId() {
		return marketId;
	}

	public void setMarketId(int marketId) {
		this.marketId = marketId;
	}


}
