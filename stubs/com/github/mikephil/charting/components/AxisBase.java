// Stand-in for MPAndroidChart's AxisBase: only the members this app calls.
package com.github.mikephil.charting.components;

/**
 * An axis: its line, its labels (labelCount of them, evenly spaced) and an optional fixed range.
 */
public abstract class AxisBase extends ComponentBase {
	private boolean drawAxisLine = true;
	private boolean drawLabels = true;
	private int labelCount = 6;
	private Float axisMinimum;
	private Float axisMaximum;

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return drawLabels;
	}

	/** Labels are spread evenly from the axis minimum to its maximum, so force changes nothing. */
	public void setLabelCount(int count, boolean force) {
		labelCount = Math.max(2, count);
	}

	public int getLabelCount() {
		return labelCount;
	}

	/** The fixed minimum, or NaN while the data decides. */
	public float getAxisMinimum() {
		return axisMinimum == null ? Float.NaN : axisMinimum;
	}

	public void setAxisMinimum(float min) {
		axisMinimum = min;
	}

	public float getAxisMaximum() {
		return axisMaximum == null ? Float.NaN : axisMaximum;
	}

	public void setAxisMaximum(float max) {
		axisMaximum = max;
	}
}
