package com.garvatix.signals.utils

import android.content.res.Resources
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO
import com.garvatix.ifx.bean.StreamingPriceDTO
import com.garvatix.ifx.util.Common
import com.garvatix.ifx.util.PNLCalculations
import com.garvatix.signals.ui.entities.UISignal

fun UISignal.createEntryDescription(
        resources: Resources,
        bean: StreamingPriceDTO?,
        marketInfo: ApiMarketInformationDTO?): String {
    // Empty unless both the price and the market info are present.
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

fun UISignal.createStopDescription(
        resources: Resources,
        bean: StreamingPriceDTO,
        marketInfo: ApiMarketInformationDTO?): String {
    // Empty when market info is missing.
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
 * An unknown status id maps to null, which counts as inactive.
 */
fun UISignal.isActive(): Boolean = SignalStatus.isActive(SignalStatus.fromValue(this.statusId))

/**
 * The plus sign goes only on strictly positive values: 0.25 is prefixed with "+", while 0.0 and
 * -0.25 are not.
 */
fun Double.formatSignalPrice(isAddPlus: Boolean = true, minDecimalPlaces: Int = 1, maxDecimalPlaces: Int = 5) = if (isAddPlus && isPositive()) "+" + Common.formatPrice(this,
    minDecimalPlaces, maxDecimalPlaces) else Common.formatPrice(this, minDecimalPlaces, maxDecimalPlaces)

/**
 * signum gives 0.0 for zero and NaN for NaN, so only strictly positive numbers match.
 */
fun Double.isPositive() = Math.signum(this) == 1.0
