/*
 * Turns signal data into the strings, colours, drawables and visibility flags the signals UI
 * shows, and decides the trade button's label and state. The UISignal extensions call
 * createSignalStopLimitDescription. That method picks the bid or offer by trade direction,
 * measures the distance from the entry, stop or take-profit price in pips or points, and fills a
 * template chosen by whether the market is FX. Status and reason lookups go through SignalStatus
 * and SignalReason. Trade-button checks read the Controller singleton's cached open positions and
 * active orders for the current account. They match these to the signal by market id, source code
 * and numeric order reference.
 */
package com.garvatix.signals.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO
import com.garvatix.ifx.R
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.controller.Controller
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.PNLCalculations
import com.garvatix.signals.data.SignalsRepositoryImpl
import com.garvatix.signals.data.entity.PerformanceAvailableSignalsDTO
import com.garvatix.signals.data.entity.TermAndConditionDialogKVP
import com.garvatix.signals.ui.entities.UISignal
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Measures from the trigger price using the plain (non-"away") template in upper case. It keeps
 * the sign and adds a plus for positive values. Returns an empty string when either the price bean
 * or the market info is null.
 */
fun UISignal.createEntryDescription(
        resources: Resources,
        bean: StreamingPriceDTO?,
        marketInfo: ApiMarketInformationDTO?): String {
    val entry = bean?.let {
        marketInfo?.let {
            SignalsHelper.createSignalStopLimitDescription(
                    resources,
                    this,
                    bean,
                    PNLCalculations.StopLimitType.NONE,
                    marketInfo,
                    false,
                    true,
                    false)
        }
    }

    return entry.orEmpty()
}

/**
 * Measures from stopPrice with the lower-case "away" template and an absolute value, so no sign is
 * shown. A null marketInfo gives an empty string.
 */
fun UISignal.createStopDescription(
        resources: Resources,
        bean: StreamingPriceDTO,
        marketInfo: ApiMarketInformationDTO?): String {
    val stop = marketInfo?.let {
        SignalsHelper.createSignalStopLimitDescription(
                resources,
                this,
                bean,
                PNLCalculations.StopLimitType.STOP,
                marketInfo,
                true,
                false,
                true)?.orEmpty()
    }

    return stop.orEmpty()
}

/**
 * Same formatting as the stop description, but measured from takeProfitLevel.
 */
fun UISignal.createLimitDescription(
        resources: Resources,
        bean: StreamingPriceDTO,
        marketInfo: ApiMarketInformationDTO?): String {
    val limit = marketInfo?.let {
        SignalsHelper.createSignalStopLimitDescription(
                resources,
                this,
                bean,
                PNLCalculations.StopLimitType.LIMIT,
                marketInfo,
                true,
                false,
                true)?.orEmpty()
    }

    return limit.orEmpty()
}

/**
 * An unknown statusId maps to null and so counts as not active.
 */
fun UISignal.isActive(): Boolean = SignalStatus.isActive(SignalStatus.fromValue(this.statusId))

/**
 * The plus sign is added only when isAddPlus is set and the value is strictly positive. For
 * example, 1.5 gets "+" and 0.0 does not.
 */
fun Double.formatSignalPrice(isAddPlus: Boolean = true, minDecimalPlaces: Int = 1, maxDecimalPlaces: Int = 5) = if (isAddPlus && isPositive()) "+" + Common.formatPrice(this,
    minDecimalPlaces, maxDecimalPlaces) else Common.formatPrice(this, minDecimalPlaces, maxDecimalPlaces)

/**
 * signum returns 1.0 only for values above zero, so 0.0, -0.0 and NaN all give false.
 */
fun Double.isPositive() = Math.signum(this) == 1.0

object SignalsHelper {

    /**
     * Compared with a position's source field. A position with this source counts as opened
     * manually in the trade-button checks.
     */
    const val SOURCE_MANUAL = "G2"
    /**
     * An order or position with this source is linked to a signal through its orderReference,
     * which is parsed as the signal id.
     */
    const val ORDER_SIGNAL_SOURCE = "PS"

    /**
     * The detail patterns are formatted with the application locale by the createDetail* methods.
     */
    private const val detailDatePattern = "dd MMM yyyy"
    private const val detailDateTimePattern = "dd MMM yyyy @ HH:mm"
    private const val detailTimePattern = "@ HH:mm"

    const val LOADING_ADAPTER_ITEM_GROUP_ID = -1
    const val MAX_SIGNAL_RESULTS = 20
    /**
     * Passed as both the minimum and maximum decimal places, so every pip or point value is
     * formatted to the same fixed precision.
     */
    const val PIPS_DECIMAL_PLACES = 1
    const val plusSign = "+"

