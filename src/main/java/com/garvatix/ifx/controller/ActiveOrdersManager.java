/*
 * Caches the account's active orders, both open trade positions and pending stop/limit orders,
 * fetched through the Controller, and serves them to listeners by account or by order id. Each
 * fetch is debounced on the main-thread Handler. Until its result arrives in updateActiveOrders,
 * loaded is false, getters return null and each request is queued as a ListenerRef. The result
 * marks the cache loaded, answers and empties every queue, and refreshes the position widgets. A
 * streamed order change or invalidate clears loaded and schedules a new fetch, and DMA users get a
 * second fetch whose orders are merged into the stop/limit list.
 */
package com.garvatix.ifx.controller;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.util.DmaUtils;
import com.garvatix.ifx.util.KnockoutUtil;
import com.garvatix.ifx.widget.service.PositionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActiveOrdersManager implements ActiveOrdersListListener, OrderStreamingListener {

    private static final String TAG                   = ActiveOrdersManager.class.getSimpleName();

    /**
     * Holds the raw server result and the DMA orders mapped to stop/limit form. Copy-on-write
     * lists let readers iterate while an update replaces the contents.
     */
    private final List<ApiActiveOrderDTO>     orders              = new CopyOnWriteArrayList<ApiActiveOrderDTO>();
    private final List<ApiStopLimitOrderDTO>  dmaOrders           = new CopyOnWriteArrayList<ApiStopLimitOrderDTO>();

    /**
     * Pending one-shot requests made while the cache is not loaded. updateActiveOrders answers
     * each one once and then drops it.
     */
    private final List<ListenerRef> positionListListeners = new CopyOnWriteArrayList<ListenerRef>();
    private final List<ListenerRef> positionListeners     = new CopyOnWriteArrayList<ListenerRef>();
    private final List<ListenerRef> orderListListeners    = new CopyOnWriteArrayList<ListenerRef>();
    private final List<ListenerRef> orderListeners        = new CopyOnWriteArrayList<ListenerRef>();

    private final RequsetOrderTask       requestOrderTask      = new RequsetOrderTask();
    private final RequestDmaOrdersTask   requestDmaOrdersTask  = new RequestDmaOrdersTask();

    /**
     * False from each requestOrders call until the next updateActiveOrders. Every getter returns
     * null while it is false.
     */
    private boolean loaded;

    private final Handler             mHandler                   = new Handler(Looper.getMainLooper());

    private static final int          REQUSET_TIMEOUT          =1000;

    public ActiveOrdersManager() {
        loaded = false;
    }

    /**
     * Calling removeCallbacks before postDelayed debounces fetches: calls at 0 ms and 400 ms leave
     * one fetch running at 1400 ms. The DMA fetch is scheduled only for DMA users.
     */
    synchronized void requestOrders() {
        loaded = false;
        mHandler.removeCallbacks(requestOrderTask);
        mHandler.postDelayed(requestOrderTask, REQUSET_TIMEOUT);
        if (getController().isDmaUser) {
            mHandler.removeCallbacks(requestDmaOrdersTask);
            mHandler.postDelayed(requestDmaOrdersTask, REQUSET_TIMEOUT);
        }
    }

    @Override
    public void logIn(int countryId, String sessionId) {
    }

    @Override
    public void handleException(ApiException exception, byte category) {
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void showLatencyWarning() {

    }

    @Override
    public synchronized void orderUpdated(OrderDTO dto, DmaOrderDTO dmaOrder) {
        // Any streamed order change marks the whole cache stale and triggers a fresh fetch rather
        // than patching one entry.
        requestOrders();
    }

    @Override
    public synchronized void updateActiveOrders(ApiActiveOrderDTO[] list) {
        // loaded is set before the queues are served so the getters below return data instead of
        // null. The list must not be null.
        loaded = true;
        orders.clear();
        orders.addAll(Arrays.asList(list));
        // Drops null entries from the server array so later loops can call getters on every
        // element.
        orders.removeAll(Collections.<ApiActiveOrderDTO> singleton(null));
        for (ListenerRef stack : positionListListeners) {
            getController().updateOpenPositionListWidthAccount(stack.id, getOpenPositions(stack.id), (OpenPositionsListener) stack.listener);
        }
        // Each queue is cleared after its loop, so a listener is answered once and needs a new
        // request for later data.
        positionListListeners.clear();
        for (ListenerRef stack : positionListeners) {
            getController().updateOpenPosition(getOpenPosition(stack.id), (OpenPositionsListener) stack.listener);
        }
        positionListeners.clear();
        for (ListenerRef stack : orderListListeners) {
            getController().updateOrderList(getActiveOrders(stack.id), (OrdersListListener) stack.listener);
        }
        orderListListeners.clear();
        for (ListenerRef stack : orderListeners) {
            getController().updateOrder(getActiveOrder(stack.id), (OrdersListListener) stack.listener);
        }
        orderListeners.clear();
        updateWidgets();
    }

    @Override
    public void updateActiveDmaOrders(ApiDmaOrderDTO[] listDmaOreders) {
        dmaOrders.clear();
        for (ApiDmaOrderDTO order : listDmaOreders) {
            dmaOrders.add(DmaUtils.INSTANCE.mapToStopLimitOrder(order));
        }
        // Pending order-list listeners get the merged list only once the main list is loaded. They
        // are not removed here; updateActiveOrders clears them.
        if (loaded) {
            for (ListenerRef stack : orderListListeners) {
                getController().updateOrderList(getActiveOrders(stack.id), (OrdersListListener) stack.listener);
            }
        }
        updateWidgets();
    }

    /**
     * Answers at once from the cache when loaded; otherwise it queues the listener and schedules a
     * fetch. The three sibling request methods follow the same pattern.
     */
    public synchronized void requestOpenPositions(String tradingAccount, OpenPositionsListener listener) {
        if (loaded) {
            getController().updateOpenPositionListWidthAccount(tradingAccount, getOpenPositions(tradingAccount), listener);
        } else {
            positionListListeners.add(new ListenerRef(tradingAccount, listener));
            requestOrders();
        }
    }

    public synchronized void requestOpenPosition(String orderId, OpenPositionsListener listener) {
        if (loaded) {
            getController().updateOpenPosition(getOpenPosition(orderId), listener);
        } else {
            positionListeners.add(new ListenerRef(orderId, listener));
            requestOrders();
        }
    }

    public synchronized void requestActiveOrders(String accountId, OrdersListListener listener) {
        if (loaded) {
            getController().updateOrderList(getActiveOrders(accountId), listener);
        } else {
            orderListListeners.add(new ListenerRef(accountId, listener));
            requestOrders();
        }
    }

    /**
     * Unlike requestActiveOrders, this always queues and refetches, so the listener gets fresh
     * data even when the cache is loaded.
     */
    public synchronized void reloadActiveOrders(String accountId, OrdersListListener listener) {
        orderListListeners.add(new ListenerRef(accountId, listener));
        requestOrders();
    }

    /**
     * Returns null while the cache is not loaded.
     */
    public synchronized ApiStopLimitOrderDTO[] getCachedActiveOrders(String accountId) {
        return getActiveOrders(accountId);
    }

    public synchronized ApiTradeOrderDTO[] getCachedOpenPositions(String accountId) {
        return getOpenPositions(accountId);
    }

    public synchronized void requestActiveOrder(String orderId, OrdersListListener listener) {
        if (loaded) {
            getController().updateOrder(getActiveOrder(orderId), listener);
        } else {
            orderListeners.add(new ListenerRef(orderId, listener));
            requestOrders();
        }
    }


    /**
     * An empty or null account id matches every account; otherwise the int account id is compared
     * as text. Entries are cloned so callers cannot change the cache, and one that fails to clone
     * is logged and skipped. Example: id "" with trades on accounts 5 and 7 returns both.
     */
    synchronized ApiTradeOrderDTO[] getOpenPositions(String tradingAccountId) {
        if (!loaded) {
            return null;
        }
        List<ApiTradeOrderDTO> dtos = new ArrayList<ApiTradeOrderDTO>(orders.size());
        for (ApiActiveOrderDTO activeOrder : orders) {
            ApiTradeOrderDTO dto = activeOrder.getTradeOrder();
            if (dto != null && (TextUtils.isEmpty(tradingAccountId) || tradingAccountId.equalsIgnoreCase("" + dto.getTradingAccountId()))) {
                try {
                    dtos.add(dto.clone());
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiTradeOrderDTO object");
                }
            }
        }
        ApiTradeOrderDTO[] result = new ApiTradeOrderDTO[dtos.size()];
        // Reports the count to analytics on every call, including calls filtered by account.
        LocalyticsUtils.setNumberOfOpenPositions(dtos.size());
        dtos.toArray(result);
        return result;
    }

    /**
     * Returns a clone of the first trade order whose id matches. It returns null when not loaded,
     * when the id is empty or when nothing matches.
     */
    synchronized ApiTradeOrderDTO getOpenPosition(String orderId) {
        if (!loaded) {
            return null;
        }
        for (ApiActiveOrderDTO activeOrder : orders) {
            ApiTradeOrderDTO dto = activeOrder.getTradeOrder();
            if (dto != null && !TextUtils.isEmpty(orderId) && orderId.equalsIgnoreCase("" + dto.getOrderId())) {
                try {
                    return dto.clone();
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiTradeOrderDTO object");
                }
            }
        }
        return null;
    }

    /**
     * Builds the stop/limit list in three parts: each stored stop/limit order with its parent
     * trade id and knock-out level, the if-done children of each trade order, and for DMA users
     * the mapped DMA orders. All three are filtered by account as in getOpenPositions.
     */
    private synchronized ApiStopLimitOrderDTO[] getActiveOrders(String tradingAccountId) {
        if (!loaded) {
            return null;
        }
        List<ApiStopLimitOrderDTO> dtos = new ArrayList<ApiStopLimitOrderDTO>(orders.size());
        // Market id of associated stop/limit orders -> id of their parent trade
        SparseIntArray marketIds = new SparseIntArray();
        // The map is keyed by market only, so when two trades hold associated orders in the same
        // market, the trade appended later wins. For example, trades 11 then 12 in market 400
        // leave 400 mapped to 12.
        for (ApiActiveOrderDTO activeOrder : orders) {
            ApiTradeOrderDTO dto = activeOrder.getTradeOrder();
            if (dto != null && dto.getAssociatedOrders() != null) {
                if (dto.getAssociatedOrders().getLimit() != null) {
                    marketIds.append(dto.getAssociatedOrders().getLimit().getMarketId(), dto.getOrderId());
                }
                if (dto.getAssociatedOrders().getStop() != null) {
                    marketIds.append(dto.getAssociatedOrders().getStop().getMarketId(), dto.getOrderId());
                }
            }
        }
        for (ApiActiveOrderDTO activeOrder : orders) {
            ApiStopLimitOrderDTO dto = activeOrder.getStopLimitOrder();
            if (dto != null && (TextUtils.isEmpty(tradingAccountId) || tradingAccountId.equalsIgnoreCase("" + dto.getTradingAccountId()))) {
                try {
                    ApiStopLimitOrderDTO parentDTO = dto.clone();
                    // A parent id is set only for orders flagged as associated whose market
                    // appears in the map; others keep the parent id from the clone.
                    if (marketIds.indexOfKey(parentDTO.getMarketId()) >= 0 && parentDTO.isAssociated()) {
                        parentDTO.setParentOrderId("" + marketIds.get(parentDTO.getMarketId()));
                    }
                    // The knock-out level is taken from the whole active order, not from the
                    // clone.
                    Double knockOutLevel = KnockoutUtil.INSTANCE.getKOLevelFromOrder(activeOrder);
                    parentDTO.setKnockOutLevel(knockOutLevel);
                    dtos.add(parentDTO);
                } catch (CloneNotSupportedException e) {
                    Log.controller(TAG, "Can't clone ApiStopLimitOrderDTO object");
                }
            }
            ApiTradeOrderDTO tradeOrder = activeOrder.getTradeOrder();
            if (tradeOrder != null && (TextUtils.isEmpty(tradingAccountId) || tradingAccountId.equalsIgnoreCase("" + tradeOrder.getTradingAccountId()))) {
                // If-done children are listed as separate entries beside their trade;
                // createSLFromIfDone decides which are kept.
                ArrayList<ApiStopLimitOrderDTO> ifDones = createSLFromIfDone(tradeOrder.getIfDone());
                dtos.addAll(ifDones);
            }
        }
        if (getController().isDmaUser) {
            for (ApiStopLimitOrderDTO parentDTO : dmaOrders) {
                // This is the same account rule in negated form: an empty id keeps every DMA
                // order.
                if (!TextUtils.isEmpty(tradingAccountId) && !tradingAccountId.equalsIgnoreCase("" + parentDTO.getTradingAccountId())) {
                    continue;
                }
                dtos.add(parentDTO);
            }
        }
        ApiStopLimitOrderDTO[] result = new ApiStopLimitOrderDTO[dtos.size()];
        LocalyticsUtils.setNumberOfActiveOrders(dtos.size());
        dtos.toArray(result);
        return result;
    }

    /**
     * Searches the full merged list, so if-done children and DMA orders can also be found. The
     * first entry whose id matches wins.
     */
    private synchronized ApiStopLimitOrderDTO getActiveOrder(String orderId) {
        if (!loaded || TextUtils.isEmpty(orderId)) {
            return null;
        }
        for (ApiStopLimitOrderDTO activeOrder : getActiveOrders(null)) {
            if (orderId.equalsIgnoreCase("" + activeOrder.getOrderId())) {
                return activeOrder;
            }
        }
        return null;
    }

    public void invalidate() {
        requestOrders();
    }

    /**
     * Drops queued listeners, cancels both pending fetches and empties the cache; a later request
     * starts a new fetch.
     */
    public synchronized void clear() {
        positionListListeners.clear();
        positionListeners.clear();
        orderListListeners.clear();
        orderListeners.clear();
        mHandler.removeCallbacks(requestOrderTask);
        mHandler.removeCallbacks(requestDmaOrdersTask);
        loaded = false;
        orders.clear();
        dmaOrders.clear();
    }

    private Controller getController() {
        return Controller.getInstance();
    }

    /**
     * id holds an account id or an order id, depending on which queue the entry sits in.
     */
    private class ListenerRef {
        final String       id;
        final BaseListener listener;

        public ListenerRef(String id, BaseListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    private class RequsetOrderTask implements Runnable {

        @Override
        public void run() {
            Controller.getInstance().listActiveOrders(ActiveOrdersManager.this, null);
        }
    }

    private class RequestDmaOrdersTask implements Runnable {

        @Override
        public void run() {
            Controller.getInstance().listActiveDmaOrders(ActiveOrdersManager.this);
        }
    }

    /**
     * One knock-out level is computed across all if-done entries and applied to every child kept.
     * A stop is left out when it is guaranteed and already has a numeric knock-out level; limits
     * are always kept. A clone failure on a stop also skips the limit of that same if-done entry.
     */
    private ArrayList<ApiStopLimitOrderDTO> createSLFromIfDone(ApiIfDoneDTO[] ifDones) {
        ArrayList<ApiStopLimitOrderDTO> retVal = new ArrayList<ApiStopLimitOrderDTO>();
        if (null == ifDones || ifDones.length == 0) {
            return retVal;
        }
        Double knockOutLevel = KnockoutUtil.INSTANCE.getKOLevelFromIfDone(ifDones);
        for (ApiIfDoneDTO ifDone : ifDones) {
            try {
                if (ifDone.getStop() != null) {
                    ApiStopLimitOrderDTO tmp = ifDone.getStop().clone();
                    if (!tmp.isGuaranteed() || tmp.getKnockOutLevel() == null || tmp.getKnockOutLevel().isNaN()) {
                        tmp.setKnockOutLevel(knockOutLevel);
                        retVal.add(tmp);
                    }
                }
                if (ifDone.getLimit() != null) {
                    ApiStopLimitOrderDTO tmp = ifDone.getLimit().clone();
                    tmp.setKnockOutLevel(knockOutLevel);
                    retVal.add(tmp);
                }
            } catch (CloneNotSupportedException e) {
                Log.controller(TAG, "Can't clone ApiStopLimitOrderDTO object");
            }

        }
        return retVal;
    }

    private void updateWidgets() {
        Context context = getController().getApplication();
        // Skipped when there is no application or the session came through prelogin. Otherwise it
        // starts PositionService with a REFRESH variant of the widget update action.
        if (context != null && !getController().getApplication().getSessionSettings().isViaPrelogin()) {
            Log.controller(TAG, "Update positions widgets");
            Intent intent = new Intent(context, PositionService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".REFRESH");
            context.startService(intent);
        }
    }

    @Override
    public void onError(Throwable e) {
    }
}
