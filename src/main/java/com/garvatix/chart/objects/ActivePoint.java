/*
 * Marks a chart point as a touch target: isActive reports whether a touch falls within a square of
 * ±precision pixels around it.
 */
package com.garvatix.chart.objects;

import android.graphics.PointF;

public class ActivePoint extends PointF{

	public static final int DEFAULT_POINT_PRECISION = 15;

	private int index = -1;

	private int precision = DEFAULT_POINT_PRECISION;


	/**
	 * NaN coordinates make isActive false until real coordinates are set.
	 */
	public ActivePoint() {
		super(Float.NaN, Float.NaN);
	}

	public  ActivePoint(float x, float y, int index) {
		super(x, y);
		this.index = index;
	}

	public void setPrecision(int point) {
		precision = point;
	}

	public int getIndex() {
		return index;
	}


	/**
	 * The range is half-open: for x 100 and precision 15, eventX 85 matches but 115 does not; y is
	 * tested the same way.
	 */
	public boolean isActive(float eventX, float eventY) {
		return (!Float.isNaN(x) && !Float.isNaN(y)) && (eventX >= x - precision && eventX < x + precision)
				&& (eventY >= y - precision && eventY < y + precision);
	}
}
