package com.garvatix.ciapi.core.dto;

/**
 * Kaltura app-token session; ks is the session key the media list is asked with.
 */
public class StartSessionResponseDTO {

    private String ks;

    public String getKs() {
        return ks;
    }
}
