/*
 * Describes the app and device in Gson-serialized form, with JSON names fixed by the
 * SerializedName annotations. oemName, model and timeZoneOffset may be null, and timeZoneOffset
 * defaults to null; by default, Gson leaves null fields out of the output.
 */
package com.garvatix.ifx.util

import com.google.gson.annotations.SerializedName

data class AppCenterDevice (
        @SerializedName("appVersion") val appVersion: String,
        @SerializedName("appBuild") val appBuild: String,
        @SerializedName("sdkName") val sdkName: String,
        @SerializedName("sdkVersion") val sdkVersion: String,
        @SerializedName("osName") val osName: String,
        @SerializedName("oemName") val oemName: String?,
        @SerializedName("osVersion") val osVersion: String,
        @SerializedName("locale") val locale: String,
        @SerializedName("model") val model: String?,
        @SerializedName("appNamespace") val appNamespace: String,
        @SerializedName("timeZoneOffset") val timeZoneOffset: String? = null
)
