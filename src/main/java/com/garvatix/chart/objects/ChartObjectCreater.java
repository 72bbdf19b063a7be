/*
 * Maps a numeric drawing-tool type and name to a new chart object bound to the given window.
 */
package com.garvatix.chart.objects;

import com.garvatix.chart.IChartWindow;

public class ChartObjectCreater {

	
	/**
	 * Types 1 to 5 give line, snapping line, triangle, rectangle and ellipse objects; any other
	 * value throws IllegalArgumentException.
	 */
	public static ActiveChartObject createObject(int type, String name, IChartWindow parentWindow) {
		
		ActiveChartObject object;
		
		switch (type) {
			case 1:
				object = new LineObject(parentWindow, name);
				break;
				
			case 2:
				object = new SnappingLineObject(parentWindow, name);
				break;
				
			case 3:
				object = new TriangleObject(parentWindow, name);
				break;	
				
			case 4:
				object = new RectangleObject(parentWindow, name);
				break;		
				
			case 5:
				object = new EllipseObject(parentWindow, name);
				break;			
	
			default:
				throw new IllegalArgumentException("Chart Object with current type {" + type + "} not implemented"); 
		}
		
		return object;
	}
}
