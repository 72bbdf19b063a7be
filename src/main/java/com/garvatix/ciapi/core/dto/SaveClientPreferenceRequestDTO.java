/*
 * Wraps one ClientPreferenceKeyDTO as a Serializable request; Java serialization succeeds only if
 * that wrapped object is serializable too.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class SaveClientPreferenceRequestDTO implements Serializable {
    private ClientPreferenceKeyDTO ClientPreference;

    public ClientPreferenceKeyDTO getClientPreference()
    {
        return ClientPreference;
    }

    public void setClientPreference(ClientPreferenceKeyDTO clientPreference)
    {
        ClientPreference = clientPreference;
    }
}
