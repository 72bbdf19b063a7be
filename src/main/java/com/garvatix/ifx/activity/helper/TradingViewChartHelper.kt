/*
 * Keeps per-market chart settings (chart type, interval, price type) and converts between readable
 * names and the numeric codes the server uses. Reads go first to an in-memory SparseArray cache,
 * then to a per-market SharedPreferences file keyed by market id, and last to the global default
 * preferences converted to server codes. Setters write both the file and the cache, and the
 * interval setter also sends the interval in milliseconds to MiniChartPeriodHelper.
 * extractMobileChartPrefs parses stored layout strings into those setters, and
 * clearTradingViewSettingsIfNeeded wipes caches and preferences when the logged-in user name
 * changes.
 */
package com.garvatix.ifx.activity.helper

import android.content.Context
import android.preference.PreferenceManager
import android.util.Pair
import android.util.SparseArray
import com.garvatix.ifx.activity.recycle.utils.MiniChartPeriodHelper
import com.garvatix.ifx.bean.PriceBarsInterval
import com.garvatix.ifx.controller.Controller

@Suppress("MemberVisibilityCanBePrivate")
object TradingViewChartHelper {

    /**
     * Preferences file and key that hold the user name seen on the previous call to
     * clearTradingViewSettingsIfNeeded.
     */
    private const val PREFS_TRADING_VIEW_USERS = "trading_view_users"
    private const val PREFS_PREVIOUS_USER = "pref_previous_user"

    /**
     * Names of the per-market preference files; inside each, the key is the market id as a string
     * and the value is a server code or interval value.
     */
    private const val SHARED_PREFS_EXTENDED_SIMPLE_CHART_TYPE = "shared_prefs_extended_simple_chart_type"
    private const val SHARED_PREFS_EXTENDED_SIMPLE_CHART_INTERVAL = "shared_prefs_extended_simple_chart_interval"
    private const val SHARED_PREFS_EXTENDED_PRICE_TYPE = "shared_prefs_extended_price_type"

    /**
     * Code 1 is CANDLES in miniChartsTypes, the fallback mini chart type.
     */
    private const val DEFAULT_MINI_CHART_TYPE = 1
    /**
     * 900000 ms is 15 minutes, the same as the FIFTEEN_MINUTES entry in tvChartPeriods; used when
     * an interval has no entry there.
     */
    private const val DEFAULT_MINI_CHART_INTERVAL = 900000L
    /**
     * Spinner index of FIFTEEN_MINUTES in tvChartPeriods.
     */
    private const val DEFAULT_INTERVAL_INDEX = 5  // 15 minutes
    /**
     * Server codes matching CANDLES (1) in tradingViewServerChartsTypes and MID (0) in
     * tradingViewServerPriceTypes, returned when a lookup fails.
     */
    private const val CANDLE_SERVER_VALUE = "1"
    private const val MID_SERVER_VALUE = "0"

    /**
     * Public parameter names; nothing in this object uses them.
     */
    const val CHART_PARAMETER_TYPE = "charttype"
    const val CHART_PARAMETER_INTERVAL = "interval"
    const val CHART_PARAMETER_PRICE_TYPE = "pricetype"

    private const val BARS = "Bars"
    private const val CANDLES = "Candles"
    private const val LINE = "Line"
    private const val AREA = "Area"
    private const val RENKO = "Renko"
    private const val KAGI = "Kagi"
    private const val POINT_AND_FIGURE = "PointAndFigure"
    private const val LINE_BREAK = "LineBreak"
    private const val HEIKEN_ASHI = "HeikenAshi"
    private const val HOLLOW_CANDLES = "HollowCandles"
    private const val BASELINE = "Baseline"

    /**
     * Interval values: plain numbers are minutes, and longer periods carry a D, W or M suffix;
     * they are the keys of tvChartPeriods.
     */
    private const val ONE_MINUTE = "1"
    private const val TWO_MINUTE = "2"
    private const val THREE_MINUTES = "3"
    private const val FIVE_MINUTES = "5"
    private const val TEN_MINUTES = "10"
    private const val FIFTEEN_MINUTES = "15"
    private const val THIRTY_MINUTES = "30"
    private const val ONE_HOUR = "60"
    private const val TWO_HOURS = "120"
    private const val FOUR_HOURS = "240"
    private const val EIGHT_HOURS = "480"
    private const val ONE_DAY = "1D"
    private const val ONE_WEEK = "1W"
    private const val ONE_MONTH = "1M"

    private const val BID = "BID"
    private const val ASK = "ASK"
    private const val MID = "MID"

