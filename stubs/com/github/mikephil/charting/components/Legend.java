// Stand-in for MPAndroidChart's Legend: only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's legend; this stand-in draws none. */
public class Legend extends ComponentBase {
}
