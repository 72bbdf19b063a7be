/*
 * Draws a filled, outlined triangle on a chart window from the two inherited corner points plus a
 * third vertex that can be dragged in design mode. While the third vertex is empty,
 * getTrianglePoint substitutes the begin point's index with the end point's value. For saving, the
 * vertex is also kept as a date in triangleDate. That date is taken from the vertex's index when
 * design mode ends or info is first requested, and init turns it back into an index.
 */
package com.garvatix.chart.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.garvatix.chart.IChartWindow;

//============================================================================
// CLASS TriangleObject
//============================================================================
// Triangle chart object
public class TriangleObject extends RectangleObject {
	ObjectPoint trianglePoint = new com.garvatix.chart.objects.ObjectPoint();
	long triangleDate = -1; // trianglePoint date, to inialize ObjectPoint when it is requested
	
	public TriangleObject(IChartWindow _parentWindow, String _name) {
		super(_parentWindow, _name);
		type = 3;
		setLineColor(Color.rgb(0, 0, 255));
	}
	
	@Override
	public void draw(Canvas canvas) {
		
	    // The save and restore pair keeps the window clip from affecting later drawing on this
	    // canvas.
	    canvas.save();
		
		// clip by chart window
		canvas.clipRect(parentWindow.getWindowBounds());
		
		// draw the triangle
		path.reset();
		PointF ptBeginPointF = getBeginPointF();
		PointF ptEndPointF = getEndPointF();
		PointF ptTrianglePointF = translateToPointF(getTrianglePoint());
		
		path.moveTo(ptBeginPointF.x, ptBeginPointF.y);
		path.lineTo(ptEndPointF.x, ptEndPointF.y);
		path.lineTo(ptTrianglePointF.x, ptTrianglePointF.y);
		path.close();
		
		// Fill first, then outline, so the stroke stays on top of the fill.
		canvas.drawPath(path, paint);
		canvas.drawPath(path, strokePaint);
		
		if (isDesignMode) {
		    super.drawActivePoints(canvas);
		}
		
	    // draw labels
		drawLabels(canvas); 
		
	    canvas.restore();
		
	}
	
	//=========================
	// design functions
	//=========================
	
	// create activepoints
	@Override
	protected ActivePoint[] getActivePoints() {
		// Indexes 0 to 2 must match the cases in proceedActivePoint; the third goes through
		// getTrianglePoint so the default corner can be grabbed too.
		return new ActivePoint[] {
			createActivePoint(beginPoint, 0),
			createActivePoint(endPoint, 1),
			createActivePoint(getTrianglePoint(), 2)
		};
	}
	
	// move activepoint
	@Override
	public boolean proceedActivePoint(ActivePoint _ap, float _x, float _y) {
		if (_ap != null && parentWindow != null) {
			switch (_ap.getIndex()) {
				case 0: {
					setBeginPointF(new PointF(_x, _y));
					return true;
				}
				case 1: {
					setEndPointF(new PointF(_x, _y));
					return true;
				}
				case 2: {
					// triangleDate is not touched here; it is refreshed from this point only when
					// design mode is switched off.
					trianglePoint = translateToObjectPoint(new PointF(_x, _y));
					return true;
				}
				default:
					return false;
			} 
		}
		return false;
	}
		
	/**
	 * With begin at index 10, value 1.2 and end at index 20, value 1.5, no stored point gives (10,
	 * 1.5).
	 */
	protected ObjectPoint getTrianglePoint() {
		if (trianglePoint != null && !trianglePoint.isEmpty()) {
			return trianglePoint;
		} else {
			return new ObjectPoint(beginPoint.getIndex(), endPoint.getValue());
		}
	}
	
