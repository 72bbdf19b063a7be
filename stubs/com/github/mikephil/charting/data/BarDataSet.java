// Stand-in for MPAndroidChart's BarDataSet: only the members this app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

/** Bars drawn with one gradient against one of the y axes. */
public class BarDataSet {
	private final List<BarEntry> entries;
	private final String label;
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	private int gradientStart = Color.rgb(140, 234, 255);
	private int gradientEnd = Color.rgb(140, 234, 255);

	public BarDataSet(List<BarEntry> entries, String label) {
		this.entries = entries == null ? new ArrayList<BarEntry>() : entries;
		this.label = label;
	}

	public List<BarEntry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	/** Each bar fades from startColor at its top to endColor at its bottom. */
	public void setGradientColor(int startColor, int endColor) {
		gradientStart = startColor;
		gradientEnd = endColor;
	}

	public int getGradientStart() {
		return gradientStart;
	}

	public int getGradientEnd() {
		return gradientEnd;
	}
}
