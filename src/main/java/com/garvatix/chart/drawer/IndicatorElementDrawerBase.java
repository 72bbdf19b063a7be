package com.garvatix.chart.drawer;

/**
 * Base for drawers fed one Float per element. Flush and the current-price line do nothing unless
 * overridden.
 */
public abstract class IndicatorElementDrawerBase extends ElementDrawerBase<Float> {

	@Override
	public abstract void drawElement(float x, Float rate);

	public void flush() {
		//do nothing by default
	};

	@Override
	public void drawCurrentPrice(float currentPricePosition) {
		//no default implementation
	}
}
