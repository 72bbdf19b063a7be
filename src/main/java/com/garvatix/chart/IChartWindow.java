package com.garvatix.chart;

import android.graphics.RectF;

/**
 * A chart area as drawers and chart objects see it: the candles it shows, and the mapping between
 * candle indexes or prices and screen pixels.
 */
public interface IChartWindow {

	float translateIndexToScreen(int index);

	float translateValueToScreen(float value);

	int translateScreenToIndex(float xIndex);

	float translateScreenToValue(float value);

	/** The candle at index, or null when there is none. */
	MarketDetail getPrice(int index);

	MarketDetail getCurrentPrice();

	int getStartIndex();

	int getEndIndex();

	float getDensity();

	String formatValue(float value);

	RectF getWindowBounds();

	long getDateFromIndex(int index);

	int getIndexFromDate(long date);

	int getNearestRealIndexFromDate(long date);
}