    /**
     * Starts null and lives on the singleton object, so every reader shares one value.
     */
    var terms:TermAndConditionDialogKVP ?= null

    /**
     * tradeType 1 means buy. Any other value, including unexpected ones, is treated as sell.
     */
    fun getDirection(context: Context, signal: UISignal): String {
        return context.getString(if (signal.tradeType == 1) R.string.buy else R.string.sell)
    }

    /**
     * Uses the same tradeType mapping as getDirection: buy takes the up colour, everything else
     * the down colour.
     */
    fun getDirectionColor(context: Context, signal: UISignal): Int {
        return Common.getAttributeValue(context,
            if (signal.tradeType == 1) R.attr.colorChangeUp else R.attr.colorChangeDown)
    }

    fun getActiveLabelTextColor(context: Context):Int {
        return Common.getAttributeValue(context, R.attr.signal_active_label_text_color)
    }

    fun getInactiveLabelTextColor(context: Context):Int {
        return Common.getAttributeValue(context, R.attr.signal_inactive_label_text_color)
    }

    fun getTitleTextColor(context: Context):Int {
        return Common.getAttributeValue(context, R.attr.signal_title_text_color)
    }

    fun getFavouriteIcon(context: Context, signal: UISignal): Drawable? {
        return ContextCompat.getDrawable(context,
            if (signal.isMySignal) R.drawable.ic_star_filled else R.drawable.ic_star_unfileld)
    }

    fun getMarketName(signal: UISignal): String {
        return signal.marketName
    }

    /**
     * Plain Double.toString, without the market's decimal places. Use
     * applyMarketInfoDecimalPlacesFormatting for a market-formatted price.
     */
    fun getEntryValue(signal: UISignal): String {
        return signal.triggerPrice.toString()
    }

    fun createSignalStopLimitDescription(
        resources: Resources,
        signal: UISignal,
        bean: StreamingPriceDTO,
        stopLimitType: PNLCalculations.StopLimitType,
        marketInfo: ApiMarketInformationDTO,
        isLowerCase: Boolean = true,
        shouldShowPlusSign: Boolean = false,
        isAbsoluteValue: Boolean = false
    ): String {
        // Direction comes only from tradeType, so it matches getDirection.
        val direction = PNLCalculations.setupDirection(if (signal.tradeType == 1) "buy" else "sell")
        // Selling closes against the bid, buying against the offer
        val currentPrice = if ("sell".equals(direction.value, ignoreCase = true)) bean.bid else bean.offer
        // The entry (NONE) uses the plain template. Stop and limit use the "away" template.
        val template = if (stopLimitType == PNLCalculations.StopLimitType.NONE)
            getPipPointStringRes(marketInfo, isLowerCase)
        else
            getPipPointAwayStringRes(marketInfo, isLowerCase)
        // Stop and limit distances are measured against the opposite of the trade direction; the
        // entry is measured with it.
        val pointsDirection = if (stopLimitType != PNLCalculations.StopLimitType.NONE)
            PNLCalculations.setupOppositeDirection(direction.value)
        else
            direction
        // getOrderPrice supplies the trigger, stop or take-profit price, and
        // calculatePointsFromPrice compares it with the current bid or offer.
        val pips = formatPipPoint(
            PNLCalculations.calculatePointsFromPrice(getOrderPrice(stopLimitType, signal), currentPrice,
                marketInfo, stopLimitType, pointsDirection),
            shouldShowPlusSign, isAbsoluteValue)
        // The template takes one argument, the formatted pip or point string, which may carry a
        // plus sign.
        return resources.getString(template, pips)
    }

    private fun getOrderPrice(stopLimitType: PNLCalculations.StopLimitType, signalBean: UISignal):Double{
        // This when covers every StopLimitType value with no else branch, so adding a value to
        // that type stops this from compiling until a price is mapped.
        return when (stopLimitType) {
            PNLCalculations.StopLimitType.NONE -> {
                signalBean.triggerPrice
            }
            PNLCalculations.StopLimitType.STOP -> {
                signalBean.stopPrice
            }
            PNLCalculations.StopLimitType.LIMIT -> {
                signalBean.takeProfitLevel
            }
        }
    }

