/*
 * Describes an exception for Gson, nesting further InnerException values through innerExceptions.
 */
package com.garvatix.ifx.util

import com.google.gson.annotations.SerializedName

/**
 * Only type and message are required; the other fields default to null in constructor calls.
 */
data class InnerException(
    @SerializedName("type")
    val type: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("stackTrace")
    val stackTrace: String? = null,
    @SerializedName("wrapperSdkName")
    val wrapperSDKName: String? = null,
    @SerializedName("innerExceptions")
    val innerExceptions: List<InnerException>? = null
)
