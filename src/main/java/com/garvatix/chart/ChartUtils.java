/*
 * Chooses which time-marker levels a chart timeline may draw for a given bar interval, and
 * measures text rectangles for labels. A static table maps exact interval lengths in milliseconds
 * to sets of levels and is filled once when the class loads. getAvailableLevels looks the interval
 * up there and falls back to every level for a null or unlisted interval.
 */
package com.garvatix.chart;

import static com.garvatix.chart.timeline.TimeMarkerLevels.*;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garvatix.chart.timeline.TimeMarkerLevels;
import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.EnumSet;
import java.util.HashMap;

public class ChartUtils {

    /**
     * Keyed by bar length in milliseconds; a lookup matches only these exact values.
     */
    private static final HashMap<Long, EnumSet<TimeMarkerLevels>> levels = new HashMap<Long, EnumSet<TimeMarkerLevels>>();
    /**
     * The fallback set containing every level; getAvailableLevels returns this same instance, not
     * a copy.
     */
    private static final EnumSet<TimeMarkerLevels> defaultLevels = EnumSet
            .allOf(TimeMarkerLevels.class);

    static {
        // Each entry lists the marker levels for one bar length; for example one-minute bars
        // (60000) allow levels from YEAR down to MIN_1, while hourly bars (3600000) stop at HR_1.
        levels.put(60000L, EnumSet.of(YEAR,
                           MONTH,
                           DAY,
                           HR_2,
                           HR_1,
                           MIN_30,
                           MIN_10,
                           MIN_5,
                           MIN_1));

        levels.put(120000L, EnumSet.of(YEAR,
                            MONTH,
                            DAY,
                            HR_2,
                            HR_1,
                            MIN_20,
                            MIN_10,
                            MIN_2));
        
        levels.put(180000L, EnumSet.of(YEAR,
                            MONTH,
                            DAY,
                            HR_2,
                            HR_1,
                            MIN_30,
                            MIN_15,
                            MIN_3));
        
        levels.put(300000L, EnumSet.of(YEAR,
                            MONTH,
                            DAY,
                            HR_8,
                            HR_4,
                            HR_2,
                            HR_1,
                            MIN_30,
                            MIN_15,
                            MIN_5));
        
        levels.put(600000L, EnumSet.of(YEAR,
                            MONTH,
                            DAY,
                            HR_8,
                            HR_4,
                            HR_2,
                            HR_1,
                            MIN_30,
                            MIN_10));

        levels.put(900000L, EnumSet.of(YEAR,
                            MONTH,
                            DAY,
                            HR_8,
                            HR_4,
                            HR_2,
                            HR_1,
                            MIN_30,
                            MIN_15));

        levels.put(1800000L, EnumSet.of(YEAR,
                             MONTH,
                             DAY,
                             HR_8,
                             HR_4,
                             HR_2,
                             HR_1,
                             MIN_30));

        levels.put(3600000L, EnumSet.of(YEAR,
                             MONTH,
                             DAY,
                             HR_6,
                             HR_2,
                             HR_1)); 

        levels.put(7200000L, EnumSet.of(YEAR,
                             MONTH,
                             DAY,
                             HR_6,
                             HR_4,
                             HR_2));
        
        levels.put(14400000L, EnumSet.of(YEAR, MONTH, DAY, HR_12, HR_4));

        levels.put(28800000L, EnumSet.of(YEAR, MONTH, MONDAY, DAY, HR_8));
        
        levels.put(86400000L, EnumSet.of(YEAR, MONTH, DAY));
        
        levels.put(604800000L, EnumSet.of(YEAR, MONTH, DAY));
    }

    /**
     * Fills rec with the painted bounds of text, then widens, moves and centres it in that order;
     * null or empty text leaves rec unchanged.
     */
    static void getTextBounds(String text, Paint paint, Rect rec,
            float offsetX, boolean centered, float wider) {

        if (!TextUtils.isEmpty(text)) {
            paint.getTextBounds(text, 0, text.length(), rec);

            if (wider > 0) {
                // A negative inset grows both sides; with width 40 and wider 0.25 each side grows
                // by 10, giving width 60.
                rec.inset((int) (rec.width() * -wider), 0);
            }

            if (offsetX > 0) {
                // Moves the left edge to offsetX while keeping the top; zero or negative offsets
                // leave the measured position.
                rec.offsetTo((int) offsetX, rec.top);
            }

            if (centered) {
                // Runs after widening and offsetting, so offsetX becomes the horizontal centre of
                // the widened box; in the example above the left edge moves 30 to the left.
                rec.offset(-rec.width() / 2, 0);
            }

        }
    }


    /**
     * Returns the stored set for the interval itself, so callers that modify it change the shared
     * table entry.
     */
    public static EnumSet<TimeMarkerLevels> getAvailableLevels(PriceBarsInterval interval) {
        final EnumSet<TimeMarkerLevels> result;
        
        if (interval == null) {
            result = defaultLevels;
        } else {
            final long intervalMillisec = interval.getIntervalMillisec();
            
            // An interval not in the table, such as 45000, falls back to all levels.
            if (levels.containsKey(intervalMillisec)) {
                result = levels.get(intervalMillisec);
            } else {
                result = defaultLevels;
            }
        }
        
        return result;
    }
}
