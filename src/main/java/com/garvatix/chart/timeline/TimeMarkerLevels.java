/*
 * Enumerates timeline marker levels from coarsest to finest, each deciding through include whether
 * a timestamp, read in the given time zone, starts a marker at that level. Date levels compare the
 * timestamp with the previous one to detect a change of year, month or day. Hour and minute levels
 * look only at the current clock time, and MIN_1 accepts every timestamp. Declaration order
 * carries meaning: TimeMarker treats a lower ordinal as a coarser level.
 */
package com.garvatix.chart.timeline;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public enum TimeMarkerLevels {
	YEAR {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isNextYear(currentDate, lastDate, tz);
		}
	},
	MONTH {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isNextMonth(currentDate, lastDate, tz);
		}
	},
	/**
	 * Marks only the first timestamp of a new day that falls on a Monday.
	 */
	MONDAY {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			final Calendar cal = Calendar.getInstance(tz);
			cal.setTime(currentDate);
			return isNextDay(currentDate, lastDate, tz)
					&& cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
		}
	},
	DAY {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isNextDay(currentDate, lastDate, tz);
		}
	},
	HR_12 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isHoursFor(currentDate, 12, tz);
		}
	},
	HR_8 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isHoursFor(currentDate, 8, tz);
		}
	},
	HR_6 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isHoursFor(currentDate, 6, tz);
		}
	},
	HR_4 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isHoursFor(currentDate, 4, tz);
		}
	},
	HR_2 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isHoursFor(currentDate, 2, tz);
		}
	},
	/**
	 * Fires at every whole hour, unlike the other hour levels, which also need the hour to divide
	 * evenly.
	 */
	HR_1 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			final Calendar cal = Calendar.getInstance(tz);
			cal.setTime(currentDate);
			return cal.get(Calendar.MINUTE) == 0;
		}
	},
	MIN_30 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 30, tz);
		}
	},
	MIN_20 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 20, tz);
		}
	},
	MIN_15 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 15, tz);
		}
	},
	MIN_10 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 10, tz);
		}
	},
	MIN_5 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 5, tz);
		}
	},
	MIN_3 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 3, tz);
		}
	},
	MIN_2 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return isMinutesFor(currentDate, 2, tz);
		}
	},
	/**
	 * Accepts everything, so any series offering this level marks every price.
	 */
	MIN_1 {
		@Override
		public boolean include(final Date currentDate, final Date lastDate,
				TimeZone tz) {
			return true;
		}
	};

	public abstract boolean include(final Date currentDate,
			final Date lastDate, final TimeZone tz);

	/**
	 * Only a strictly later calendar year counts; an earlier or equal one gives false.
	 */
	protected boolean isNextYear(final Date currentDate, Date lastDate,
			TimeZone tz) {
		final Calendar curCal = Calendar.getInstance(tz);
		final Calendar lastCal = Calendar.getInstance(tz);
		curCal.setTime(currentDate);
		lastCal.setTime(lastDate);
		return curCal.get(Calendar.YEAR) > lastCal.get(Calendar.YEAR);
	}

	/**
	 * Month numbers are compared within the year, so December to January is caught through
	 * isNextYear instead: 0 > 11 fails but the year rises.
	 */
	protected boolean isNextMonth(final Date currentDate, Date lastDate,
			TimeZone tz) {
		final Calendar curCal = Calendar.getInstance(tz);
		final Calendar lastCal = Calendar.getInstance(tz);
		curCal.setTime(currentDate);
		lastCal.setTime(lastDate);
		return curCal.get(Calendar.MONTH) > lastCal.get(Calendar.MONTH)
				|| isNextYear(currentDate, lastDate, tz);
	}

	/**
	 * Day of month is compared the same way, so 31 March to 1 April is caught through isNextMonth:
	 * 1 > 31 fails but April follows March.
	 */
	protected boolean isNextDay(final Date currentDate, Date lastDate,
			TimeZone tz) {
		final Calendar curCal = Calendar.getInstance(tz);
		final Calendar lastCal = Calendar.getInstance(tz);
		curCal.setTime(currentDate);
		lastCal.setTime(lastDate);
		return curCal.get(Calendar.DAY_OF_MONTH) > lastCal
				.get(Calendar.DAY_OF_MONTH)
				|| isNextMonth(currentDate, lastDate, tz);
	}

	/**
	 * True only at minute zero of an hour divisible by hours: with 4, 00:00, 04:00 and 16:00 pass,
	 * while 06:00 and 04:30 fail.
	 */
	protected boolean isHoursFor(final Date currentDate, final int hours,
			TimeZone tz) {
		final Calendar curCal = Calendar.getInstance(tz);
		curCal.setTime(currentDate);
		return curCal.get(Calendar.MINUTE) == 0
				&& curCal.get(Calendar.HOUR_OF_DAY) % hours == 0;
	}

	/**
	 * Looks only at the minute, not the hour or seconds: with 15, minutes 0, 15, 30 and 45 pass,
	 * so 10:45:30 also passes.
	 */
	protected boolean isMinutesFor(final Date currentDate, final int min,
			TimeZone tz) {
		final Calendar curCal = Calendar.getInstance(tz);
		curCal.setTime(currentDate);
		return curCal.get(Calendar.MINUTE) % min == 0;
	}
}
