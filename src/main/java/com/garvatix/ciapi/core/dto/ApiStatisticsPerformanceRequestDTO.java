/*
 * Wraps a list of metric samples that Gson writes under the JSON key "profileEntry".
 */
package com.garvatix.ciapi.core.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ApiStatisticsPerformanceRequestDTO {

    @SerializedName("profileEntry")
    private List<ApiStatisticsPerformanceDTO> kpis;

    public ApiStatisticsPerformanceRequestDTO(List<ApiStatisticsPerformanceDTO> kpis) {
        this.kpis = kpis;
    }

    public ApiStatisticsPerformanceRequestDTO(final ApiStatisticsPerformanceDTO kpi) {
        // Builds a one-element list through an anonymous ArrayList subclass whose instance
        // initializer adds the single sample.
        kpis = new ArrayList<ApiStatisticsPerformanceDTO>() {{
            add(kpi);
        }};
    }
}
