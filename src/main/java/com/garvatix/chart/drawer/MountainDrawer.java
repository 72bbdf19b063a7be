/*
 * Draws the close-price line over a filled area that fades from opaque at the highest plotted
 * point to transparent at the bottom of the bounds. flush closes the area, then picks the positive
 * or negative colour by comparing the first visible close with the last real one, and also uses
 * that colour for the line.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.garvatix.chart.IChartWindow;
import com.garvatix.chart.MarketDetail;

public class MountainDrawer extends LineDrawer {

	public MountainDrawer(IChartWindow parent) {
		setParentWindow(parent);
		gradient = new Paint();
		gradient.setAntiAlias(true);
		gradientPath = new Path();
	}

	protected final Path gradientPath;
	public final Paint gradient;

	/**
	 * Holds the smallest pixel y so far, which is the highest price; -1 means no point has been
	 * plotted yet.
	 */
	float miny = -1;

	int positiveColor = Color.GREEN;
	int negativeColor = Color.RED;

	@Override
	public void reset() {
		super.reset();
		gradientPath.reset();
		miny = -1;

	}

	@Override
	public void drawElement(float x, MarketDetail marketRate) {

		float centerX = x + elementWidth / 2F;

		// This must run before super.drawElement, because that call sets lastDetail and so ends
		// the first-element case.
		if (lastDetail == null) {

			gradientPath.moveTo(centerX, bounds.bottom);
			gradientPath.lineTo(centerX, getY(marketRate.getClose()));
		} else {
			gradientPath.lineTo(centerX, getY(marketRate.getClose()));
		}
		super.drawElement(x, marketRate);
		float currY = getY(marketRate.getClose());
		if ((miny < 0) || (currY < miny)) {
			miny = currY;
		}
	}

	@Override
	public void flush() {
		if (canvas != null) {
			// The area is closed by dropping to the bottom under the last point and returning to
			// its start.
			gradientPath.lineTo(lastPointX, bounds.bottom);
			gradientPath.close();

			int color = positiveColor;
			if (parent != null) {
				int startIndex = parent.getStartIndex();
				int endIndex = parent.getEndIndex();

				MarketDetail start = parent.getPrice(startIndex);
				MarketDetail end;
				// walk back to the last real (not generated) candle
				while (true) {
					// Steps endIndex back past generated or missing candles, stopping at
					// startIndex + 1 at the latest.
					end = parent.getPrice(endIndex);
					if ((end != null && !end.isGeneratedCandle())
							|| startIndex >= endIndex - 1) {
						break;
					}
					endIndex--;
				}
				float startPrice = start == null ? 0 : start.getClose();
				float endPrice = end == null ? 0 : end.getClose();
				// A falling range, such as 12 at the start and 10 at the end, picks the negative
				// colour; equal prices pick the positive one.
				color = startPrice > endPrice ? negativeColor : positiveColor;
			}

			gradient.setShader(new LinearGradient(0, miny, 0, bounds.bottom,
					setAlpha(255, color), setAlpha(0, color),
					Shader.TileMode.CLAMP));

			canvas.drawPath(gradientPath, gradient);
			mainPaint.setColor(color);
		}
		super.flush();
	}

	public void setPositiveColor(int color) {
		positiveColor = color;
	}

	public void setNegativeColor(int color) {
		negativeColor = color;
	}

	protected int setAlpha(int i, int color) {
		// Replaces the top byte with the alpha, so alpha 0 on 0xFF00FF00 gives 0x0000FF00.
		return i << 24 | color & 0xFFFFFF;
	}

}
