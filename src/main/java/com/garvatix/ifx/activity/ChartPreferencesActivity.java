/*
 * Shows the chart settings screen and keeps three things in step: the widgets, the ChartSettings
 * singleton and the default SharedPreferences. On creation it reloads the singleton from stored
 * preferences, copies each value into its widget and registers the activity as the change listener
 * for every item. onPreferenceChange then picks a branch by key. Most branches pass the change to
 * one of four typed helpers (int, list, checkbox, string), which persist it only when it differs,
 * set the activity result to USER_SETTING_CHANGED, and return the value that is written back into
 * the singleton. The mini chart type is the exception: it goes to Controller instead.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.garvatix.Log;
import com.garvatix.chart.ChartSettings;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.TradingApplication;

/** Chart Preferences activity. Sets persistent chart settings, eg. to use wilder method for RSI. */
public class ChartPreferencesActivity extends AppCompatPreferenceActivity implements Preference.OnPreferenceChangeListener
{
	/**
	 * Log tag passed to every Log.chart call in this class.
	 */
	private static final String TAG = "CTChartPrefActivity";

	/**
	 * Each key is used both by findPreference, so it must match the key of a preference in
	 * chart_preferences, and as the SharedPreferences key read in initialiseFromPersistence.
	 * Renaming one breaks the link to values already stored under it.
	 */
	private static final String PRICE_TYPE_PREFERENCE = "price_type_preference";
	private static final String CHART_TYPE_PREFERENCE = "chart_type_preference";
	private static final String CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE = "chart_display_trade_buttons_preference";
	private static final String CHART_DISPLAY_POSITIONS_PREFERENCE = "chart_display_positions_preference";
	private static final String CHART_DISPLAY_ORDERS_PREFERENCE = "chart_display_orders_preference";
	private static final String CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE = "chart_display_date_opened_icons_preference";
	private static final String CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE = "chart_display_amalgamated_position_preference";
	private static final String CHART_INDICATOR_TOP_TYPE_PREFERENCE = "chart_indicator_top_type_preference";
	private static final String CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE = "chart_indicator_bottom_type_preference";
	private static final String CHART_RSI_PERIOD = "chart_rsi_period";
	private static final String CHART_RSI_WILDER = "chart_rsi_wilder";
	private static final String CHART_RSI_USE2080 = "chart_rsi_use2080";
	private static final String CHART_STOCH_FASTK = "chart_stoch_faskK";
	private static final String CHART_STOCK_FULLK = "chart_stoch_FullK";
	private static final String CHART_STOCK_SLOWD = "chart_stoch_slowD";
	private static final String CHART_MA_USE = "chart_ma_ema";
	private static final String CHART_MA_EMA_10 = "chart_ma_ema_10";
	private static final String CHART_MA_EMA_20 = "chart_ma_ema_20";
	private static final String CHART_MA_EMA_50 = "chart_ma_ema_50";
	private static final String CHART_EMA_USE = "chart_ma_ema_use";
	private static final String CHART_MACD_EMA12 = "chart_macd_ema12";
	private static final String CHART_MACD_EMA26 = "chart_macd_ema26";
	private static final String CHART_MACD_SIGNAL = "chart_macd_signal";
	/**
	 * The only key that is not public-private; its value is kept by Controller, not ChartSettings.
	 */
	public static final String MINI_CHART_TYPE_PREFERENCE = "mini_chart_type_preference";
	private static final String CHART_MACD_STOCH_COLORS = "chart_macd_stoch_colors";
	private static final String CHART_PARABOLIC_SAR_USE = "chart_parabolic_sar";
	private static final String CHART_PARABOLIC_SAR_STEP = "chart_parabolic_sar_step";
	private static final String CHART_PARABOLIC_SAR_MAXIMUM = "chart_parabolic_sar_maximum";
	private static final String CHART_ROC_MOMENTUM_PERIOD = "chart_roc_momentum";
	private static final String CHART_USE_BOLLINGER_BANDS = "chart_use_bollinger_bands";
	private static final String CHART_BOLLINGER_BANDS_PERIOD = "chart_bollinger_bands_period";
	private static final String CHART_BOLLINGER_BANDS_DEVIATIONS = "chart_bollinger_bands_deviations";

