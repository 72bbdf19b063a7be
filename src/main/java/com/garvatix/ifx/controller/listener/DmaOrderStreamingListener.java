/*
 * Receives each DmaOrderDTO update one at a time, plus BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.DmaOrderDTO;

public interface DmaOrderStreamingListener extends BaseListener{
	
	public void dmaOrderUpdated(final DmaOrderDTO updatedDmaOrder);
	
}
