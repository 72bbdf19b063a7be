/*
 * Extension functions that build a UI signal for one chosen market and supply the transition time
 * that adapter items are sorted by.
 */
@file:JvmName("SignalsMapperKt")

package com.garvatix.signals.utils

import com.garvatix.signals.data.entity.SignalDTO
import com.garvatix.signals.ui.entities.SignalAdapterItem
import com.garvatix.signals.ui.entities.UISignal
import java.util.Date

/**
 * Returns null when the signal lists no market with that id.
 */
fun SignalDTO.toUISignal(marketId: Int): UISignal? {
    return this
            .availableMarkets
            .firstOrNull { it.id == marketId }?.let { availableMarkets ->
                UISignal(
                        this,
                        availableMarkets
                )
            }
}

fun SignalAdapterItem.getComparableSelector(): Date {
    return uiSignal.transitionTime
}
