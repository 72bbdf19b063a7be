package com.garvatix.chart;

import android.graphics.RectF;

/**
 * Where an order label was placed on a chart: its bounds, the level (row) it took and its
 * horizontal scroll, so later labels that overlap it can be moved beside it.
 */
class LevelBounds {

	final RectF bound;
	final int level;
	final int scroll;

	LevelBounds(RectF bound, int level, int scroll) {
		this.bound = bound;
		this.level = level;
		this.scroll = scroll;
	}
}
