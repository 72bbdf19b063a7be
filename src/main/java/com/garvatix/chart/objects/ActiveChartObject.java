/*
 * Holds a chart object's two anchors in index/value form and, through the parent window, turns
 * them into screen handles, dates and a serializable info object. An override of getActivePoints
 * supplies the handles; the base version returns null, so drawing and hit-testing here find none.
 * Leaving design mode caches both anchors' dates for getObjectInfo, and init goes the other way,
 * rebuilding the anchors from stored dates.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garvatix.Log;
import com.garvatix.chart.IChartWindow;

/**
 * This class represent base implementation of chart object, that responding to
 * User Actions like Touches and provide functionality of such objects
 * 
 * It supports not all possible action in order to keep it simple, just basic
 */
public class ActiveChartObject extends SimpleChartObject {

	public static final int TYPE_GENERIC = 0;
	public static final int TYPE_TREND_LINE = 1;
	public static final int TYPE_SNAPPING_TREND_LINE = 2;
	public static final int TYPE_TRIANGLE = 3;
	public static final int TYPE_RECTANGLE = 4;
	public static final int TYPE_ELLIPSE = 5;

	/**
	 * Half the side of a handle square, multiplied by density in the constructor; at density 2 it
	 * becomes 8, giving a 16-pixel square.
	 */
	private float ACTIVE_OFFSET = 4;

	private final Paint activePaint;

	ObjectPoint beginPoint; // index, value
	ObjectPoint endPoint; // index, value
	/**
	 * -1 means not yet resolved; set by setDesignMode(false) and init, or filled lazily by
	 * getObjectInfo.
	 */
	private long beginDate = -1;
	private long endDate = -1;

	int type = TYPE_GENERIC;
	boolean isDesignMode = false;

	ActiveChartObject(final IChartWindow parent, final String name) {
		super(parent, name);
		ACTIVE_OFFSET *= density;
		activePaint = new Paint();
		activePaint.setColor(Color.YELLOW);
		activePaint.setStrokeWidth(2);
	}

	/*
	 * Active Part
	 */
	public void setBeginPointF(final PointF pointf) {
		// Kept in index/value form, not pixels; getBeginPointF converts it back to a PointF when
		// read.
		beginPoint = translateToObjectPoint(pointf);
	}

	PointF getBeginPointF() {
		return translateToPointF(beginPoint);
	}

	public void setEndPointF(final PointF pointf) {
		endPoint = translateToObjectPoint(pointf);
	}

	PointF getEndPointF() {
		return translateToPointF(endPoint);
	}

	public int getType() {
		return type;
	}

	// Some objects will be rendered depending on their state (isActive or not),
	// but design mode - is exclusion from that rule,
	// because in this case it's always active to be able to change properties
	// and points
	@Override
	public void draw(final Canvas canva) {
		// Draw points in design mode
		if (isDesignMode) {
			drawActivePoints(canva);
		}
	}

	void drawActivePoints(final Canvas canva) {
		final ActivePoint[] points = getActivePoints();
		if (points == null) {
			return;
		}
		for (final ActivePoint p : points) {
			drawActivePoint(p, canva);
		}
	}

	public void setDesignMode(final boolean isDesigneMode) {
		isDesignMode = isDesigneMode;
		// Leaving design mode with a parent window resolves both dates from the anchors' indices,
		// so beginPoint and endPoint must be set; entering design mode only changes the flag.
		if (!isDesigneMode && parentWindow != null) {
			beginDate = parentWindow.getDateFromIndex(beginPoint.getIndex());
		}
		if (!isDesigneMode && parentWindow != null) {
			endDate = parentWindow.getDateFromIndex(endPoint.getIndex());
		}
	}

	public boolean proceedActivePoint(final ActivePoint aPoint, final float newx, final float newy) {
		return false;
	}

	/**
	 * Returns the first non-null handle whose isActive accepts (x, y), so where handles overlap
	 * the earlier one in the array wins.
	 */
	public ActivePoint getActivePoint(final float x, final float y) {
		final ActivePoint[] points = getActivePoints();
		if (points == null) {
			return null;
		}
		for (final ActivePoint p : points) {
			if (p == null) {
				continue;
			}
			if (p.isActive(x, y)) {
				return p;
			}
		}
		return null;
	}

	ActivePoint[] getActivePoints() {
		return null;
	}

	private void drawActivePoint(final ActivePoint aPoint, final Canvas canva) {
		if ((aPoint == null) || (canva == null)) {
			return;
		}
		canva.drawRect(aPoint.x - ACTIVE_OFFSET, aPoint.y - ACTIVE_OFFSET, aPoint.x + ACTIVE_OFFSET, aPoint.y
				+ ACTIVE_OFFSET, activePaint);
	}

	ActivePoint createActivePoint(final ObjectPoint aPoint, final int pointNum) {
		return createActivePoint(aPoint.getIndex(), aPoint.getValue(), pointNum);
	}

	/**
	 * Without a parent window there is no mapping from index and value to the screen, so a default
	 * ActivePoint is returned after logging.
	 */
	ActivePoint createActivePoint(final int index, final float value, final int pointNum) {
		if (parentWindow == null) {
			Log.chart(TAG, "Parent Windows can't be null for real chart object");
			return new ActivePoint();
		} else {
			return createActivePoint(parentWindow.translateIndexToScreen(index),
					parentWindow.translateValueToScreen(value), pointNum);
		}
	}

	ActivePoint createActivePoint(final float x, final float y, final int pointNum) {
		final ActivePoint point = new ActivePoint(x, y, pointNum);
		// Hit tolerance of 15 times density, truncated to int; e.g. density 1.5 gives 22 pixels.
		point.setPrecision((int) (15 * density));
		return point;
	}

	public void setLineColor(final int color) {
	}

	String formatValue(final float value) {
		return (parentWindow != null) ? parentWindow.formatValue(value) : "";
	}

	public ActiveChartObjectInfoDTO getObjectInfo() {
		final ActiveChartObjectInfoDTO info = new ActiveChartObjectInfoDTO();
		info.type = type;
		info.name = name;
		info.points = new ActivePointInfoDTO[2];
		// A date is resolved only while it is still -1, so a date cached earlier is kept; with no
		// parent window -1 is written out.
		if (beginDate < 0 && parentWindow != null) {
			beginDate = parentWindow.getDateFromIndex(beginPoint.getIndex());
		}
		info.points[0] = new ActivePointInfoDTO(beginDate, beginPoint.getValue());
		if (endDate < 0 && parentWindow != null) {
			endDate = parentWindow.getDateFromIndex(endPoint.getIndex());
		}
		info.points[1] = new ActivePointInfoDTO(endDate, endPoint.getValue());
		return info;
	}

	public void init(final ActiveChartObjectInfoDTO info) {
		type = info.type;
		name = info.name;
		// With fewer than two points only type and name are restored, and both anchors keep their
		// previous state.
		if (info.points != null && info.points.length > 1) {
			beginDate = info.points[0].time;
			// Stays -1 for both anchors when there is no parent window to map a date to an index.
			int tempIndex = -1;
			if (parentWindow != null) {
				tempIndex = parentWindow.getIndexFromDate(beginDate);
			}
			beginPoint = new ObjectPoint(tempIndex, (float) info.points[0].value);
			endDate = info.points[1].time;
			if (parentWindow != null) {
				tempIndex = parentWindow.getIndexFromDate(endDate);
			}
			endPoint = new ObjectPoint(tempIndex, (float) info.points[1].value);
		}
	}

}
