/*
 * Relays results and streaming updates from Controller to listener objects by wrapping each
 * callback in a Runnable and posting it to the handler that the listener returns from
 * getHandler(). Some listeners sit in single fields, where a setter replaces the previous one.
 * Others sit in lists that hold several subscribers, and a list update either goes to every entry
 * or only to the entry identical to a listener the caller passes in. Each posted Runnable catches
 * any Throwable from the listener and hands it to that listener's onError, so one failing callback
 * does not stop the others from being queued. List registration and dispatch lock on the list
 * itself, and the lock covers only the enqueuing of Runnables, not their later execution.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceAlertDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.listener.AccountSummaryListener;
import com.garvatix.ifx.controller.listener.AccountsListener;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.BannerUpdateListener;
import com.garvatix.ifx.controller.listener.BaseListener;
import com.garvatix.ifx.controller.listener.ChangePasswordListener;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.ConnectionStateListener;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.LoginListener;
import com.garvatix.ifx.controller.listener.LoginProgressListener;
import com.garvatix.ifx.controller.listener.LogoutListener;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsDetailListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListenerWithAccount;
import com.garvatix.ifx.controller.listener.OrderHistoryListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.PriceAlertStreamingListener;
import com.garvatix.ifx.controller.listener.QuotesStreamingListener;
import com.garvatix.ifx.controller.listener.ReutersInsiderListener;
import com.garvatix.ifx.controller.listener.SaveClientPreferenceListener;
import com.garvatix.ifx.controller.listener.SignalListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.controller.listener.TradeHistoryListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.TwoFAVerificationCodeSendListener;
import com.garvatix.ifx.controller.listener.VersionInformationListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.signals.data.entity.SignalStateTransitionLightstreamerDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class that is used to switch threads between the threads from which methods of Controller class are called and
 * the UI thread.
 */
public class ActivityThreadSwitcher {
    /**
     * Because getClass() is evaluated at construction, the tag is the simple name of the runtime
     * class. It is used for the widget-update debug lines and the open-position error log.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Target of handleException and logIn. Like every single-listener field here, it is replaced
     * outright by its setter, and each posted Runnable reads it again when it runs rather than
     * capturing the value current at posting time.
     */
    private BaseListener baseListener;
    /**
     * Receives both updateLoginScreen and the two-factor requirement notice, so one login listener
     * serves both steps.
     */
    private LoginListener loginListener;
    /**
     * Receives raw progress floats from updateLoginProgress; no range is enforced on the way
     * through.
     */
    private LoginProgressListener loginProgressListener;
    private VersionInformationListener versionInformationListener;
    /**
     * Shared by the success and failure paths of sending a two-factor code, so only one listener
     * can learn either outcome at a time.
     */
    private TwoFAVerificationCodeSendListener twoFAVerificationCodeSendListener;
    /**
     * Shared by the success and failure change-password callbacks.
     */
    private ChangePasswordListener changePasswordListener;
    /**
     * Receives three separate notices: trading account switched, client account switching, and
     * client account switched.
     */
    private AccountsListener accountListener;
    /**
     * These two lists are copy-on-write and accept duplicates. The loops in updateAccountSummary
     * and updateSignal iterate a snapshot, so an add or remove may overlap them safely.
     */
    private List<AccountSummaryListener> accountSummaryListeners = new CopyOnWriteArrayList<AccountSummaryListener>();
    private List<SignalListener> signalListeners = new CopyOnWriteArrayList<SignalListener>();
    /**
     * Both updateHistoricalPrices overloads deliver only to the entry identical to the listener
     * the caller names. Duplicates are allowed, so a listener added twice gets each targeted
     * update twice.
     */
    private final List<HistoricalPricesListener> historicalPricesListeners = Collections.synchronizedList(new ArrayList<HistoricalPricesListener>());
    /**
     * The synchronizedList wrapper locks only single calls, so every loop over this list is
     * wrapped in a synchronized block on the list, as the wrapper requires for iteration.
     */
    private final List<MarketsListListener> marketsListListeners = Collections.synchronizedList(new ArrayList<MarketsListListener>());
    /**
     * Despite the singular name, this holds any number of listeners, and updateTagsList broadcasts
     * to every one of them.
     */
    private final List<TagsListListener> tagsListListener = Collections.synchronizedList(new ArrayList<TagsListListener>());
    private final List<MarketInformationListener> marketInformationListeners = Collections.synchronizedList(new ArrayList<MarketInformationListener>());
    /**
     * Updates are targeted: an update reaches a listener only if that exact instance is in the
     * list and is passed as the target.
     */
    private final List<OpenPositionsListener> openPositionsListeners = Collections.synchronizedList(new ArrayList<OpenPositionsListener>());
    private final List<OrdersListListener> ordersListListeners = Collections.synchronizedList(new ArrayList<OrdersListListener>());
    /**
     * addActiveOrderListListener refuses duplicates, and both active-order updates (standard and
     * DMA) are delivered through this single list.
     */
    private final List<ActiveOrdersListListener> activeOrdersListListeners = Collections.synchronizedList(new ArrayList<ActiveOrdersListListener>());
    /**
     * Both updateTradeMargin overloads broadcast to every entry; duplicates are allowed.
     */
    private final List<TradeMarginListener> tradeMarginListListeners = Collections.synchronizedList(new ArrayList<TradeMarginListener>());
    /**
     * Both updateMarketStreaming overloads broadcast to every entry; duplicates are allowed.
     */
    private final List<MarketStreamingListener> marketStreamingListeners = Collections.synchronizedList(new ArrayList<MarketStreamingListener>());
    private final List<OrderStreamingListener> orderStreamingListeners = Collections.synchronizedList(new ArrayList<OrderStreamingListener>());
    /**
     * Kept apart from orderStreamingListeners and, like it, refuses duplicate registration.
     */
    private final List<OrderStreamingListener> dmaOrderStreamingListeners = Collections.synchronizedList(new ArrayList<OrderStreamingListener>());
    private final List<NewsListListener> newsListListeners = Collections.synchronizedList(new ArrayList<NewsListListener>());
    private final List<AlertsListListener> alertsListListeners = Collections.synchronizedList(new ArrayList<AlertsListListener>());
    /**
     * Duplicate registration is refused, so each alert update reaches a given listener at most
     * once per equal entry.
     */
    private final List<PriceAlertStreamingListener> priceAlertStreamingListeners = Collections.synchronizedList(new ArrayList<PriceAlertStreamingListener>());
    /**
     * A plain ArrayList with no synchronized wrapper. Every access shown here synchronizes on the
     * list itself, and any new access must do the same to stay consistent with updateWatchlists.
     */
    private final List<WatchlistsListener> watchlistsListeners = new ArrayList<WatchlistsListener>();
    private ReutersInsiderListener reutersInsiderListener;
    private TradeHistoryListener tradeHistoryListener;
    private LogoutListener logoutListener;
    private NewsDetailListener newsDetailListener;
    /**
     * updateOrderResponse delivers to the named listener, or to every entry when the named
     * listener is null. Add has no duplicate check.
     */
    private final List<OrderResultListener> orderResultListeners = Collections.synchronizedList(new ArrayList<OrderResultListener>());
    private final List<DmaOrderResultListener> dmaOrderResultListeners = Collections.synchronizedList(new ArrayList<DmaOrderResultListener>());
    private final List<DmaNewOrderResultListener> dmaNewOrderResultListeners = Collections.synchronizedList(new ArrayList<DmaNewOrderResultListener>());
    private final List<SimulateTradeResultListener> simulateTradeResultListeners = Collections.synchronizedList(new ArrayList<SimulateTradeResultListener>());
    /**
     * A single subscriber for quote updates, replaced by setQuotesStreamingListener.
     */
    private QuotesStreamingListener quotesStreamingListener;
    private SaveClientPreferenceListener clientPreferenceListener;
    /**
     * Serves both the result of submitting a client message and the delivery of the message list.
     */
    private ClientMessagesListener clientMessageSubmitResultListener;
    private LookupListener lookupListener;
    private BannerUpdateListener bannersListener;
    /**
     * Every entry is told of each status change; duplicates are allowed.
     */
    private final List<ConnectionStateListener> connectionStateListeners = Collections.synchronizedList(new ArrayList<ConnectionStateListener>());
    private OrderHistoryListener orderHistoryListener;

