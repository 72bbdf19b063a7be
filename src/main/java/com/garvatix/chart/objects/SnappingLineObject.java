/*
 * Infinite line whose endpoints snap, after every move, to the nearest open, high, low or close
 * price of the bar one index before the point.
 */
package com.garvatix.chart.objects;

import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;
import com.garvatix.chart.MarketDetail;

public class SnappingLineObject extends LineObject {

	public SnappingLineObject(IChartWindow chartWindow, String name) {
		super(chartWindow, name);
		this.type = 2;
		this.infinite = true;
	}

	@Override
	public void setBeginPointF(PointF beginP) {
		super.setBeginPointF(beginP);
		translatePoint(beginPoint);
	}

	@Override
	public void setEndPointF(PointF endP) {
		super.setEndPointF(endP);
		translatePoint(endPoint);
	}

	protected void translatePoint(ObjectPoint point) {
		if (parentWindow != null) {
			// When no bar is returned, the dragged price stays as set.
			MarketDetail detail = parentWindow.getPrice(point.getIndex() - 1);
			if (detail != null) {
				float[] array = new float[] {
						detail.getOpen(),
						detail.getHigh(),
						detail.getLow(),
						detail.getClose()
				};
				point.setValue(getSnappingValue(point.getValue(), array));
			}
		}
	}
	
	/**
	 * Negative entries are skipped and ties keep the earlier value; 1.5 against {1.0, 2.0, 1.4,
	 * 1.8} snaps to 1.4, and if every entry is negative the value comes back unchanged.
	 */
	protected float getSnappingValue(float value, float[] values) {
		float result = value;
		float currDelta = -1;
		
		int len = values.length;
		for (int i = 0; i < len; i++) {
			if (values[i] < 0) { continue; }
			float delta = Math.abs(values[i] - value);
			if (currDelta < 0 || currDelta > delta) {
				currDelta = delta;
				result = values[i];
			}
		}
		
		return result;
	}
}
