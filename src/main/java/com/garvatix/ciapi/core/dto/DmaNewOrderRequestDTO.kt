package com.garvatix.ciapi.core.dto

import com.google.gson.annotations.SerializedName

/**
 * Body of dma/neworder. The app always sends RequestId 0.
 */
data class DmaNewOrderRequestDTO(
    @SerializedName("RequestId") val requestId: Int,
    @SerializedName("Order") val order: DmaNewOrderDTO
)
