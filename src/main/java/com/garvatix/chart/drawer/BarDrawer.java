/*
 * Draws each candle as an OHLC bar: a vertical low-to-high line at the element centre, a left tick
 * at the open price and a right tick at the close, all coloured by direction and drawn through the
 * inherited drawLine, which maps prices to pixels and clamps them to the bounds.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

import com.garvatix.chart.MarketDetail;

public class BarDrawer extends ChartElementDrawerBase {

	int elementNegativeColor = Color.RED;
	int elementPositiveColor = Color.GREEN;
	int elementNeutralColor = Color.argb(255, 0, 162, 229);

	@Override
	public void drawElement(float x, MarketDetail marketRate) {
		float right = x + elementWidth;
		float open = marketRate.getOpen();
		float close = marketRate.getClose();
		if (!marketRate.getIsEmptyCandle()) {

			// Equal open and close picks the neutral colour; open 10 and close 12 pick the
			// positive colour, while open 12 and close 10 pick the negative one.
			if (marketRate.getOpen() == marketRate.getClose()) {
				mainPaint.setColor(elementNeutralColor);
			} else if (marketRate.getOpen() < marketRate.getClose()) {
				mainPaint.setColor(elementPositiveColor);
			} else {
				mainPaint.setColor(elementNegativeColor);
			}
			float center = x + elementWidth / 2;
			// The open tick ends one pixel past the centre, so it overlaps the vertical line.
			drawLine(x, open, center + 1, open, mainPaint);
			drawLine(center, marketRate.getLow(), center, marketRate.getHigh(),
					mainPaint);
			drawLine(center, close, right, close, mainPaint);
		}
	}

	@Override
	public void drawCurrentPrice(float y) {
		// Here y is a price, not a pixel: drawLine maps it through getY and clamps both ends into
		// the bounds.
		drawLine(0, y, canvas.getWidth(), y, currentPricePaint);
	}

	public void setElementNegativeColor(int color) {
		elementNegativeColor = color;
	}

	public void setElementPositiveColor(int color) {
		elementPositiveColor = color;
	}

	public void setElementNeutralColor(int color) {
		elementNeutralColor = color;
	}

}
