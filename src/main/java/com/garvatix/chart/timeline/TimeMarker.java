/*
 * Holds one timeline marker: its date, price position, matched levels and text formatted by the
 * generator for its coarsest level, which isBold compares with the chart's level.
 */
package com.garvatix.chart.timeline;

import java.util.Date;
import java.util.EnumSet;

public class TimeMarker {
	public final Date date;
	private final EnumSet<TimeMarkerLevels> levels;
	public final TimeMarkerLevels baseLevel;
	public final String text;
	public final int position;
	public boolean visible;
	public boolean enabled;

	TimeMarker(Date timestamp, int pos, EnumSet<TimeMarkerLevels> levels,
			ITimeLineGenerator tlg) {
		this.date = timestamp;
		this.levels = levels.clone();
		this.position = pos;
		// baseLevel must be set before text, which is formatted for it.
		this.baseLevel = getBaseLevel();
		this.text = tlg.formatTimeMarker(timestamp, baseLevel);
		this.visible = false;
		this.enabled = true;
	}

	/**
	 * Picks the earliest-declared, i.e. coarsest, matched level: {DAY, HR_1, MIN_1} gives DAY, and
	 * an empty set gives MIN_1.
	 */
	private TimeMarkerLevels getBaseLevel() {
		TimeMarkerLevels baseLevel = TimeMarkerLevels.MIN_1;
		for (TimeMarkerLevels level : levels) {
			if (baseLevel.compareTo(level) > 0) {
				baseLevel = level;
			}
		}
		return baseLevel;
	}

	/**
	 * Bold when the marker reaches a boundary coarser than the chart's own: on a MIN_5 chart an
	 * HR_2 marker is bold and a MIN_30 one is not; on a DAY chart a MONTH marker is bold.
	 */
	public boolean isBold(TimeMarkerLevels chartBaseLevel) {
		if (chartBaseLevel.compareTo(TimeMarkerLevels.HR_1) > 0) {
			if (TimeMarkerLevels.HR_1.compareTo(baseLevel) == 0
					|| TimeMarkerLevels.HR_1.compareTo(baseLevel) > 0) {
				return true;
			}
		}
		if (chartBaseLevel.compareTo(TimeMarkerLevels.DAY) > 0) {
			if (TimeMarkerLevels.DAY.compareTo(baseLevel) == 0
					|| TimeMarkerLevels.DAY.compareTo(baseLevel) > 0) {
				return true;
			}
		}
		if (chartBaseLevel.compareTo(TimeMarkerLevels.MONTH) > 0) {
			if (TimeMarkerLevels.MONTH.compareTo(baseLevel) == 0
					|| TimeMarkerLevels.MONTH.compareTo(baseLevel) > 0) {
				return true;
			}
		}
		if (chartBaseLevel.compareTo(TimeMarkerLevels.YEAR) > 0) {
			if (TimeMarkerLevels.YEAR.compareTo(baseLevel) == 0) {
				return true;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		return text;
	}
}
