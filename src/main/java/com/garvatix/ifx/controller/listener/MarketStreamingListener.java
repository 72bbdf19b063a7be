/*
 * Overloaded marketUpdated accepts either one StreamingPriceDTO or a List of them, so implementers
 * must handle both single and batched updates.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.List;

public interface MarketStreamingListener extends BaseListener {

	public void marketUpdated(final StreamingPriceDTO updatedStreamingPrice);
	
	public void marketUpdated(final List<StreamingPriceDTO> updatedStreamingPrices);

}