    private val intervalMaps = SparseArray<String>()
    /**
     * Caches keyed by market id holding server codes or interval values; filled when a value is
     * read from its file or set, and emptied by clearTradingViewChartSettings.
     */
    private val extendedSimpleChartTypeCache = SparseArray<String>()
    private val extendedPriceTypeCache = SparseArray<String>()
    private val extendedSimpleIntervalCache = SparseArray<String>()

    // Interval value -> (spinner index, interval in milliseconds)
    private val tvChartPeriods = hashMapOf(
        ONE_MINUTE to Pair.create(0, 60000L),
        TWO_MINUTE to Pair.create(1, 120000L),
        THREE_MINUTES to Pair.create(2, 180000L),
        FIVE_MINUTES to Pair.create(3, 300000L),
        TEN_MINUTES to Pair.create(4, 600000L),
        FIFTEEN_MINUTES to Pair.create(5, 900000L),
        THIRTY_MINUTES to Pair.create(6, 1800000L),
        ONE_HOUR to Pair.create(7, 3600000L),
        TWO_HOURS to Pair.create(8, 7200000L),
        FOUR_HOURS to Pair.create(9, 14400000L),
        EIGHT_HOURS to Pair.create(10, 28800000L),
        ONE_DAY to Pair.create(11, 86400000L),
        ONE_WEEK to Pair.create(12, 604800000L),
        ONE_MONTH to Pair.create(13, 2592000000L)
    )


    /**
     * Codes stored on Controller for mini charts; these differ from the server codes (BARS is 2
     * here but 0 below), so the two maps cannot be swapped.
     */
    private val miniChartsTypes = hashMapOf(
        CANDLES to 1,
        BARS to 2,
        LINE to 3,
        AREA to 4)

    /**
     * Server chart style codes; extractMobileChartPrefs accepts a parsed style only if it is one
     * of these values.
     */
    private val tradingViewServerChartsTypes = hashMapOf(
        BARS to 0,
        CANDLES to 1,
        LINE to 2,
        AREA to 3,
        RENKO to 4,
        KAGI to 5,
        POINT_AND_FIGURE to 6,
        LINE_BREAK to 7,
        HEIKEN_ASHI to 8,
        HOLLOW_CANDLES to 9,
        BASELINE to 10
    )

    /**
     * Server price type codes, where MID is 0, BID is 1 and ASK is 2.
     */
    private val tradingViewServerPriceTypes = hashMapOf(
        MID to 0,
        BID to 1,
        ASK to 2
    )

    /**
     * Reverse lookup of the Controller mini chart code; for example 3 gives LINE, and an unknown
     * code gives CANDLES.
     */
    private fun getMiniChartType(): String {
        val value = Controller.getInstance().miniChartType
        miniChartsTypes.entries.forEach {
            val key = it.key
            if (it.value == value) {
                return key
            }
        }

        return CANDLES
    }

    /**
     * Compares names ignoring case; a preferred type with no mini chart equivalent, such as Renko,
     * never equals the mini chart name.
     */
    val isMiniAndTradingViewChartEqual: Boolean
        get() = getMiniChartType().equals(chartTypeFromPreference(), ignoreCase = true)

    /**
     * Interval value from the default preferences, such as "60"; the stored value or a null result
     * falls back to "15".
     */
    fun chartIntervalFromPreference(): String =
        PreferenceManager.getDefaultSharedPreferences(Controller
                .getInstance().getApplication())
                .getString("preference_default_chat_time_period", FIFTEEN_MINUTES) ?: FIFTEEN_MINUTES

    fun chartTypeFromPreference(): String =
        PreferenceManager.getDefaultSharedPreferences(Controller
                .getInstance().getApplication())
                .getString("trading_view_chart_type_preference", CANDLES) ?: CANDLES

    fun priceTypeFromPreference(): String =
        PreferenceManager.getDefaultSharedPreferences(Controller
                .getInstance().getApplication())
                .getString("trading_view_price_type_preference", MID) ?: MID

    /**
     * Names outside the four mini chart types, such as Renko, set the candles code 1; the elvis
     * fallbacks cover map lookups that return null.
     */
    fun updateMiniCharts(chartType: String) {
        if (miniChartsTypes.containsKey(chartType))
            Controller.getInstance().setMiniChartType(miniChartsTypes[chartType] ?: DEFAULT_MINI_CHART_TYPE)
        else
            Controller.getInstance().setMiniChartType(miniChartsTypes[CANDLES] ?: DEFAULT_MINI_CHART_TYPE)
    }

