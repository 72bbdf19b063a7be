/*
 * Process-wide singleton that stores a chart interval for each pair of security id and period, and
 * maps chart periods to labels and to positions in a cyclic list. Lookups read an in-memory map
 * first, then the "charts" SharedPreferences keyed by the pair's string form, and otherwise use
 * the default from the TradingViewChartHelper preference. setMarketInterval writes to both stores
 * and notifies listeners. initialize must run before byIndex or getDefaultInterval read the period
 * arrays.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.core.util.Pair;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mini Chart period details.
 */
public class MiniChartPeriodHelper {
	public static final String TAG = "MiniChartPeriodHelper";

    public static final String PREFS_CHART_INTERVAL = "charts";
    /**
     * Holds only intervals set through setMarketInterval or found in preferences.
     */
    private final HashMap<Pair, PriceBarsInterval> mIntervalMaps = new HashMap<>();
    private final ArrayList<OnMarketIntervalChangeListener> mIntervalChangeListeners = new ArrayList<>();

    private String[] mChartPeriodValues;
    private String[] mChartPeriodEntries;
    private int valuesLength;

    /**
     * Volatile lets double-checked locking in getInstance publish a fully built instance to
     * threads that skip the synchronized block.
     */
    private static volatile MiniChartPeriodHelper sInstance;

    public static MiniChartPeriodHelper getInstance() {
        if (sInstance == null) {
            synchronized (MiniChartPeriodHelper.class) {
                if (sInstance == null) {
                    sInstance = new MiniChartPeriodHelper();
                }
            }
        }
        return sInstance;
    }

    public void initialize(Context context) {
        synchronized (this) {
            // The arrays load once; later calls do nothing.
            if (mChartPeriodValues == null || mChartPeriodEntries == null) {
                Resources resources = context.getResources();
                mChartPeriodValues = resources.getStringArray(R.array.chart_history_period_values);
                mChartPeriodEntries = resources.getStringArray(R.array.chart_history_period_entries);
                valuesLength = mChartPeriodValues.length;
            }
        }
    }

    public PriceBarsInterval getMarketInterval(long securityId, long period) {
        return getMarketInterval(Pair.create(securityId, period));
    }

    public void clear(){
        mIntervalMaps.clear();
    }

    public PriceBarsInterval getMarketInterval(Pair marketPeriodPair) {
        PriceBarsInterval interval = mIntervalMaps.get(marketPeriodPair);
        if (interval == null) {
            SharedPreferences chartPrefs = Controller.getInstance().getApplication().getSharedPreferences(PREFS_CHART_INTERVAL, 0);
            if (chartPrefs.contains(marketPeriodPair.toString())) {
                // The pair's toString is the same key setMarketInterval writes, and contains has
                // already passed, so the getLong default is not used.
                interval = new PriceBarsInterval(chartPrefs.getLong(marketPeriodPair.toString(), getDefaultInterval()));
                mIntervalMaps.put(marketPeriodPair, interval);
            } else {
                // The default is not cached, so a later change of the TradingView preference still
                // applies to markets with no saved interval.
                interval = new PriceBarsInterval(getDefaultInterval());
            }
        }

        return interval;
    }

    public void setMarketInterval(PriceBarsInterval interval, long securityId, long period) {
        Pair marketPeriodPair = Pair.create(securityId, period);
        mIntervalMaps.put(marketPeriodPair, interval);
        SharedPreferences.Editor editor = Controller.getInstance().getApplication().getSharedPreferences(PREFS_CHART_INTERVAL, 0).edit();
        // apply writes in the background; the map already holds the value, so immediate reads see
        // it.
        editor.putLong(marketPeriodPair.toString(), interval.getIntervalMillisec()).apply();
        for (OnMarketIntervalChangeListener listener : mIntervalChangeListeners) {
            listener.onMarketIntervalChangeListener(securityId, period, interval);
        }
    }

    public Long byIndex(int which) {
        return Long.valueOf(mChartPeriodValues[which]);
    }

    public String byValue(final long period) {
        if (mChartPeriodEntries != null && mChartPeriodValues != null) {
            for (int i = 0; i < valuesLength; i++) {
                // Entries are numeric strings parsed for the comparison; a period not in the list
                // comes back as its own digits.
                if (Long.valueOf(mChartPeriodValues[i]) == period) {
                    return mChartPeriodEntries[i];
                }
            }
        }
        return String.valueOf(period);
    }

    public int next(int originIndex) {
        // wraps around to the first period after the last one
        int newIndex = originIndex;
        if (mChartPeriodValues != null) {
            // With four values, index 2 gives 3 and index 3 or beyond gives 0; before initialize
            // the index is returned unchanged.
            if (originIndex >= mChartPeriodValues.length - 1) {
                newIndex = 0;
            } else {
                newIndex = originIndex + 1;
            }
        }
        return newIndex;
    }

    public int nextFor(long securityId, long period) {
        // The saved interval becomes a string so it can match the raw entries of the values array.
        String index = "" + getMarketInterval(securityId, period).getIntervalMillisec();
        return next(indexByValue(index));
    }

    public int indexByValue(final String period) {
        if (mChartPeriodValues != null) {
            for (int i = 0; i < valuesLength; i++) {
                if (mChartPeriodValues[i].equals(period)) {
                    return i;
                }
            }
        }
        // A value missing from the list falls back to the index of the TradingView preference
        // interval.
        TradingViewChartHelper tvch = TradingViewChartHelper.INSTANCE;
        return tvch.getChartIntervalIndexByValue(tvch.chartIntervalFromPreference());

    }

    public final long getDefaultInterval() {
        TradingViewChartHelper tvch = TradingViewChartHelper.INSTANCE;
        int index = tvch.getChartIntervalIndexByValue(tvch.chartIntervalFromPreference());
        return Long.valueOf(mChartPeriodValues[index]);
    }

    public void addOnMarketIntervalChangeListener(OnMarketIntervalChangeListener listener) {
        mIntervalChangeListeners.add(listener);
    }

    public void removeOnMarketIntervalChangeListener(OnMarketIntervalChangeListener listener) {
        mIntervalChangeListeners.remove(listener);
    }

    public interface OnMarketIntervalChangeListener {
        void onMarketIntervalChangeListener(long securityId, long period, PriceBarsInterval interval);
    }
}
