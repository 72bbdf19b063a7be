/*
 * Wraps FavoriteDTO pairs under the JSON key FavouriteSignals.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName

class FavoriteSignalsDTO(
    @SerializedName("FavouriteSignals")
    val favoriteSignals: List<FavoriteDTO>
)
