package com.garvatix.chart;

/**
 * Told which candles a chart shows after it was scrolled or zoomed.
 */
public interface IChartScrollListener {

	void chartScrolled(ChartCandleStick chart, int startIndex, int endIndex);
}
