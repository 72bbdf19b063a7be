/*
 * Serializable holder for one preference key string, read and written through getKey and setKey.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ClientPreferenceRequestDTO implements Serializable {

    /// <summary>DTO property</summary>
    String Key;

    public String getKey() {
        return Key;
    }


    public void setKey(String key) {
        Key = key;
    }
}
