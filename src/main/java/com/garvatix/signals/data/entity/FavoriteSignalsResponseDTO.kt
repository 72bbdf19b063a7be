/*
 * Groups favourite, traded and per-id signal detail data from JSON; every field is nullable, so a
 * missing key leaves null.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class FavoriteSignalsResponseDTO(
    @SerializedName("FavouriteSignals")
    val favouriteSignals: List<FavouriteSignalDTO>?,
    @SerializedName("TradedSignals")
    val tradedSignals: List<TradedSignalsDTO>?,
    @SerializedName("SignalDetails")
    val signalDetails: HashMap<Int, SignalDTO>?
)