	/**
	 * Kept as a field so onPreferenceChange can enable or disable this list when the trade buttons
	 * checkbox changes.
	 */
	private ListPreference bottomIndicatorType = null;
	/**
	 * Result code set by every helper once a value has actually changed. Callers can compare it
	 * with USER_SETTING_UNCHANGED to decide whether the chart needs redrawing.
	 */
	static final int USER_SETTING_CHANGED = 2;
	/**
	 * Result reported when the screen closes without any helper detecting a change.
	 */
	private static final int USER_SETTING_UNCHANGED = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both setTheme calls must come before super.onCreate so the theme is in place before any
		// view is built.
		setTitle(R.string.menu_settings);
		setTheme(((TradingApplication) getApplication()).getThemeId());
		// A negative id means there is no colour scheme, so the application theme set just above
		// stays in force.
		int currentColourSchemeId = Common.getCurrentColourSchemeId(this);
		if (currentColourSchemeId >= 0)
		{
			setTheme(currentColourSchemeId);
		}
		super.onCreate(savedInstanceState);
		// Inflates the preference tree; every findPreference call below relies on these items
		// existing with the matching key and type.
		addPreferencesFromResource(R.xml.chart_preferences);

		// Default result; it is only replaced when a helper sees a real change.
		setResult(USER_SETTING_UNCHANGED);
		// Refreshes the singleton from disk first, so the widgets below show persisted values
		// rather than whatever the singleton last held.
		initialiseFromPersistence(PreferenceManager.getDefaultSharedPreferences(this));

		ChartSettings chartSettings = ChartSettings.getInstance();
		Log.chart(TAG, "onCreate: Setting values : " + chartSettings.toString());

		// Each block below follows the same order: find the item, register this activity as
		// listener, then set the widget from the singleton. Setting a value from code does not
		// invoke the change listener, so this setup leaves the result unchanged.
		ListPreference chartTypePreference = (ListPreference) findPreference(CHART_TYPE_PREFERENCE);
		chartTypePreference.setOnPreferenceChangeListener(this);
		chartTypePreference.setValue(chartSettings.getChartType().toString());

