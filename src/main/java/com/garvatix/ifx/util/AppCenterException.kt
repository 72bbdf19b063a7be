/*
 * Serialized exception record. stackTrace and message may be null, while innerExceptions and
 * frames are reassignable fields that default to null.
 */
package com.garvatix.ifx.util

import com.google.gson.annotations.SerializedName

data class AppCenterException (
        @SerializedName("type") val type: String,
        @SerializedName("stackTrace") val stackTrace: String?,
        @SerializedName("message") val message: String? = null,
        @SerializedName("innerExceptions") var innerExceptions: List<InnerException>? = null,
        @SerializedName("frames") var frames: MutableList<Frame>? = null
)
