// Stand-in for MPAndroidChart's Description: only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's description text; this stand-in has none to draw. */
public class Description extends ComponentBase {
}
