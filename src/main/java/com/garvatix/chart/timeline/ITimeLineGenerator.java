package com.garvatix.chart.timeline;

import java.util.Date;

/**
 * Writes the text of a time marker for the level the marker stands for.
 */
interface ITimeLineGenerator {

	String formatTimeMarker(Date timestamp, TimeMarkerLevels level);
}
