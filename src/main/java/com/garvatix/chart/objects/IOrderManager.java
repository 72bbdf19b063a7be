package com.garvatix.chart.objects;

import com.garvatix.ciapi.core.dto.ApiOrderDTO;

/**
 * A chart window that holds the orders and trades drawn on it.
 */
public interface IOrderManager {

	/** The order or trade with this id, or null when the chart holds none. */
	ApiOrderDTO findOrder(int orderOrTradeOrderId);

	/** The id of the order whose OCO leg ocoOrderId is, or a negative number when there is none. */
	int getParentOrderIdForOcoOrder(int ocoOrderId);
}
