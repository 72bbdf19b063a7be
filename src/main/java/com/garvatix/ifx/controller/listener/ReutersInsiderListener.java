/*
 * Receives a single array of list-item response DTOs, in addition to the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;

public interface ReutersInsiderListener extends BaseListener {

	public void updateReutersInsider(final KalturaListItemResponseDTO[] reuterInsiderse);
	
}
