/*
 * Request body that holds a mutable list of error logs under "logs".
 */
package com.garvatix.ifx.util

import com.google.gson.annotations.SerializedName

data class AppCenterErrorBody (
    @SerializedName("logs") val logs: MutableList<ErrorLog>
)
