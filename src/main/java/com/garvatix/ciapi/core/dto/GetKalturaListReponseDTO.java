package com.garvatix.ciapi.core.dto;

/**
 * A list response. totalCount is a separate int, not derived from objects, so it may differ from
 * objects.length. It is 0 until set.
 */
public class GetKalturaListReponseDTO {
    /// <summary>DTO property</summary>
    private String objectType;
    private int totalCount;
    private KalturaListItemResponseDTO[] objects;

    /**
     * @return the objectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * @param objectType the objectType to set
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * @return the totalCount
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * @param totalCount the totalCount to set
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * @return the objects
     */
    public KalturaListItemResponseDTO[] getObjects() {
        return objects;
    }

    /**
     * @param objects the objects to set
     */
    public void setObjects(KalturaListItemResponseDTO[] objects) {
        this.objects = objects;
    }
}
