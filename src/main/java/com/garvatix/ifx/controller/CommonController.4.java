package com.garvatix.ifx.controller;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaNewOrderRequestDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.impl.ReutersNewsServiceImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class CommonController {

    /**
     * The name comes from the runtime class, so log lines carry the concrete subclass name.
     */
    final String TAG = getClass().getSimpleName();

    final StreamingController streamingController = new StreamingController();

    QueueProcessor requestProcessor;

    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

    /**
     * News details cache.
     */
    Cache<String, NewsDetailDTO> newsDetailsCache;

    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    public final MarketInformationCache marketInformationCache = new MarketInformationCache();

    public final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    /**
     * The controller starts paused, so isApplicationOnPause returns true until
     * setApplicationOnPause(false) is called.
     */
    protected boolean applicationPaused = true;

    protected boolean reloadingOrdersState = false;

    private int authState;

    /**
     * The value stays -1 until the first setCurrConnectionState call, and isUserLoggedIn treats -1
     * as logged out.
     */
    private byte currConnectionState = -1;

    private byte currActionState = 1;

    public boolean isDmaUser = false;

    private class NewsDetailRequest extends BaseRESTRequest {

        /** Expiry of news details in cache: 10 minutes. */
        public static final long RENEW_NEWS_DETAILS_INTERVAL = 10 * 60 * 1000;

        private final String newsId;

        NewsDetailRequest(final String newsId) {
            this.newsId = newsId;
        }

        @Override
        protected void requestBody() throws ApiException {
            final ReutersNewsServiceImpl reutersNewsService = new ReutersNewsServiceImpl();
            NewsDetailDTO newsDetail = null;
            try {
                newsDetail = reutersNewsService.GetNewsDetails(newsId);
            } catch (final Exception e) {
                // Any exception from the news service is logged and swallowed. newsDetail then
                // stays null, and nothing is cached or published.
                Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
            }
            // The cancel check comes after the network call, so a request cancelled while loading
            // neither caches nor publishes the story.
            if (isCancelled()) {
                return;
            }
            if (newsDetail != null) {
                // Stories from the server expire from the cache after ten minutes. After that, the
                // next request goes to the pinned database or the server again.
                newsDetailsCache.put(newsId, newsDetail, RENEW_NEWS_DETAILS_INTERVAL);
                updateNewsDetail(newsDetail, newsId);
            }
        }
    }

    private class SaveWatchlistRequest extends BaseRESTRequest {

        private final ApiClientAccountWatchlistDTO watchlist;

        SaveWatchlistRequest(final ApiClientAccountWatchlistDTO watchlist) {
            this.watchlist = watchlist;
        }

        @Override
        protected void requestBody() throws ApiException {
            final ApiSaveWatchlistRequestDTO requestDTO = new ApiSaveWatchlistRequestDTO();
            requestDTO.setWatchlist(watchlist);
            // The save is serialized on watchlistLock. The lists are then requested again without
            // market information.
            synchronized (watchlistLock) {
                methods.SaveWatchlist(requestDTO, api);
            }
            requestWatchlists(false);
        }
    }

    public void requestWatchlists(final boolean marketInformationRequired) {
        requestProcessor.processRequest(new WatchlistsRequest(marketInformationRequired));
    }

    public void requestNewsList(final ListNewsHeadlinesRequestDTO searchParams) {
        requestProcessor.processRequest(new NewsListRequest(searchParams));
    }

    public void requestNewsList(final ListNewsHeadlinesRequestDTO searchParams, final NewsListListener listener) {
        requestProcessor.processRequest(new NewsListRequest(searchParams, listener));
    }

    /**
     * Looks up the story in the cache, then in the pinned database, and loads it from the server otherwise.
     */
    public void requestNewsDetail(final String newsKey) {
        NewsDetailDTO newsDetailDTO = newsDetailsCache.get(newsKey);
        if (newsDetailDTO == null) {
            String text = NewsDatabase.getInstance().getNewsTextFromPinned(newsKey);
            // An empty pinned text counts as a miss, the same as null.
            if (TextUtils.isEmpty(text)) {
                Log.controller(TAG,
                        "News cache and pinned database missed story with id {" + newsKey + "}, try to load from server");
                requestProcessor.processRequest(new NewsDetailRequest(newsKey));
            } else {
                Log.controller(TAG, "News story with id {" + newsKey + "} exist in pinned database");
                // A pinned story is wrapped in a DTO that holds only the story text, and it is not
                // put into the news cache.
                newsDetailDTO = new NewsDetailDTO();
                newsDetailDTO.setStory(text);
                updateNewsDetail(newsDetailDTO, newsKey);
            }
        } else {
            Log.controller(TAG, "News story with id {" + newsKey + "} exist in news cache");
            updateNewsDetail(newsDetailDTO, newsKey);
        }
    }

    public void storeNewsDetail(final NewsDTO newsDTO) {
        requestProcessor.processRequest(new StoreNewsDetailRequest(newsDTO));
    }

    public ApiMarketDTO[] convertToMarketDTOs(final ApiMarketInformationDTO[] markets) {
        // A null array yields null, not an empty array. Only id, name and weighting are carried
        // over, index for index.
        if (markets == null) {
            return null;
        }
        final ApiMarketDTO[] marketDTOs = new ApiMarketDTO[markets.length];
        for (int i = 0; i < markets.length; i++) {
            final ApiMarketDTO marketDTO = new ApiMarketDTO();
            marketDTO.setMarketId(markets[i].getMarketId());
            marketDTO.setName(markets[i].getName());
            marketDTO.setWeighting(markets[i].getWeighting());
            marketDTOs[i] = marketDTO;
        }
        return marketDTOs;
    }

    public void requestSearchTags(final String query, final int tagid, final int maxresults, final MarketsListListener listener) {
        // With multiple accounts the search is scoped to the current account; otherwise the
        // account id is null.
        if (isMultipleAccount()) {
            requestSearchTags(query, getApplication().getSessionSettings().getCurrentAccountId(), tagid, maxresults, listener);
        } else {
            requestSearchTags(query, null, tagid, maxresults, listener);
        }
    }

    private void requestSearchTags(final String query, final String accountId, final int tagid, final int maxresults, final MarketsListListener listener) {
        // This overload always searches CFD, spread bet and options markets together.
        RetrofitManager.INSTANCE.searchWithTags(query, accountId, tagid, maxresults, true, true, true, listener);
    }

    public void requestSearchTags(final String query, final int tagid, final int maxresults, final boolean cfd, final boolean spreadbet, final boolean options,
            final MarketsListListener listener) {
        if (isMultipleAccount()) {
            requestSearchTags(query, getApplication().getSessionSettings().getCurrentAccountId(), tagid, maxresults, cfd, spreadbet, options, listener);
        } else {
            requestSearchTags(query, null, tagid, maxresults, cfd, spreadbet, options, listener);
        }
    }

    private void requestSearchTags(final String query, final String accountId, final int tagid, final int maxresults, final boolean cfd, final boolean spreadbet,
            final boolean options, final MarketsListListener listener) {
        RetrofitManager.INSTANCE.updateCurrentConnectionState();
        RetrofitManager.INSTANCE.searchWithTags(query, accountId, tagid, maxresults, cfd, spreadbet, options, listener);
    }

    public void requestTags(final TagsListListener listener) {
        RetrofitManager.INSTANCE.tagLookup(listener);
    }

    public void streamMarket(final int marketId, final boolean on) {
        if (on) {
            streamingController.subscribeToPrices(marketId);
        } else {
            streamingController.unsubscribeFromPrices(marketId);
        }
    }

    public void streamSignals(final boolean on) {
        if (on) {
            streamingController.subscribeToSignals();
        } else {
            streamingController.unsubscribeFromSignals();
        }
    }

    public void streamMarket(final int[] marketIds, final boolean on) {
        if (on) {
            streamingController.subscribeToPrices(marketIds);
        } else {
            streamingController.unsubscribeFromPrices(marketIds);
        }
    }

    public void unsubscribeFromAllMarkets() {
        clearSubscriptionQueue();
        streamingController.unsubscribeFromAllPrices();
    }

    public void streamAccountSum(final boolean on) {
        if (on) {
            streamingController.subscribeToAccount();
        } else {
            streamingController.unsubscribeFromAccount();
        }
    }

    public void streamTradeMargin(final boolean on) {
        if (on) {
            streamingController.subscribeToTradeMargin();
        } else {
            streamingController.unsubscribeFromTradeMargin();
        }
    }

    private void streamOrders(final boolean on) {
        if (on) {
            streamingController.subscribeToOrders();

            // The DMA order stream is added or dropped only when isDmaUser is true at the time of
            // the call.
            if (isDmaUser) {
                streamingController.subscribeToDmaOrders();
            }
        } else {
            streamingController.unsubscribeFromOrders();

            if (isDmaUser) {
                streamingController.unsubscribeFromDmaOrders();
            }
        }
    }

    private void streamQuotes(final boolean on) {
        if (on) {
            streamingController.subscribeToQuotes();
        } else {
            streamingController.unsubscribeFromQuotes();
        }
    }

    public void requestReutersInsider() {
        requestProcessor.processRequest(new ReutersInsiderListRequest());
    }

    public void requestTradeHistory(final int maxResults, final String accountId) {
        requestProcessor.processRequest(new ListTradeHistoryRequest(maxResults, accountId));
    }

    public void requestOrderHistory(final int maxResults, final String accountId) {
        requestProcessor.processRequest(new OrderHistoryRequest(maxResults, accountId));
    }

    public void addToWatchList(final ApiClientAccountWatchlistDTO watchlist, final int marketID) {
        final ApiClientAccountWatchlistDTO watchlistToSave = new ApiClientAccountWatchlistDTO();
        watchlistToSave.setWatchlistId(watchlist.getWatchlistId());
        watchlistToSave.setWatchlistDescription(watchlist.getWatchlistDescription());
        watchlistToSave.setDisplayOrder(watchlist.getDisplayOrder());
        // The copy is one slot longer, and the new market goes at the end. No check is made for a
        // market already in the list, so it can appear twice.
        watchlistToSave.setItems(new ApiClientAccountWatchlistItemDTO[watchlist.getItems().length + 1]);
        int i = 0;
        for (; i < watchlist.getItems().length; i++) {
            watchlistToSave.getItems()[i] = watchlist.getItems()[i];
        }
        watchlistToSave.getItems()[i] = new ApiClientAccountWatchlistItemDTO();
        watchlistToSave.getItems()[i].setMarketId(marketID);
        watchlistToSave.getItems()[i].setWatchlistId(watchlist.getWatchlistId());
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlistToSave));
    }

    public void updateWatchlistItems(final ApiClientAccountWatchlistDTO watchlist, final int[] marketIds) {
        final ApiClientAccountWatchlistDTO watchlistToSave = new ApiClientAccountWatchlistDTO();
        watchlistToSave.setWatchlistId(watchlist.getWatchlistId());
        watchlistToSave.setWatchlistDescription(watchlist.getWatchlistDescription());
        watchlistToSave.setDisplayOrder(watchlist.getDisplayOrder());
        // The new item list is exactly marketIds in the given order, replacing all existing items.
        // An empty array saves an empty watchlist.
        watchlistToSave.setItems(new ApiClientAccountWatchlistItemDTO[marketIds.length]);

        for (int i = 0; i < watchlistToSave.getItems().length; i++) {
            watchlistToSave.getItems()[i] = new ApiClientAccountWatchlistItemDTO();
            watchlistToSave.getItems()[i].setMarketId(marketIds[i]);
            watchlistToSave.getItems()[i].setWatchlistId(watchlist.getWatchlistId());
        }

        final SaveWatchlistRequest watchlistRequest = new SaveWatchlistRequest(watchlistToSave);
        watchlistRequest.setClearable(false);
        requestProcessor.processRequest(watchlistRequest);
    }

    public ApiClientAccountWatchlistDTO removeFromWatchList(final ApiClientAccountWatchlistDTO watchlist, final int marketID) {
        ApiClientAccountWatchlistDTO watchlistToSave = Common.removeMarketFromWatchlist(watchlist, marketID);
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlistToSave));
        return watchlistToSave;
    }

    public ApiClientAccountWatchlistDTO moveWatchList(final ApiClientAccountWatchlistDTO watchlist, final int oldpos, final int newpos) {
        ApiClientAccountWatchlistDTO watchlistToSave = Common.moveMarketInWatchlist(watchlist, oldpos, newpos);
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
        return watchlistToSave;
    }

    public ApiClientAccountWatchlistDTO saveWatchlist(final ApiClientAccountWatchlistDTO watchlist) {
        requestProcessor.processRequest(new SaveWatchlistRequest(watchlist));
        return watchlist;
    }

    public void requestMarketInformation(final int... marketIds) {
        if (isMultipleAccount()) {
            requestMarketInformation(marketIds, getApplication().getSessionSettings().getCurrentAccountId());
        } else {
            requestMarketInformation(marketIds, null);
        }
    }

    /**
     * Publishes cached market information and requests the uncached ids in batches of at most 30.
     */
    private void requestMarketInformation(final int[] marketIds, final String tradingAccountId) {
        // Cached entries are published before any request is queued, so a partly cached set
        // reaches the listeners in two steps. A null or empty uncached array queues nothing.
        final int[] needToRequest = marketInformationCache.extractUncachedIds(marketIds, tradingAccountId);
        final ApiMarketInformationDTO[] marketInformation = marketInformationCache.getMarketInformation(marketIds, tradingAccountId);
        updateMarketInformation(marketInformation);
        if ((needToRequest != null) && (needToRequest.length > 0)) {
            int cursor = 0;
            while (((needToRequest.length - cursor) > 0)) {
                // Uncached ids are requested in batches of at most 30, keeping their original
                // order. For example, 65 uncached ids become three requests of 30, 30 and 5.
                final int size = Math.min(30, needToRequest.length - cursor);
                final int[] section = new int[size];
                System.arraycopy(needToRequest, cursor, section, 0, size);
                requestProcessor.processRequest(new ListMarketInformationRequest(section, tradingAccountId));
                cursor += size;
            }
        }
    }

    public void requestConversionRatesForFxMarkets() {
        requestProcessor.processRequest(new ListConversionRateFXMarkets());
    }

    public void requestUpdateStopLimitOrder(final NewStopLimitOrderRequestDTO requestDTO, final boolean isDmaMarket,
            final OrderResultListener listener) {
        requestProcessor.processRequest(new UpdateStopLimitOrderRequest(requestDTO, isDmaMarket, listener));
    }

    public boolean isAllHistoricalPriceData(final int marketId, final PriceBarsInterval interval, final int barCount) {

        // Only the "MID" series is consulted, and a cache miss counts as not complete.
        final HistoricalPriceValue historicalPriceValue = historicalPriceCache.get(marketId, interval, barCount, "MID");

        if (historicalPriceValue != null) {
            return historicalPriceValue.isAllHistoricalPriceData();
        }
        return false;
    }

    public void requestHistoricalPrices(final int[] marketIds, final PriceBarsInterval interval, final String barCount, final HistoricalPricesListener listener) {
        requestHistoricalPrices(marketIds, interval, barCount, "MID", listener);
    }

    public void requestHistoricalPrices(final int[] marketIds, final PriceBarsInterval interval, final String barCount, final String priceType,
            final HistoricalPricesListener listener) {

        final List<HistoricalPriceValue> needToRequestCachedData = new ArrayList<HistoricalPriceValue>();

        for (final int marketId : marketIds) {

            Integer barCountInt;
            try {
                // Integer.decode also accepts hex and octal forms, so "0x1E" and "036" both give
                // 30. An unparseable or null count becomes -1 for the cache lookup, while the raw
                // string is still what the server receives.
                barCountInt = Integer.decode(barCount);
            } catch (final Exception e) {
                barCountInt = -1;
            }

            final HistoricalPriceValue historicalPriceValue = historicalPriceCache.get(marketId, interval, barCountInt, priceType);

            // Cached series are gathered and delivered to the listener in one call after the loop.
            // Uncached series are requested one market at a time and only while connected;
            // otherwise that market is skipped with no callback.
            if (historicalPriceValue != null) {
                needToRequestCachedData.add(historicalPriceValue);
            } else {
                RetrofitManager.INSTANCE.updateCurrentConnectionState();
                if (RetrofitManager.INSTANCE.isConnected()) {
                    RetrofitManager.INSTANCE.getPriceBars(marketId, interval, barCount, priceType, listener);
                    Log.controller(TAG, "Price bar request send to processor, marked it in cache as requested");
                }
            }
        }

        if (needToRequestCachedData.size() > 0) {
            updateHistoricalPrices(needToRequestCachedData, listener);
        }
    }

    public void requestNewStopLimitOrder(final NewStopLimitOrderRequestDTO requestDTO, final boolean isDmaMarket,
            final OrderResultListener listener) {
        requestProcessor.processRequest(new NewStopLimitOrderRequest(requestDTO, isDmaMarket, listener));
    }

    private class DmaNewOrderRequest extends BaseRESTRequest {
        private final DmaNewOrderRequestDTO requestDTO;
        private final DmaNewOrderResultListener listener;

        DmaNewOrderRequest(final DmaNewOrderRequestDTO requestDTO, final DmaNewOrderResultListener listener) {
            super();
            this.requestDTO = requestDTO;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiDmaNewTradeOrderResponseDTO response;
            try {
                response = methods.dmaNewTradeOrder(requestDTO, dmaApi);
            } catch (final ApiException e) {
                // An ApiException is turned into a placeholder response built from (null, false,
                // 0, ""), so the listener is still called. Any other exception leaves requestBody.
                response = new ApiDmaNewTradeOrderResponseDTO(null, false, 0, "");
            }

            if (isCancelled()) {
                return;
            }
            // The order list is refreshed before the listener gets the response.
            orderManager.requestOrders();
            updateDmaNewOrderResponse(response, listener);
        }
    }

    public void requestDmaNewOrder(final DmaNewOrderRequestDTO requestDTO, final DmaNewOrderResultListener listener) {
        requestProcessor.processRequest(new DmaNewOrderRequest(requestDTO, listener));
    }

    private class NewTradeOrderRequest extends BaseTradeRequest {
        private final NewTradeOrderRequestDTO requestDTO;
        private final OrderResultListener listener;
        private final boolean isDmaMarket;

        NewTradeOrderRequest(final NewTradeOrderRequestDTO requestDTO, final boolean isDmaMarket, final OrderResultListener listener) {
            super();
            this.requestDTO = requestDTO;
            this.isDmaMarket = isDmaMarket;
            this.listener = listener;
        }

        @Override
        protected void requestBody() throws ApiException {
            ApiTradeOrderResponseDTO response;
            try {
                // DMA markets go through dmaApi and all others through api. An ApiException
                // becomes a response through handleError rather than being thrown.
                response = methods.newTradeOrder(requestDTO, isDmaMarket ? dmaApi : api);
            } catch (final ApiException e) {
                response = handleError(e, 0);
            }

            if (isCancelled()) {
                return;
            }
            orderManager.requestOrders();
            updateOrderResponse(response, listener);
        }
    }

    public void requestNewTradeOrder(final NewTradeOrderRequestDTO requestDTO, final boolean isDmaMarket, final OrderResultListener listener) {
        requestProcessor.processRequest(new NewTradeOrderRequest(requestDTO, isDmaMarket, listener));
    }

    private class SimulateTradeRequest extends BaseRESTRequest {
        private final NewTradeOrderRequestDTO requestDTO;
        private final SimulateTradeResultListener listener;

        SimulateTradeRequest(final NewTradeOrderRequestDTO requestDTO, final SimulateTradeResultListener listener) {
            super();
            this.listener = listener;
            this.requestDTO = requestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {

            // There is no catch here, so an ApiException from the simulation leaves requestBody
            // and the listener is not called.
            final ApiSimulateTradeOrderResponseDTO response = methods.simulateTrade(requestDTO, api);
            if (isCancelled()) {
                return;
            }
            updateSimulateTradeResponse(response, listener);
        }
    }

    public void requestSimulateTradeOld(final NewTradeOrderRequestDTO requestDTO, final SimulateTradeResultListener listener) {
        requestProcessor.processRequest(new SimulateTradeRequest(requestDTO, listener));
    }

    public void requestSimulateTrade(NewTradeOrderRequestDTO newTradeOrderRequestDTO, SimulateTradeResultListener listener) {
        RetrofitManager.INSTANCE.simulateTradeRequest(newTradeOrderRequestDTO, listener);
    }

    private void handleException(final ApiException e, final BaseRESTRequest request) {
        // 401 with session error codes is treated as a network error
        if ((e.getHttpStatus() == 401) && ((e.getErrorCode() == 4010) || (e.getErrorCode() == 4011))) {
            networkError(e);
            return;
        } else if (e.getErrorCode() == -1) {
            handleException(e, (byte) 5);
        }
        // A reusable request is restarted instead of being reported. Only requests that cannot be
        // reused reach the switcher: code 9 is passed through, and every other code becomes 6, or
        // 5 when the code is -1.
        if (isRequestReusable(request)) {
            requestProcessor.restartRequest(request);
        } else if (e.getErrorCode() == 9) {
            switcher.handleException(e, (byte) 9);
        } else {
            switcher.handleException(e, e.getErrorCode() != -1 ? (byte) 6 : (byte) 5);
        }
    }

    public boolean isAuthenticated() {
        // State 3 (account switching) still counts as authenticated; state 1 (login in progress)
        // does not.
        return (authState == 2) || (authState == 3);
    }

    public boolean isApplicationOnPause() {
        return applicationPaused;
    }

    public void setApplicationOnPause(final boolean isPause) {
        this.applicationPaused = isPause;
    }

    public boolean shouldReloadOrdersAfterBackground() {
        return reloadingOrdersState;
    }

    public void setReloadOrdersState(final boolean state) {
        reloadingOrdersState = state;
    }

    public boolean isLoginInProgress() {
        return authState == 1;
    }

    public boolean isAccountSwitching() {
        return authState == 3;
    }

    public boolean isConnected() {

        // Being connected requires both authentication and connection state -2.
        return isAuthenticated() && (getCurrConnectionState() == -2);
    }

    public boolean isNetworkAvailable() {
        return RetrofitManager.INSTANCE.isNetworkAvailable();

    }

    public boolean isUserLoggedIn() {
        // The state is read from the Controller singleton, not from this instance's field.
        final byte state = Controller.getInstance().getCurrConnectionState();

        // States -4, -3 and -1 count as logged out, as do an inactivity timeout and prelogin mode.
        return state != -4 && state != -3 && state != -1
                && !InactivityTask.isTimedOut() && !isPreloginMode() && isAuthenticated();
    }

    public byte getCurrConnectionState() {
        return currConnectionState;
    }

    public void setCurrConnectionState(final byte state) {

        final byte previousState = currConnectionState;
        currConnectionState = state;
        // The state is forwarded to RetrofitManager on every call, even when it is unchanged. Only
        // the logging and the status update wait for a real change.
        RetrofitManager.INSTANCE.setConnectionState(state);
        if (previousState != state) {
            // Orders are invalidated only on a change into -2 from a state other than -3 or -7. A
            // change from either of those two states into -2 keeps the current order list.
            if ((state == -2) && ((previousState != -3) && (previousState != -7))) {
                orderManager.invalidate();
            }
            Log.controller(TAG, "Connection state switched to " + state);
            switcher.updateConnectionStatus(previousState, currConnectionState);
        }
    }

    public byte getCurrActionState() {
        return currActionState;
    }

    public void setCurrActionState(final byte state) {
        currActionState = state;
    }

    public static String getCultureIdForLanguage(final String language) {
        for (int i = 0; i < cultureIdLocales.length; ++i) {
            // Matching ignores case, and the first match wins. cultureIdValues must line up index
            // for index with cultureIdLocales, and an unknown language returns null.
            if (cultureIdLocales[i].equalsIgnoreCase(language)) {
                return cultureIdValues[i];
            }
        }
        return null;
    }

    /*
     * LOOKUP SECTION
     */

    static String[] cultureIdLocales;

    public static String getCurrency(final int currencyId, final Locale locale) {
        // Only the language part of the locale is used, so en_US and en_GB share a lookup.
        return getLookupById(currencyId, locale.getLanguage(), lookupCurrencyMap);
    }

    public static int getCurrencyId(final String currency, final Locale locale) {
        return getLookupIdByValue(currency, locale.getLanguage(), lookupCurrencyMap);
    }

    public static String getOrderStatusReason(final int id, final String language) {
        return getLookupById(id, language, lookupOrderStatusReasonMap);
    }
}