		ListPreference miniChartTypePreference = (ListPreference) findPreference(MINI_CHART_TYPE_PREFERENCE);
		// Sends an analytics page-view event each time the mini chart type item is tapped.
		miniChartTypePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				LocalyticsUtils.tagPageViewedEvent("Mini Chart Type");
				return true;
			}
		});
		miniChartTypePreference.setOnPreferenceChangeListener(this);
		// The value shown is the integer mini chart type from Controller, turned into a string to
		// match the list's entry values.
		miniChartTypePreference.setValue(String.valueOf(Controller.getInstance().getMiniChartType()));

		ListPreference priceTypePreference = (ListPreference) findPreference(PRICE_TYPE_PREFERENCE);
		priceTypePreference.setOnPreferenceChangeListener(this);
		priceTypePreference.setValue(chartSettings.getPriceType().toString());

		CheckBoxPreference displayTradeButtonsPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE);
		displayTradeButtonsPreference.setOnPreferenceChangeListener(this);
		displayTradeButtonsPreference.setChecked(chartSettings.isDisplayTradeButtons());

		CheckBoxPreference displayPositionsPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_POSITIONS_PREFERENCE);
		displayPositionsPreference.setOnPreferenceChangeListener(this);
		displayPositionsPreference.setChecked(chartSettings.isShowPositions());

		CheckBoxPreference displayOrdersPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_ORDERS_PREFERENCE);
		displayOrdersPreference.setOnPreferenceChangeListener(this);
		displayOrdersPreference.setChecked(chartSettings.isShowOrders());

		CheckBoxPreference displayDateOpenedIconsPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE);
		displayDateOpenedIconsPreference.setOnPreferenceChangeListener(this);
		displayDateOpenedIconsPreference.setChecked(chartSettings.isShowDateOpenedIcons());

		CheckBoxPreference displayAmalgamatedPositionPreference = (CheckBoxPreference) findPreference(CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE);
		displayAmalgamatedPositionPreference.setOnPreferenceChangeListener(this);
		displayAmalgamatedPositionPreference.setChecked(chartSettings.isShowAmalgamatedPosition());

		ListPreference topIndicatorType = (ListPreference) findPreference(CHART_INDICATOR_TOP_TYPE_PREFERENCE);
		topIndicatorType.setOnPreferenceChangeListener(this);
		topIndicatorType.setValue(chartSettings.getTopIndicatorType());

		bottomIndicatorType = (ListPreference) findPreference(CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE);
		bottomIndicatorType.setOnPreferenceChangeListener(this);
		bottomIndicatorType.setValue(chartSettings.getBottomIndicatorType());
		// The bottom indicator can only be chosen while trade buttons are hidden;
		// onPreferenceChange applies the same rule when the checkbox flips.
		bottomIndicatorType.setEnabled(!chartSettings.isDisplayTradeButtons());

		EditTextPreference rsiPeriod = (EditTextPreference) findPreference(CHART_RSI_PERIOD);
		rsiPeriod.setOnPreferenceChangeListener(this);
		// Integer settings are shown as text because EditTextPreference holds strings; setIntPref
		// parses them back.
		rsiPeriod.setText(String.valueOf(chartSettings.getRsiAvgPeriod()));

		CheckBoxPreference rsiWilder = (CheckBoxPreference) findPreference(CHART_RSI_WILDER);
		rsiWilder.setOnPreferenceChangeListener(this);
		rsiWilder.setChecked(chartSettings.isUseWilder());

		CheckBoxPreference rsiUse2080 = (CheckBoxPreference) findPreference(CHART_RSI_USE2080);
		rsiUse2080.setOnPreferenceChangeListener(this);
		rsiUse2080.setChecked(chartSettings.isUseRsi8020());

		CheckBoxPreference chartUseBollingerBands = (CheckBoxPreference) findPreference(CHART_USE_BOLLINGER_BANDS);
		chartUseBollingerBands.setOnPreferenceChangeListener(this);
		chartUseBollingerBands.setChecked(chartSettings.isUseBollingerBands());

		EditTextPreference bollingerBandsPeriod = (EditTextPreference) findPreference(CHART_BOLLINGER_BANDS_PERIOD);
		bollingerBandsPeriod.setOnPreferenceChangeListener(this);
		bollingerBandsPeriod.setText(String.valueOf(chartSettings.getBollingerBandsPeriod()));

		EditTextPreference bollingerBandsDeviations = (EditTextPreference) findPreference(CHART_BOLLINGER_BANDS_DEVIATIONS);
		bollingerBandsDeviations.setOnPreferenceChangeListener(this);
		bollingerBandsDeviations.setText(String.valueOf(chartSettings.getBollingerBandsDeviations()));

		CheckBoxPreference maUse = (CheckBoxPreference) findPreference(CHART_MA_USE);
		maUse.setOnPreferenceChangeListener(this);
		maUse.setChecked(chartSettings.isUseMa());

		EditTextPreference ma10 = (EditTextPreference) findPreference(CHART_MA_EMA_10);
		ma10.setOnPreferenceChangeListener(this);
		ma10.setText(String.valueOf(chartSettings.getMa10()));

		EditTextPreference ma20 = (EditTextPreference) findPreference(CHART_MA_EMA_20);
		ma20.setOnPreferenceChangeListener(this);
		ma20.setText(String.valueOf(chartSettings.getMa20()));

		EditTextPreference ma50 = (EditTextPreference) findPreference(CHART_MA_EMA_50);
		ma50.setOnPreferenceChangeListener(this);
		ma50.setText(String.valueOf(chartSettings.getMa50()));

		CheckBoxPreference emaUse = (CheckBoxPreference) findPreference(CHART_EMA_USE);
		emaUse.setOnPreferenceChangeListener(this);
		emaUse.setChecked(chartSettings.isUseEma());

		CheckBoxPreference parabolicSARUse = (CheckBoxPreference) findPreference(CHART_PARABOLIC_SAR_USE);
		parabolicSARUse.setOnPreferenceChangeListener(this);
		parabolicSARUse.setChecked(chartSettings.isUseParabilicSAR());

		EditTextPreference parabolicSARStep = (EditTextPreference) findPreference(CHART_PARABOLIC_SAR_STEP);
		parabolicSARStep.setOnPreferenceChangeListener(this);
		// The Parabolic SAR step and maximum are held as strings in ChartSettings, so no
		// conversion is needed here.
		parabolicSARStep.setText(chartSettings.getParabolicSARStep());

		EditTextPreference parabolicSARMaximum = (EditTextPreference) findPreference(CHART_PARABOLIC_SAR_MAXIMUM);
		parabolicSARMaximum.setOnPreferenceChangeListener(this);
		parabolicSARMaximum.setText(chartSettings.getParabolicSARMaximum());

		EditTextPreference fastK = (EditTextPreference) findPreference(CHART_STOCH_FASTK);
		fastK.setOnPreferenceChangeListener(this);
		// The fast K item edits the stochastic look-back period.
		fastK.setText(String.valueOf(chartSettings.getStochLoopBack()));

		EditTextPreference FullK = (EditTextPreference) findPreference(CHART_STOCK_FULLK);
		FullK.setOnPreferenceChangeListener(this);
		FullK.setText(String.valueOf(chartSettings.getStochKSmoothig()));

		EditTextPreference slowD = (EditTextPreference) findPreference(CHART_STOCK_SLOWD);
		slowD.setOnPreferenceChangeListener(this);
		slowD.setText(String.valueOf(chartSettings.getStochDSmoothing()));

		EditTextPreference macdEma12 = (EditTextPreference) findPreference(CHART_MACD_EMA12);
		macdEma12.setOnPreferenceChangeListener(this);
		macdEma12.setText(String.valueOf(chartSettings.getMacdFirstEma()));

		EditTextPreference macdEma26 = (EditTextPreference) findPreference(CHART_MACD_EMA26);
		macdEma26.setOnPreferenceChangeListener(this);
		macdEma26.setText(String.valueOf(chartSettings.getMacdSecondEma()));

		EditTextPreference macdSignal = (EditTextPreference) findPreference(CHART_MACD_SIGNAL);
		macdSignal.setOnPreferenceChangeListener(this);
		macdSignal.setText(String.valueOf(chartSettings.getMacdSignalLineEma()));

		EditTextPreference rocMomentum = (EditTextPreference) findPreference(CHART_ROC_MOMENTUM_PERIOD);
		rocMomentum.setOnPreferenceChangeListener(this);
		rocMomentum.setText(String.valueOf(chartSettings.getROCMomentumAvgPeriod()));

		CheckBoxPreference macdSfochColors = (CheckBoxPreference) findPreference(CHART_MACD_STOCH_COLORS);
		macdSfochColors.setOnPreferenceChangeListener(this);
		macdSfochColors.setChecked(chartSettings.isUseStochMacdColors());

	}

	/**
	 * Parses the new text as an int and stores it only when it differs from oldValue. Text that
	 * does not parse, and values of zero or less, become 1. For example "abc", "0" and "-5" all
	 * give 1, while "14" gives 14. If oldValue is 14 and the user enters "14", nothing is written.
	 * The parsed value is returned either way, and the caller stores it in ChartSettings.
	 */
	private int setIntPref(Preference preference, Object newValue, int oldValue)
	{
		SharedPreferences.Editor editor = preference.getSharedPreferences().edit();

		String key = preference.getKey();
		// EditTextPreference delivers its new value as a String.
		String value = (String) newValue;

		int newIntValue;
		try
		{
			// The catch covers empty text as well as non-numeric input.
			newIntValue = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			newIntValue = 1;
		}

		if (newIntValue <= 0)
		{
			newIntValue = 1;
		}

		if ((newIntValue != oldValue) && (newIntValue > 0))
		{
			Log.chart(TAG, key + " changed");

			// Looks up the same preference again by key in order to set its text.
			EditTextPreference textPreference = (EditTextPreference) findPreference(key);
			textPreference.setText(value);

			// The clamped int, not the raw text, is what gets persisted, and
			// initialiseFromPersistence reads it back with getInt.
			editor.putInt(key, newIntValue);
			// commit writes synchronously, so the value is on disk before the listener returns.
			editor.commit();

			setResult(USER_SETTING_CHANGED);
		}

		return newIntValue;
	}

	/**
	 * Compares the current and new list values by content and persists the new string only if they
	 * differ. A StringBuilder is always returned because ChartSettings takes StringBuilder for
	 * price and chart type; the indicator branches convert it back to a String.
	 */
	private StringBuilder setListPref(Preference preference, Object newValue, StringBuilder oldValue)
	{
		SharedPreferences.Editor editor = preference.getSharedPreferences().edit();

		String key = preference.getKey();
		String newStringValue = (String) newValue;
		// compareTo returns 0 for equal content. Comparing the StringBuilder directly would test
		// identity, not text.
		if (oldValue.toString().compareTo(newStringValue) != 0)
		{
			Log.chart(TAG, key + " changed");

			ListPreference listPreference = (ListPreference) findPreference(key);
			listPreference.setValue(newStringValue);

			editor.putString(key, newStringValue);
			editor.commit();

			setResult(USER_SETTING_CHANGED);
		}

		// A fresh builder is returned even when nothing changed, so the caller always replaces the
		// stored value.
		StringBuilder newStringBuilderValue = new StringBuilder(newStringValue);
		return newStringBuilderValue;
	}

	/**
	 * Unboxes the Boolean that a CheckBoxPreference supplies, and persists it only when it differs
	 * from oldValue. The new value is returned either way.
	 */
	private boolean setCheckBoxPref(Preference preference, Object newValue, boolean oldValue)
	{
		SharedPreferences.Editor editor = preference.getSharedPreferences().edit();

		String key = preference.getKey();
		boolean newBooleanValue = (Boolean) newValue;
		if (newBooleanValue != oldValue)
		{
			Log.chart(TAG, key + " changed");

			CheckBoxPreference checkboxPreference = (CheckBoxPreference) findPreference(key);
			checkboxPreference.setChecked(newBooleanValue);

			editor.putBoolean(key, newBooleanValue);
			editor.commit();

			setResult(USER_SETTING_CHANGED);
		}

		return newBooleanValue;
	}

	/**
	 * Used for the Parabolic SAR step and maximum. The text is stored exactly as entered, with no
	 * numeric check, whenever it differs from oldValue.
	 */
	private String setStringPref(Preference preference, Object newValue, String oldValue)
	{
		SharedPreferences.Editor editor = preference.getSharedPreferences().edit();

		String key = preference.getKey();
		String newStringValue = (String) newValue;

		if (oldValue.compareTo(newStringValue) != 0)
		{
			Log.chart(TAG, key + " changed");
			EditTextPreference listPreference = (EditTextPreference) findPreference(key);
			listPreference.setText(newStringValue);
			editor.putString(key, newStringValue);
			editor.commit();
			setResult(USER_SETTING_CHANGED);
		}
		return newStringValue;
	}

	/**
	 * Dispatches on the preference key. Each branch reads the current value from ChartSettings,
	 * lets a helper persist it if it changed, and stores the helper's return value back into the
	 * singleton. Returning true lets the framework accept the new value. Returning false, which
	 * happens only for a key not listed here, rejects the change.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		Log.chart(TAG, "Chart preference is changed key : " + preference.getKey() + " Value : " + newValue);
		ChartSettings chartSettings = ChartSettings.getInstance();

		if (MINI_CHART_TYPE_PREFERENCE.equals(preference.getKey()))
		{
			// Updates Controller directly instead of going through a helper, so this branch leaves
			// the activity result as it was.
			Controller.getInstance().updateMiniChartType(Integer.valueOf((String)newValue));
			try {
				// Entry values start at 1 while array indices start at 0; value "1" tags the first
				// entry's label. A bad index or parse error is printed and ignored, so the change
				// still goes through.
				LocalyticsUtils.tagMiniChartTypeEvent(((ListPreference)preference).getEntries()[Integer.parseInt((String) newValue) -1].toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else if (PRICE_TYPE_PREFERENCE.equals(preference.getKey()))
		{
			// getPriceType supplies a StringBuilder, which setListPref compares by content.
			chartSettings.setPriceType(setListPref(preference, newValue, chartSettings.getPriceType()));
		}

		// Type
		else if (preference.getKey().equals(CHART_TYPE_PREFERENCE))
		{
			chartSettings.setChartType(setListPref(preference, newValue, chartSettings.getChartType()));
		}

		// Display Trade Buttons
		else if (preference.getKey().equals(CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE))
		{
			chartSettings.setDisplayTradeButtons(setCheckBoxPref(preference, newValue, chartSettings.isDisplayTradeButtons()));
			// Reads the flag back from the singleton after it is set, so the enabled state matches
			// what was stored. Showing trade buttons disables the bottom indicator.
			bottomIndicatorType.setEnabled(!chartSettings.isDisplayTradeButtons());
		}

		// Indicator
		else if (preference.getKey().equals(CHART_INDICATOR_TOP_TYPE_PREFERENCE))
		{
			// The indicator types are Strings in ChartSettings, so they are wrapped for
			// setListPref and unwrapped afterwards.
			StringBuilder stringBuilder = setListPref(preference, newValue, new StringBuilder(
					chartSettings.getTopIndicatorType()));
			chartSettings.setTopIndicatorType(stringBuilder.toString());
		}

		// Indicator
		else if (preference.getKey().equals(CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE))
		{
			StringBuilder stringBuilder = setListPref(preference, newValue, new StringBuilder(
					chartSettings.getBottomIndicatorType()));
			chartSettings.setBottomIndicatorType(stringBuilder.toString());
		}

		// Rsi Period
		else if (preference.getKey().equals(CHART_RSI_PERIOD))
		{
			// An RSI period entered as 0 or as non-numeric text is stored as 1.
			chartSettings.setRsiAvgPeriod(setIntPref(preference, newValue, chartSettings.getRsiAvgPeriod()));
		}

		// Use Wilder
		else if (preference.getKey().equals(CHART_RSI_WILDER))
		{
			chartSettings.setUseWilder(setCheckBoxPref(preference, newValue, chartSettings.isUseWilder()));
		}

		// Use 20/80
		else if (preference.getKey().equals(CHART_RSI_USE2080))
		{
			chartSettings.setUseRsi8020(setCheckBoxPref(preference, newValue, chartSettings.isUseRsi8020()));
		}

		// Use MA
		else if (preference.getKey().equals(CHART_MA_USE))
		{
			chartSettings.setUseMa(setCheckBoxPref(preference, newValue, chartSettings.isUseMa()));
		}

		// MA10, MA20, MA50
		else if (preference.getKey().equals(CHART_MA_EMA_10))
		{
			chartSettings.setMa10(setIntPref(preference, newValue, chartSettings.getMa10()));
		}
		else if (preference.getKey().equals(CHART_MA_EMA_20))
		{
			chartSettings.setMa20(setIntPref(preference, newValue, chartSettings.getMa20()));
		}
		else if (preference.getKey().equals(CHART_MA_EMA_50))
		{
			chartSettings.setMa50(setIntPref(preference, newValue, chartSettings.getMa50()));
		}
		else if (preference.getKey().equals(CHART_EMA_USE))
		{
			chartSettings.setUseEma(setCheckBoxPref(preference, newValue, chartSettings.isUseEma()));
		}

		// Parabolic SAR
		else if (preference.getKey().equals(CHART_PARABOLIC_SAR_USE))
		{
			// The getter and setter names differ in spelling; both refer to the Parabolic SAR
			// flag.
			chartSettings.setUseParabolicSAR(setCheckBoxPref(preference, newValue, chartSettings.isUseParabilicSAR()));
		}
		else if (preference.getKey().equals(CHART_PARABOLIC_SAR_STEP))
		{
			// Step and maximum stay as text here; setStringPref does not parse them.
			chartSettings.setParabolicSARStep(setStringPref(preference, newValue, chartSettings.getParabolicSARStep()));
		}
		else if (preference.getKey().equals(CHART_PARABOLIC_SAR_MAXIMUM))
		{
			chartSettings
					.setParabolicSARMaximum(setStringPref(preference, newValue, chartSettings.getParabolicSARMaximum()));
		}

		//Stochastics
		else if (preference.getKey().equals(CHART_STOCH_FASTK))
		{
			// Stochastic periods pass through setIntPref, so each one is at least 1.
			chartSettings.setStochLoopBack(setIntPref(preference, newValue, chartSettings.getStochLoopBack()));
		}
		else if (preference.getKey().equals(CHART_STOCK_FULLK))
		{
			chartSettings.setStochKSmoothig(setIntPref(preference, newValue, chartSettings.getStochKSmoothig()));
		}
		else if (preference.getKey().equals(CHART_STOCK_SLOWD))
		{
			chartSettings.setStochDSmoothing(setIntPref(preference, newValue, chartSettings.getStochDSmoothing()));
		}

		//MACD
		else if (preference.getKey().equals(CHART_MACD_EMA12))
		{
			// The MACD periods follow the same rule: non-numeric or non-positive input becomes 1.
			chartSettings.setMacdFirstEma(setIntPref(preference, newValue, chartSettings.getMacdFirstEma()));
		}
		else if (preference.getKey().equals(CHART_MACD_EMA26))
		{
			chartSettings.setMacdSecondEma(setIntPref(preference, newValue, chartSettings.getMacdSecondEma()));
		}
		else if (preference.getKey().equals(CHART_MACD_SIGNAL))
		{
			chartSettings.setMacdSignalLineEma(setIntPref(preference, newValue, chartSettings.getMacdSignalLineEma()));
		}
		else if (preference.getKey().equals(CHART_MACD_STOCH_COLORS))
		{
			chartSettings.setUseStochMacdColors(setCheckBoxPref(preference, newValue, chartSettings.isUseStochMacdColors()));
		}

		//ROC momentum
		else if (preference.getKey().equals(CHART_ROC_MOMENTUM_PERIOD))
		{
			chartSettings.setROCMomentumAvgPeriod(setIntPref(preference, newValue, chartSettings.getROCMomentumAvgPeriod()));
		}

		//Display positions on chart
		else if (preference.getKey().equals(CHART_DISPLAY_POSITIONS_PREFERENCE))
		{
			chartSettings.setShowPositions(setCheckBoxPref(preference, newValue, chartSettings.isShowPositions()));
		}

		//Display orders on chart
		else if (preference.getKey().equals(CHART_DISPLAY_ORDERS_PREFERENCE))
		{
			chartSettings.setShowOrders(setCheckBoxPref(preference, newValue, chartSettings.isShowOrders()));
		}

		//Display date opened icons on chart
		else if (preference.getKey().equals(CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE))
		{
			chartSettings.setShowDateOpenedIcons(setCheckBoxPref(preference, newValue, chartSettings.isShowDateOpenedIcons()));
		}

		//Display amalgamated position on chart
		else if (preference.getKey().equals(CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE))
		{
			chartSettings.setShowAmalgamatedPosition(setCheckBoxPref(preference, newValue, chartSettings.isShowAmalgamatedPosition()));
		}

		//Bollinger Bands
		else if (preference.getKey().equals(CHART_USE_BOLLINGER_BANDS))
		{
			chartSettings.setUseBollingerBands(setCheckBoxPref(preference, newValue, chartSettings.isUseBollingerBands()));
		}

		//Bollinger Bands period
		else if (preference.getKey().equals(CHART_BOLLINGER_BANDS_PERIOD))
		{
			chartSettings.setBollingerBandsPeriod(setIntPref(preference, newValue, chartSettings.getBollingerBandsPeriod()));
		}

		//Bollinger Bands deviations
		else if (preference.getKey().equals(CHART_BOLLINGER_BANDS_DEVIATIONS))
		{
			// The deviations are stored as an int, so only whole numbers survive parsing; "2.5"
			// fails to parse and becomes 1.
			chartSettings.setBollingerBandsDeviations(setIntPref(preference, newValue, chartSettings.getBollingerBandsDeviations()));
		}

		//Some other unknown preference changed
		else
		{
			// An unknown key is rejected without touching the singleton or storage.
			return false;
		}

		// Logs the whole singleton after every accepted change.
		Log.chart(TAG, "onPreferenceChange: Setting values : " + chartSettings.toString());

		return true; // return true to update the state of the Preference with the new value.
	}

	/**
	 * Loads every chart setting from the given SharedPreferences into the ChartSettings singleton,
	 * with a default for each key that has never been stored, such as RSI 14, stochastic 14/5/3
	 * and MACD 12/26/9. Setters run in order. If any read throws, for example because a key holds
	 * a different type, the exception is swallowed and only the settings before that point are
	 * updated.
	 */
	public static void initialiseFromPersistence(SharedPreferences settings)
	{
		try
		{
			ChartSettings chartSettings = ChartSettings.getInstance();

			// Price and chart type are stored as strings but the singleton holds them as
			// StringBuilder, hence the wrapping.
			chartSettings.setPriceType(new StringBuilder(settings.getString(PRICE_TYPE_PREFERENCE, "MID")));

			chartSettings.setChartType(new StringBuilder(settings.getString(CHART_TYPE_PREFERENCE, "Candle")));
			// Trade buttons default to shown, which in turn leaves the bottom indicator list
			// disabled on a fresh install.
			chartSettings.setDisplayTradeButtons(settings.getBoolean(CHART_DISPLAY_TRADE_BUTTONS_PREFERENCE, true));
			chartSettings.setTopIndicatorType(settings.getString(CHART_INDICATOR_TOP_TYPE_PREFERENCE, "Off"));
			chartSettings.setBottomIndicatorType(settings.getString(CHART_INDICATOR_BOTTOM_TYPE_PREFERENCE, "Off"));
			chartSettings.setRsiAvgPeriod(settings.getInt(CHART_RSI_PERIOD, 14));
			// Wilder smoothing for RSI is on by default, while the 20/80 RSI option is off.
			chartSettings.setUseWilder(settings.getBoolean(CHART_RSI_WILDER, true));
			chartSettings.setUseRsi8020(settings.getBoolean(CHART_RSI_USE2080, false));
			chartSettings.setStochLoopBack(settings.getInt(CHART_STOCH_FASTK, 14));
			chartSettings.setStochKSmoothig(settings.getInt(CHART_STOCK_FULLK, 5));
			chartSettings.setStochDSmoothing(settings.getInt(CHART_STOCK_SLOWD, 3));
			chartSettings.setMacdFirstEma(settings.getInt(CHART_MACD_EMA12, 12));
			chartSettings.setMacdSecondEma(settings.getInt(CHART_MACD_EMA26, 26));
			chartSettings.setMacdSignalLineEma(settings.getInt(CHART_MACD_SIGNAL, 9));
			chartSettings.setUseStochMacdColors(settings.getBoolean(CHART_MACD_STOCH_COLORS, true));
			chartSettings.setMa10(settings.getInt(CHART_MA_EMA_10, 10));
			chartSettings.setMa20(settings.getInt(CHART_MA_EMA_20, 20));
			chartSettings.setMa50(settings.getInt(CHART_MA_EMA_50, 50));
			chartSettings.setUseMa(settings.getBoolean(CHART_MA_USE, false));
			chartSettings.setUseEma(settings.getBoolean(CHART_EMA_USE, false));

			//Parabolic SAR settings
			chartSettings.setParabolicSARStep(settings.getString(CHART_PARABOLIC_SAR_STEP, "0.02"));
			// The SAR step and maximum defaults are text, matching how setStringPref stores them.
			chartSettings.setParabolicSARMaximum(settings.getString(CHART_PARABOLIC_SAR_MAXIMUM, "0.2"));
			chartSettings.setUseParabolicSAR(settings.getBoolean(CHART_PARABOLIC_SAR_USE, false));

			//Bollinger Bands settings
			chartSettings.setUseBollingerBands(settings.getBoolean(CHART_USE_BOLLINGER_BANDS, false));
			chartSettings.setBollingerBandsPeriod(settings.getInt(CHART_BOLLINGER_BANDS_PERIOD, 20));
			// The default here is the singleton's current value, so if nothing is stored the
			// deviations stay as they were.
			chartSettings.setBollingerBandsDeviations(settings.getInt(CHART_BOLLINGER_BANDS_DEVIATIONS, chartSettings.getBollingerBandsDeviations()));

			//Other chart settings
			chartSettings.setShowPositions(settings.getBoolean(CHART_DISPLAY_POSITIONS_PREFERENCE, true));
			chartSettings.setShowOrders(settings.getBoolean(CHART_DISPLAY_ORDERS_PREFERENCE, true));
			chartSettings.setShowDateOpenedIcons(settings.getBoolean(CHART_DISPLAY_DATE_OPENED_ICONS_PREFERENCE, true));
			chartSettings.setShowAmalgamatedPosition(settings.getBoolean(CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE, false));

			//Interval for the chart
			chartSettings.interval = new PriceBarsInterval(settings.getLong("chart_interval", 900000L));

			// Logs the resulting settings for debugging once loading has succeeded.
			Log.chart(TAG, "Intitial setting values : " + chartSettings.toString());

		}
		catch (Exception e)
		{
			// intentionally swallow exceptions
		}
	}

	/**
	 * Reports a screen view to tracking every time the activity becomes visible, including when it
	 * returns from the background, not only on first creation.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		TrackingUtils.sendScreen(this);
	}
}