    /**
     * Replaces any earlier listener. Passing null stops delivery, because post drops Runnables for
     * a null listener.
     */
    void setBaseListener(BaseListener baseListener) {
        this.baseListener = baseListener;
    }

    void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    void setLoginProgressListener(LoginProgressListener loginProgressListener) {
        this.loginProgressListener = loginProgressListener;
    }

    void setVersionInformationListener(VersionInformationListener versionInformationListener) {
        this.versionInformationListener = versionInformationListener;
    }

    void set2FAVerificationCodeListener(TwoFAVerificationCodeSendListener twoFAVerificationCodeSendListener) {
        this.twoFAVerificationCodeSendListener = twoFAVerificationCodeSendListener;
    }

    /**
     * The Runnable reads the field again when it runs, so a listener set after posting still
     * receives the call. If the field has become null by then, the NullPointerException is caught
     * and goes unreported, since onError needs a non-null listener.
     */
    void on2FAVerificationCodeSendSuccessful(final Api2FACodeResponseDTO response) {
        post(twoFAVerificationCodeSendListener, new Runnable() {
            @Override
            public void run() {
                try {
                    twoFAVerificationCodeSendListener.on2FAVerificationCodeSendSuccessful(response);
                } catch (Throwable t) {
                    if (twoFAVerificationCodeSendListener != null) {
                        twoFAVerificationCodeSendListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Forwards the error code unchanged through the same shared field as the success path.
     */
    void on2FAVerificationCodeSendFailed(final int errorCode) {
        post(twoFAVerificationCodeSendListener, new Runnable() {
            @Override
            public void run() {
                try {
                    twoFAVerificationCodeSendListener.on2FAVerificationCodeSendFailed(errorCode);
                } catch (Throwable t) {
                    if (twoFAVerificationCodeSendListener != null) {
                        twoFAVerificationCodeSendListener.onError(t);
                    }
                }
            }
        });
    }

    void setChangePasswordListener(ChangePasswordListener changePasswordListener) {
        this.changePasswordListener = changePasswordListener;
    }

    /**
     * post receives the listener current at call time; if that listener is null or returns no
     * handler, nothing is queued and the response is dropped.
     */
    void onSuccessfulChangePassword(final ApiChangePasswordResponseDTO response) {
        post(changePasswordListener, new Runnable() {
            @Override
            public void run() {
                try {
                    changePasswordListener.onSuccessfulChangePassword(response);
                } catch (Throwable t) {
                    if (changePasswordListener != null) {
                        changePasswordListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The exception is passed through unchanged; anything thrown by onFailureChangePassword is
     * routed to onError on the same listener.
     */
    void onFailureChangePassword(final ApiException exp) {
        post(changePasswordListener, new Runnable() {
            @Override
            public void run() {
                try {
                    changePasswordListener.onFailureChangePassword(exp);
                } catch (Throwable t) {
                    if (changePasswordListener != null) {
                        changePasswordListener.onError(t);
                    }
                }
            }
        });
    }


    /**
     * Only one AccountsListener is held; a second call replaces the first.
     */
    void setAccountListener(AccountsListener accountListener) {
        this.accountListener = accountListener;
    }

    /**
     * Unlike the other set methods, this appends rather than replaces. Calling it twice keeps both
     * listeners, and setting the same one twice makes it receive every summary twice.
     */
    void setAccountSummaryListener(AccountSummaryListener accountSummaryListener) {
        addAccountSummaryListener(accountSummaryListener);
    }

    /**
     * No duplicate check is made; each call adds a new entry, and the copy-on-write list copies
     * its array on every add.
     */
    public void addAccountSummaryListener(AccountSummaryListener accountSummaryListener) {
        this.accountSummaryListeners.add(accountSummaryListener);
    }

    /**
     * List.remove(Object) drops only the first equal entry. Example: after adding A twice, one
     * removal leaves [A], and A still gets every summary.
     */
    public void removeAccountSummaryListener(AccountSummaryListener accountSummaryListener) {
        this.accountSummaryListeners.remove(accountSummaryListener);
    }

    /**
     * Appends like addSignalListener, so calling it repeatedly accumulates listeners instead of
     * replacing one.
     */
    void setSignalListener(SignalListener signalListener) {
        addSignalListener(signalListener);
    }

    /**
     * Duplicates are allowed; updateSignal posts once per entry.
     */
    public void addSignalListener(SignalListener signalListener) {
        this.signalListeners.add(signalListener);
    }

    /**
     * Removes only the first equal entry, so a listener added twice needs two removals.
     */
    public void removeSignalListener(SignalListener signalListener) {
        this.signalListeners.remove(signalListener);
    }

    /**
     * Needs no explicit block, because the synchronizedList wrapper locks on itself for a single
     * add; that is the same lock removeTradeMarginListener and the dispatch loops take.
     */
    void addTradeMarginListener(TradeMarginListener tradeMarginListener) {
        tradeMarginListListeners.add(tradeMarginListener);
    }

    /**
     * Removes the first equal entry under the list's own lock, so it cannot interleave with a
     * dispatch loop over the same list.
     */
    void removeTradeMarginListener(TradeMarginListener tradeMarginListener) {
        synchronized (tradeMarginListListeners) {
            tradeMarginListListeners.remove(tradeMarginListener);
        }
    }

    /**
     * Duplicates are allowed. If A is added twice, a targeted updateMarketsList for A posts two
     * Runnables.
     */
    void addMarketsListListener(MarketsListListener marketsListListener) {
        synchronized (marketsListListeners) {
            marketsListListeners.add(marketsListListener);
        }
    }

    /**
     * Taking the lock here waits for any updateMarketsList loop in progress, but Runnables already
     * posted still run against the removed listener.
     */
    void removeMarketsListListener(MarketsListListener marketsListListener) {
        synchronized (marketsListListeners) {
            marketsListListeners.remove(marketsListListener);
        }
    }

    /**
     * Duplicates are allowed, and updateTagsList posts to every entry.
     */
    void addTagsListListener(TagsListListener listener) {
        synchronized (tagsListListener) {
            tagsListListener.add(listener);
        }
    }

    /**
     * Removes the first equal entry only.
     */
    void removeTagsListListener(TagsListListener listener) {
        synchronized (tagsListListener) {
            tagsListListener.remove(listener);
        }
    }

    /**
     * Public so code outside the package can subscribe; updateMarketInformation broadcasts to
     * every entry.
     */
    public void addMarketInformationListener(MarketInformationListener marketInformationListener) {
        synchronized (marketInformationListeners) {
            marketInformationListeners.add(marketInformationListener);
        }
    }

    /**
     * Runnables already queued for this listener are not withdrawn by removal.
     */
    public void removeMarketInformationListener(MarketInformationListener marketInformationListener) {
        synchronized (marketInformationListeners) {
            marketInformationListeners.remove(marketInformationListener);
        }
    }

    /**
     * Matching at dispatch is by identity, so the caller must pass this same instance as the
     * target to receive open-position updates.
     */
    public void addOpenPositionsListener(OpenPositionsListener openPositionsListener) {
        synchronized (openPositionsListeners) {
            openPositionsListeners.add(openPositionsListener);
        }
    }

    /**
     * Removes the first equal entry under the list lock.
     */
    public void removeOpenPositionsListener(OpenPositionsListener openPositionsListener) {
        synchronized (openPositionsListeners) {
            openPositionsListeners.remove(openPositionsListener);
        }
    }

    /**
     * One trade history listener at a time; setting null silences updateTradeHistoryList.
     */
    void setTradeHistoryListener(TradeHistoryListener tradeHistoryListener) {
        this.tradeHistoryListener = tradeHistoryListener;
    }

    /**
     * Replaces the single listener that updateReutersInsider notifies.
     */
    void setReutersInsiderListener(ReutersInsiderListener reutersInsiderListener) {
        this.reutersInsiderListener = reutersInsiderListener;
    }

    /**
     * Replaces the single listener that updateOrderHistList notifies.
     */
    void setOrderHistoryListener(OrderHistoryListener orderHistoryListener) {
        this.orderHistoryListener = orderHistoryListener;
    }

    /**
     * Duplicates are allowed; targeted updates post once per identical entry.
     */
    void addOrderListListener(OrdersListListener orderListListener) {
        synchronized (ordersListListeners) {
            ordersListListeners.add(orderListListener);
        }
    }

    /**
     * Removes the first equal entry only.
     */
    void removeOrderListListener(OrdersListListener orderListListener) {
        synchronized (ordersListListeners) {
            ordersListListeners.remove(orderListListener);
        }
    }

    /**
     * The check uses equals, while updateActiveOrdersList and updateActiveDmaOrdersList match the
     * target by identity. An instance that is equal to, but not the same as, a registered one is
     * therefore not added and does not receive targeted updates.
     */
    void addActiveOrderListListener(ActiveOrdersListListener orderListListener) {
        synchronized (activeOrdersListListeners) {
            if (!activeOrdersListListeners.contains(orderListListener)) {
                activeOrdersListListeners.add(orderListListener);
            }
        }
    }

    /**
     * Since add refuses duplicates, a single removal fully unregisters a listener.
     */
    void removeActiveOrderListListener(ActiveOrdersListListener orderListListener) {
        synchronized (activeOrdersListListeners) {
            activeOrdersListListeners.remove(orderListListener);
        }
    }

    /**
     * Duplicates are allowed; both updateMarketStreaming overloads post once per entry.
     */
    public void addMarketStreamingListener(MarketStreamingListener marketStreamingListener) {
        synchronized (marketStreamingListeners) {
            marketStreamingListeners.add(marketStreamingListener);
        }
    }

    /**
     * Removes the first equal entry under the same lock the streaming loops hold.
     */
    public void removeMarketStreamingListener(MarketStreamingListener listener) {
        synchronized (marketStreamingListeners) {
            marketStreamingListeners.remove(listener);
        }
    }

    /**
     * The contains check and the add run under one lock, so two threads cannot both add the same
     * listener.
     */
    public void addOrderStreamingListener(OrderStreamingListener orderStreamingListener) {
        synchronized (orderStreamingListeners) {
            if (!orderStreamingListeners.contains(orderStreamingListener)) {
                orderStreamingListeners.add(orderStreamingListener);
            }
        }
    }

    /**
     * One removal fully unregisters, because duplicates are never stored.
     */
    public void removeOrderStreamingListener(OrderStreamingListener orderStreamingListener) {
        synchronized (orderStreamingListeners) {
            orderStreamingListeners.remove(orderStreamingListener);
        }
    }

    /**
     * Same check-then-add under the list lock as addOrderStreamingListener, applied to the
     * separate DMA list.
     */
    public void addDmaOrderStreamingListener(OrderStreamingListener dmaOrderStreamingListener) {
        synchronized (dmaOrderStreamingListeners) {
            if (!dmaOrderStreamingListeners.contains(dmaOrderStreamingListener)) {
                dmaOrderStreamingListeners.add(dmaOrderStreamingListener);
            }
        }
    }

    /**
     * Removes the single stored entry, if any, under the DMA list's lock.
     */
    public void removeDmaOrderStreamingListener(OrderStreamingListener dmaOrderStreamingListener) {
        synchronized (dmaOrderStreamingListeners) {
            dmaOrderStreamingListeners.remove(dmaOrderStreamingListener);
        }
    }

    /**
     * Duplicate registrations are ignored, so each price alert reaches a listener once.
     */
    void addPriceAlertStreamingListener(PriceAlertStreamingListener priceAlertStreamingListener) {
        synchronized (priceAlertStreamingListeners) {
            if (!priceAlertStreamingListeners.contains(priceAlertStreamingListener)) {
                priceAlertStreamingListeners.add(priceAlertStreamingListener);
            }
        }
    }

    /**
     * Removal under the lock means a dispatch loop in progress finishes over the old contents
     * first.
     */
    void removePriceAlertStreamingListener(PriceAlertStreamingListener priceAlertStreamingListener) {
        synchronized (priceAlertStreamingListeners) {
            priceAlertStreamingListeners.remove(priceAlertStreamingListener);
        }
    }

    /**
     * Duplicates are allowed; updateNewsList broadcasts to every entry.
     */
    void addNewsListListener(NewsListListener newsListListener) {
        synchronized (newsListListeners) {
            newsListListeners.add(newsListListener);
        }
    }

    /**
     * Removes the first equal entry only.
     */
    void removeNewsListListener(NewsListListener newsListListener) {
        synchronized (newsListListeners) {
            newsListListeners.remove(newsListListener);
        }
    }

    /**
     * Replaces the single listener that receives story details.
     */
    void setNewsDetailListener(NewsDetailListener newsDetailListener) {
        this.newsDetailListener = newsDetailListener;
    }

    /**
     * The explicit lock is required here, because this list has no synchronized wrapper.
     */
    void addWatchlistsListener(WatchlistsListener watchlistsListener) {
        synchronized (watchlistsListeners) {
            watchlistsListeners.add(watchlistsListener);
        }
    }

    /**
     * The same explicit lock as add and updateWatchlists keeps removal from racing the dispatch
     * loop.
     */
    void removeWatchlistsListener(WatchlistsListener listener) {
        synchronized (watchlistsListeners) {
            watchlistsListeners.remove(listener);
        }
    }

    /**
     * Check and add share one lock, so the list never holds two equal alert listeners.
     */
    void addAlertsListListener(AlertsListListener alertsListListener) {
        synchronized (alertsListListeners) {
            if (!alertsListListeners.contains(alertsListListener)) {
                alertsListListeners.add(alertsListListener);
            }
        }
    }

    /**
     * A single removal is enough, because duplicates are refused on add.
     */
    void removeAlertsListListener(AlertsListListener alertsListListener) {
        synchronized (alertsListListeners) {
            alertsListListeners.remove(alertsListListener);
        }
    }

    /**
     * Replaces the listener that loggedOut notifies.
     */
    void setLogoutListener(LogoutListener logoutListener) {
        this.logoutListener = logoutListener;
    }

    /**
     * One listener receives all four kinds of lookup notice.
     */
    void setLookupListener(LookupListener lookupListener) {
        this.lookupListener = lookupListener;
    }


    /**
     * Both arguments are forwarded untouched; errorType carries whatever meaning baseListener
     * gives it.
     */
    public void handleException(final ApiException exception, final byte errorType) {
        post(baseListener, new Runnable() {
            @Override
            public void run() {
                try {
                    baseListener.handleException(exception, errorType);
                } catch (Throwable t) {
                    if (baseListener != null) {
                        baseListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The widget refresh runs synchronously on the caller's thread before anything is queued, and
     * it runs even when baseListener is null or returns no handler.
     */
    public void logIn(final int errorCode, final String exceptionMessage) {
        // Update widget
        WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        Log.d(TAG, "Widget updated on logIn");

        post(baseListener, new Runnable() {
            @Override
            public void run() {
                try {
                    baseListener.logIn(errorCode, exceptionMessage);
                } catch (Throwable t) {
                    if (baseListener != null) {
                        baseListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * As in logIn, the widgets are refreshed on the calling thread first, whether or not
     * loginListener can receive the posted Runnable.
     */
    void updateLoginScreen() {
        // Update widget
        WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        Log.d(TAG, "Widget updated on login screen update");

        post(loginListener, new Runnable() {
            @Override
            public void run() {
                try {
                    loginListener.updateLoginScreen();
                } catch (Throwable t) {
                    if (loginListener != null) {
                        loginListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The token and method array are forwarded unchanged to _2FAuthRequired, including a null or
     * empty array.
     */
    void notify2FARequired(final String TwoFAToken, final Additional2FAMethodsDTO[] Additional2FAMethods) {
        post(loginListener, new Runnable() {
            @Override
            public void run() {
                try {
                    loginListener._2FAuthRequired(TwoFAToken, Additional2FAMethods);
                } catch (Throwable t) {
                    if (loginListener != null) {
                        loginListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The progress value reaches the listener exactly as given; no clamping or scaling happens
     * here.
     */
    void updateLoginProgress(final float progress) {
        post(loginProgressListener, new Runnable() {
            @Override
            public void run() {
                try {
                    loginProgressListener.updateLoginProgress(progress);
                } catch (Throwable t) {
                    if (loginProgressListener != null) {
                        loginProgressListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Only a signal is delivered; no data travels with it.
     */
    void versionInformationWasLoaded() {
        post(versionInformationListener, new Runnable() {
            @Override
            public void run() {
                try {
                    versionInformationListener.versionInformationWasLoaded();
                } catch (Throwable t) {
                    if (versionInformationListener != null) {
                        versionInformationListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Posts only to the registered entry identical to listener. Example: list [A, B, A] with
     * listener A queues two Runnables for A and none for B, and an unregistered or null listener
     * gets nothing.
     */
    public void updateMarketsList(final ApiMarketDTO[] markets, MarketsListListener listener) {
        synchronized (marketsListListeners) {
            //noinspection Convert2streamapi
            for (final MarketsListListener l : marketsListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateMarketsList(markets);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * The request is not passed to updateTagsList; it is given only to onError(t, request), and
     * every registered listener receives the same tags.
     */
    void updateTagsList(final BaseRequest request, final ApiMarketTagDTO[] tags) {
        synchronized (tagsListListener) {
            //noinspection Convert2streamapi
            for (final TagsListListener listener : tagsListListener) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.updateTagsList(tags);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(t, request);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Broadcasts to every entry. Note that this listener's onError takes (request, t), the reverse
     * of the tags listener's (t, request).
     */
    public void updateWatchlists(final BaseRequest request, final ApiClientAccountWatchlistDTO[] watchlists) {
        synchronized (watchlistsListeners) {
            //noinspection Convert2streamapi
            for (final WatchlistsListener listener : watchlistsListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.updateWatchlists(watchlists);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(request, t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The items array is captured by reference and read when the Runnable runs, so changes to it
     * made before then are seen by the listener.
     */
    void updateTradeHistoryList(final ApiTradeHistoryDTO[] items) {
        post(tradeHistoryListener, new Runnable() {
            @Override
            public void run() {
                try {
                    tradeHistoryListener.updateTradeHistoryList(items);
                } catch (Throwable t) {
                    if (tradeHistoryListener != null) {
                        tradeHistoryListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Forwards the item array to the single listener, which is read again at run time.
     */
    void updateReutersInsider(final KalturaListItemResponseDTO[] items) {
        post(reutersInsiderListener, new Runnable() {
            @Override
            public void run() {
                try {
                    reutersInsiderListener.updateReutersInsider(items);
                } catch (Throwable t) {
                    if (reutersInsiderListener != null) {
                        reutersInsiderListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The id string is passed through unchanged to tradingAccountSwitched.
     */
    void notifyTradingAccountSwitched(final String tradingAccountId) {
        post(accountListener, new Runnable() {
            @Override
            public void run() {
                try {
                    accountListener.tradingAccountSwitched(tradingAccountId);
                } catch (Throwable t) {
                    if (accountListener != null) {
                        accountListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Sent before clientAccountSwitched for the same account, through the same accountListener
     * field.
     */
    void notifyClientAccountSwitching(final String clientAccountName) {
        post(accountListener, new Runnable() {
            @Override
            public void run() {
                try {
                    accountListener.clientAccountSwitching(clientAccountName);
                } catch (Throwable t) {
                    if (accountListener != null) {
                        accountListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Completes the switching notice with the same client account name.
     */
    void notifyClientAccountSwitched(final String clientAccountName) {
        post(accountListener, new Runnable() {
            @Override
            public void run() {
                try {
                    accountListener.clientAccountSwitched(clientAccountName);
                } catch (Throwable t) {
                    if (accountListener != null) {
                        accountListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * The same accountSummaryBean instance is handed to every listener, so a listener that
     * modifies it changes what later listeners see.
     */
    public void updateAccountSummary(final ClientAccountMarginDTO accountSummaryBean) {
        for (final AccountSummaryListener listener : accountSummaryListeners) {
            post(listener, new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.updateAccountSummary(accountSummaryBean);
                    } catch (Throwable t) {
                        if (listener != null) {
                            listener.onError(t);
                        }
                    }
                }
            });
        }
    }

    /**
     * Each listener is posted the same signal object; a listener with no handler is skipped
     * silently by post.
     */
    public void updateSignal(final SignalStateTransitionLightstreamerDTO signal) {
        for (final SignalListener listener : signalListeners) {
            post(listener, new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.updateSignal(signal);
                    } catch (Throwable t) {
                        if (listener != null) {
                            listener.onError(t);
                        }
                    }
                }
            });
        }
    }

    /**
     * Single-DTO overload; it broadcasts to every registered margin listener, as the list overload
     * does.
     */
    public void updateTradeMargin(final TradeMarginDTO tradeMarginBean) {
        synchronized (tradeMarginListListeners) {
            //noinspection Convert2streamapi
            for (final TradeMarginListener l : tradeMarginListListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateTradeMargin(tradeMarginBean);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The list is captured by reference, not copied, and read when each Runnable runs; caller
     * changes made before then are visible to every listener.
     */
    public void updateTradeMargin(final List<TradeMarginDTO> beans) {
        synchronized (tradeMarginListListeners) {
            //noinspection Convert2streamapi
            for (final TradeMarginListener l : tradeMarginListListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateTradeMargin(beans);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Broadcast: each margin-information listener gets the same array.
     */
    public void updateMarketInformation(final ApiMarketInformationDTO[] infos) {
        synchronized (marketInformationListeners) {
            //noinspection Convert2streamapi
            for (final MarketInformationListener l : marketInformationListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateMarketInformation(infos);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * All five values are captured and forwarded unchanged, but only to the entry identical to
     * listener; other registered chart listeners see nothing.
     */
    public void updateHistoricalPrices(final PriceBarDTO[] priceBars,
                                        final PriceBarDTO partialBar,
                                        final int marketId,
                                        final PriceBarsInterval interval,
                                        final String priceType,
                                        HistoricalPricesListener listener) {
        synchronized (historicalPricesListeners) {
            //noinspection Convert2streamapi
            for (final HistoricalPricesListener l : historicalPricesListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateHistoricalPrices(priceBars, partialBar, marketId, interval, priceType);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same identity targeting as the bar overload, with the value list passed by reference.
     */
    public void updateHistoricalPrices(final List<HistoricalPriceValue> marketValues, HistoricalPricesListener listener) {
        synchronized (historicalPricesListeners) {
            //noinspection Convert2streamapi
            for (final HistoricalPricesListener l : historicalPricesListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateHistoricalPrices(marketValues);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Both checks are needed: a null listener, or one whose getHandler() returns null, makes the
     * Runnable be dropped with no queueing or retry. Every dispatch in the class passes through
     * here.
     */
    private void post(BaseListener listener, Runnable runnable) {
        if (listener != null && listener.getHandler() != null) {
            listener.getHandler().post(runnable);
        }
    }

    /**
     * Broadcasts one price bean to each registered streaming listener through marketUpdated.
     */
    void updateMarketStreaming(final StreamingPriceDTO bean) {
        synchronized (marketStreamingListeners) {
            for (final MarketStreamingListener listener : marketStreamingListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.marketUpdated(bean);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(t);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Despite the name bean, this is the list variant, and it calls the list overload of
     * marketUpdated on each listener.
     */
    void updateMarketStreaming(final List<StreamingPriceDTO> bean) {
        synchronized (marketStreamingListeners) {
            for (final MarketStreamingListener listener : marketStreamingListeners) {
                post(listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.marketUpdated(bean);
                        } catch (Throwable t) {
                            if (listener != null) {
                                listener.onError(t);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Both beans travel together in one orderUpdated call per entry of orderStreamingListeners.
     */
    void updateOrderStreaming(final OrderDTO bean, final DmaOrderDTO dmaBean) {
        synchronized (orderStreamingListeners) {
            //noinspection Convert2streamapi
            for (final OrderStreamingListener l : orderStreamingListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.orderUpdated(bean, dmaBean);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Broadcasts the alert to each entry; duplicates cannot occur because add refuses them.
     */
    void updatePriceAlertStreaming(final PriceAlertDTO bean) {
        synchronized (priceAlertStreamingListeners) {
            //noinspection Convert2streamapi
            for (final PriceAlertStreamingListener l : priceAlertStreamingListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.priceAlertUpdated(bean);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A single subscriber; the field is read again when the Runnable runs.
     */
    void updateQuotesStreaming(final QuoteDTO bean) {
        post(quotesStreamingListener, new Runnable() {
            @Override
            public void run() {
                try {
                    quotesStreamingListener.quoteUpdated(bean);
                } catch (Throwable t) {
                    if (quotesStreamingListener != null) {
                        quotesStreamingListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Every news listener receives the same array reference.
     */
    void updateNewsList(final NewsDTO[] news) {
        synchronized (newsListListeners) {
            //noinspection Convert2streamapi
            for (final NewsListListener l : newsListListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.updateNewsList(news);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The story id is forwarded alongside the detail object.
     */
    void updateNewsDetail(final NewsDetailDTO detail, final String storyId) {
        post(newsDetailListener, new Runnable() {
            @Override
            public void run() {
                try {
                    newsDetailListener.updateNewsDetail(detail, storyId);
                } catch (Throwable t) {
                    if (newsDetailListener != null) {
                        newsDetailListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Duplicates are allowed; a listener added twice receives two Runnables per targeted price
     * update.
     */
    void addHistoricalPricesListener(HistoricalPricesListener historicalPricesListener) {
        synchronized (historicalPricesListeners) {
            historicalPricesListeners.add(historicalPricesListener);
        }
    }

    /**
     * Removes the first equal entry under the list lock.
     */
    void removeHistoricalPricesListener(HistoricalPricesListener historicalPricesListener) {
        synchronized (historicalPricesListeners) {
            historicalPricesListeners.remove(historicalPricesListener);
        }
    }

	/**
	 * Forwards to updateOrderHistListScreen on the single order history listener.
	 */
	void updateOrderHistList(final ApiStopLimitOrderHistoryDTO[] apiStopLimitOrderHistoryDTOs) {
        post(orderHistoryListener, new Runnable() {
            @Override
            public void run() {
                try {
                    orderHistoryListener.updateOrderHistListScreen(apiStopLimitOrderHistoryDTOs);
                } catch (Throwable t) {
                    if (orderHistoryListener != null) {
                        orderHistoryListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * A non-null l targets that exact instance, and a null l broadcasts. Example: with [A, B],
     * passing B queues only for B, while passing null queues for A and B.
     */
    void updateOrderResponse(final ApiTradeOrderResponseDTO response, final OrderResultListener l) {
        synchronized (orderResultListeners) {
            //noinspection Convert2streamapi
            for (final OrderResultListener listener : orderResultListeners) {
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.orderResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same rule as updateOrderResponse: a null target means every registered DMA listener is
     * notified.
     */
    void updateDmaOrderResponse(final ApiTradeDmaOrderResponseDTO response, final DmaOrderResultListener l) {
        synchronized (dmaOrderResultListeners) {
            //noinspection Convert2streamapi
            for (final DmaOrderResultListener listener : dmaOrderResultListeners) {
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.dmaOrderResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * A null target broadcasts; otherwise only the identical entry is notified.
     */
    void updateDmaNewOrderResponse(final ApiDmaNewTradeOrderResponseDTO response, final DmaNewOrderResultListener l) {
        synchronized (dmaNewOrderResultListeners) {
            //noinspection Convert2streamapi
            for (final DmaNewOrderResultListener listener : dmaNewOrderResultListeners) {
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.dmaNewOrderResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Follows the null-means-all rule. Unlike the other three, the l parameter is not final,
     * because it is read only in the loop condition.
     */
    void updateSimulateTradeResponse(final ApiSimulateTradeOrderResponseDTO response, SimulateTradeResultListener l) {
        synchronized (simulateTradeResultListeners) {
            //noinspection Convert2streamapi
            for (final SimulateTradeResultListener listener : simulateTradeResultListeners) {
                if (l == listener || l == null) {
                    post(listener, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.simulateTradeResponse(response);
                            } catch (Throwable t) {
                                if (listener != null) {
                                    listener.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The alert id is forwarded to updateAlert on the identical registered listener only.
     */
    void updatePriceAlert(final Integer alertId, AlertsListListener listener) {
        synchronized (alertsListListeners) {
            //noinspection Convert2streamapi
            for (final AlertsListListener l : alertsListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateAlert(alertId);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * This overload passes the whole AlertDTO to the updateAlert overload that takes an alert.
     */
    void updatePriceAlert(final AlertDTO alert, AlertsListListener listener) {
        synchronized (alertsListListeners) {
            //noinspection Convert2streamapi
            for (final AlertsListListener l : alertsListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateAlert(alert);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The deletion flag goes to the targeted listener only; other alert listeners are not told.
     */
    void onDeleteAlert(final boolean alertHasBeenDeleted, AlertsListListener listener) {
        synchronized (alertsListListeners) {
            //noinspection Convert2streamapi
            for (final AlertsListListener l : alertsListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.onDeleteAlert(alertHasBeenDeleted);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * The target receives the trading account only if it implements
     * OpenPositionsListenerWithAccount; otherwise the account is dropped and only the positions
     * are delivered.
     */
    void updateOpenPositionListWithAccount(final String tradingAccount, final ApiTradeOrderDTO[] positions, OpenPositionsListener listener) {
        synchronized (openPositionsListeners) {
            //noinspection Convert2streamapi
            for (final OpenPositionsListener l : openPositionsListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (l instanceof OpenPositionsListenerWithAccount) {
                                    ((OpenPositionsListenerWithAccount) l).updateOpenPositions(tradingAccount, positions);
                                } else {
                                    l.updateOpenPositions(positions);
                                }
                            } catch (Throwable t) {
                                // The stack trace is printed before the null check, and the error
                                // log line is written only after onError returns normally.
                                t.printStackTrace();
                                if (l != null) {
                                    l.onError(t);
                                    com.garvatix.Log.e(TAG, "Exception when updateOpenPositionListWithAccount() " + t.getMessage());
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Delivers a single position to the targeted listener through updateOpenPosition.
     */
    public void updateOpenPosition(final ApiTradeOrderDTO position, OpenPositionsListener listener) {
        synchronized (openPositionsListeners) {
            //noinspection Convert2streamapi
            for (final OpenPositionsListener l : openPositionsListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateOpenPosition(position);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Targets by identity; the whole order array goes to updateOrders.
     */
    void updateOrderList(final ApiStopLimitOrderDTO[] orders, OrdersListListener listener) {
        synchronized (ordersListListeners) {
            //noinspection Convert2streamapi
            for (final OrdersListListener l : ordersListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateOrders(orders);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Single-order variant, delivered only to the identical registered listener.
     */
    public void updateOrder(final ApiStopLimitOrderDTO order, OrdersListListener listener) {
        synchronized (ordersListListeners) {
            //noinspection Convert2streamapi
            for (final OrdersListListener l : ordersListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateOrder(order);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Standard active orders go to updateActiveOrders on the target from the shared active-orders
     * list.
     */
    void updateActiveOrdersList(final ApiActiveOrderDTO[] orders, ActiveOrdersListListener listener) {
        synchronized (activeOrdersListListeners) {
            //noinspection Convert2streamapi
            for (final ActiveOrdersListListener l : activeOrdersListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateActiveOrders(orders);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * DMA orders use the same list and targeting, but call updateActiveDmaOrders.
     */
    void updateActiveDmaOrdersList(final ApiDmaOrderDTO[] orders, ActiveOrdersListListener listener) {
        synchronized (activeOrdersListListeners) {
            //noinspection Convert2streamapi
            for (final ActiveOrdersListListener l : activeOrdersListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateActiveDmaOrders(orders);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The whole alert array goes to the identical registered alert listener.
     */
    void updateAlertsList(final AlertDTO[] alerts, AlertsListListener listener) {
        synchronized (alertsListListeners) {
            //noinspection Convert2streamapi
            for (final AlertsListListener l : alertsListListeners) {
                if (l == listener) {
                    post(l, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                l.updateAlerts(alerts);
                            } catch (Throwable t) {
                                if (l != null) {
                                    l.onError(t);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The widgets are refreshed on the calling thread before logoutListener is notified, even if
     * it is absent.
     */
    void loggedOut() {
        // Update widget
        WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        Log.d(TAG, "Widget updated on loggedout");

        post(logoutListener, new Runnable() {
            @Override
            public void run() {
                try {
                    logoutListener.loggedOut();
                } catch (Throwable t) {
                    if (logoutListener != null) {
                        logoutListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * A single add is atomic through the synchronizedList wrapper; no duplicate check is made.
     */
    void addSimulateTradeResultListener(SimulateTradeResultListener simulateTradeResultListener) {
        simulateTradeResultListeners.add(simulateTradeResultListener);
    }

    /**
     * Removes the first equal entry only.
     */
    void removeSimulateTradeResultListener(SimulateTradeResultListener simulateTradeResultListener) {
        simulateTradeResultListeners.remove(simulateTradeResultListener);
    }

    /**
     * No duplicate check is made; a listener added twice gets two Runnables per response.
     */
    void addOrderResultListener(OrderResultListener orderResultListener) {
        orderResultListeners.add(orderResultListener);
    }

    /**
     * Removes the first equal entry only.
     */
    void removeOrderResultListener(OrderResultListener listener) {
        orderResultListeners.remove(listener);
    }

    /**
     * Duplicates are allowed, as with the other result lists.
     */
    void addDmaOrderResultListener(DmaOrderResultListener listener) {
        dmaOrderResultListeners.add(listener);
    }

    /**
     * Duplicates are allowed; a null-target broadcast posts once per entry.
     */
    void addDmaNewOrderResultListener(DmaNewOrderResultListener listener) {
        dmaNewOrderResultListeners.add(listener);
    }

    /**
     * Removes one occurrence of the DMA result listener.
     */
    void removeDmaOrderResultListener(DmaOrderResultListener listener) {
        dmaOrderResultListeners.remove(listener);
    }

    /**
     * Removes one occurrence of the new-DMA-order listener.
     */
    void removeDmaNewOrderResultListener(DmaNewOrderResultListener listener) {
        dmaNewOrderResultListeners.remove(listener);
    }

    /**
     * Only the language string is passed. The four lookup methods each call a different callback
     * on the same lookupListener.
     */
    void updateOrderStatusReasonLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.orderStatusReasonLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }


    /**
     * Calls instructionStatusReasonLookupReceived with the language.
     */
    void updateInstructionStatusReasonLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.instructionStatusReasonLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Forwards to quantityStatusReasonLookupReceived on the lookup listener.
     */
    void updateQuoteStatusReasonLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.quantityStatusReasonLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Calls currencyLookupReceived with the language.
     */
    void updateCurrencyLookup(final String language) {
        post(lookupListener, new Runnable() {
            @Override
            public void run() {
                try {
                    lookupListener.currencyLookupReceived(language);
                } catch (Throwable t) {
                    if (lookupListener != null) {
                        lookupListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Replaces the single quote listener; null stops quote delivery.
     */
    void setQuotesStreamingListener(QuotesStreamingListener quotesStreamingListener) {
        this.quotesStreamingListener = quotesStreamingListener;
    }

    /**
     * Key and response are forwarded together so the listener receives both.
     */
    void updateClientPreference(final String key, final UpdateDeleteClientPreferenceResponseDTO response) {
        post(clientPreferenceListener, new Runnable() {
            @Override
            public void run() {
                try {
                    clientPreferenceListener.updateClientPreference(key, response);
                } catch (Throwable t) {
                    if (clientPreferenceListener != null) {
                        clientPreferenceListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Replaces the listener read by updateClientPreference.
     */
    void setClientPreferenceListener(SaveClientPreferenceListener clientPreferenceListener) {
        this.clientPreferenceListener = clientPreferenceListener;
    }

    /**
     * One listener handles both submit results and message lists.
     */
    void setClientMessageSubmitResultListener(ClientMessagesListener clientMessagesListener) {
        this.clientMessageSubmitResultListener = clientMessagesListener;
    }

    /**
     * Calls submitClientMessagesResponce on the shared client-message listener.
     */
    void updateClientMessageSubmitResponse(final ClientMessageSubmitResponseDTO response) {
        post(clientMessageSubmitResultListener, new Runnable() {
            @Override
            public void run() {
                try {
                    clientMessageSubmitResultListener.submitClientMessagesResponce(response);
                } catch (Throwable t) {
                    if (clientMessageSubmitResultListener != null) {
                        clientMessageSubmitResultListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * getClientMessages() is called inside the Runnable on the handler's thread, so a null
     * response fails there and is reported through onError instead of being thrown to the caller.
     */
    void updateClientMessages(final ClientMessagesResponseDTO response) {
        post(clientMessageSubmitResultListener, new Runnable() {
            @Override
            public void run() {
                try {
                    clientMessageSubmitResultListener.updateClientMessages(response.getClientMessages());
                } catch (Throwable t) {
                    if (clientMessageSubmitResultListener != null) {
                        clientMessageSubmitResultListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Replaces the single banner listener.
     */
    void setBannerListener(BannerUpdateListener bannerListener) {
        this.bannersListener = bannerListener;
    }

    /**
     * The list is captured by reference, so entries changed before the Runnable runs are seen by
     * the listener.
     */
    void updateClientBanners(final ArrayList<ApiBannerDTO> bannersList) {
        post(bannersListener, new Runnable() {
            @Override
            public void run() {
                try {
                    bannersListener.updateBanners(bannersList);
                } catch (Throwable t) {
                    if (bannersListener != null) {
                        bannersListener.onError(t);
                    }
                }
            }
        });
    }

    /**
     * Duplicates are allowed; each copy gets every status change.
     */
    void addConnectionStateListener(ConnectionStateListener listener) {
        synchronized (connectionStateListeners) {
            connectionStateListeners.add(listener);
        }
    }

    /**
     * Removes the first equal entry under the list lock.
     */
    void removeConnectionStateListener(ConnectionStateListener listener) {
        synchronized (connectionStateListeners) {
            connectionStateListeners.remove(listener);
        }
    }

    /**
     * Both the old and new status bytes are sent to every listener, so each can react to the
     * transition and not just the new state.
     */
    void updateConnectionStatus(final byte oldStatus, final byte newStatus) {
        synchronized (connectionStateListeners) {
            //noinspection Convert2streamapi
            for (final ConnectionStateListener l : connectionStateListeners) {
                post(l, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            l.connectionStatusChanged(oldStatus, newStatus);
                        } catch (Throwable t) {
                            if (l != null) {
                                l.onError(t);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns the current field value, which may be null.
     */
    public ClientMessagesListener getClientMessageSubmitResultListener() {
        return clientMessageSubmitResultListener;
    }

    /**
     * Returns the current field value, which may be null.
     */
    public SaveClientPreferenceListener getClientPreferenceListener() {
        return clientPreferenceListener;
    }

    /**
     * Returns the live synchronized list, not a copy. Callers that iterate it must synchronize on
     * it, and any add or remove through it changes who receives simulate-trade responses.
     */
    public List<SimulateTradeResultListener> getSimulateTradeResultListeners() {
        return simulateTradeResultListeners;
    }
}
