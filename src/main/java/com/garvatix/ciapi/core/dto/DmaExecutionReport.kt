package com.garvatix.ciapi.core.dto

import com.google.gson.annotations.SerializedName

/**
 * Execution report of a new DMA order; the app shows its client order id.
 */
data class DmaExecutionReport(
    @SerializedName("ClientOrderId") val clientOrderId: String?
)
