package com.garvatix.ciapi.core.dto;

/**
 * One video of the Kaltura media list. startDate is in seconds since the epoch.
 */
public class KalturaListItemResponseDTO {

    private String name;
    private String dataUrl;
    private String thumbnailUrl;
    private Long startDate;

    public String getName() {
        return name;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public Long getStartDate() {
        return startDate;
    }
}
