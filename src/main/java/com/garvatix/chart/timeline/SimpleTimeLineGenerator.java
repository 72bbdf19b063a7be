/*
 * Builds the marker list for a price series by testing each price's timestamp against the levels
 * allowed for the series' period and against the previous price's timestamp.
 */
package com.garvatix.chart.timeline;

import com.garvatix.chart.ChartUtils;
import com.garvatix.chart.MarketData;
import com.garvatix.chart.MarketDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TimeZone;

public class SimpleTimeLineGenerator extends BaseTimeLineGenerator {

	public SimpleTimeLineGenerator(TimeZone tz) {
		super(tz);
	}

	public List<TimeMarker> getTimeLine(MarketData prices) {
		List<TimeMarker> timeline = new ArrayList<TimeMarker>();
		EnumSet<TimeMarkerLevels> tmpSet = EnumSet
				.noneOf(TimeMarkerLevels.class);
		if (prices == null || prices.getTotalPriceCount() <= 0) {
			return timeline;
		}

		EnumSet<TimeMarkerLevels> availableLevels = ChartUtils
				.getAvailableLevels(prices.getPeriod());
		// Starting from the epoch lets a first price in a later year count as a new year, month
		// and day.
		Date lastDate = new Date(0);
		for (int i = 0; i < prices.getTotalPriceCount(); i++) {
			MarketDetail currentPrice = prices.getPrice(i);
			tmpSet.clear();
			for (TimeMarkerLevels level : availableLevels) {
				if (level.include(currentPrice.getTimeStamp(), lastDate,
						cal.getTimeZone()))
					tmpSet.add(level);
			}
			lastDate = currentPrice.getTimeStamp();
			if (tmpSet.size() > 0) {
				// Only prices matching at least one level get a marker; the marker clones tmpSet,
				// which lets the set be cleared and reused for the next price.
				timeline.add(new TimeMarker(currentPrice.getTimeStamp(), i,
						tmpSet, this));
			}
		}
		return timeline;
	}
}
