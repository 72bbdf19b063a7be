package com.garvatix.ifx.controller;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeRequestDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiVerify2FaRequestDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public abstract class CommonController {

	/**
	 * Uses the runtime subclass name, not CommonController.
	 */
	final String TAG = getClass().getSimpleName();

	private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

	private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

	JsonApi api, dmaApi;

	ServiceMethods methods;

	String userName = null, password = null;

	private String sessionId = null;

	// 0 - not authenticated, 2 - authenticated
	private int authState;

	final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

	public final MarketInformationCache marketInformationCache = new MarketInformationCache();

	private final Object watchlistLock = new Object();

	private abstract class BaseRESTRequest extends BaseRequest {
		protected void onError(ApiException tr) {
			// Errors that arrive after cancellation are dropped silently.
			if (!isCancelled()) {
				handleException(tr, this);
			}
		}

		@Override
		public void run() {
			// A request cancelled before it starts sends nothing and leaves executed unchanged.
			if (isCancelled()) {
				return;
			}
			try {
				System.nanoTime();
				requestBody();
				System.nanoTime();
				// executed is true only when requestBody returns without throwing.
				executed = true;
			} catch (ApiException tr) {
				executed = false;
				onError(tr);
			}
		}

		/**
		 * Make request.
		 * 
		 * @throws ApiException
		 */
		protected abstract void requestBody() throws ApiException;

		String category, timer_name;
	}

	private class ContinueLoginRequest extends LoginRequest {

		ContinueLoginRequest() {
			super(false);
		}

		@Override
		protected void requestBody() throws ApiException {
			userName = userName;
			password = password;

			increaseLoginProgress(0.4F);
			// If cancelled at this point, authState keeps its previous value and onLoggedIn is not
			// called.
			if (isCancelled()) {
				return;
			}
			// Set to authenticated before onLoggedIn, so code running from it already sees the
			// logged-in state.
			authState = 2;

			onLoggedIn();
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());

			// Performance analysis is on when the preference is set, defaulting to the debug flag,
			// or when getGAState() returns -1.
			AppAnalyzer.setEnable(sp.getBoolean("preference_analyze_performance",
					Common.isDebug(getApplication())) || getGAState() == -1);
		}
	}

	private class TwoFALoginRequest extends LoginRequest {
		final String _2FAVerificationCode;

		TwoFALoginRequest(String _2FAVerificationCode) {
			super(false);
			this._2FAVerificationCode = _2FAVerificationCode;
		}

		@Override
		protected ApiLogOnResponseDTO makeLogOn() throws ApiException {

			ApiVerify2FaRequestDTO dto = new ApiVerify2FaRequestDTO();
			dto.setCode(_2FAVerificationCode);
			dto.setToken(getApplication().getSessionSettings().get2FAToken());

			return methods.VerifyAuthCode(dto, api);
		}

		@Override
		protected void onError(ApiException tr0) {
			// Only these two codes end the 2FA attempt here. They reset the auth state, stop
			// authenticating and send a failed login event. 4002 is reported with (byte) 10 and
			// 4020 with (byte) 11. Any other code goes to the base handler.
			if (tr0.getErrorCode() == 4002
					|| tr0.getErrorCode() == 4020) {
				authState = 0;
				stopAuthenticating();
				TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(), false, null,
						null);
				if (!isCancelled()) {
					handleException(tr0, tr0.getErrorCode() == 4002 ? (byte) 10 : (byte) 11);
				}
				// The request is marked cancelled even when the error was already reported, so
				// later cancellation checks treat it as finished.
				setCancelled(true);
			} else {
				super.onError(tr0);
			}
		}

		@Override
		protected void onLoggedIn() throws ApiException {
			super.onLoggedIn();
			// The 2FA token and extra methods are cleared only after a successful login. The
			// 4002/4020 path leaves them set.
			getApplication().getSessionSettings().set2FAToken("");
			getApplication().getSessionSettings().setAdditional2FAMethods(null);
		}

	}

	private class RegisterGCMDeviceRequest extends BaseRESTRequest {
		RegisterGCMDeviceRequest() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			registerDevice();
		}
	}

	private class Send2FAVerificationCodeRequest extends BaseRESTRequest {
		private final String Token;
		private final int ContactId;


		Send2FAVerificationCodeRequest(String token, int contactId) {
			Token = token;
			ContactId = contactId;
		}

		@Override
		protected void requestBody() throws ApiException {
			Api2FACodeResponseDTO response;

			try {
				Api2FACodeRequestDTO requestDto = new Api2FACodeRequestDTO();
				requestDto.setToken(Token);
				requestDto.setContactId(ContactId);
				response = methods.Send2FAVerificationCode(requestDto, api);
				switcher.on2FAVerificationCodeSendSuccessful(response);
			} catch (ApiException tr0) {
				// 400 and 404 go to the UI as a send failure with that status. The exception is
				// caught here, so run() still sets executed to true.
				if (tr0.getHttpStatus() == 400 || tr0.getHttpStatus() == 404) {
					switcher.on2FAVerificationCodeSendFailed(tr0.getHttpStatus());
					Log.controller(TAG, "Sent auth code failure with status: " + tr0.getHttpStatus());
				} else {
					handleException(tr0, this);
				}
			}
		}

	}

	private class ChangePasswordRequest extends BaseRESTRequest {
		private final String oldPassword, newPassword;

		ChangePasswordRequest(String oldPassword, String newPassword) {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}

		@Override
		protected void requestBody() throws ApiException {
			try {
				ApiChangePasswordResponseDTO response = methods.ChangePassword(oldPassword, newPassword, userName,
						sessionId, api);
				switcher.onSuccessfulChangePassword(response);
			} catch (ApiException tr) {
				// Failures matched by changePasswordIsFailure go to the UI. Anything else goes to
				// the general handler, and in both cases executed ends up true.
				if (changePasswordIsFailure(tr)) {
					switcher.onFailureChangePassword(tr);
				} else {
					handleException(tr, this);
				}
			}
		}
	}

	private class DeleteSessionRequest extends BaseRESTRequest {
		DeleteSessionRequest() {
			super();
			category = "CATEGORY_APPLICATION";
			timer_name = "logoff_process_timer";
		}

		@Override
		protected void requestBody() throws ApiException {
			try {
				getApplication().getSessionSettings().reset();

				methods.DeleteSession(userName, sessionId, api);
			} finally {
				api.clearConstantParams();

				sessionId = null;

				getApplication().getSessionSettings().setSessionFromWeb(null);

				authState = 0;
				releaseNetwork();

				loggedOut();
			}
		}
	}

	/**
	 * Delete alert.
	 */
	private class DeleteAlertRequest extends BaseRESTRequest {
		private final int alertId;

		private final AlertsListListener listener;

		DeleteAlertRequest(int alertId, AlertsListListener l) {
			this.alertId = alertId;
			listener = l;
		}

		@Override
		protected void requestBody() throws ApiException {
			Boolean ok = methods.deleteAlertRequest(alertId, api);
			// The alert is deleted on the server even if the request was cancelled meanwhile; only
			// the local update is skipped.
			if (isCancelled()) {
				return;
			}
			onDeleteAlert(ok, listener);
		}
	}

	/**
	 * Update alert.
	 */
	private class UpdateAlertRequest extends BaseRESTRequest {
		private final AlertsListListener listener;
		private final SaveAlertRequestDTO requestDTO;

		UpdateAlertRequest(SaveAlertRequestDTO requestDTO, AlertsListListener l) {
			listener = l;
			this.requestDTO = requestDTO;
		}

		@Override
		protected void requestBody() throws ApiException {
			Integer alertId = methods.updateAlertRequest(requestDTO, api);
			if (isCancelled()) {
				return;
			}
			updatePriceAlert(alertId, listener);
		}
	}

	/**
	 * New alert.
	 */
	private class NewAlertRequest extends BaseRESTRequest {
		private final AlertsListListener listener;
		private final SaveAlertRequestDTO requestDTO;

		NewAlertRequest(SaveAlertRequestDTO requestDTO, AlertsListListener l) {
			listener = l;
			this.requestDTO = requestDTO;
		}

		@Override
		protected void requestBody() throws ApiException {
			Integer alertId = methods.newAlertRequest(requestDTO, api);
			if (isCancelled()) {
				return;
			}
			updatePriceAlert(alertId, listener);
		}
	}

	/**
	 * List alerts.
	 */
	private class ListAlertsRequest extends BaseRESTRequest {

		private ListAlertsRequest() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			PriceAlertResponseDTO res = methods.ListAlerts(api);
			if (isCancelled()) {
				return;
			}
			AlertDTO[] alerts = res.getPriceAlerts();

			priceAlertsManager.updateAlerts(alerts);
		}
	};

	/**
	 * List Active orders.
	 */
	private class ListActiveOrdersRequest extends BaseRESTRequest {
		private final ActiveOrdersListListener listener;

		private final String accountId;

		ListActiveOrdersRequest(ActiveOrdersListListener l, String tradingAccountId) {
			super();
			listener = l;
			accountId = tradingAccountId;
		}

		@Override
		protected void requestBody() throws ApiException {
			ListActiveOrdersResponseDTO res = methods.ListActiveOrders(accountId, api);
			if (isCancelled()) {
				return;
			}
			ApiActiveOrderDTO[] orders = res.getActiveOrders();
			updateActiveOrdersList(orders, listener);
		}
	};

	/**
	 * List Active DMA orders.
	 */
	private class ListActiveDmaOrdersRequest extends BaseRESTRequest {
		private final ActiveOrdersListListener listener;

		private final String accountId;

		ListActiveDmaOrdersRequest(ActiveOrdersListListener l, String tradingAccountId) {
			super();
			listener = l;
			accountId = tradingAccountId;
		}

		@Override
		protected void requestBody() throws ApiException {
			ListActiveDmaOrdersResponseDTO res = methods.listActiveDmaOrders(accountId, dmaApi);
			if (isCancelled()) {
				return;
			}
			ApiDmaOrderDTO[] orders = res.getExecutionReports();
			updateActiveDmaOrdersList(orders, listener);
		}
	};

	private abstract class BaseTradeRequest extends BaseRESTRequest {
		private BaseTradeRequest() {
			super();
		}

		protected ApiTradeOrderResponseDTO handleError(ApiException tr, int orderId) throws ApiException {
			// Only I/O failures become a synthetic network-error response for this order. Any
			// other ApiException is rethrown to run(), which passes it to onError and leaves
			// executed false.
			if (tr.getCause() instanceof IOException) {
				return Common.generateNetworkErrorResponse(orderId);
			} else {
				throw tr;
			}
		}
	}

	private class DeleteOrderRequest extends BaseTradeRequest {

		private final int orderId;

		private final String tradingAccountId;

		private final OrderResultListener listener;

		private final boolean isDmaMarket;

		DeleteOrderRequest(int orderId, String tradingAccountId, boolean isDmaMarket, OrderResultListener l) {
			super();
			this.orderId = orderId;
			this.tradingAccountId = tradingAccountId;
			this.isDmaMarket = isDmaMarket;
			listener = l;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiTradeOrderResponseDTO res = null;
			try {
				res = methods.CancelOrder(orderId, tradingAccountId, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				res = handleError(e, orderId);
			}
			// The server call has already completed when this is checked. A cancelled request only
			// skips the order refresh and the listener callback.
			if (isCancelled()) {
				return;
			}
			// An order refresh is triggered before the listener hears the result.
			orderManager.requestOrders();
			updateOrderResponse(res, listener);
		}
	}

	private class DeleteDmaOrderRequest extends BaseTradeRequest {
		private final String dmaOrderId;

		private final int marketId;

		private final int tradingAccountId;

		private final DmaOrderResultListener listener;

		DeleteDmaOrderRequest(String dmaOrderId, int marketId, int tradingAccountId, DmaOrderResultListener l) {
			super();
			this.dmaOrderId = dmaOrderId;
			this.marketId = marketId;
			this.tradingAccountId = tradingAccountId;
			listener = l;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiTradeDmaOrderResponseDTO res = null;
			try {
				res = methods.cancelDmaOrder(dmaOrderId, marketId, tradingAccountId, dmaApi);
			} catch (ApiException e) {
				res = new ApiTradeDmaOrderResponseDTO();
				res.setCancelSuccess(false);
				res.setCancelRejectReasonText(e.getErrorMessage());
			}
			if (isCancelled()) {
				return;
			}
			orderManager.requestOrders();
			updateDmaOrderResponse(res, listener);
		}
	}

	private class UpdateTradeOrderRequest extends BaseTradeRequest {
		private final UpdateTradeOrderRequestDTO order;

		private final OrderResultListener listener;

		private final boolean isDmaMarket;

		UpdateTradeOrderRequest(UpdateTradeOrderRequestDTO order, boolean isDmaMarket, OrderResultListener l) {
			super();
			listener = l;
			this.isDmaMarket = isDmaMarket;
			this.order = order;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiTradeOrderResponseDTO res = null;
			try {
				res = methods.UpdateTradeOrder(order, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				res = handleError(e, order.getOrderId());
			}
			if (isCancelled()) {
				return;
			}
			orderManager.requestOrders();
			updateOrderResponse(res, listener);
		}
	}

	public class WatchlistsRequest extends BaseRESTRequest {

		final boolean IncludeMarketInformation;

		WatchlistsRequest(boolean includeMarketInformation) {
			super();
			IncludeMarketInformation = includeMarketInformation;
		}

		@Override
		protected void requestBody() throws ApiException {
			ListWatchlistResponseDTO res;
			// Only the server call is serialized, so concurrent watchlist requests never overlap
			// in GetWatchlists. Filtering, sorting and caching run outside the lock.
			synchronized (watchlistLock) {
				res = methods.GetWatchlists(IncludeMarketInformation, api);
			}
			if (isCancelled()) {
				return;
			}
			ApiClientAccountWatchlistDTO[] dtos = res.getClientAccountWatchlists();
			dtos = filterWatchlists(dtos);
			sortWatchlists(dtos);
			// A response without watchlists leaves dtos null. The cache and Localytics are then
			// skipped, but updateWatchlists still runs with null.
			if(null != dtos) {
				for (ApiClientAccountWatchlistDTO apiClientAccountWatchlistDTO : dtos) {
					saveMarketInformationCache(apiClientAccountWatchlistDTO.getItems());
				}

				// cache the names of the markets we're interested in
				LocalyticsUtils.setWatchlistMarkets(dtos);
			}

			updateWatchlists(this, dtos);
		}

		private void saveMarketInformationCache(ApiClientAccountWatchlistItemDTO[] items) {
			if(items != null){
				// The current account id is read once per item array and tags every cached entry
				// from it.
				final String accountId = getApplication().getSessionSettings().getCurrentAccountId();
				for (ApiClientAccountWatchlistItemDTO wlItemDTO : items) {
					if(wlItemDTO.getMarketInformation() != null){
						marketInformationCache.putMarketInformation(wlItemDTO.getMarketInformation(), accountId);
					}
				}
			}
		}

		private ApiClientAccountWatchlistDTO[] filterWatchlists(ApiClientAccountWatchlistDTO[] dtos) {
			CharSequence[] ignoreWL = Common.getIgnoredWatchlists(getApplication());
			// The array is rebuilt only when there is an ignore list and at least one watchlist.
			// For example, three watchlists with one ignored description give an array of two.
			// Otherwise the input is returned unchanged, including null.
			if (ignoreWL != null && dtos != null && dtos.length > 0) {
				List<ApiClientAccountWatchlistDTO> filtered = new ArrayList<ApiClientAccountWatchlistDTO>(dtos.length);
				for (ApiClientAccountWatchlistDTO d : dtos) {
					if (!Common.containsInStrings(ignoreWL, d.getWatchlistDescription(), true)) {
						filtered.add(d);
					}
				}
				dtos = new ApiClientAccountWatchlistDTO[filtered.size()];
				filtered.toArray(dtos);
			}
			return dtos;
		}

		private void sortWatchlists(ApiClientAccountWatchlistDTO[] dtos) {
			if (dtos == null) {
				return;
			}
			// Sort key is display order, then description ignoring case, then id descending. For
			// example, two lists with equal display order named "fx" and "Bonds" sort as Bonds,
			// fx.
			Arrays.sort(dtos, new Comparator<ApiClientAccountWatchlistDTO>() {
				public int compare(ApiClientAccountWatchlistDTO object1, ApiClientAccountWatchlistDTO object2) {
					int r = Common.compare(object1.getDisplayOrder(), object2.getDisplayOrder());
					if (r != 0) {
						return r;
					}
					return compareByName(object1, object2);
				}

				private int compareByName(ApiClientAccountWatchlistDTO object1, ApiClientAccountWatchlistDTO object2) {
					// A null description on either side skips the name step and goes straight to
					// the id comparison.
					if (object1.getWatchlistDescription() != null && object2.getWatchlistDescription() != null) {
						int r = object1.getWatchlistDescription().compareToIgnoreCase(object2.getWatchlistDescription());
						if (r != 0) {
							return r;
						}
						return compareById(object1, object2);
					}
					return compareById(object1, object2);
				}

				private int compareById(ApiClientAccountWatchlistDTO object1, ApiClientAccountWatchlistDTO object2) {
					if(object1.getWatchlistId() != null && object2.getWatchlistId() != null) {
						// Arguments are swapped, so equal names sort by watchlist id descending.
						// If either id is null the pair counts as equal and keeps no defined
						// order.
						return object2.getWatchlistId().compareTo(object1.getWatchlistId());
					} else {
						return 0;
					}
				}
			});
		}
	}

}
