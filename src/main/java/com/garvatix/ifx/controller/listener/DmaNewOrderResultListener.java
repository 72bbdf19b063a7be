package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;

/**
 * Response for a new DMA trade order, distinct from DmaOrderResultListener's response.
 */
public interface DmaNewOrderResultListener extends BaseListener {

	/**
	 * receive dma order response from repositories and send it to main activity
	 * 
	 * @param response
	 */
	public void dmaNewOrderResponse(final ApiDmaNewTradeOrderResponseDTO response);
	
}
