/*
 * Gson-mapped reply to a client communication, identified by its id. Accepted and OtherResponse
 * are null unless given.
 */
package com.garvatix.ciapi.core.dto

import com.google.gson.annotations.SerializedName

data class ClientMessageSubmitRequestDTO(
    @SerializedName("ClientCommunicationId") val clientCommunicationId: String,
    @SerializedName("Accepted") val accepted: Boolean? = null,
    @SerializedName("OtherResponse") val otherResponse:String? = null
)
