package com.garvatix.chart.drawer;

import com.garvatix.chart.MarketDetail;

/**
 * Base for the main chart's drawers, fed one candle per element. Drawers that paint each candle
 * as it comes need no flush; those that build a path override it.
 */
public abstract class ChartElementDrawerBase extends ElementDrawerBase<MarketDetail> {

	@Override
	public abstract void drawElement(float x, MarketDetail marketRate);

	@Override
	public void flush() {
		// nothing held back by default
	}
}
