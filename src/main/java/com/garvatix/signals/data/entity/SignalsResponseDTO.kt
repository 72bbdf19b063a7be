/*
 * Gson fills the nullable signals list from the incoming "Signals" key.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName

data class SignalsResponseDTO(
    @SerializedName("Signals")
    val signals: List<SignalDTO>?,
)
