/*
 * Carries only a success flag, which reads false until set.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class UpdateDeleteClientPreferenceResponseDTO implements Serializable {
    /**
     * Package-private, unlike the other DTO fields.
     */
    boolean Successful;

    public boolean isSuccessful()
    {
        return Successful;
    }

    public void setSuccessful(boolean successful)
    {
        Successful = successful;
    }
}
