/*
 * Holds one error report for Gson, with JSON keys fixed by the SerializedName annotations and
 * device and exception details nested inside.
 */
package com.garvatix.ifx.util

import com.google.gson.annotations.SerializedName

/**
 * Only timestamp and userId may be null; processID is read and written under the key processId.
 */
data class ErrorLog(
    @SerializedName("type")
    val type: String,
    @SerializedName("timestamp")
    val timestamp: String?,
    @SerializedName("appLaunchTimestamp")
    val appLaunchTimestamp: String,
    @SerializedName("processId")
    val processID: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("fatal")
    val fatal: Boolean,
    @SerializedName("processName")
    val processName: String,
    @SerializedName("device")
    val device: AppCenterDevice,
    @SerializedName("exception")
    val exception: AppCenterException,
    @SerializedName("userId")
    val userId: String?
)
