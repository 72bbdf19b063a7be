/*
 * Gson-mapped result of a new DMA trade order: a success flag, plus an optional execution report
 * and status reason.
 */
package com.garvatix.ciapi.core.dto

import com.google.gson.annotations.SerializedName

data class ApiDmaNewTradeOrderResponseDTO(
    @SerializedName("ExecutionReport") val executionReport: DmaExecutionReport?,
    @SerializedName("Success") val success: Boolean,
    @SerializedName("StatusReasonId") val statusReasonId: Int?,
    @SerializedName("StatusReasonDescription") val statusReasonDescription: String?
)
