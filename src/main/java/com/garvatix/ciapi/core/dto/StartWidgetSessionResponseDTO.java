package com.garvatix.ciapi.core.dto;

/**
 * Kaltura widget session; ks is the session key.
 */
public class StartWidgetSessionResponseDTO {

    private String ks;

    public String getKs() {
        return ks;
    }
}
