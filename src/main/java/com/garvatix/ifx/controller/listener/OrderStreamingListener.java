/*
 * A single callback receives an OrderDTO and a DmaOrderDTO together in one call.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;

public interface OrderStreamingListener extends BaseListener {

	public void orderUpdated(final OrderDTO updatedOrder, final DmaOrderDTO updatedDmaOrder);
}
