/*
 * Carries one performance metric sample as four strings (timestamp, name, value and unit), set
 * once through the constructor, with no getters.
 */
package com.garvatix.ciapi.core.dto;

import com.google.gson.annotations.SerializedName;

public class ApiStatisticsPerformanceDTO {

    /**
     * SerializedName maps these camelCase fields to capitalized JSON keys, so metricName is
     * written as "MetricName".
     */
    @SerializedName("TimeStampUTC")
    private String timeStampUTC;

    @SerializedName("MetricName")
    private String metricName;

    @SerializedName("MetricValue")
    private String metricValue;

    @SerializedName("MetricUnit")
    private String metricUnit;

    public ApiStatisticsPerformanceDTO(String timeStampUTC, String metricName, String metricValue, String metricUnit) {
        this.timeStampUTC = timeStampUTC;
        this.metricName = metricName;
        this.metricValue = metricValue;
        this.metricUnit = metricUnit;
    }
}
