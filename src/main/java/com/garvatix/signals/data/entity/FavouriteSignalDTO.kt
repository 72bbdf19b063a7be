/*
 * Like FavoriteDTO, but with a nullable favourite id that JSON may omit.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName

data class FavouriteSignalDTO(
    @SerializedName("MarketId")
    val marketId: Int,
    @SerializedName("SignalId")
    val signalId: Int,
    @SerializedName("FavouriteId")
    val favouriteId: Int?
)