    /**
     * For example "60" gives index 7; an unknown value gives 5, the 15-minute slot.
     */
    fun getChartIntervalIndexByValue(chartInterval: String): Int {
        return tvChartPeriods[chartInterval]?.first ?: DEFAULT_INTERVAL_INDEX
    }

    /**
     * The interval may come from the market's own setting or from the global default, so the
     * spinner shows whichever getExtendedSimpleInterval resolves.
     */
    fun getSpinnerChartIntervalIndex(marketId: Int): Int {
        return tvChartPeriods[getExtendedSimpleInterval(marketId)]?.first ?: DEFAULT_INTERVAL_INDEX
    }

    /**
     * Name to server code as a string, for example "BID" gives "1"; null or unknown names give
     * "0".
     */
    fun extractServerPriceType(priceType: String?): String {
        return tradingViewServerPriceTypes[priceType]?.toString() ?: MID_SERVER_VALUE
    }

    fun extractServerChartType(chartType: String?): String {
        return tradingViewServerChartsTypes[chartType]?.toString() ?: CANDLE_SERVER_VALUE
    }

    /**
     * A value stored for the market is cached on first read. When none is stored, the global
     * preference is converted and not cached, so later changes to the global default still reach
     * markets without their own setting.
     */
    fun getExtendedSimpleChartType(marketId: Int): String = extendedSimpleChartTypeCache.get(marketId)
            ?: Controller.getInstance().getApplication().getSharedPreferences(SHARED_PREFS_EXTENDED_SIMPLE_CHART_TYPE, Context.MODE_PRIVATE).run {
                if (contains(marketId.toString())) {
                    getString(marketId.toString(), CANDLE_SERVER_VALUE)?.apply {
                        extendedSimpleChartTypeCache.put(marketId, this)
                    }
                } else {
                    extractServerChartType(chartTypeFromPreference())
                }
            }
            ?: CANDLE_SERVER_VALUE

    /**
     * Returns an interval value such as "240", not a server code; the same
     * cache-then-file-then-global order as the chart type applies.
     */
    fun getExtendedSimpleInterval(marketId: Int): String = extendedSimpleIntervalCache.get(marketId)
            ?: Controller.getInstance().getApplication().getSharedPreferences(SHARED_PREFS_EXTENDED_SIMPLE_CHART_INTERVAL, Context.MODE_PRIVATE).run {
                if (contains(marketId.toString())) {
                    getString(marketId.toString(), FIFTEEN_MINUTES)?.apply {
                        extendedSimpleIntervalCache.put(marketId, this)
                    }
                } else {
                    // Fall back to the default interval preference
                    chartIntervalFromPreference()
                }
            }
            ?: FIFTEEN_MINUTES

    /**
     * Same lookup order as the other two getters, with MID's code "0" as the last fallback.
     */
    fun getExtendedPriceType(marketId: Int): String = extendedPriceTypeCache.get(marketId)
            ?: Controller.getInstance()
                    .getApplication().getSharedPreferences(SHARED_PREFS_EXTENDED_PRICE_TYPE, Context.MODE_PRIVATE).run {
                if (contains(marketId.toString())) {
                    getString(marketId.toString(), MID_SERVER_VALUE)?.apply {
                        extendedPriceTypeCache.put(marketId, this)
                    }
                } else {
                    extractServerPriceType(priceTypeFromPreference())
                }
            }
            ?: MID_SERVER_VALUE

    /**
     * apply() writes to disk in the background, so the cache is also updated to make the new value
     * visible to the getters at once.
     */
    fun setExtendedSimpleChartType(marketId: Int, chartType: String) {
        Controller.getInstance().getApplication()
                .getSharedPreferences(SHARED_PREFS_EXTENDED_SIMPLE_CHART_TYPE, Context.MODE_PRIVATE)
                .edit()
                .putString(marketId.toString(), chartType)
                .apply()
        extendedSimpleChartTypeCache.put(marketId, chartType)

    }

    fun setExtendedSimpleInterval(marketId: Int, interval: String) {
        Controller.getInstance().getApplication()
                .getSharedPreferences(SHARED_PREFS_EXTENDED_SIMPLE_CHART_INTERVAL, Context.MODE_PRIVATE)
                .edit()
                .putString(marketId.toString(), interval)
                .apply()
        extendedSimpleIntervalCache.put(marketId, interval)

        // For example "240" gives 14400000 ms, and an interval with no entry gives 900000; the
        // market id is passed as both long arguments.
        val intervalTime = tvChartPeriods[interval]?.second ?: DEFAULT_MINI_CHART_INTERVAL
        MiniChartPeriodHelper.getInstance().setMarketInterval(PriceBarsInterval(intervalTime), marketId.toLong(), marketId.toLong())
    }

