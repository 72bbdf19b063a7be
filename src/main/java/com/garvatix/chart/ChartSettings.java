/*
 * Holds one process-wide set of chart display options (price and chart type, indicator choices and
 * parameters, overlay toggles, the bar interval) and a per-market store of active chart objects.
 * Most indicator setters compare the new value with the stored one and raise a per-group change
 * flag only on a real change. Callers can therefore read the isXChanged getters to decide what to
 * recompute, then call resetChangeFlags. The interval is written to default SharedPreferences by
 * persistSettings, and both persistSettings and revertSettings hand those preferences to
 * ChartPreferencesActivity.initialiseFromPersistence. The chart-object methods are synchronized on
 * the singleton; the plain setters and getters are not.
 */
package com.garvatix.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garvatix.chart.objects.ActiveChartObjectInfoDTO;
import com.garvatix.ifx.activity.ChartPreferencesActivity;
import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ChartSettings {
    protected final String TAG = getClass().getSimpleName();

    /**
     * Preference key under which persistSettings stores the interval length in milliseconds.
     */
    public static final String  CHART_INTERVAL = "chart_interval";
    private static ChartSettings instance;
    /**
     * Indicator type strings; the top and bottom indicator setters accept any non-empty string and
     * do not check it against these values.
     */
    public static final String CHART_INDICATOR_TYPE_OFF = "Off";
    public static final String CHART_INDICATOR_TYPE_RSI = "RSI";
    public static final String CHART_INDICATOR_TYPE_STOCH = "STOCH";
    public static final String CHART_INDICATOR_TYPE_MACD = "MACD";
    public static final String CHART_INDICATOR_TYPE_ROC_MOMENTUM = "ROC Momentum";
    public static final String CHART_INDICATOR_TYPE_BUTTONS = "trade_buttons";
    public static final String DEFAULT_PRICE_TYPE = "MID";

    /**
     * Kept as a StringBuilder whose reference setPriceType replaces, so callers holding the old
     * builder do not see later changes.
     */
    private StringBuilder priceType = new StringBuilder("MID");
    private boolean isPriceTypeChanged = false;

    private StringBuilder chartType = new StringBuilder("Candle");

    private boolean displayTradeButtons;

    // indicators
    private String topIndicatorType = CHART_INDICATOR_TYPE_OFF;
    /**
     * By default the top slot is Off and the bottom slot shows the stochastic indicator.
     */
    private String bottomIndicatorType = CHART_INDICATOR_TYPE_STOCH;

    // rsi
    private int rsiAvgPeriod = 14;
    private boolean useWilder = true;
    private boolean useRsi8020 = false;
    private boolean isRsiChanged = false;

    // ma
    private int ma10 = 10;
    private int ma20 = 20;
    private int ma50 = 50;
    private boolean useMa = false;
    private boolean useEma = false;
    private boolean isMvAvgChanged = false;

    // sar
    private boolean useSar = false;
    /**
     * SAR step and maximum are kept as text and are not parsed or checked anywhere in this class.
     */
    private String sar_step = "0.02";
    private String sar_maximum = "0.2";
    private boolean isSarChanged = false;

    // stoch oscillator
    private int stochLoopBack = 14;
    private int stochKSmoothig = 3;
    private int stochDSmoothing = 3;
    private boolean isStochChanged = false;

    // macd
    private int macdFirstEma = 12;
    private int macdSecondEma = 26;
    private int macdSignalLineEma = 9;
    private boolean isMacdChanged = false;

    // ROC Momentum
    private int ROCMomentumAvgPeriod = 15;
    private boolean isROCMomentumChanged = false;

    private boolean useStochMacdColors = true;

    /**
     * Must be set before persistSettings is called, since that method reads its length without a
     * null check.
     */
    public PriceBarsInterval interval;
    /**
     * Cleared by revertSettings and persistSettings, not by resetChangeFlags.
     */
    public boolean isPeriodChanged = false;

    private boolean showPositions = true;
    private  boolean showOrders = true;
    private boolean showDateOpenedIcons = true;

    private boolean showAmalgamatedPosition = false;

    private boolean isUseBollingerBands = false;
    
    private boolean isBollingerBandsChanged = false;
    
    private int bollingerBandsPeriod = 20;
    
    private int bollingerBandsDeviations = 2;
    
    public static final int INTERVAL_OF_UPDATING_HISTORICAL_PRICES_IN_MILLIS = 2000;
    public static final int MAX_NUMBER_ATTEMPTS_OF_HISTORICAL_PRICES_UPDATE = 5;

    private ChartSettings(){}

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once cannot each
     * create one.
     */
    public static synchronized ChartSettings getInstance() {
        if (instance == null) {
            instance = new ChartSettings();
        }
        return instance;
    }

    /**
     * Hands the stored default preferences to ChartPreferencesActivity.initialiseFromPersistence
     * and then clears isPeriodChanged, so a pending interval change counts as discarded.
     */
    public void revertSettings(Context ctx) {
        ChartPreferencesActivity.initialiseFromPersistence(PreferenceManager.getDefaultSharedPreferences(ctx));
        isPeriodChanged = false;
    }

    /**
     * Writes only the interval length to default preferences, then passes those same preferences
     * to ChartPreferencesActivity.initialiseFromPersistence and clears isPeriodChanged.
     */
    public void persistSettings(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();

        // saving period
        editor.putLong(CHART_INTERVAL, interval.getIntervalMillisec());
        // commit writes synchronously, so the new interval is in storage before the preferences
        // are handed on below.
        editor.commit();

        ChartPreferencesActivity.initialiseFromPersistence(prefs);
        isPeriodChanged = false;
    }

    /**
     * Builds a multi-line dump of every setting for logging; a null interval is printed as the
     * text null by StringBuilder.append.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
            .append("\n Chart type : ").append(getChartType())
            .append("\n Top indicator type : ").append(getTopIndicatorType())
            .append("\n Bottom indicator type : ").append(getBottomIndicatorType())
            .append("\n Price type : ").append(getPriceType())
            .append("\n MA :")
            .append("\n    Show it : ").append(isUseMa())
            .append("\n    Use EMA : ").append(isUseEma())
            .append("\n    Period1 : ").append(getMa10())
            .append("\n    Period2 : ").append(getMa20())
            .append("\n    Period3 : ").append(getMa50())
            .append("\n Parabilic SAR :")
            .append("\n    Show it : ").append(isUseParabilicSAR())
            .append("\n    Step : ").append(getParabolicSARStep())
            .append("\n    Maximum : ").append(getParabolicSARMaximum())
            .append("\n RSI :")
            .append("\n    Average period : ").append(getRsiAvgPeriod())
            .append("\n    Use Wilder     : ").append(isUseWilder())
            .append("\n    Use RSI8020    : ").append(isUseRsi8020())
            .append("\n Bollinger Bands :")
            .append("\n    Use Bollinger Bands    : ").append(isUseBollingerBands())
            .append("\n    Bollinger Bands Period : ").append(getBollingerBandsPeriod())
            .append("\n    Bollinger Bands Standart Deviations : ").append(getBollingerBandsDeviations())
            .append("\n Stochastic :")
            .append("\n    Loopback    : ").append(getStochLoopBack())
            .append("\n    K smoothing : ").append(getStochKSmoothig())
            .append("\n    D smoothing : ").append(getStochDSmoothing())
            .append("\n MACD :")
            .append("\n    Ema12            : ").append(getMacdFirstEma())
            .append("\n    Ema26            : ").append(getMacdSecondEma())
            .append("\n    Macd signal line : ").append(getMacdSignalLineEma())
            .append("\n Stoch/Macd colors : ").append(isUseStochMacdColors())
            .append("\n ROC Momentum")
            .append("\n   Average period : ").append(getROCMomentumAvgPeriod())
            .append("\n Chart interval : ").append(interval)
            .append("\n Display positions : ").append(isShowPositions())
            .append("\n Display orders : ").append(isShowOrders())
            .append("\n Display date opened icons : ").append(isShowDateOpenedIcons())
            .append("\n Display amalgamated position : ").append(isShowAmalgamatedPosition());

        return sb.toString();
    }

    /**
     * Clears the seven flags raised by the setters below through their private setters; the
     * Bollinger flag has its own public setter and isPeriodChanged is cleared by revertSettings
     * and persistSettings.
     */
    public void resetChangeFlags() {
        setPriceTypeChanged(false);
        setRsiChanged(false);
        setMvAvgChanged(false);
        setParabolicSARChanged(false);
        setStochChanged(false);
        setMacdChanged(false);
        setROCMomentumChanegd(false);
    }

    /**
     * Compares by text content, so passing a new builder holding the same text, such as MID again,
     * leaves both the flag and the stored reference unchanged; a null argument throws from
     * pt.toString().
     */
    public void setPriceType(StringBuilder pt) {
        if (priceType.toString().equals(pt.toString())) {
            return;
        }
        isPriceTypeChanged = true;
        priceType = pt;
    }

    public StringBuilder getPriceType() {
        return priceType;
    }

    /**
     * Same content comparison as setPriceType, but no change flag exists for the chart type.
     */
    public void setChartType(StringBuilder type) {
        if (chartType.toString().equals(type.toString())) {
            return;
        }
        chartType = type;
    }

    public StringBuilder getChartType() {
        return chartType;
    }

    private void setPriceTypeChanged(boolean isPriceTypeChanged) {
        this.isPriceTypeChanged = isPriceTypeChanged;
    }

    public boolean isPriceTypeChanged() {
        return isPriceTypeChanged;
    }

    public void setDisplayTradeButtons(boolean value) {
        displayTradeButtons = value;
    }

    public boolean isDisplayTradeButtons() {
        return displayTradeButtons;
    }

    /**
     * Null or empty values are ignored, so this setter never clears the slot; assign
     * CHART_INDICATOR_TYPE_OFF to turn it off.
     */
    public void setTopIndicatorType(String value) {
        if (TextUtils.isEmpty(value) || value.equals(topIndicatorType)) {
            return;
        }
        topIndicatorType = value;
    }

    public String getTopIndicatorType() {
        // Maps a null or empty field to the empty string so callers can compare the result without
        // a null check.
        return TextUtils.isEmpty(topIndicatorType) ? "" : topIndicatorType;
    }

    public void setBottomIndicatorType(String value) {
        if (TextUtils.isEmpty(value) || value.equals(bottomIndicatorType)) {
            return;
        }
        bottomIndicatorType = value;
    }

    public String getBottomIndicatorType() {
        return TextUtils.isEmpty(bottomIndicatorType) ? "" : bottomIndicatorType;
    }

    /**
     * Raises the moving-average flag only when the period actually differs; setting 10 while it is
     * already 10 returns early and leaves isMvAvgChanged as it was.
     */
    public void setMa10(int value) {
        if (ma10 == value) {
            return;
        }
        ma10 = value;
        setMvAvgChanged(true);
    }

    public int getMa10() {
        return ma10;
    }

    public void setMa20(int value) {
        if (ma20 == value) {
            return;
        }
        ma20 = value;
        setMvAvgChanged(true);
    }

    public int getMa20() {
        return ma20;
    }

    public void setMa50(int value) {
        if (ma50 == value) {
            return;
        }
        ma50 = value;
        setMvAvgChanged(true);
    }

    public int getMa50() {
        return ma50;
    }

    public void setUseMa(boolean value) {
    	if (useMa == value) {
    		return;
    	}
    	useMa = value;
        setMvAvgChanged(true);
    }

    public boolean isUseMa() {
        return useMa;
    }

    public void setUseEma(boolean value) {
    	if (useEma == value) {
    		return;
    	}
        useEma = value;
        setMvAvgChanged(true);
    }

    public boolean isUseEma() {
        return useEma;
    }

    /**
     * Private, so outside code can only clear this flag through resetChangeFlags.
     */
    private void setMvAvgChanged(boolean value) {
        isMvAvgChanged = value;
    }

    public boolean isMvAvgChanged() {
        return isMvAvgChanged;
    }

    /**
     * Stores the value as given, without a comparison and without raising the SAR flag; only
     * setUseParabolicSAR raises it.
     */
    public void setParabolicSARStep(String value) {
        sar_step = value;
    }

    public String getParabolicSARStep() {
        return sar_step;
    }

    public void setParabolicSARMaximum(String value) {
        sar_maximum = value;
    }

    public String getParabolicSARMaximum() {
        return sar_maximum;
    }

    /**
     * Raises the SAR flag only when the on/off state really changes.
     */
    public void setUseParabolicSAR(boolean value) {
    	if (useSar == value) {
    		return;
    	}
        useSar = value;
        setParabolicSARChanged(true);
    }

    public boolean isUseParabilicSAR() {
        return useSar;
    }

    private void setParabolicSARChanged(boolean value) {
        isSarChanged = value;
    }

    public boolean isParabolicSARChanged() {
        return isSarChanged;
    }

    /**
     * Any of the three RSI setters raises the shared RSI flag, so one check covers a change to
     * period, Wilder smoothing or the 80/20 option.
     */
    public void setRsiAvgPeriod(int value) {
    	if (rsiAvgPeriod == value) {
    		return;
    	}
        rsiAvgPeriod = value;
        setRsiChanged(true);
    }

    public int getRsiAvgPeriod() {
        return rsiAvgPeriod;
    }

    public void setUseWilder(boolean value) {
    	if (useWilder == value) {
    		return;
    	}
        useWilder = value;
        setRsiChanged(true);
    }

    public boolean isUseWilder() {
        return useWilder;
    }

    public void setUseRsi8020(boolean value) {
    	if (useRsi8020 == value) {
    		return;
    	}
        useRsi8020 = value;
        setRsiChanged(true);
    }

    public boolean isUseRsi8020() {
        return useRsi8020;
    }

    private void setRsiChanged(boolean value) {
        isRsiChanged = value;
    }

    public boolean isRsiChanged() {
        return isRsiChanged;
    }

    /**
     * Loopback, K smoothing and D smoothing share one stochastic flag, raised only on an actual
     * change.
     */
    public void setStochLoopBack(int value) {
    	if (stochLoopBack == value) {
    		return;
    	}
        stochLoopBack = value;
        setStochChanged(true);
    }

    public int getStochLoopBack() {
        return stochLoopBack;
    }

    public void setStochKSmoothig(int value) {
    	if (stochKSmoothig == value) {
    		return;
    	}
        stochKSmoothig = value;
        setStochChanged(true);
    }

    public int getStochKSmoothig() {
        return stochKSmoothig;
    }

    public void setStochDSmoothing(int value) {
    	if (stochDSmoothing == value) {
    		return;
    	}
        stochDSmoothing = value;
        setStochChanged(true);
    }

    public int getStochDSmoothing() {
        return stochDSmoothing;
    }

    private void setStochChanged(boolean value) {
        isStochChanged = value;
    }

    public boolean isStochChanged() {
        return isStochChanged;
    }

    /**
     * The three MACD periods share one flag, raised only when a value differs from the stored one.
     */
    public void setMacdFirstEma(int value) {
    	if (macdFirstEma == value) {
    		return;
    	}
        macdFirstEma = value;
        setMacdChanged(true);
    }

    public int getMacdFirstEma() {
        return macdFirstEma;
    }

    public void setMacdSecondEma(int value) {
    	if (macdSecondEma == value) {
    		return;
    	}
        macdSecondEma = value;
        setMacdChanged(true);
    }

    public int getMacdSecondEma() {
        return macdSecondEma;
    }

    public void setMacdSignalLineEma(int value) {
    	if (macdSignalLineEma == value) {
    		return;
    	}
        macdSignalLineEma = value;
        setMacdChanged(true);
    }

    public int getMacdSignalLineEma() {
        return macdSignalLineEma;
    }

    private void setMacdChanged(boolean value) {
        isMacdChanged = value;
    }

    public boolean isMacdChanged() {
        return isMacdChanged;
    }

    /**
     * The colour option affects both oscillators, so a real change raises both the stochastic and
     * the MACD flags.
     */
    public void setUseStochMacdColors(boolean value) {
    	if (useStochMacdColors == value) {
    		return;
    	}
        useStochMacdColors = value;
        setStochChanged(true);
        setMacdChanged(true);
    }

    public boolean isUseStochMacdColors() {
        return useStochMacdColors;
    }

    private void setROCMomentumChanegd(boolean value) {
        isROCMomentumChanged = value;
    }

    public boolean isROCMomentumChanged() {
        return isROCMomentumChanged;
    }

    /**
     * Raises the ROC Momentum flag through setROCMomentumChanegd only when the period differs.
     */
    public void setROCMomentumAvgPeriod(int value) {
    	if (ROCMomentumAvgPeriod == value) {
    		return;
    	}
        ROCMomentumAvgPeriod = value;
        setROCMomentumChanegd(true);
    }

    public int getROCMomentumAvgPeriod() {
        return ROCMomentumAvgPeriod;
    }
    
    /**
     * The display toggles below store their value directly and have no change flag.
     */
    public void setShowPositions(boolean value) {
        showPositions = value;
    }
    
    public boolean isShowPositions() {
        return showPositions;
    }
    
    public void setShowOrders(boolean value) {
        showOrders = value;
    }
    
    public boolean isShowOrders() {
        return showOrders;
    }
    
    public void setShowDateOpenedIcons(boolean value) {
        showDateOpenedIcons = value;
    }
    
    public boolean isShowDateOpenedIcons() {
        return showDateOpenedIcons;
    }

    public void setShowAmalgamatedPosition(boolean value) {
        showAmalgamatedPosition = value;
    }

    public boolean isShowAmalgamatedPosition() {
        return showAmalgamatedPosition;
    }

    public boolean isUseBollingerBands() {
        return isUseBollingerBands;
    }

    /**
     * Period, deviations and on/off share one Bollinger flag, raised only on an actual change.
     */
    public void setUseBollingerBands(boolean isUseBollingerBands) {
        if (this.isUseBollingerBands != isUseBollingerBands) {
            this.isUseBollingerBands = isUseBollingerBands;
            setBollingerBandsChanged(true);
        }
    }

    public int getBollingerBandsPeriod() {
        return bollingerBandsPeriod;
    }

    public void setBollingerBandsPeriod(int bollingerBandsPeriod) {
        if (this.bollingerBandsPeriod != bollingerBandsPeriod) {
            this.bollingerBandsPeriod = bollingerBandsPeriod;
            setBollingerBandsChanged(true);
        }
    }

    public int getBollingerBandsDeviations() {
        return bollingerBandsDeviations;
    }

    public void setBollingerBandsDeviations(int bollingerBandsDeviations) {
        if (this.bollingerBandsDeviations != bollingerBandsDeviations) {
            this.bollingerBandsDeviations = bollingerBandsDeviations;
            setBollingerBandsChanged(true);
        }
    }
    
    public boolean isBollingerBandsChanged() {
        return isBollingerBandsChanged;
    }
    
    /**
     * Public, unlike the other flag setters, and not touched by resetChangeFlags, so callers clear
     * it directly.
     */
    public void setBollingerBandsChanged(boolean isBollingerBandsChanged) {
        this.isBollingerBandsChanged = isBollingerBandsChanged;
    }
    
	// keeps chart objects for at most 15 markets, dropping the oldest
	private final LinkedHashMap<Integer, HashMap<String, ActiveChartObjectInfoDTO>> chartObjects = new LinkedHashMap<Integer, HashMap<String, ActiveChartObjectInfoDTO>>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, HashMap<String, ActiveChartObjectInfoDTO>> eldest) {
			// The outer map keeps insertion order and entries are only put when a market is
			// absent, so adding objects for an existing market never moves it; after markets 1 to
			// 15 are added, adding market 16 makes the size 16 and evicts market 1.
			return size() > 15;
		};
	};

	/**
	 * Null info is ignored; otherwise the object is stored under its type-and-name key in that
	 * market's map, creating the map on first use.
	 */
	public synchronized void addChartObjectInfo(final int marketId, final ActiveChartObjectInfoDTO info) {
		if (info == null) {
			return;
		}

		HashMap<String, ActiveChartObjectInfoDTO> marketObjects;
		if ((marketObjects = chartObjects.get(marketId)) == null) {
			// A LinkedHashMap, so getChartObjectsInfo returns a market's objects in the order
			// their keys were first added.
			marketObjects = new LinkedHashMap<String, ActiveChartObjectInfoDTO>();
			chartObjects.put(marketId, marketObjects);
		}

		final String key = createKeyForInfo(info);
		// A second object with the same type and name replaces the earlier one and keeps its
		// position in the order.
		marketObjects.put(key, info);
	}

	/**
	 * Removes by type-and-name key, so any object with the same type and name is removed; unknown
	 * markets and null info do nothing.
	 */
	public synchronized void removeChartObjectInfo(final int marketId, final ActiveChartObjectInfoDTO info) {
		if (info == null) {
			return;
		}

		HashMap<String, ActiveChartObjectInfoDTO> marketObjects;
		if ((marketObjects = chartObjects.get(marketId)) != null) {
			marketObjects.remove(createKeyForInfo(info));
		}
	}

	/**
	 * Returns a new list copied under the lock, so the caller can iterate it while other threads
	 * add or remove; an unknown market gives an empty list.
	 */
	public synchronized Collection<ActiveChartObjectInfoDTO> getChartObjectsInfo(final int marketId) {
		final ArrayList<ActiveChartObjectInfoDTO> result = new ArrayList<ActiveChartObjectInfoDTO>();

		final HashMap<String, ActiveChartObjectInfoDTO> marketObjects = chartObjects.get(marketId);
		if (marketObjects != null) {
			for (final ActiveChartObjectInfoDTO info : marketObjects.values()) {
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Drops the objects of every market at once.
	 */
	public synchronized void clearChartObjectsInfo() {
		chartObjects.clear();
	}

	/**
	 * Two objects share a key only if both type and name match, for example type LINE and name a
	 * become LINE_a.
	 */
	private static String createKeyForInfo(final ActiveChartObjectInfoDTO info) {
		return info.type + "_" + info.name;
	}
}
