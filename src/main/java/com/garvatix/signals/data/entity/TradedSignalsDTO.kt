/*
 * Gson maps the "SignalId" and "OrderId" keys onto two integer fields.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName

data class TradedSignalsDTO(
    @SerializedName("SignalId")
    val signalId: Int,
    @SerializedName("OrderId")
    val orderId: Int
)
