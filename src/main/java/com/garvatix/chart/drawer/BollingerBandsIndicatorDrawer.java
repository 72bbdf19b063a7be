package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Three lines keyed MIDDLE, UPPER and LOWER, with the band between the upper and the lower line
 * filled in a translucent shade of the stroke colour.
 */
public class BollingerBandsIndicatorDrawer extends CompositeIndicatorElementDrawerBase {
	public static final int MIDDLE = 0;
	public static final int UPPER = 1;
	public static final int LOWER = 2;

	private static final int FILL_ALPHA = 48;

	/** In price units, converted in flush() like the lines. */
	private final List<PointF> upperPoints = new ArrayList<PointF>();
	private final List<PointF> lowerPoints = new ArrayList<PointF>();
	private final Paint fillPaint = new Paint();

	public BollingerBandsIndicatorDrawer() {
		add(MIDDLE, new LineIndicatorDrawer());
		add(UPPER, new LineIndicatorDrawer());
		add(LOWER, new LineIndicatorDrawer());
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		setStrokeColor(Color.BLACK);
	}

	@Override
	public void drawElement(float x, final Map<Integer, Float> rate) {
		super.drawElement(x, rate);
		Float upper = rate.get(UPPER);
		Float lower = rate.get(LOWER);
		if (upper != null && lower != null) {
			float centerX = x + elementWidth / 2F;
			upperPoints.add(new PointF(centerX, upper));
			lowerPoints.add(new PointF(centerX, lower));
		}
	}

	@Override
	public void flush() {
		if (canvas == null) {
			throw new IllegalStateException("canvas is null");
		}
		if (!upperPoints.isEmpty()) {
			// along the upper line, then back along the lower one
			Path band = new Path();
			band.moveTo(upperPoints.get(0).x, getY(upperPoints.get(0).y));
			for (PointF point : upperPoints) {
				band.lineTo(point.x, getY(point.y));
			}
			for (int i = lowerPoints.size() - 1; i >= 0; i--) {
				band.lineTo(lowerPoints.get(i).x, getY(lowerPoints.get(i).y));
			}
			band.close();
			canvas.drawPath(band, fillPaint);
		}
		super.flush();
	}

	@Override
	public void setStrokeColor(int color) {
		super.setStrokeColor(color);
		fillPaint.setColor(color);
		fillPaint.setAlpha(FILL_ALPHA);
	}

	@Override
	public void reset() {
		super.reset();
		upperPoints.clear();
		lowerPoints.clear();
	}
}
