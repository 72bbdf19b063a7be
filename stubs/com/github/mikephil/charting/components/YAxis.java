// Stand-in for MPAndroidChart's YAxis: only the members this app calls.
package com.github.mikephil.charting.components;

/** A value axis on the left or right side of the chart; each data set is drawn against one. */
public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	private final AxisDependency position;

	public YAxis(AxisDependency position) {
		this.position = position;
	}

	public AxisDependency getAxisDependency() {
		return position;
	}
}
