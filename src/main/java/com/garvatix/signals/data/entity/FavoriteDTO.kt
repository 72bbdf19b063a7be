/*
 * Pairs market and signal ids under capitalized JSON keys for Gson.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName

data class FavoriteDTO(
    @SerializedName("MarketId")
    val marketId: Int,
    @SerializedName("SignalId")
    val signalId: Int
)
