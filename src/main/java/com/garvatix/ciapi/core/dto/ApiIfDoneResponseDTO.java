/*
 * Pairs the order responses for a stop leg and a limit leg; unlike ApiIfDoneDTO it is not
 * Serializable and keeps Object's identity equality.
 */
package com.garvatix.ciapi.core.dto;

public class ApiIfDoneResponseDTO {
    private ApiOrderResponseDTO Stop;
    private ApiOrderResponseDTO Limit;

    public ApiOrderResponseDTO getStop() {
        return Stop;
    }

    public void setStop(ApiOrderResponseDTO stop) {
        Stop = stop;
    }

    public ApiOrderResponseDTO getLimit() {
        return Limit;
    }

    public void setLimit(ApiOrderResponseDTO limit) {
        Limit = limit;
    }
}
