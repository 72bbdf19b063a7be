/*
 * Lists active stop and limit orders, either as full rows or as dashboard cells, and keeps each
 * order's price current from the streaming feed. updateOrders and addOrder store each order in the
 * base adapter under its order id and also file it in a per-market index. That index lets
 * onPriceUpdate reach every order on the quoted market without scanning the whole list.
 * onItemRemoved, clear and onClear keep the index in step with the base list. Deleting goes
 * through startDeleteOrder, which asks for confirmation and then hands over to deleteOrder, which
 * tracks the event and sends the request through Controller.
 */
package com.garvatix.ifx.activity.recycle;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DashboardActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.activity.recycle.delegates.DashboardPlainDelegate;
import com.garvatix.ifx.activity.recycle.delegates.PlainDelegate;
import com.garvatix.ifx.activity.recycle.holders.BaseMarketViewHolder;
import com.garvatix.ifx.activity.recycle.holders.DashboardOrderPlainHolder;
import com.garvatix.ifx.activity.recycle.holders.OrderViewHolder;
import com.garvatix.ifx.adapter.ChangeFieldHolder;
import com.garvatix.ifx.adapter.DashboardMarketStatusSelector;
import com.garvatix.ifx.adapter.GridMarketStatusSelector;
import com.garvatix.ifx.adapter.PlaneMarketStatusSelector;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.OrderDeleteIntentListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class OrdersAdapter extends BaseMarketAdapter<ActiveOrdersAdapterDTO, BaseMarketViewHolder> {
    /**
     * Maps a market id to the orders on that market and is read by onPriceUpdate. The arrays are
     * never resized: adding or removing an order stores a new array of the new length.
     */
    private final SparseArray<ActiveOrdersAdapterDTO[]> mActiveOrdersByMarket = new SparseArray<>();
    private OrderDeleteIntentListener resultListener;
    /**
     * Selects the dashboard delegate, holder and status selector, and turns on the item limit in
     * updateOrders. The two-argument constructor leaves it false.
     */
    private boolean mIsDashboard = false;

    public OrdersAdapter(Context context, int[] ids) {
        super(context, ids);
        initialize();
    }

    public OrdersAdapter(Context context, int[] ids, boolean isDashboard) {
        super(context, ids);
        // Assigned before initialize because the delegate chosen there reads this flag.
        mIsDashboard = isDashboard;
        initialize();
    }

    @Override
    protected void initialize() {
        super.initialize();
        if (mIsDashboard) {
            addDelegate(new DashboardPlainDelegate<>(getContext(), this));
        } else {
            addDelegate(new PlainDelegate<>(getContext(), this));
        }
    }

    @Override
    public void onClear() {
        super.onClear();
        // Unlike clear, onClear also drops the market ids registered through addMarketId.
        clearMarketIds();
        mActiveOrdersByMarket.clear();
    }

    @Override
    public int getMarketId(int position) {
        ActiveOrdersAdapterDTO item = getItem(position);
        // Returns -1 when no item sits at the position.
        return item != null ? item.getMarketId() : -1;
    }

    @Override
    public BaseMarketViewHolder createHolder(ViewGroup viewGroup, int i) {
        if (mIsDashboard) {
            return new DashboardOrderPlainHolder(inflate(viewGroup, R.layout.dashboard_order_cell), this);
        } else {
            return new OrderViewHolder(inflate(viewGroup, R.layout.section_order_cell), this);
        }
    }

    @Override
    protected GridMarketStatusSelector createStatusSelector() {
        return mIsDashboard ? new DashboardMarketStatusSelector(getContext()) : new PlaneMarketStatusSelector(getContext());
    }

    @Override
    protected String getChangeFieldKey() {
        return "preference_order_change_column_key";
    }

    @Override
    protected ChangeFieldHolder createChangeFieldHolder() {
        return new ChangeFieldHolder(getContext(), R.array.orders_change_fields, R.array.orders_available_change_fields);
    }

    @Override
    public void onPriceUpdate(StreamingPriceDTO price) {
        super.onPriceUpdate(price);
        // Only orders filed under the quoted market are updated; a market with no indexed orders
        // gives null and nothing changes.
        ActiveOrdersAdapterDTO[] orders = mActiveOrdersByMarket.get(price.getMarketId());
        if (orders != null) {
            // Any direction other than the exact string "buy" is treated as a sell and takes the
            // bid side.
            for (ActiveOrdersAdapterDTO order : orders) {
                // Offer for buy and bid for sell
                order.setCurrentPrice("buy".equals(order.getDirection()) ? price.getOffer() : price.getBid());

                // Offer for buy and bid for sell
                int priceDirection = "buy".equals(order.getDirection()) ? price.getOfferDirection() : price.getBidDirection();
                order.setPriceDirection(priceDirection);

                // Update last active arrow direction
                if (priceDirection != 0) {
                    // A zero direction keeps the previous arrow. For example, offer directions of
                    // 1 and then 0 leave the arrow at 1 while priceDirection becomes 0.
                    order.setArrowDirection(priceDirection);
                }

                order.setMarketStatusSummary(price.getStatusSummary());
            }
        }
    }

    @Override
    public void clear() {
        super.clear();
        // Emptying the index along with the base list stops stale orders from receiving prices.
        mActiveOrdersByMarket.clear();
    }

    public void updateOrders(ApiStopLimitOrderDTO[] orders) {
        // Replaces rather than merges: the list and the index are cleared before anything is
        // added, and a null array counts as empty.
        clear();
        int length = orders != null ? orders.length : 0;

        if (mIsDashboard) {
            for (int i = 0; i < length; i++) {
                // On the dashboard only the first DASHBOARD_ITEMS_LIMIT orders are added, in array
                // order. The loop still runs over the rest but skips them.
                if (i < DashboardActivity.DASHBOARD_ITEMS_LIMIT) {
                    addOrder(orders[i]);
                }
            }
        } else {
            for (int i = 0; i < length; i++) {
                addOrder(orders[i]);
            }
        }

        // A single notifyDataSetChanged after the loop redraws the list once the new set is
        // complete.
        notifyDataSetChanged();
    }

    public void addOrder(ApiStopLimitOrderDTO order) {
        ActiveOrdersAdapterDTO activeOrdersAdapterDTO = new ActiveOrdersAdapterDTO(order);
        // The base adapter keys the item by order id. ensureOrder then files the same object under
        // its market id, so price updates change the item that is displayed.
        add(activeOrdersAdapterDTO, order.getOrderId());

        ensureOrder(activeOrdersAdapterDTO);
    }

    /**
     * If an order with the same id is already filed, the new order replaces it in place. Otherwise
     * the market's array is copied into one a slot longer, with the new order at the end.
     */
    private void ensureOrder(ActiveOrdersAdapterDTO order) {
        int marketId = order.getMarketId();
        ActiveOrdersAdapterDTO[] activeMarketOrders = mActiveOrdersByMarket.get(marketId);
        if (activeMarketOrders == null) {
            activeMarketOrders = new ActiveOrdersAdapterDTO[0];
        }

        for (int i = 0; i < activeMarketOrders.length; i++) {
            if (activeMarketOrders[i].getOrderId() == order.getOrderId()) {
                activeMarketOrders[i] = order;
                mActiveOrdersByMarket.put(marketId, activeMarketOrders);
                return;
            }
        }

        // Example: a market holding [A, B] gets a new array of length 3, [A, B, C], when C
        // arrives.
        int len = activeMarketOrders.length;
        ActiveOrdersAdapterDTO len1[] = new ActiveOrdersAdapterDTO[len + 1];
        System.arraycopy(activeMarketOrders, 0, len1, 0, len);
        len1[len] = order;
        mActiveOrdersByMarket.put(marketId, len1);
        // Reached for every newly appended order, not only the first on a market; a replacement
        // returns above before getting here.
        addMarketId(marketId);
    }

    @Override
    public void onItemRemoved(ActiveOrdersAdapterDTO data) {
        super.onItemRemoved(data);
        // Only the removed order's own market is searched; an order not found there leaves the
        // index unchanged.
        int marketId = data.getMarketId();
        ActiveOrdersAdapterDTO[] activeMarketOrders = mActiveOrdersByMarket.get(marketId);

        if (activeMarketOrders != null) {
            int len = activeMarketOrders.length;
            for (int i = 0; i < len; i++) {
                if (activeMarketOrders[i].getOrderId() == data.getOrderId()) {

                    // Removing the last order of a market deletes the whole entry and unregisters
                    // the market, so onPriceUpdate finds nothing for it afterwards.
                    if (len == 1) {
                        mActiveOrdersByMarket.remove(marketId);
                        removeMarketId(marketId);
                    } else {
                        // Example: removing index 1 from [A, B, C] copies A, then the one element
                        // after B, giving [A, C].
                        ActiveOrdersAdapterDTO[] updatedOrdersList = new ActiveOrdersAdapterDTO[len - 1];
                        System.arraycopy(activeMarketOrders, 0, updatedOrdersList, 0, i);
                        System.arraycopy(activeMarketOrders, i + 1, updatedOrdersList, i, len - i - 1);
                        mActiveOrdersByMarket.put(marketId, updatedOrdersList);
                    }
                    return;
                }
            }
        }
    }

    /**
     * deleteOrder calls this listener, without a null check, for orders with a parent or an
     * association.
     */
    public void setIntentListener(OrderDeleteIntentListener resultListener) {
        this.resultListener = resultListener;
    }


    /**
     * Runs only after confirmation. It records a tracking event, notifies the listener when
     * needed, sends the matching delete request and then starts deal-time measuring.
     */
    private void deleteOrder(final ActiveOrdersAdapterDTO order, boolean isDmaMarket) {


        TrackingUtils.sendOrderOnDeleteEvent(
                getMarketInfo(order.getMarketId()),
                order);
        // Orders with a non-empty parent id, or marked as associated, go to the listener together
        // with the event kind from getEventLimit.
        if (!TextUtils.isEmpty(order.getParentOrderId()) || order.isAssociated()) {
            resultListener.orderDeleteIntent(order, getEventLimit(order));
        }
        // DMA orders are deleted by DMA order id, market id and account id. Others are deleted by
        // order id, the account id as a string and the isDmaMarket flag. No callback is passed in
        // either case.
        if (order.isDmaOrder()) {
            Controller.getInstance().requestDeleteDmaOrder(order.getDmaOrderId(), order.getMarketId(), order.getTradingAccountId(), null);
        } else {
            Controller.getInstance().requestDeleteOrder(order.getOrderId(), String.valueOf(order.getTradingAccountId()), isDmaMarket, null);
        }

        Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TIME);
    }

    /**
     * When the controller reports no connection, this only flashes the connection state and
     * returns. Otherwise it shows a two-button dialog whose delete button calls deleteOrder. The
     * adapter's context must be a ThemeLanguageAwareActivity because both paths cast it to one.
     */
    public void startDeleteOrder(final ActiveOrdersAdapterDTO order, final boolean isDmaMarket) {
        if (!Controller.getInstance().isConnected()) {
            ((ThemeLanguageAwareActivity) getContext()).flashConnectionState();
            return;
        }
        new CustomAlertDialogBuilder((ThemeLanguageAwareActivity) getContext())
                .setLayout(R.layout.section_alert_dialog_two_buttons)
                .setTitle(R.string.delete_order)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_order)
                .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                        AppAnalyzer.start(AppAnalyzer.KEY_ORDER_DELETE);

                        deleteOrder(order, isDmaMarket);
                    }
                }).setPositiveButtonText(R.string.delete)
                .setNegativeButton(com.dralevan.investforex.R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View paramView) {
                    }
                })
                .show();
    }

    /**
     * Guaranteed takes priority over the order type. A STOP type becomes STOP_TRAILING when its
     * trailing distance is above zero, and every other type is reported as LIMIT.
     */
    private MarketEventDto.EventLimit getEventLimit(ActiveOrdersAdapterDTO bean) {
        if (bean.isGuaranteed()) {
            return MarketEventDto.EventLimit.STOP_GUARANTEED;
        } else if (bean.getTypeId() == Common.STOP) {
            return bean.getTrailingDistance() > 0 ?
                    MarketEventDto.EventLimit.STOP_TRAILING :
                    MarketEventDto.EventLimit.STOP;
        } else {
            return MarketEventDto.EventLimit.LIMIT;
        }
    }
}
