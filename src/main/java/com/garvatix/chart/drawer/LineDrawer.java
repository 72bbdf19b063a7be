/*
 * Builds a polyline through the close price at the centre of each candle and strokes it on flush.
 * State from earlier candles lives in linePath, lastDetail and lastPointX, so reset is needed
 * between passes.
 */
package com.garvatix.chart.drawer;

import android.graphics.Paint;
import android.graphics.Path;

import com.garvatix.chart.MarketDetail;

public class LineDrawer extends ChartElementDrawerBase {
	protected final Path linePath;
	protected MarketDetail lastDetail;
	protected float lastPointX;

	public LineDrawer() {
		mainPaint.setStyle(Paint.Style.STROKE);
		linePath = new Path();

	}

	@Override
	public void drawElement(float x, MarketDetail marketRate) {
        // A canvas is required here even though this method only extends the path.
        if (canvas == null) {
            throw new IllegalStateException("canvas is null");
        }
		float centerX = x + elementWidth / 2F;
		if (lastDetail == null) {
			linePath.moveTo(centerX, getY(marketRate.getClose()));
		} else {

			linePath.lineTo(centerX, getY(marketRate.getClose()));
		}
		lastDetail = marketRate;
		lastPointX = centerX;

	}

	@Override
	public void drawCurrentPrice(float y) {
	    // Joins the last plotted close to the right canvas edge at price y. Nothing is drawn
	    // before the first candle, or when y is not positive.
	    if ((lastDetail != null) && (y > 0)) {
            drawLine(lastPointX, lastDetail.getClose(),
                    canvas.getWidth(), y, mainPaint);
        }
	}

	public void reset() {
		super.reset();
		lastDetail = null;

		linePath.reset();
		lastPointX = 0F;
	}

	@Override
	public void flush() {
		if (canvas == null) {
			throw new IllegalStateException("canvas is null");
		}
		canvas.drawPath(linePath, mainPaint);
	}

}
