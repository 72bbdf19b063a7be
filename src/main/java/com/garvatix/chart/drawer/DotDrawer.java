/*
 * Collects one dot per element at the element centre and draws them all on flush, using a stroked
 * paint with square caps so each point shows as a small square.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DotDrawer extends IndicatorElementDrawerBase {


	protected final List<PointF> points;
	public DotDrawer() {
		mainPaint.setStyle(Paint.Style.STROKE);
		mainPaint.setColor(Color.RED);
		mainPaint.setStrokeWidth(1);
		mainPaint.setStrokeCap(Paint.Cap.SQUARE);

		mainPaint.setAntiAlias(true);
		points = new ArrayList<PointF>();
	}

	@Override
	public void drawElement(float x, Float rate) {
        float centerX = x + elementWidth / 2F;
        // The stored y is the raw value, and getY converts it only at flush time.
        points.add(new PointF(centerX, rate));
	}

	public void reset() {
		super.reset();
		// Without reset the list keeps growing, and dots from earlier passes are drawn again.
		points.clear();
	}
	@Override
	public void flush() {
        if (canvas == null) {
            throw new IllegalStateException("canvas is null");
        }
        for (PointF point : points) {
                canvas.drawPoint(point.x, getY(point.y), mainPaint);
        }		
	}
	
	@Override
	public void setStrokeWidth(float strokeWidth) {
		// Doubles the requested width, so a setting of 1 gives 2-pixel dots.
		super.setStrokeWidth(strokeWidth * 2);
	}
}
