// Stand-in for MPAndroidChart's XAxis: only the members this app calls.
package com.github.mikephil.charting.components;

/** The horizontal axis; this stand-in draws no x labels. */
public class XAxis extends AxisBase {
}
