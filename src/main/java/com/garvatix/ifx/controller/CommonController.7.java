package com.garvatix.ifx.controller;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.DmaNewOrderRequestDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.util.Common;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CommonController {

	/**
	 * This uses the runtime class, so log lines carry the concrete subclass name.
	 */
	final String TAG = this.getClass().getSimpleName();

	/**
	 * These static maps are shared by every controller instance and keyed by culture id. Hashtable
	 * synchronizes each call, so request threads can write while others read.
	 */
	private static final Hashtable<Integer, ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();
	private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();
	private static final Hashtable<Integer, ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer, ApiLookupResponseDTO>();
	private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

	final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

	final StreamingController streamingController = new StreamingController();

	JsonApi api;
	JsonApi dmaApi;
	ServiceMethods methods;
	String appKey;
	String appVersion;
	String userName;
	private String personalLogOnName;
	private String personalEmail;
	final private ActiveOrdersManager orderManager = new ActiveOrdersManager();
	public final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

	/**
	 * Copy-on-write lets readers iterate while a request thread clears and refills the list.
	 * Readers can observe the empty list between clear and addAll.
	 */
	private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();

	private class GetKnockoutMinDistanceRequest extends BaseRESTRequest {
		private KnockoutMinDistanceListener listener;
		private int marketId;

		GetKnockoutMinDistanceRequest(int marketId, KnockoutMinDistanceListener listener) {
			super();
			this.marketId = marketId;
			this.listener = listener;
		}
		@Override
		protected void requestBody() throws ApiException {

			KnockoutMinDistanceResponseDTO RpriceBars = null;
			try {
				RpriceBars =
						methods.GetKnockoutMinDistance(api, marketId);
			} catch (ApiException e) {
				onError(e);
				return;
			}

			// Cancellation is checked after the network call so a cancelled request delivers
			// nothing to its listener.
			if(isCancelled()) return;

			if(listener != null){
				listener.updateKnockoutMinDistance(RpriceBars);
			} 

		}

	}

	/** Base class for API request that have common boilerplate such as exception handling.
	 *
	 */
	private abstract class BaseRESTRequest extends BaseRequest{
		String category, timer_name;

		/**
		 * Override this to handle errors that occur in requestBody().
		 * @param error Occured error
		 */
		protected void onError(ApiException error) {
			// Errors are reported only while the request is not cancelled.
			if (!isCancelled())
				handleException(error, this);
		}

		@Override
		public void run() {
			// A request cancelled before it starts does nothing and leaves executed unchanged.
			if(isCancelled()) return;

			try{
				System.nanoTime();
				requestBody();
				System.nanoTime();
				// This is set to true whenever requestBody returns normally. That includes bodies
				// that catch their own ApiException, call onError and return, and bodies that
				// return early on cancellation.
				executed =  true;
			} catch (ApiException e) {
				executed =  false;
				onError(e);
			}
		}

		protected abstract void requestBody() throws ApiException;
	}

	private class GetVersionInformationRequest extends BaseRESTRequest {

		@Override
		protected void requestBody() throws ApiException {

			// Version information is loaded before the loaded notification is sent, so the
			// notification follows the load.
			loadVersionInformation();

			versionInformationWasLoaded();

		}

	}

	private class GetPriceBarsRequest extends BaseRESTRequest {
		final private int marketId;
		private final PriceBarsInterval interval;
		private final HistoricalPricesListener listener;
		private final String priceBars;
		private final String priceType;

		GetPriceBarsRequest(int marketId, PriceBarsInterval interval, String priceBars, String priceType, HistoricalPricesListener listener) {
			super();
			this.marketId = marketId;
			this.interval = interval;
			this.priceBars = priceBars;
			this.priceType = priceType;
			this.listener = listener;
			this.setPriority(1);
		}

		@Override
		protected void requestBody() throws ApiException {

			GetPriceBarResponseDTO RpriceBars =
					methods.GetPriceBars("" + marketId, interval.getPriceIntervalString(), interval.getPriceSpan(), priceBars, priceType, api);

			if(isCancelled()) return;

			// The cache is filled before listeners are notified, so a listener that reads the
			// cache on notification sees these bars.
			historicalPriceCache.put(marketId, interval, RpriceBars.getPriceBars(), RpriceBars.getPartialPriceBar(), priceType, priceBars);

			updateHistoricalPrices(RpriceBars.getPriceBars(), RpriceBars.getPartialPriceBar(), marketId, interval, priceType, listener);
		}

	}

	private class GetClientMessagesRequest extends BaseRESTRequest {
		@Override
		protected void requestBody() throws ApiException {
			if (getClientAccountId() > 0){
				// The list is cleared before the fetch, so if the call throws, the list stays
				// empty.
				clientMessages.clear();
				ClientMessagesResponseDTO clientCommunicationMessages = methods.getClientCommunicationMessages("" + getClientAccountCultureId(),
						api);

				if(clientCommunicationMessages != null && clientCommunicationMessages.getClientMessages() != null){
					clientMessages.addAll(Arrays.asList(clientCommunicationMessages.getClientMessages()));
				}
				switcher.updateClientMessages(clientCommunicationMessages);
			} else {
				clientMessages.clear();
				switcher.updateClientMessages(new ClientMessagesResponseDTO());
			}
		}
	}

	private class GetLookupsRequest extends BaseRESTRequest {

		private final int type;
		private final int cultureId;

		GetLookupsRequest(int _type, int _cultureId) {
			super();
			type = _type;
			cultureId = _cultureId;
		}

		// type is a bit mask: 1 order status, 2 instruction status, 4 quote status, 8 currency
		@Override
		protected void requestBody() throws ApiException {
			ApiLookupResponseDTO lookup;

			String cultureID = "" + cultureId;

			// type is a bit mask, for example 9 = 1 | 8 fetches order-status and currency lookups,
			// and 15 fetches all four. Currency (8) is fetched before quote status (4).
			if ((type & 1) == 1){
				lookup = methods.lookupRequest(getApplication().getApplicationContext(), "OrderStatusReason",
						cultureID, api);
				// The lookup is cached before the cancellation check, so a cancelled request still
				// fills the map and only the update callback is skipped.
				lookupOrderStatusReasonMap.put(cultureId, lookup);

				if(isCancelled()) return;
				updateOrderStatusReasonLookup(cultureID);
			}

			if(isCancelled()) return;

			if ((type & 2) == 2){
				lookup = methods.lookupRequest(getApplication().getApplicationContext(), "InstructionStatusReason",
						cultureID, api);
				lookupInstructionStatusReasonMap.put(cultureId, lookup);

				if(isCancelled()) return;
				updateInstructionStatusReasonLookup(cultureID);
			}

			if(isCancelled()) return;

			if ((type & 8) == 8){
				lookup = methods.lookupRequest(getApplication().getApplicationContext(), "Currency",
						cultureID, api);
				lookupCurrencyMap.put(cultureId, lookup);

				if(isCancelled()) return;
				updateCurrencyLookup(cultureID);
			}

			if(isCancelled()) return;

			if ((type & 4) == 4){
				lookup = methods.lookupRequest(getApplication().getApplicationContext(), "QuoteStatusReason",
						cultureID, api);
				lookupQuoteStatusReasonMap.put(cultureId, lookup);

				if(isCancelled()) return;
				updateQuoteStatusReasonLookup(cultureID);
			}
		}
	}

	private class SimulateTradeRequest extends BaseRESTRequest {
		private final NewTradeOrderRequestDTO requestDTO;
		private final SimulateTradeResultListener listener;

		SimulateTradeRequest(NewTradeOrderRequestDTO _requestDTO, SimulateTradeResultListener _listener) {
			super();
			listener = _listener;
			requestDTO = _requestDTO;
		}

		@Override
		protected void requestBody() throws ApiException {

			ApiSimulateTradeOrderResponseDTO res = methods.simulateTrade(requestDTO, api);
			if(isCancelled()) return;
			updateSimulateTradeResponse(res, listener);

		}
	}

	private class UpdateStopLimitOrderRequest extends BaseTradeRequest {
		private final NewStopLimitOrderRequestDTO requestDTO;
		private final OrderResultListener listener;
		private final boolean isDmaMarket;

		UpdateStopLimitOrderRequest(NewStopLimitOrderRequestDTO _requestDTO, boolean isDmaMarket, OrderResultListener _listener) {
			super();
			listener = _listener;
			requestDTO = _requestDTO;
			this.isDmaMarket = isDmaMarket;
		}

		@Override
		protected void requestBody() throws ApiException {

			ApiTradeOrderResponseDTO res;
			try {
				// DMA markets are sent through dmaApi, all others through api.
				res = methods.UpdateStopLimitOrderRequest(requestDTO, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				res = handleError(e, requestDTO.getOrderId());
			}
			if(isCancelled()) return;
			// Active orders are refreshed after a network-error response as well, not only after a
			// server reply.
			orderManager.requestOrders();
			updateOrderResponse(res, listener);
		}
	}

	private class NewStopLimitOrderRequest extends BaseTradeRequest {
		private final NewStopLimitOrderRequestDTO requestDTO;
		private final OrderResultListener listener;
		private final boolean isDmaMarket;

		NewStopLimitOrderRequest(NewStopLimitOrderRequestDTO _requestDTO, boolean isDmaMarket, OrderResultListener _listener) {
			super();
			listener = _listener;
			requestDTO = _requestDTO;
			this.isDmaMarket = isDmaMarket;
		}

		@Override
		protected void requestBody() throws ApiException {

			ApiTradeOrderResponseDTO res;
			try {
				res = methods.newStopLimitOrderRequest(requestDTO, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				res = handleError(e, requestDTO.getOrderId());
			}
			if(isCancelled()) return;
			orderManager.requestOrders();
			updateOrderResponse(res, listener);
		}
	}


	private class NewTradeOrderRequest extends BaseTradeRequest {
		private final NewTradeOrderRequestDTO requestDTO;
		private final OrderResultListener listener;
		private final boolean isDmaMarket;

		NewTradeOrderRequest(NewTradeOrderRequestDTO _requestDTO, boolean isDmaMarket, OrderResultListener _listener) {
			super();
			listener = _listener;
			requestDTO = _requestDTO;
			this.isDmaMarket = isDmaMarket;
		}

		@Override
		protected void requestBody() throws ApiException {

			ApiTradeOrderResponseDTO res;
			try {
				res = methods.newTradeOrder(requestDTO, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				// A new trade has no order id yet, so 0 is passed for the synthesized error
				// response.
				res = handleError(e, 0);
			}
			if(isCancelled()) return;
			orderManager.requestOrders();
			updateOrderResponse(res, listener);

		}
	}

	private class DmaNewOrderRequest extends BaseRESTRequest {
		private final DmaNewOrderRequestDTO requestDTO;
		private final DmaNewOrderResultListener listener;

		DmaNewOrderRequest(DmaNewOrderRequestDTO _requestDTO, DmaNewOrderResultListener _listener) {
			super();
			listener = _listener;
			requestDTO = _requestDTO;
		}

		@Override
		protected void requestBody() throws ApiException {

			ApiDmaNewTradeOrderResponseDTO res;
			try {
				res = methods.dmaNewTradeOrder(requestDTO, dmaApi);
			} catch (ApiException e) {
				// Every ApiException, not only network failures, becomes a response with the false
				// flag. This request therefore never reaches onError, and the listener always gets
				// a result.
				res = new ApiDmaNewTradeOrderResponseDTO(null, false, 0, "");
			}
			if(isCancelled()) return;
			orderManager.requestOrders();
			updateDmaNewOrderResponse(res, listener);

		}
	}

	private abstract class BaseTradeRequest extends BaseRESTRequest{
		/**
		 * Only failures caused by an IOException become a synthesized network-error response for
		 * the given order id. Any other ApiException is rethrown to run(), which routes it to
		 * onError and skips the listener.
		 */
		protected ApiTradeOrderResponseDTO handleError(ApiException e, int orderId) throws ApiException {
			if(e.getCause() instanceof IOException){
				return Common.generateNetworkErrorResponse(orderId);
			}
			else throw e;
		}
	}

	private class SaveClientPreferenceRequest extends BaseRESTRequest {
		private final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO;

		SaveClientPreferenceRequest(SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
			super();
			this.saveClientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
		}

		@Override
		protected void requestBody() throws ApiException {

			UpdateDeleteClientPreferenceResponseDTO res = methods.SaveClientPreference(saveClientPreferenceRequestDTO, api);
			if (isCancelled()) return;
			// The preference key comes from the request, not from the server response.
			updateClientPreference(saveClientPreferenceRequestDTO.getClientPreference().getKey(), res);

		}
	}

	private class DeleteClientPreferenceRequest extends BaseRESTRequest {
		private final ClientPreferenceRequestDTO clientPreferenceRequestDTO;

		DeleteClientPreferenceRequest(ClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
			super();
			this.clientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
		}

		@Override
		protected void requestBody() throws ApiException {

			UpdateDeleteClientPreferenceResponseDTO res = methods.DeleteClientPreference(clientPreferenceRequestDTO, api);
			if (isCancelled()) return;
			updateClientPreference(clientPreferenceRequestDTO.getKey(), res);

		}
	}

	private class SendFeedbackRequest extends BaseRESTRequest {
		private final String type ;
		private final String message;
		private final DirectPostResultListener listener;

		SendFeedbackRequest(String type, String message, DirectPostResultListener listener) {
			this.type = type ;
			this.message= message;
			this.listener = listener;
		}

		@Override
		protected void requestBody() throws ApiException {
			try {
				// Both success and failure are posted to the listener's handler. This request
				// bypasses onError and never checks cancellation. With a null listener the outcome
				// is discarded.
				final String result = methods.sendFeedback(appKey, appVersion, userName, personalLogOnName, personalEmail, type ,message, api);
				if (listener != null) {
					listener.getHandler().post(new Runnable() {

						public void run() {
							listener.RequestCompleted(result);
						}
					});
				}
			} catch (final ApiException e) {
				if (listener != null) {

					listener.getHandler().post(new Runnable() {

						public void run() {
							listener.onError(e);
						}
					});
				}
			}
		}
	}

	private class SendClientMessageSubmitRequest extends BaseRESTRequest {
		private final int messageId;
		private final String otherResponce;

		SendClientMessageSubmitRequest(int messageId, String otherResponce) {
			this.messageId = messageId;
			this.otherResponce = otherResponce;
		}

		@Override
		protected void requestBody() throws ApiException {
			ClientMessageSubmitResponseDTO sendMessageResponce = methods.sendMessageResponse(messageId, otherResponce, api);
			// The message id is copied from the request onto the response before the cancellation
			// check.
			sendMessageResponce.setClientCommunicationId(messageId);
			if(isCancelled()) return;
			updateClientMessageSubmitResponce(sendMessageResponce);
		}
	}

	private class GetClientMarginRequest extends BaseRESTRequest {

		@Override
		protected void requestBody() throws ApiException {

			ApiClientAccountMarginResponseDTO accountMarginResponseDTO = null;
			try {
				accountMarginResponseDTO = methods.GetClientAccountMargin(api);
			} catch (ApiException e) {
				onError(e);
				return;
			}

			if(isCancelled()) return;

			streamingController.updateClientAccountMargin(accountMarginResponseDTO);

		}
	}

	public class UpdateInfo{
		/**
		 * These defaults of "-1" remain when dto is null.
		 */
		String minRequiredVersion = String.valueOf(-1);
		String latestVersion = String.valueOf(-1);
		String updatePageLink = null;
		String updateAppLink = null;
		boolean isCheckUpdate = false;

		private String serverPageLink;

		private String serverMinimalVersion;

		private String serverLatestVersion;

		public UpdateInfo(GetVersionInformationResponseDTO dto) {
			
			if(dto == null) return;
			
			this.serverPageLink = dto.getUpgradeUrl();
			this.serverMinimalVersion = dto.getMinimumRequiredVersion();
			this.serverLatestVersion = dto.getLatestVersion();

			// Debuggable builds compare against versions stored in the default preferences, each
			// defaulting to "1", instead of the server values.
			boolean isDebug = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

			TypedArray a = getApplication().obtainStyledAttributes(
					getApplication().getThemeId(), R.styleable.updateInfo);
			// A TypedArray must be recycled after use. The flag defaults to false when the theme
			// does not set it.
			isCheckUpdate = a.getBoolean(1, false);
			a.recycle();

			// debuggable builds take the versions from the preferences instead of the server
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
			String sp_mv, sp_lv;
			sp_mv = sp.getString("key_minimal_version", "1");
			sp_lv = sp.getString("key_latest_version", "1");
			
			minRequiredVersion = isDebug ? sp_mv 
					: dto.getMinimumRequiredVersion();
			latestVersion = isDebug ? sp_lv 
					: dto.getLatestVersion();

			// Without a server upgrade URL, the link is the page_link resource with the package
			// name appended.
			updatePageLink = dto.getUpgradeUrl() != null ? dto.getUpgradeUrl() : (getApplication().getString(R.string.page_link) + getApplication().getPackageName());
			updateAppLink = getApplication().getString(R.string.app_link) + getApplication().getPackageName();

		}
		public boolean isUpdated(){
			String curr = getCurrentVersion();
			int cv = 0;
			int nv = 0;
			try {
				cv = Integer.valueOf( getCurrentVersion());
				nv = Integer.valueOf( latestVersion);
			} catch (NumberFormatException e) {
				Log.controller(TAG, String.format("Can't parse version info: current ver = {%s}; latest ver = {%s}", curr, latestVersion));
			} 
			// A parse failure leaves cv and nv at 0 or at whatever parsed before the failure, and
			// both cases return true, so unreadable version data counts as up to date. Example:
			// versionName "2.4.117" gives "117"; with latestVersion "120", 117 < 120 returns
			// false.
			return cv < nv ? false : true;
		}
		public boolean canOperate(){
			String curr = getCurrentVersion();
			int cv = 0;
			int mrv = 0;
			try {
				cv = Integer.valueOf(getCurrentVersion());
				mrv = Integer.valueOf( minRequiredVersion);
			} catch (NumberFormatException e) {
				Log.controller(TAG, String.format("Can't parse version info: current ver = {%s}; minRequired ver = {%s}", curr, minRequiredVersion));
			}
			// A parse failure lets the app operate, as in isUpdated. If dto was null,
			// minRequiredVersion stays "-1", so any current version of 0 or more passes.
			return cv < mrv ? false : true;
		}

		public boolean isCheckUpdate() {
			return isCheckUpdate;
		}
		public String getCurrentVersion() {
			String[] v = getCurrentVersionString().split("\\.");
			// Only the last dot-separated segment is compared, so "3.0.50" and "2.9.50" both yield
			// "50". An empty versionName yields "", which the callers fail to parse.
			return v[v.length-1];
		}

		public String getCurrentVersionString() {	
			String packageName = getApplication().getPackageName();
			PackageInfo pInfo = null;
			try {
				pInfo = getApplication().getPackageManager().getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// An unknown package yields "", which the version checks treat as unparsable.
			return pInfo != null ?  pInfo.versionName : "";
		}
		public String getPageLink() {
			return updatePageLink;
		}

		/**
		 * With isDebugValue true, this returns the link actually used, including the fallback.
		 * Otherwise it returns the raw server value, which may be null.
		 */
		public String getServerPageLink(boolean isDebugValue) {
			return isDebugValue ? updatePageLink : serverPageLink;
		}

		/**
		 * With isDebugValue true, this returns the effective value, which comes from preferences
		 * on debuggable builds. Otherwise it returns the raw server value.
		 */
		public String getServerMinimalVersion(boolean isDebugValue) {
			return isDebugValue ? minRequiredVersion : serverMinimalVersion;
		}

		public String getServerLatestVersion(boolean isDebugValue) {
			return isDebugValue ? latestVersion : serverLatestVersion;
		}

	}

	private UpdateInfo updateInfo;

}
