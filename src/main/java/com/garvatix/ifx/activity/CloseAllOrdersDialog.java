/*
 * Deletes every active order of the current account. onResume requests the order list, and
 * updateOrders rebuilds the items from it and asks for market information on their markets. When
 * that arrives, the base class fills names and flags, the loading indicator is hidden, and a pass
 * starts. processItem sends one delete request per item, DMA or plain, and each trade response
 * goes back through processDoneOrder or processErrorOrder by order id.
 */
package com.garvatix.ifx.activity;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.DmaUtils;

public class CloseAllOrdersDialog extends CloseAllDialog implements OrdersListListener {
    public static final String TAG = "CloseAllOrdersDialog";

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] resp) {
        // A full rebuild: items from an earlier list are dropped, and the new ones are keyed by
        // order id.
        items.clear();
        for (int i = 0; i < resp.length; i++) {
            CloseItem item = new CloseItem();
            item.id = resp[i].getOrderId();
            // marketId is set only for DMA orders, which need it in the DMA delete request.
            if (resp[i].isDmaOrder()) {
                item.isDmaOrder = true;
                item.dmaOrderId = resp[i].getDmaOrderId();
                item.marketId = resp[i].getMarketId();
            }
            // Takes the name from cached info if it is there; the others are filled in when market
            // info arrives.
            ApiMarketInformationDTO info = infos.get(resp[i].getMarketId());
            if (info != null) {
                item.name = info.getName();
            }
            item.item = resp[i];
            items.put(item.id, item);
        }
        Controller.getInstance().requestMarketInformation(getMarketIds());
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInformation) {
        // Every market info update starts a pass, once super has copied the new info into the
        // items.
        super.updateMarketInformation(marketInformation);
        notifyInvalidateData();
        setLoadingIndicatorVisible(false);
        startProcessing();
    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO apiStopLimitOrderDTO) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Controller controller = Controller.getInstance();
        controller.addOrderListListener(this);
        // The order list is requested on each resume, so the items are rebuilt each time.
        requestOrders(getOurActivity().getSessionSettings().getCurrentAccountId());
    }

    @Override
    public void onPause() {
        super.onPause();
        Controller controller = Controller.getInstance();
        controller.removeOrderListListener(this);
    }

    @Override
    public void orderResponse(final ApiTradeOrderResponseDTO resp) {
        // Maps the outcome by order id; the base class ignores ids that do not match the item in
        // flight.
        if (!Common.isTradeSuccessful(resp)) {
            processErrorOrder(resp.getOrderId());
        } else {
            processDoneOrder(resp.getOrderId());
        }
    }

    @Override
    public void dmaOrderResponse(ApiTradeDmaOrderResponseDTO resp) {
        // The DMA response carries a string order id in its cancelled execution report, converted
        // to int so it can match the item id.
        int orderId = DmaUtils.INSTANCE.orderIdToInt(resp.getCancelledExecutionReport().getOrderId());
        if (Common.isDmaOrderSuccessful(resp)) {
            processDoneOrder(orderId);
        } else {
            processErrorOrder(orderId);
        }

    }

    private void requestOrders(String accountId) {
        setLoadingIndicatorVisible(true);
        Controller.getInstance().requestActiveOrders(this, accountId);
    }

    @Override
    protected void processItem(CloseItem item) {
        // DMA orders are deleted by DMA id and market; others by numeric order id and account id
        // string, with isDmaMarket taken from market info.
        if (item.isDmaOrder) {
            Controller.getInstance().requestDeleteDmaOrder(item.dmaOrderId, item.marketId, item.item.getTradingAccountId(), null);
        } else {
            Controller.getInstance().requestDeleteOrder(
                    item.item.getOrderId(), String.valueOf(item.item.getTradingAccountId()), item.isDmaMarket, null);
        }

    }

    @Override
    protected String getFailedMessage() {
        // The failed count is total minus successful, so 6 items with 4 done gives "2".
        return String.format(getString(R.string.deleted_all_orders_failed), "" + (getCloseItemsTotalCount() - getCloseItemsExecutedSuccessfulCount()));
    }

    @Override
    protected String getSuccessMessage() {
        return getString(R.string.deleted_all_orders_successfull);
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.screen_close_all;
    }

    @Override
    public void orderUpdated(OrderDTO orderDTO, DmaOrderDTO dmaOrderDTO) {

    }

}
