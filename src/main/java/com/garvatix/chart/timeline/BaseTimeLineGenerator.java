/*
 * Base for timeline generators that builds one date formatter per date-level marker, all handed
 * the same calendar, and picks among them when marker text is requested. Subclasses supply
 * getTimeLine and read the calendar's time zone through cal, which the constructor sets from its
 * argument.
 */
package com.garvatix.chart.timeline;

import com.garvatix.chart.MarketData;
import com.garvatix.ifx.controller.Controller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

abstract class BaseTimeLineGenerator implements ITimeLineGenerator {
	private final HashMap<TimeMarkerLevels, SimpleDateFormat> formatters = new HashMap<TimeMarkerLevels, SimpleDateFormat>();
	private final SimpleDateFormat defaultFormatter;
	final Calendar cal;

	private BaseTimeLineGenerator() {
		// Needs the application controller to be available, since the locale comes from it.
		defaultFormatter = new SimpleDateFormat("HH:mm", Controller
				.getInstance().getApplication().getApplicationLocale());
		cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		Locale aLocale = Controller.getInstance().getApplication()
				.getApplicationLocale();

		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", aLocale);
		yearFormat.setCalendar(cal);
		formatters.put(TimeMarkerLevels.YEAR, yearFormat);

		SimpleDateFormat monthFormat = new SimpleDateFormat("MMM", aLocale);
		monthFormat.setCalendar(cal);
		formatters.put(TimeMarkerLevels.MONTH, monthFormat);

		SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM", aLocale);
		dayFormat.setCalendar(cal);
		formatters.put(TimeMarkerLevels.DAY, dayFormat);

		SimpleDateFormat mondayFmt = new SimpleDateFormat("EE", aLocale);
		mondayFmt.setCalendar(cal);
		formatters.put(TimeMarkerLevels.MONDAY, mondayFmt);
		defaultFormatter.setCalendar(cal);
	}

	BaseTimeLineGenerator(TimeZone tz) {
		this();
		// Replaces GMT on the shared calendar after the formatters were given it.
		cal.setTimeZone(tz);
	}

	public abstract List<TimeMarker> getTimeLine(MarketData prices);

	/**
	 * Levels without their own formatter, the hour and minute levels, fall back to HH:mm.
	 */
	public String formatTimeMarker(Date timestamp, TimeMarkerLevels level) {
		SimpleDateFormat f = formatters.containsKey(level) ? formatters
				.get(level) : defaultFormatter;
		return f.format(timestamp);
	}
}
