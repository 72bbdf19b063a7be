/*
 * Describes one stack-trace frame for Gson, keyed by the SerializedName annotations; every field
 * is non-null.
 */
package com.garvatix.ifx.util

import com.google.gson.annotations.SerializedName

data class Frame(
    @SerializedName("className")
    val className: String,
    @SerializedName("fileName")
    val fileName: String,
    @SerializedName("lineNumber")
    val lineNumber: Long,
    @SerializedName("methodName")
    val methodName: String
)