    fun formatPipPoint(pip: Double, shouldShowPlusSign: Boolean = false, isAbsoluteValue: Boolean = false): String? {
        // The absolute value is used only for the digits. The plus check below still reads the
        // original pip, so with both flags set, -3.2 shows without a sign and 2.0 gets a plus.
        val value = if (isAbsoluteValue) abs(pip) else pip
        val formattedPips = Common.formatPrice(value, PIPS_DECIMAL_PLACES, PIPS_DECIMAL_PLACES)
        // Returns null when Common.formatPrice returns null.
        return if (formattedPips == null) {  formattedPips}
        else {
            // Adorn pos numbers with a plus, set when calculation needs a (+Ve), sign in front of pip/point
            val signal = Math.signum(pip)
            if (shouldShowPlusSign && signal == 1.0) {
                "$plusSign$formattedPips"
            } else {
                formattedPips
            }
        }
    }

    fun getPipPointStringRes(info: ApiMarketInformationDTO?, isLowerCase:Boolean = true): Int {
        return if (Common.isFXMarket(info))
            if(isLowerCase)R.string.signal_pips_lower_template  else R.string.signal_pips_upper_template
        else
            if(isLowerCase)R.string.signal_points_lower_template else R.string.signal_points_upper_template
    }

    fun getPipPointAwayStringRes(info: ApiMarketInformationDTO?, isLowerCase: Boolean = true): Int {
        return if (Common.isFXMarket(info))
            if(isLowerCase)R.string.signal_pips_away_lower_template else R.string.signal_pips_away_upper_template
        else
            if(isLowerCase)R.string.signal_points_away_lower_template else R.string.signal_points_away_upper_template
    }

    fun getClosedDescriptionText(context: Context, signal: UISignal, info: ApiMarketInformationDTO?): String {
        // A null pipReturn shows the no-recent-results text. Otherwise the lower-case template is
        // used with a plus sign for positive returns.
        return if (signal.pipReturn != null) {
            context.getString(getPipPointStringRes(info),
                formatPipPoint(signal.pipReturn!!.toDouble(), true))
        } else {
            context.getString(R.string.signal_no_recent_results)
        }
    }

    /**
     * Rounds the percentage to the nearest integer. For example, 2 positive out of 3 gives 66.67,
     * which becomes 67.
     */
    fun getHitRateValue(signal: UISignal): Int {
        val points = signal.hitRatePositive
        // The denominator is raised to at least 1 so a hitRateFrom of 0 cannot divide by zero.
        val possiblePoints = signal.hitRateFrom.coerceAtLeast(1)
        return ((points.toDouble() / possiblePoints) * 100).roundToInt()
    }

    fun getHitRateDescription(context: Context, signal: UISignal): String {
        val winRate = context.getString(R.string.signal_win_rate)
        val fraction = context.getString(R.string.signal_win_rate_fraction)
        // The fraction string is formatted first and then inserted into the win-rate template. It
        // uses the same floor of 1 on the denominator as getHitRateValue.
        return String.format(winRate, String.format(
            fraction, signal.hitRatePositive, signal.hitRateFrom.coerceAtLeast(1)))
    }

    /**
     * An unknown statusId gives an empty string, and the helpers below fall back to the inactive
     * ball, no animation and the expired colour.
     */
    fun getSignalStatus(context: Context, signal: UISignal): String {
        return SignalStatus.getDisplayingText(context, SignalStatus.fromValue(signal.statusId))
    }

    fun getStatusImageResource(signal: UISignal):Int {
        return SignalStatus.getStatusBall(SignalStatus.fromValue(signal.statusId))
    }

    fun isAnimated(signal: UISignal):Boolean {
        return SignalStatus.isAnimated(SignalStatus.fromValue(signal.statusId))
    }

    fun getSignalStatusTextColor(context: Context, signal:UISignal):Int {
        return SignalStatus.getDisplayingTextColor(context,
            SignalStatus.fromValue(signal.statusId))
    }

    fun getReason(context: Context, signal: UISignal): String {
        return SignalReason.getDisplayingText(context,
            SignalReason.fromValue(signal.statusReasonId))
    }

    /**
     * The colour follows the signal's status grouping (active or expired), not its reason.
     */
    fun getReasonTextColor(context: Context, signal: UISignal): Int {
        return SignalStatus.getDisplayingTextColor(context,
            SignalStatus.fromValue(signal.statusId))
    }

    fun getReasonBackgroundResource(context: Context, signal: UISignal): Int {
        return SignalReason.getBackgroundResource(context,
            SignalReason.fromValue(signal.statusReasonId))
    }

