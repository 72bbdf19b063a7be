/*
 * Combines one histogram drawer and two line drawers under fixed slot keys of the composite base,
 * preset to white, green and red. Styling goes through the slot-specific setters, each forwarding
 * to one child.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

public class TwoLineIndicatorElementDrawer extends CompositeIndicatorElementDrawerBase {

	public static final int HISTOGRAM = 0;
	public static final int LINE_1 = 1;
	public static final int LINE_2 = 2;
	
	/**
	 * Kept as a no-op so one color cannot overwrite the three children's separate colors.
	 */
	@Override
	public void setStrokeColor(int color) {
		// you shouldn't use this method 
	}


	public TwoLineIndicatorElementDrawer() {
		add(HISTOGRAM, new HistogramIndicatorDrawer());
		add(LINE_1, new LineIndicatorDrawer());
		add(LINE_2, new LineIndicatorDrawer());
		get(LINE_1).setStrokeColor(Color.GREEN);
		get(LINE_2).setStrokeColor(Color.RED);
		get(HISTOGRAM).setStrokeColor(Color.WHITE);		
	}
	
	/**
	 * The cast holds because the constructor puts a HistogramIndicatorDrawer in the HISTOGRAM
	 * slot.
	 */
	public void fillHistogram( boolean doIt ) {
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramFilling(doIt);
	}
	
	public void setHistogramColor( int color ) { 
		get(HISTOGRAM).setStrokeColor(color);
	}
	
	public void setPositiveColor( int color ) {
		get(LINE_1).setStrokeColor(color);
	}
	
	public void setNegativeColor( int color ) {
		get(LINE_2).setStrokeColor(color);
	}
	
	public void setHistogramOffsetY(float Y) {
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramOffsetY(Y);
	}
	
	public void setFillPositiveColor(int color) {
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramFillingPositiveColor(color);
	}

	public void setFillNegativeColor(int color) {
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramFillingNegativeColor(color);
	}

}
