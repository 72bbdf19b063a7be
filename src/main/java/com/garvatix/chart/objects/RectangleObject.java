/*
 * Draws a user-placed rectangle between two chart points, given as bar index and price. It paints
 * a translucent fill with a solid outline, price labels at both vertical edges and the object's
 * name in the centre. Four corner handles allow resizing. Each handle's index is shared by
 * getActivePoints and proceedActivePoint.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;

public class RectangleObject extends ActiveChartObject {
	//working fields
	final Paint paint;
	final Paint strokePaint;
	final Paint textPaint;
	
	/**
	 * Given in density-independent units and scaled in the constructor; the compound assignment
	 * truncates, so density 2.75 gives 13 pixels.
	 */
	int TEXT_OFFSET = 5;
	
	final Path path;

	public RectangleObject(IChartWindow chartWindow, String name) {
		super(chartWindow, name);
		
		this.type = 4;
		
		paint = new Paint();
		// The fill uses alpha 60 of 255 so candles stay visible beneath the rectangle.
		paint.setColor(Color.argb(60, 255, 0, 0));
		strokePaint = new Paint();
		strokePaint.setColor(Color.rgb(255, 0, 0));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(Color.rgb(255, 0, 0));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setAntiAlias(true);
		
		TEXT_OFFSET *= density;
		
		path = new Path();
	}
	
	@Override
	public void setLineColor(int color) {
		super.setLineColor(color);
		// The fill keeps alpha 60 whatever alpha the new colour has, while the outline and text
		// take the colour unchanged.
		paint.setColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
		strokePaint.setColor(color);
		textPaint.setColor(color);		
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		// Clipping is applied between save and restore so drawing outside the chart window is cut
		// off and the clip does not affect later drawing.
		canvas.clipRect(parentWindow.getWindowBounds());
		PointF beginPoint = this.getBeginPointF();
		PointF endPoint = this.getEndPointF();
		
		path.reset();
		path.addRect(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y, Path.Direction.CW);
		// The fill is drawn before the outline so the border stays opaque on top of it.
		canvas.drawRect(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y, paint);
		canvas.drawRect(beginPoint.x, beginPoint.y, endPoint.x, endPoint.y, strokePaint);

		// The superclass draws after both rectangles, so its output appears above them.
		super.draw(canvas);
		
		drawLabels(canvas);
		
		canvas.restore();
	}
	
	@Override
	protected ActivePoint[] getActivePoints() {
		// Handles go around the corners: 0 is begin, 1 is end index with begin price, 2 is end,
		// and 3 is begin index with end price.
		return new ActivePoint[] {
				createActivePoint(beginPoint, 0),
				createActivePoint(endPoint.getIndex(), beginPoint.getValue(), 1),
				createActivePoint(endPoint, 2),
				createActivePoint(beginPoint.getIndex(), endPoint.getValue(), 3)
		};
	}
	
	@Override
	public boolean proceedActivePoint(ActivePoint point, float x, float y) {
		if (point == null || parentWindow == null)
			return false;
		
		// Dragging corner 1 moves the end index and begin price, so corner 3 stays fixed; corners
		// 0 and 2 are likewise opposite.
		switch(point.getIndex()) {
		case 0:
			setBeginPointF(new PointF(x, y));
			return true;
		case 1:
			endPoint.setIndex(parentWindow.translateScreenToIndex(x));
			beginPoint.setValue(parentWindow.translateScreenToValue(y));
			return true;
		case 2:
			setEndPointF(new PointF(x, y));
			return true;
		case 3:
			beginPoint.setIndex(parentWindow.translateScreenToIndex(x));
			endPoint.setValue(parentWindow.translateScreenToValue(y));
			return true;
		}
		
		return false;
	}

	protected PointF getCenterPointF() {
		PointF beginP = this.getBeginPointF();
		PointF endP = this.getEndPointF();
		
		return new PointF(
					beginP.x + (endP.x - beginP.x)/2,
					beginP.y + (endP.y - beginP.y)/2
				);
	}
	
	protected void drawLabels(Canvas canvas) {
		// Sorting the corners keeps labels on the left and right edges and low and high prices in
		// place however the rectangle was dragged.
		int indexBegin = Math.min(beginPoint.getIndex(), endPoint.getIndex());
		int indexEnd = Math.max(beginPoint.getIndex(), endPoint.getIndex());
		
		float valueLow = Math.min(beginPoint.getValue(), endPoint.getValue());
		float valueHigh = Math.max(beginPoint.getValue(), endPoint.getValue());
		
		// Right alignment with a negative x offset puts the first two labels just outside the left
		// edge; the low label drops by the offset plus one text height and the high label rises by
		// the offset.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		
		drawText(canvas, formatValue(valueLow), valueLow, indexBegin, 
				textPaint, -TEXT_OFFSET, TEXT_OFFSET+textPaint.getTextSize());
		drawText(canvas, formatValue(valueHigh), valueHigh, indexBegin, 
				textPaint, -TEXT_OFFSET, -TEXT_OFFSET);
		
		textPaint.setTextAlign(Paint.Align.LEFT);

		drawText(canvas, formatValue(valueLow), valueLow, indexEnd, 
				textPaint, TEXT_OFFSET, TEXT_OFFSET+textPaint.getTextSize());
		drawText(canvas, formatValue(valueHigh), valueHigh, indexEnd, 
				textPaint, TEXT_OFFSET, -TEXT_OFFSET);
		
		PointF center = getCenterPointF();
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		// Lowering the baseline by half the text size roughly centres the name vertically on the
		// midpoint.
		canvas.drawText(name, center.x, center.y + textPaint.getTextSize()/2, textPaint);
	}
}
