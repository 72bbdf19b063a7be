package com.garvatix.chart;

/**
 * An indicator computed over a market's prices: all of them at once, or the newest one again
 * after it changed.
 */
public interface IIndicators {

	void calculateAll(Market mkt);

	void updateLast(Market mkt);
}