    /**
     * Hidden whenever the reason text is empty, which covers a null or unknown statusReasonId and
     * an empty array entry.
     */
    fun getReasonVisibility(context: Context, signal: UISignal): Int {
        return if (getReason(context, signal).isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * A new SimpleDateFormat is built on each call. No time zone is set, so output uses the JVM
     * default zone.
     */
    fun createDetailHistoryDateFormat(startDateTimeUTC: Date): String {
        return SimpleDateFormat(detailDatePattern, Controller.getInstance().application.applicationLocale).
            format(startDateTimeUTC)
    }

    fun createDetailHistoryTimeFormat(startDateTimeUTC: Date): String {
        return SimpleDateFormat(detailTimePattern, Controller.getInstance().application.applicationLocale).
            format(startDateTimeUTC)
    }

    fun createDetailDateTimeFormat(date: Date): String {
        return SimpleDateFormat(detailDateTimePattern, Controller.getInstance().application.applicationLocale).
            format(date)
    }

    fun getPipsColor(context: Context, pip: Double): Int {
        // sign of NaN is NaN and sign of -0.0 is -0.0. Neither equals 1.0 or -1.0, so both fall to
        // the undefined colour, as zero does.
        val signal = sign(pip)

        return Common.getAttributeValue(
        context, when (signal) {
        1.0 -> R.attr.colorChangeUp
        -1.0 -> R.attr.colorChangeDown
        else -> R.attr.colorUndefine
        })
    }

    fun createHistoryPipsText(pip: Double, info: ApiMarketInformationDTO?, resources: Resources): CharSequence {
        // The plus sign is added here because formatPipPoint is called without shouldShowPlusSign.
        // Zero and negative values get no plus.
        val sign = if (sign(pip) == 1.0) plusSign else ""
        val formattedPips = "$sign${formatPipPoint(pip)}"
        val text = getPipPointStringRes(info)
        return resources.getString(text, formattedPips)
    }

    fun getTradeButtonText(signal: UISignal, resources: Resources):CharSequence?{
        // Triggered signals offer an immediate trade. PreLive and WithinTriggerLevel signals offer
        // an order. Any other status returns null.
        return when{
            isTradeMode(signal) -> {
                resources.getString(R.string.trade_now)
            }
            isOrderMode(signal) -> {
                // A null cached order list is treated as empty, which leads to the place-order
                // label.
                for (order in Controller.getInstance().getCachedActiveOrders(
                    Controller.getInstance().application.sessionSettings.currentAccountId) ?: emptyArray()){
                    // The first active order linked to this signal switches the label to edit.
                    if(activeOrderHasLinkToSignalID(order,signal)){
                        return resources.getString(R.string.edit_order)
                    }
                }
                resources.getString(R.string.place_order)
            }
            else ->{
                null
            }
        }
    }

    fun isTradeMode(signal: UISignal): Boolean {
        return SignalStatus.Triggered.id == signal.statusId
    }

    fun isOrderMode(signal: UISignal): Boolean {
        return SignalStatus.PreLive.id == signal.statusId ||
                SignalStatus.WithinTriggerLevel.id == signal.statusId
    }

    /**
     * Returns true when there are no open positions in the signal's market. Otherwise it returns
     * true only when an active order is linked to this signal or neither mixed-ownership check
     * below matches. For example, one manual position and no linked order gives false.
     */
    fun isTradeButtonNFAEnabled(signal: UISignal): Boolean {

        val openPositions = positionsForMarket(signal)

        return if (openPositions.isEmpty()){
            true
        } else {
            val fromDifferent = fromDifferentSignalOrManually(openPositions, signal)
            val fromSame = fromSameSignalAndManually(openPositions, signal)
            // An existing order linked to this signal keeps the button enabled
            getActiveOrderForSignal(signal) != null || (!fromDifferent && !fromSame)
        }
    }

    /**
     * Filters the current account's cached open positions to the signal's market. A null cache
     * gives an empty list.
     */
    private fun positionsForMarket(signalBean: UISignal):ArrayList<ApiTradeOrderDTO>{
        val relevantOrder = ArrayList<ApiTradeOrderDTO>()

        with(Controller.getInstance()) {
            getCachedOpenPositions(
                application.sessionSettings.currentAccountId
            )?.forEach {
                if (it.marketId == signalBean.marketId){
                    relevantOrder.add(it)
                }
            }
        }
        return relevantOrder
    }

    /**
     * Returns true at the first manual position, or at the first signal-sourced position whose
     * reference parses to a different integer id. Null or non-numeric references are skipped.
     */
    private fun fromDifferentSignalOrManually(openPositions: ArrayList<ApiTradeOrderDTO>,signalBean: UISignal):Boolean{
        openPositions.forEach {
            if (it.source == SOURCE_MANUAL){
                return true
            }
            if (it.source == ORDER_SIGNAL_SOURCE){
                it.orderReference?.let { ref->
                    if (ref.toIntOrNull()?.let { it != signalBean.signalId } == true){
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true only when at least one position is manual, at least one reference equals this
     * signal's id, and no numeric reference names another id.
     */
    private fun fromSameSignalAndManually(openPositions: ArrayList<ApiTradeOrderDTO>,signalBean: UISignal):Boolean{
        var hasManual = false
        var everythingIsSignal = false
        openPositions.forEach { openPosition ->
            if (openPosition.source == SOURCE_MANUAL){
                hasManual = true
            }
            // This pass checks references on every position whatever its source.
            openPosition.orderReference?.let {orderRef ->
                if (orderRef.toIntOrNull() == signalBean.signalId){
                    everythingIsSignal = true
                }
            }
        }
        // The reset pass must run after the first pass. Otherwise a later matching reference could
        // set the flag back to true after a conflicting one.
        openPositions.forEach {openOrder ->
            openOrder.orderReference?.let { orderRef ->
                if (orderRef.toIntOrNull()?.let { it != signalBean.signalId } == true){
                    everythingIsSignal = false
                }
            }
        }
        return hasManual && everythingIsSignal
    }

    /**
     * Visible for the same three statuses that SignalStatus.isActive treats as active.
     */
    fun isTradeButtonVisible(signal: UISignal): Boolean {
        return signal.statusId == SignalStatus.WithinTriggerLevel.id ||
            signal.statusId == SignalStatus.Triggered.id ||
            signal.statusId == SignalStatus.PreLive.id
    }

    private fun activeOrderHasLinkToSignalID(order: ApiStopLimitOrderDTO,signalBean: UISignal):Boolean{
        // toIntOrNull is checked first so that toInt cannot throw on a non-numeric reference.
        // Market, id and source must all match.
        return order.marketId == signalBean.marketId &&
            order.orderReference?.toIntOrNull() != null && order.orderReference?.toInt() == signalBean.signalId
            && order.source != null && order.source == ORDER_SIGNAL_SOURCE
    }

    fun shouldShowPercentAndWins(signal: UISignal): Boolean {
        // Hidden when hitRateFrom is 0. Otherwise shown for active signals, or for inactive ones
        // that have no pipReturn.
        return signal.hitRateFrom != 0 && (signal.isActive() || signal.pipReturn == null)
    }

    /**
     * Returns the parent among the current account's active orders linked to this signal, or null
     * if there are none.
     */
    fun getActiveOrderForSignal(signal: UISignal):ApiStopLimitOrderDTO?{
        val relevantOrders = ArrayList<ApiStopLimitOrderDTO>()

        with(Controller.getInstance()) {
            getCachedActiveOrders(
                application.sessionSettings.currentAccountId
            )?.forEach {
                if (activeOrderHasLinkToSignalID(it, signal)) {
                    relevantOrders.add(it)
                }
            }
        }
        return getParentOrder(relevantOrders)
    }

    private fun getParentOrder(orders: ArrayList<ApiStopLimitOrderDTO>): ApiStopLimitOrderDTO?{
        if(orders.isNotEmpty()){
            //equal to 1, no child so return that
            if (orders.size == 1)
                return orders.first()
            // Several linked orders with none having ocoOrder set give null.
            orders.forEach {
                //if ocoOrder not null, it means that is the parent
                if (it.ocoOrder != null){
                    return it
                }
            }
        }
        return null
    }

    /**
     * Handles the Tap to Favorite interaction.
     */
    fun setSignalsFavorite(signal: UISignal) {
        // The coroutine runs on the Default dispatcher in a fresh scope with its own Job, not tied
        // to any lifecycle. The caller returns at once and gets no result or completion signal.
        CoroutineScope(Dispatchers.Default + Job()).launch {
            SignalsRepositoryImpl.instance.addToFavourites(signal)
        }
    }

    fun applyMarketInfoDecimalPlacesFormatting(info: ApiMarketInformationDTO?, price: Double): CharSequence {
        // A null info, a null field or a non-numeric priceDecimalPlaces falls back to 5, which is
        // used as both the minimum and maximum.
        val dps = info?.priceDecimalPlaces?.toIntOrNull() ?: 5
        return Common.formatPrice(price, dps, dps)
    }

    /**
     * Only strictly positive pip values count, so zero-pip signals are excluded.
     */
    fun calculatePerformancePositiveCount(availableSignals: List<PerformanceAvailableSignalsDTO>) =
        availableSignals.count { it.pip > 0 }
}
