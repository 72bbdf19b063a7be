package com.garvatix.ifx.controller;
import android.text.TextUtils;
import android.webkit.URLUtil;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.BannersResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ciapi.jsonclient.JsonClient;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.chasing_returns.data.ChasingReturnsRepositoryImpl;
import com.garvatix.ifx.activity.chasing_returns.data.entity.ChasingReturnStatus;
import com.garvatix.ifx.activity.knockout.data.ClientPreferencesRepositoryImpl;
import com.garvatix.ifx.activity.knockout.data.TradeRepositoryImpl;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.LocalyticsScreenHelper;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.signals.data.SignalsRepositoryImpl;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class CommonController {

	/**
	 * Shared across all controller instances. Cleared once every banner has been deleted.
	 */
	private static boolean platformBanners;
	private static String explanatorySignalURL;
	/**
	 * Override URLs that checkConnectionsByKVP compares with the current connection. Null or
	 * invalid values are ignored there.
	 */
	private static String tradingURL;
	private static String tradingDmaURL;
	private static String streamerURL;
	private static String streamerDmaURL;
	
	ServiceMethods methods;
	String userName;
	JsonApi api;
	JsonApi dmaApi;
	AccountInformationResponseDTO currentClientAccount;
	QueueProcessor requestProcessor;

	/**
	 * Queued request that places a new trade order on the DMA api or the standard api, then
	 * refreshes active orders and reports the result to the listener.
	 */
	private class NewTradeOrderRequest extends BaseTradeRequest {
		private final NewTradeOrderRequestDTO requestDTO;
		private final OrderResultListener listener;
		private final boolean isDmaMarket;

		NewTradeOrderRequest(NewTradeOrderRequestDTO requestDTO, boolean isDmaMarket, OrderResultListener l) {
			this.requestDTO = requestDTO;
			this.isDmaMarket = isDmaMarket;
			this.listener = l;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiTradeOrderResponseDTO response = null;
			try {
				response = methods.newTradeOrder(requestDTO, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				// An API failure becomes a response through handleError, so the listener below is
				// still called when the call fails. A new order passes 0 where the update request
				// passes its order id.
				response = handleError(e, 0);
			}

			// A cancelled request skips both the order refresh and the listener, even though the
			// server call above has already been made.
			if (isCancelled())
				return;

			// Active orders are re-requested before the listener is told, for failures as well as
			// successes.
			orderManager.requestOrders();
			updateOrderResponse(response, listener);
		}
	}

	private abstract class BaseRESTRequest extends BaseRequest {
		String category;
		String timer_name;

		protected abstract void requestBody() throws ApiException;

		/**
		 * Errors from a request cancelled while it was running are dropped rather than reported.
		 */
		protected void onError(ApiException e) {
			if (!isCancelled())
				handleException(e, this);
		}

		/**
		 * Nothing runs if the request was cancelled before it started. executed becomes true only
		 * when requestBody returns normally. An ApiException sets it false and goes to onError.
		 * Other exceptions pass through and leave executed as it was.
		 */
		@Override
		public void run() {
			if (isCancelled())
				return;
			try {
				// timing values are taken but not used
				System.nanoTime();
				requestBody();
				System.nanoTime();
				executed = true;
			} catch (ApiException e) {
				executed = false;
				onError(e);
			}
		}
	}

	/**
	 * Purpose:
	 * Update Trade Order queue request
	 */
	private class UpdateTradeOrderRequest extends BaseTradeRequest {
		private final OrderResultListener listener;
		private final UpdateTradeOrderRequestDTO order;
		private final boolean isDmaMarket;
		
		UpdateTradeOrderRequest(UpdateTradeOrderRequestDTO order, boolean isDmaMarket, OrderResultListener l) {
			this.listener = l;
			this.isDmaMarket = isDmaMarket;
			this.order = order;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiTradeOrderResponseDTO response = null;

			try {
				response = methods.UpdateTradeOrder(order, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				// As with new orders, a failure becomes a response, here tagged with the id of the
				// order being updated.
				response = handleError(e, order.getOrderId());
			}

			if (isCancelled())
				return;

			orderManager.requestOrders();
			updateOrderResponse(response, listener);
		}
	}

	/**
	 * Each bit set in lookups (1, 8, 2, 4) queues one lookup request
	 * for the culture of the application language.
	 */
	public void requestLookupsForCurrentLanguage(int lookups) {
		Locale locale = getApplicationLocale();
		// All lookups use the culture id matched to the language code of the application locale,
		// not the account's culture.
		Integer cultureId = Integer.valueOf(getCultureIdForLanguage(locale.getLanguage()));
		if ((lookups & 1) == 1) {
			requestProcessor.processRequest(new GetLookupsRequest(1, cultureId));
		}

		if ((lookups & 8) == 8) {
			requestProcessor.processRequest(new GetLookupsRequest(8, cultureId));
		}
		
		if ((lookups & 2) == 2) {
			requestProcessor.processRequest(new GetLookupsRequest(2, cultureId));
		}

		if ((lookups & 4) == 4) {
			requestProcessor.processRequest(new GetLookupsRequest(4, cultureId));
		}

	}
	
	/**
	 * Sends the timestamp and value straight through RetrofitManager rather than the request
	 * queue. The value is always labelled as milliseconds.
	 */
	public void sendAppPerformance(String methodName, String value) {
		RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
		String timestamp = Common.dateToJSONString(Calendar.getInstance().getTime());
		ApiStatisticsPerformanceDTO performanceDto = new ApiStatisticsPerformanceDTO(timestamp, methodName, value, "Milliseconds");
		ApiStatisticsPerformanceRequestDTO request = new ApiStatisticsPerformanceRequestDTO(performanceDto);
		retrofitManager.sendPerformance(request);
		
	}

	protected abstract void notifyClientAccountSwitched(final String tradingAccountId);

	protected abstract void notifyClientAccountSwitching(final String tradingAccountId);
	
	/**
	 * Trading account has changed, update any interested parties
	 */
	protected abstract void notifyTradingAccountSwitched(final int tradingAccountId);
		
    protected abstract void assignDefaultMarketTypeAndAccout(); 

    public abstract TradingApplication getApplication();

    protected abstract Locale getApplicationLocale();

    public abstract void loggedOut();

    /**
     * Shared by the new and update trade requests, which refresh active orders through it after
     * each call.
     */
    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

    private final OriginManager originManager = OriginManager.getInstance();

    /**
     * Screen manager records the user interface currently in view
     */
    private final LocalyticsScreenHelper screenHelper = LocalyticsScreenHelper.getInstance();

    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    /* Streaming related stuff */
    final StreamingController streamingController = new StreamingController();

    /**
     * Market information cache
     */
    public final MarketInformationCache marketInformationCache = new MarketInformationCache();

    /** True while banners list is loading */
    private Boolean bannersListLoading = false;

    /** Market information cache renew interval */
    int marketInfoCacheRenewInterval;

    /** Connection */
    ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();

    /** News screen auto-refresh period */
    int newsRefreshPeriod = 0;

    public abstract boolean isMultipleAccount();

    /** Contains Banners info */
    private ArrayList<ApiBannerDTO> banners;

    public abstract void updateClientBanners(ArrayList<ApiBannerDTO> banners);

    private boolean isSSOUser = false;


    private ChasingReturnStatus chasingReturnStatus = new ChasingReturnStatus();

    /**
     * The flag keeps a second load from being queued while one is pending. Only GetBannersRequest
     * clears it, when it finishes or finds itself cancelled.
     */
    public void requestBanners() {
        if (!bannersListLoading) {
            bannersListLoading = true;
            requestProcessor.processRequest(new GetBannersRequest());
        }
    }

    /**
     * Every banner with a matching id is removed. Once none are left, the shared static flag turns
     * off needShowBanners for all instances.
     */
    public void deleteBanner(int bannerId) {
        Iterator<ApiBannerDTO> iterator = banners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == bannerId) iterator.remove();
        }
        if(banners.size() == 0){
            platformBanners = false;
        }
    }

    private class AppPerformanceRequest extends BaseRESTRequest {
        private ApiStatisticsPerformanceRequestDTO requestDto;

        public AppPerformanceRequest(ApiStatisticsPerformanceRequestDTO dto) {
            super();
            this.requestDto = dto;
        }

        @Override
        protected void requestBody() throws ApiException {
            methods.postAppPerformance(requestDto, api);
        }

        /**
         * Overridden so a failed performance post never reaches handleException.
         */
        @Override
        protected void onError(ApiException e) {
            // errors are ignored
        }
    }

    /**
     * Request banners
     */
    private class GetBannersRequest extends BaseRESTRequest {

        @Override
        protected void requestBody() throws ApiException {
            final BannersResponseDTO response = methods.getClientBanners(userName, sessionId, "" + getClientAccountCultureId(), api);
            // The field takes the server list before the cancellation check, so a cancelled
            // request still replaces the cached banners.
            banners = new ArrayList<ApiBannerDTO>(Arrays.asList(response.getBanners()));
            if (isCancelled()) {
                bannersListLoading = false;
                return;
            }

            // Banners without a mobile link are dropped.
            Iterator<ApiBannerDTO> iterator = banners.iterator();
            while (iterator.hasNext()) {
                if (TextUtils.isEmpty(iterator.next().getMobileLink())) iterator.remove();
            }
            
            // The load is marked as done for this client account, so getBanners then serves the
            // cached list instead of asking the server again.
            Controller controller = Controller.getInstance();
            controller.getApplication().getSessionSettings()
                    .setBannerMessagesExecuted("" + controller.getClientAccountId());

            // The loading flag is cleared before the screen update, so requestBanners can queue
            // again from inside updateClientBanners.
            bannersListLoading = false;
            updateClientBanners(banners);
        }

    }
  
    /**
     * Loads from the server only on the first call for the current client account id. After that
     * the list from the last load is passed on.
     */
    public void getBanners() {
    	Controller controller = Controller.getInstance();
    	if(!controller.getApplication().getSessionSettings().isBannerMessagesExecuted("" + controller.getClientAccountId())){  
    		requestBanners();
    	}else{
    		updateClientBanners(banners);
    	}
    }

    /**
     * For data controllers 
     */
    private void setupRepos(String session) {
       RetrofitManager.INSTANCE.setup(session);
       setupSignalRepo(session);
       setupTradeRepo(session);
       setupClientPreferencesRepo(session);
    }

    private void setupChasingReturnsRepo(String session) {
        ChasingReturnsRepositoryImpl.Companion.getInstance().setupRepo(session, sessionId, userName);
    }

    private void setupSignalRepo(String session){
        SignalsRepositoryImpl.Companion.getInstance().setupRepo(session, sessionId, userName);
    }

    private void setupTradeRepo(String session){
        TradeRepositoryImpl.Companion.getInstance().setupRepo(session, sessionId, userName);
    }

    private void setupClientPreferencesRepo(String session){
        ClientPreferencesRepositoryImpl.Companion.getInstance().setupRepo(session, sessionId, userName);
    }

    public MarketInformationCache getCachedMarketInformation(){
        return marketInformationCache;
    }

    public ChasingReturnStatus getChasingReturnStatus() {
        return chasingReturnStatus;
    }
    
    protected abstract void versionInformationWasLoaded();

    protected abstract void updateLoginProgress(float progress);

    public abstract void updateOrder(ApiStopLimitOrderDTO order, OrdersListListener listener);

    public abstract void updateOrderResponse(ApiTradeOrderResponseDTO response, OrderResultListener listener);

    public abstract void updateDmaNewOrderResponse(ApiDmaNewTradeOrderResponseDTO response, DmaNewOrderResultListener listener);

    public abstract void updateDmaOrderResponse(ApiTradeDmaOrderResponseDTO response, DmaOrderResultListener listener);

    /**
     * On exception response from the REST server
     */
    public abstract void handleException(ApiException cause, byte requestId);
    
    public abstract void updateScreenAfterBreakLoginProcess();

    /** Current client key-value-pairs */
    private MessageTranslationsResponseDTO kvps;

    private String sessionId;

    // Demo account expiry data
    private int demoAccountExpiryDays;
    private String demoAccountExpiryTitle;
    private String demoAccountExpiryMessage;
    private String demoAccountExpiryButtonText;
    private String demoAccountExpiryButtonLater;
    private String demoAccountExpiryApply;

    private boolean showMargin;

    public boolean showMargin(){
        return true;
    }
    
    /**
     * A URL from the key-value pairs replaces the current one only when it is a valid URL and
     * differs from the one in the current connection. Null or invalid values leave the connection
     * unchanged.
     */
    private void checkConnectionsByKVP(){
    	if (URLUtil.isValidUrl(tradingURL) && !tradingURL.equals(connection.getTradingUrl()))
    		api.setBaseUrl(tradingURL);

    	if (URLUtil.isValidUrl(tradingDmaURL) && !tradingDmaURL.equals(connection.getTradingDmaUrl()))
    		dmaApi.setBaseUrl(tradingDmaURL);

    	// Streaming is reset once, even when both streamer URLs change. Caches are cleared before
    	// the new URLs are set, and streaming restarts only after both are in place.
    	if ((URLUtil.isValidUrl(streamerURL) && !streamerURL.equals(connection.getStreamingUrl()))
    			|| (URLUtil.isValidUrl(streamerDmaURL) && !streamerDmaURL.equals(connection.getStreamingDmaUrl()))) {

    		streamingController.clearCachesAfterStreamerUrlChanging();

    		if (URLUtil.isValidUrl(streamerURL) && !streamerURL.equals(connection.getStreamingUrl()))
    			streamingController.setStreamingUrl(streamerURL);

    		if (URLUtil.isValidUrl(streamerDmaURL) && !streamerDmaURL.equals(connection.getStreamingDmaUrl()))
    			streamingController.setStreamingDmaUrl(streamerDmaURL);

    		streamingController.restartStreaming();
    	}
    }

    /**
     * Associated orders allowed
     *
     * @return true if {@link #isNfaEnabledClient()} and not {@link #isDmaEnabledClient()}
     */
    public boolean isAssociatedOrdersAllowed() {
        return isNfaEnabledClient() && !isDmaEnabledClient();
    }

    private int userType;

    public abstract void updateCurrencyLookup(String jsonResponse);

    public int getUserType() {
        return userType;
    }

    public abstract void updateActiveOrdersList(ApiActiveOrderDTO[] orders, ActiveOrdersListListener listener);
    public abstract void updateActiveDmaOrdersList(ApiDmaOrderDTO[] orders, ActiveOrdersListListener listener);

    /**
     * Whether socket timeouts are used comes from the use_socket_timeout boolean resource.
     */
    JsonClient createJsonClient(TradingApplication application) {
        boolean useTimeouts = application.getResources().getBoolean(R.bool.use_socket_timeout);
        return new DefaultJsonClient(false, useTimeouts);
    }

    public abstract void updateSearchTagsScreen (BaseRequest request, ApiMarketTagDTO[] tags);

    public abstract void updateWatchlists(BaseRequest request, ApiClientAccountWatchlistDTO[] watchlists);

    public abstract void updateMarketListScreen(ApiMarketDTO[] markets, MarketsListListener listener);

    public abstract void updateNewsDetail(NewsDetailDTO detail, String id);

    public abstract void updateNewsList(NewsDTO[] news);

    public abstract void updateOrderHistListScreen(ApiStopLimitOrderHistoryDTO[] orders);

    public abstract void updateSimulateTradeResponse(ApiSimulateTradeOrderResponseDTO response, SimulateTradeResultListener listener);

    public abstract void updateHistoricalPrices(PriceBarDTO[] pricesMinutes, PriceBarDTO quote, int result, final PriceBarsInterval barsInterval, final String method, HistoricalPricesListener listener);
    public abstract void updateHistoricalPrices(List<HistoricalPriceValue> historicalPricesForQuery, HistoricalPricesListener listener);

    public abstract void updatePriceAlertsList(final AlertDTO[] alerts, AlertsListListener listener);
    public abstract void updatePriceAlert(Integer priceAlertId, AlertsListListener listener);
    public abstract void updatePriceAlert(final AlertDTO dto, AlertsListListener listener);
    public abstract void onDeleteAlert(boolean mode, AlertsListListener listener);

    public abstract void updateOrderList(ApiStopLimitOrderDTO[] orders, OrdersListListener listener);
    public abstract void updateTradeHistoryList(ApiTradeHistoryDTO[] infos);

    protected abstract void saveDefaultHedgeSettings(String clientAccountId);

    protected abstract void saveAlertsEmailSettings(String clientAccountId);
    public abstract void savePriceAlertsPushSettings(String clientAccountId);
    public abstract void saveSignalsTCSettings(String acceptTC);
    public abstract void saveOrderAlertsPushSettings(String clientAccountId);
    
    /**
     * Needs to implemented in the activity
     */
    public abstract void updateMarketInformation(final ApiMarketInformationDTO[] infos);

    /**
     * Needs to implemented in the activity
     */
    public abstract void updateLoginScreen();
    
	public abstract void updateReutersInsider(KalturaListItemResponseDTO[] items);
	
	public abstract void updateClientPreference(final String preferenceValue, UpdateDeleteClientPreferenceResponseDTO resp);

	public abstract void updateClientMessageSubmitResponce(ClientMessageSubmitResponseDTO resp);
	
	public abstract void updateOpenPosition(ApiTradeOrderDTO response, OpenPositionsListener listener);

	public abstract void updateOpenPositionListWidthAccount(String id, ApiTradeOrderDTO[] response, OpenPositionsListener listener);
	
	public abstract void updateOrderStatusReasonLookup(final String response);
	
	public abstract void updateQuoteStatusReasonLookup(final String response);
	
	public abstract void updateInstructionStatusReasonLookup(final String response);
	
	public String getOrigin(boolean append){
        return originManager.get(append);
    }

    public void setOrigin(String origin){
        originManager.set(origin);
    }

    public String getCurrentScreen(){
        return screenHelper.getCurrent();
    }

    public void setCurrentScreen(String screen) {
        screenHelper.setCurrent(screen);
    }

    public int getMarketRenewInterval() {
        return marketInfoCacheRenewInterval;
    }

    public int getNewsRefreshPeriod() {
        return newsRefreshPeriod;
    }

    public boolean isSSOUser() {
        return isSSOUser;
    }

    public void setSSOUser(boolean SSOUser) {
        isSSOUser = SSOUser;
    }

    public String getExplanatorySignalURL() {
    	return explanatorySignalURL;
    }

	public MessageTranslationsResponseDTO getKVPs() {
		return kvps;
	}

	/**
	 * Login and order-changing requests are never reused, so re-running a request cannot send a
	 * login or an order change twice. Any other request stops being reusable once it has run more
	 * than 10 times: a count of 10 passes and 11 does not. Null is never reusable.
	 */
	private static boolean isRequestReusable(BaseRequest request) {
		return request != null
				&& !(request instanceof LoginRequest)
				&& !(request instanceof DeleteOrderRequest)
				&& !(request instanceof NewTradeOrderRequest)
				&& !(request instanceof UpdateStopLimitOrderRequest)
				&& !(request instanceof UpdateTradeOrderRequest)
				&& !(request instanceof NewStopLimitOrderRequest)
				&& !(request.getExecutedCount() > 10);
	}

	/**
	 * Null and empty are ruled out first. Only then is the URL format checked.
	 */
	public boolean isExplanatorySignalURLValid() {
		return explanatorySignalURL != null && !explanatorySignalURL.isEmpty() && URLUtil.isValidUrl(explanatorySignalURL);
	}

    public void reloadOrders(){
        orderManager.requestOrders();
    }

    public ActivityThreadSwitcher getSwitcher() {
        return switcher;
    }

    public int getDemoAccountExpiryDays() {
        return demoAccountExpiryDays;
    }

    /**
     * Takes an Integer, so passing null throws a NullPointerException when it is unboxed into the
     * int field.
     */
    private void setDemoAccountExpiryDays(Integer demoAccountExpiryDays) {
        this.demoAccountExpiryDays = demoAccountExpiryDays;
    }

    public String getDemoAccountExpiryTitle() {
        return demoAccountExpiryTitle;
    }

    private void setDemoAccountExpiryTitle(String demoAccountExpiryTitle) {
        this.demoAccountExpiryTitle = demoAccountExpiryTitle;
    }

    public String getDemoAccountExpiryMessage() {
        return demoAccountExpiryMessage;
    }

    private void setDemoAccountExpiryMessage(String demoAccountExpiryMessage) {
        this.demoAccountExpiryMessage = demoAccountExpiryMessage;
    }

    public String getDemoAccountExpiryButtonText() {
        return demoAccountExpiryButtonText;
    }

    private void setDemoAccountExpiryButtonText(String demoAccountExpiryButtonText) {
        this.demoAccountExpiryButtonText = demoAccountExpiryButtonText;
    }

    public String getDemoAccountExpiryButtonLater() {
        return demoAccountExpiryButtonLater;
    }

    private void setDemoAccountExpiryButtonLater(String demoAccountExpiryButtonLater) {
        this.demoAccountExpiryButtonLater = demoAccountExpiryButtonLater;
    }

    public String getDemoAccountExpiryApply() {
        return demoAccountExpiryApply;
    }

    private void setDemoAccountExpiryApply(String demoAccountExpiryApply) {
        this.demoAccountExpiryApply = demoAccountExpiryApply;
    }

	/**
	 * True when there is no position for the market, or when its child list is null or empty. The
	 * trading account is picked from the market's settings type, and its id is passed as a string.
	 */
	public boolean amalgamatedChildListIsEmpty(ApiMarketInformationDTO market) {
		OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = getNfaPosition(
				market.getMarketId(),
                "" + getTradingAccount(market.getMarketSettingsTypeId()).getTradingAccountId());
		return amalgamatedDTO == null || amalgamatedDTO.getChildList() == null || amalgamatedDTO.getChildList().size() == 0;
	}

    /**
     * Banners show only when an account is loaded, the shared platform flag is on, and the user
     * type is not 1.
     */
    public boolean needShowBanners() {
        return currentClientAccount != null
                && platformBanners
                && userType != 1;
    }

}
