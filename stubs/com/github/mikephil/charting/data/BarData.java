// Stand-in for MPAndroidChart's BarData: only the members this app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The data sets of a bar chart. */
public class BarData {
	private final List<BarDataSet> dataSets = new ArrayList<BarDataSet>();

	public void addDataSet(BarDataSet set) {
		dataSets.add(set);
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}

	/** The smallest value of all sets; 0 without entries. */
	public float getYMin() {
		float min = Float.POSITIVE_INFINITY;
		for (BarDataSet set : dataSets) {
			for (BarEntry e : set.getEntries()) {
				min = Math.min(min, e.getY());
			}
		}
		return min == Float.POSITIVE_INFINITY ? 0f : min;
	}

	/** The largest value of all sets; 0 without entries. */
	public float getYMax() {
		float max = Float.NEGATIVE_INFINITY;
		for (BarDataSet set : dataSets) {
			for (BarEntry e : set.getEntries()) {
				max = Math.max(max, e.getY());
			}
		}
		return max == Float.NEGATIVE_INFINITY ? 0f : max;
	}
}
