package com.garvatix.ciapi.core.dto;

/**
 * Request for several preference keys at once. The array is kept by reference.
 */
public class ClientPreferencesRequestDTO {

    /// <summary>DTO property</summary>
    private String[] Key;

    public ClientPreferencesRequestDTO() {
    }

    /**
     * @return the Key
     */
    public String[] getKey() {
        return Key;
    }

    /**
     * @param Key the Key to set
     */
    public void setKey(String[] Key) {
        this.Key = Key;
    }
}
