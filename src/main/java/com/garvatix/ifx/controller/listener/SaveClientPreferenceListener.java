/*
 * Receives a String key paired with an UpdateDeleteClientPreferenceResponseDTO, plus the
 * BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;

public interface SaveClientPreferenceListener extends BaseListener {
    public void updateClientPreference(final String key, final UpdateDeleteClientPreferenceResponseDTO response);
}
