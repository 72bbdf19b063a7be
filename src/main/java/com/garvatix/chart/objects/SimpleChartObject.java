/*
 * Base for chart drawings that store positions as a bar index and a price and map them to screen
 * pixels through the parent chart window. It fixes a display density at construction, taken from
 * the parent or from the application's display metrics, and scales its text sizes by it. The
 * helpers draw segments, lines extended across the view, and text anchored at chart positions.
 * dispose clears the parent, after which the point conversions log a message and return zero
 * points.
 */
package com.garvatix.chart.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.garvatix.Log;
import com.garvatix.chart.IChartWindow;
import com.garvatix.ifx.controller.Controller;

class SimpleChartObject {
	//final working fields
	public final String TAG = getClass().getSimpleName();
	//working fields
	protected IChartWindow parentWindow;
	protected String name;
	/**
	 * Text sizes are in density-independent units until the constructor scales them; the int
	 * compound assignment truncates, so 11 at density 1.5 becomes 16.
	 */
	protected float density = 1;
	
	int TEXT_SIZE = 11;
	int TEXT_PRICE_SIZE = 10;
	
	SimpleChartObject(IChartWindow parent, String objectName) {
		this.name = objectName;
		this.parentWindow = parent;
		
		// A parent reporting zero or a negative density is ignored and the application display
		// metrics are used instead.
		if (null != parent && parent.getDensity() > 0) {
			this.density = parent.getDensity();
		} else {
	        Context context = Controller.getInstance().getApplication();
	        DisplayMetrics dm = context.getResources().getDisplayMetrics();
	        this.density = dm.density;
		}

		TEXT_SIZE *= this.density;
		TEXT_PRICE_SIZE *= this.density;
	}

	public void setParent(IChartWindow parent) {
		this.parentWindow = parent;
	}
	
	public String getName() {
		return this.name;
	}

	public void dispose() {
	    parentWindow = null;
	}

	public void draw(Canvas canvas) {
	}
	
	PointF translateToPointF(ObjectPoint point) {
		// Without a parent the result is (0, 0), so anything drawn from it lands at the canvas
		// origin.
		if (parentWindow == null) {
			Log.chart(TAG, "Parent Windows can't be null for real chart object");
			return new PointF();
		}
		return 	new PointF(parentWindow.translateIndexToScreen(point.getIndex()), 
        						parentWindow.translateValueToScreen(point.getValue()));
	}
	
	ObjectPoint translateToObjectPoint(PointF point){
		if (parentWindow == null) {
			Log.chart(TAG, "Parent Windows can't be null for real chart object");
			return new ObjectPoint();
		}
		return 	new ObjectPoint(parentWindow.translateScreenToIndex(point.x), 
								parentWindow.translateScreenToValue(point.y));
	}
	
	/*
	 * Chart object Common functionality
	 */
	protected void drawLine(Canvas canvas, ObjectPoint beginPoint, ObjectPoint endPoint, Paint paint) {
		PointF beginPointF = translateToPointF(beginPoint);
		PointF endPointF = translateToPointF(endPoint);
		
		// Points on the same bar that fall on the same pixel row would make a zero-length line;
		// shifting one end by a pixel keeps it visible.
		if (beginPoint.getIndex() == endPoint.getIndex() && (int)beginPointF.y == (int)endPointF.y)
			beginPointF.x-=1;
		
		canvas.drawLine(beginPointF.x, beginPointF.y, endPointF.x, endPointF.y, paint);
	}
	
	void drawInfiniteLine(Canvas canvas, ObjectPoint beginPoint, ObjectPoint endPoint, Paint paint){
		PointF beginPointF = translateToPointF(beginPoint);
		PointF endPointF = translateToPointF(endPoint);
		
		//vertical line spans the whole window when its bounds are known
		if (beginPoint.getIndex() == endPoint.getIndex()){
			// If the bounds are null, the vertical case falls through to the extension code below.
			RectF w = parentWindow.getWindowBounds();
			if (null != w) {
				canvas.drawLine(beginPointF.x, w.bottom, beginPointF.x, w.top, paint);
				return;
			}
		}

		//otherwise extend the line far beyond both points
		float dx = endPointF.x-beginPointF.x;
		float dy = endPointF.y-beginPointF.y;
		
		// Each end moves 500 segment lengths outward; begin (10, 20) and end (12, 21) become
		// (-990, -480) and (1012, 521).
		endPointF.y += dy*500;
		endPointF.x += dx*500;
		beginPointF.y -= dy*500;
		beginPointF.x -= dx*500;
		
		canvas.drawLine(beginPointF.x, beginPointF.y, endPointF.x, endPointF.y, paint);
	}
	
	void drawText(Canvas canvas, String text, ObjectPoint point, Paint paint, float offsetX, float offsetY) {
		PointF pt = translateToPointF(point);		
		pt.offset(offsetX, offsetY);
		canvas.drawText(text, pt.x, pt.y, paint);
	}
	
	void drawText(Canvas canvas, String text, float price, int index, Paint paint, float offsetX, float offsetY) {
		// Unlike the ObjectPoint overload, this draws nothing when the parent is missing.
		if (parentWindow == null) return;
		
		PointF pt = new PointF(parentWindow.translateIndexToScreen(index), parentWindow.translateValueToScreen(price));
		
		pt.offset(offsetX, offsetY);
		canvas.drawText(text, pt.x, pt.y, paint);
	}
	
}
