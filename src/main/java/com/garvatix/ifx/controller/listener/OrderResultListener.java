package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;

/**
 * Trade order response; DMA order responses have their own listener interfaces.
 */
public interface OrderResultListener extends BaseListener {

	/**
	 * receive order response from repositories and send it to main activity
	 * 
	 * @param response
	 */
	public void orderResponse(final ApiTradeOrderResponseDTO response);
}