	@Override
	protected void drawLabels(Canvas canvas) {
		
		// labels
		PointF ptFromPointF = getBeginPointF();
		PointF ptToPointF = getEndPointF();
		PointF ptTrianglePointF = translateToPointF(getTrianglePoint());
		PointF ptMiddlePointF = new PointF();
		
		ptMiddlePointF.x = (ptFromPointF.x + ptToPointF.x) / 2.0f;
		ptMiddlePointF.y = (ptFromPointF.y + ptToPointF.y) / 2.0f;
		
		// Two thirds of the way from the third vertex to the begin–end midpoint is the centroid:
		// for (0,0), (6,0), (0,6) the midpoint is (3,0) and the centre (2,2).
		PointF ptCenterPointF = new PointF();
		ptCenterPointF.x = ptTrianglePointF.x + (ptMiddlePointF.x - ptTrianglePointF.x) * 2.0f / 3.0f;
		ptCenterPointF.y = ptTrianglePointF.y + (ptMiddlePointF.y - ptTrianglePointF.y) * 2.0f / 3.0f;
		
		// draw labels
		drawLabel(canvas, formatValue(beginPoint.getValue()), ptFromPointF, ptCenterPointF);
		drawLabel(canvas, formatValue(endPoint.getValue()), ptToPointF, ptCenterPointF);
		drawLabel(canvas, formatValue(getTrianglePoint().getValue()), ptTrianglePointF, ptCenterPointF);
		
	    textPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(name, ptCenterPointF.x, ptCenterPointF.y + textPaint.getTextSize()/2, textPaint);
		
	}
	
	/**
	 * Moves pt in place, TEXT_OFFSET further from the centre along the centre-to-vertex line,
	 * aligns the text to grow away from the shape, and shifts it one text height up or down on the
	 * side away from the centre.
	 */
	protected void drawLabel(Canvas canvas, String label, PointF pt, PointF ptCenter) {
		// calculate new point
        // distance from object to center
		float l = (float)Math.sqrt(Math.pow(pt.x - ptCenter.x, 2) + Math.pow(pt.y - ptCenter.y, 2));
	
		// move label from object border
		pt.x = pt.x + (pt.x - ptCenter.x) * TEXT_OFFSET / l;  
		pt.y = pt.y + (pt.y - ptCenter.y) * TEXT_OFFSET / l;
		
        textPaint.setTextAlign(pt.x < ptCenter.x ? Paint.Align.RIGHT : Paint.Align.LEFT);
		
		pt.y = pt.y < ptCenter.y ? pt.y - textPaint.getTextSize() : pt.y + textPaint.getTextSize();
		canvas.drawText(label, pt.x, pt.y, textPaint);
		
	}
	
	// on design mode change
	@Override
	public void setDesignMode(boolean isDesigneMode) {
		super.setDesignMode(isDesigneMode);
		if (!isDesigneMode && parentWindow != null) {
			// save as date
	        triangleDate = parentWindow.getDateFromIndex(trianglePoint.getIndex());
		}
	}

	// convert from real coordinates to indexes and dates 
	@Override
	public ActiveChartObjectInfoDTO getObjectInfo() {
		ActiveChartObjectInfoDTO info = super.getObjectInfo();
		
	    // triangle point 
	    if (!trianglePoint.isEmpty()) {
            ActivePointInfoDTO triangleInfoDTO;  
	        if (triangleDate < 0 && parentWindow != null) {
	        	triangleDate = parentWindow.getDateFromIndex(trianglePoint.getIndex());
	        } 
	        triangleInfoDTO = new ActivePointInfoDTO(triangleDate, trianglePoint.getValue());
	    
            // Keeps the first two rectangle points and appends the triangle point.
            info.points = new ActivePointInfoDTO[] {
            	info.points[0],
            	info.points[1],
            	triangleInfoDTO
            };
	    }
	    
	    return info;
	}

	// init object from info DTO
	@Override
	public void init(ActiveChartObjectInfoDTO objectInfoDTO) {
		super.init(objectInfoDTO);
		
		// With two points or fewer, trianglePoint is left unchanged.
		if (objectInfoDTO.points != null && objectInfoDTO.points.length > 2) {
			triangleDate = objectInfoDTO.points[2].time;
			
			int index = -1;
			if (parentWindow != null) {
		    	index = parentWindow.getIndexFromDate(triangleDate);
			}
			trianglePoint = new ObjectPoint(index, (float)objectInfoDTO.points[2].value);
		}
	}
	
	
}