    fun setExtendedPriceType(marketId: Int, priceType: String) {
        Controller.getInstance()
                .getApplication()
                .getSharedPreferences(SHARED_PREFS_EXTENDED_PRICE_TYPE, Context.MODE_PRIVATE)
                .edit()
                .putString(marketId.toString(), priceType)
                .apply()
        extendedPriceTypeCache.put(marketId, priceType)
    }

    /**
     * Nothing is cleared when no previous user is stored (first run) or when the names match
     * ignoring case; the current name is then saved so the next call compares against it.
     */
    fun clearTradingViewSettingsIfNeeded() {
        val tradingViewPrefs = Controller.getInstance().getApplication()
                .getSharedPreferences(PREFS_TRADING_VIEW_USERS, Context.MODE_PRIVATE)

        val currentUser = Controller.getInstance().clientAccountUserName

        val previousUser = tradingViewPrefs.getString(PREFS_PREVIOUS_USER, "")
        if (!previousUser.isNullOrEmpty() && !currentUser.equals(previousUser, ignoreCase = true)) {
            clearTradingViewChartSettings()
        }

        tradingViewPrefs.edit().putString(PREFS_PREVIOUS_USER, currentUser).apply()
    }

    fun extractMobileChartPrefs(mobileChartLayoutPrefs: Map<String, String>) {
        // The interval and style patterns match backslash-escaped quotes, as in a JSON string
        // nested inside JSON, while priceType matches unescaped quotes. For example, text
        // containing \"interval\":\"60 yields "60".
        val intervalRegex = "\\\\\"interval\\\\\":\\\\\"[a-zA-Z0-9]*".toRegex()
        val chartTypeRegex = "\\\\\"style\\\\\":[a-zA-Z0-9]*".toRegex()
        val priceTypeRegex = "\"priceType\":[a-zA-Z0-9]*".toRegex()

        mobileChartLayoutPrefs.forEach {
            // Entries whose key is not an integer market id are skipped.
            val marketId = it.key.toIntOrNull() ?: return@forEach
            val content = it.value

            intervalRegex.find(content)?.value?.substringAfter("\\\"interval\\\":\\\"")?.apply {
                // Only intervals known to tvChartPeriods are stored; "1D" is kept, "45" is
                // ignored.
                if (tvChartPeriods.containsKey(this)) {
                    setExtendedSimpleInterval(marketId, this)
                }
            }
            // A style such as 4 (Renko) is stored as "4"; a number outside 0 to 10 is ignored.
            chartTypeRegex.find(content)?.value?.substringAfter("\\\"style\\\":")?.toIntOrNull()?.apply {
                if (tradingViewServerChartsTypes.containsValue(this)) {
                    setExtendedSimpleChartType(marketId, this.toString())
                }
            }
            // A priceType such as 1 is stored as "1" (BID); any value other than 0, 1 or 2 is
            // ignored.
            priceTypeRegex.find(content)?.value?.substringAfter("\"priceType\":")?.toIntOrNull()?.apply {
                if (tradingViewServerPriceTypes.containsValue(this)) {
                    setExtendedPriceType(marketId, this.toString())
                }
            }
        }
    }

    /**
     * Caches are emptied along with the files so the getters cannot return values from the
     * previous user.
     */
    private fun clearTradingViewChartSettings() {
        intervalMaps.clear()
        extendedSimpleChartTypeCache.clear()
        extendedPriceTypeCache.clear()
        extendedSimpleIntervalCache.clear()


        // Chart layout preferences
        PreferenceManager.getDefaultSharedPreferences(Controller
                .getInstance().getApplication()).apply {
            // With these keys removed, the getters fall back to CANDLES, "15" and MID until new
            // values are saved.
            edit().remove("trading_view_chart_type_preference").apply()
            edit().remove("preference_default_chat_time_period").apply()
            edit().remove("trading_view_price_type_preference").apply()
            edit().remove("chart_display_positions_preference").apply()
            edit().remove("chart_display_orders_preference").apply()
            edit().remove("chart_display_amalgamated_position_preference").apply()
        }
        // Shared preference file for each market
        Controller.getInstance()
                .getApplication()
                .getSharedPreferences(SHARED_PREFS_EXTENDED_SIMPLE_CHART_TYPE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()

        Controller.getInstance()
                .getApplication()
                .getSharedPreferences(SHARED_PREFS_EXTENDED_PRICE_TYPE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()

        Controller.getInstance()
                .getApplication()
                .getSharedPreferences(SHARED_PREFS_EXTENDED_SIMPLE_CHART_INTERVAL, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
    }
}
