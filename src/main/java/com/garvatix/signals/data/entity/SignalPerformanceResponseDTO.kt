/*
 * Wraps the SignalPerformance array, which is null when the response omits it.
 */
package com.garvatix.signals.data.entity

import com.google.gson.annotations.SerializedName

data class SignalPerformanceResponseDTO(
    @SerializedName("SignalPerformance")
    val signalPerformance: List<SignalPerformanceDTO>?
)
