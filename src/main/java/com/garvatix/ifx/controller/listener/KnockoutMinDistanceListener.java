/*
 * Receives a KnockoutMinDistanceResponseDTO; unlike most listeners here it does not extend
 * BaseListener.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO;

public interface KnockoutMinDistanceListener {

	public void updateKnockoutMinDistance(final KnockoutMinDistanceResponseDTO response);

}
