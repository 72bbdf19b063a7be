package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;

/**
 * Response for a DMA trade order request, separate from new-order responses.
 */
public interface DmaOrderResultListener extends BaseListener {

	/**
	 * receive dma order response from repositories and send it to main activity
	 * 
	 * @param response
	 */
	public void dmaOrderResponse(final ApiTradeDmaOrderResponseDTO response);
	
}
