package com.garvatix.ifx.activity.helper;

import com.garvatix.ciapi.core.dto.ApiOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ifx.util.Common;

/**
 * Follows a trade that the server has passed to the dealer watch list (status reason 95) instead of
 * filling it: the order's streamed updates then tell whether the dealer filled or refused it, and
 * the screen shows the outcome.
 */
public class DealerWatchListHelper {

    private static final int NO_ORDER = -1;

    /**
     * The screen that shows the outcome of a trade the dealer decided.
     */
    public interface DwlModeOutput {
        void tradeSucceededDialog(OrderDTO order);

        void tradeFailedDialog(OrderDTO order);
    }

    private final DwlModeOutput output;
    private int waitingOrderId = NO_ORDER;

    public DealerWatchListHelper(DwlModeOutput output) {
        this.output = output;
    }

    /**
     * Starts waiting for the dealer when the response puts the trade on the dealer watch list.
     *
     * @return true if the trade now waits for the dealer, so the response is not a failure
     */
    public boolean startWaitingDealerIfNeed(ApiTradeOrderResponseDTO response) {
        ApiOrderResponseDTO[] orders = response.getOrders();
        ApiOrderResponseDTO order = orders != null && orders.length > 0 ? orders[0] : null;
        if (response.getStatusReason() == Common.STATUS_REASON_DEALER_WATCH_LIST
                || (order != null && order.getStatusReason() == Common.STATUS_REASON_DEALER_WATCH_LIST)) {
            waitingOrderId = order != null ? order.getOrderId() : response.getOrderId();
            return true;
        }
        return false;
    }

    public void stopWaitingDealer() {
        waitingOrderId = NO_ORDER;
    }

    /**
     * An update of the awaited order that opens or closes a position is the dealer's fill; one that
     * rejects, cancels or red-cards it is the refusal. Other statuses keep waiting.
     */
    public void orderUpdated(OrderDTO order) {
        if (waitingOrderId == NO_ORDER || order == null || order.getOrderId() != waitingOrderId) {
            return;
        }
        String status = order.getStatus();
        if ("open".equalsIgnoreCase(status) || "closed".equalsIgnoreCase(status)) {
            stopWaitingDealer();
            output.tradeSucceededDialog(order);
        } else if ("rejected".equalsIgnoreCase(status) || "cancelled".equalsIgnoreCase(status)
                || "red card".equalsIgnoreCase(status)) {
            stopWaitingDealer();
            output.tradeFailedDialog(order);
        }
    }
}
