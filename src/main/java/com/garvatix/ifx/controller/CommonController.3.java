package com.garvatix.ifx.controller;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.CalendarTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeSerializationAdapter;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.gcm.GCMResponseDTO;
import com.garvatix.ifx.gcm.RegisterDeviceRequestDTO;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.widget.WidgetController;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.localytics.androidx.Localytics;
import java.util.Calendar;
import java.util.Date;

public abstract class CommonController
	{
		/**
		 * Uses the runtime subclass name, not CommonController.
		 */
		final String TAG = getClass().getSimpleName();

		/**
		 * Static, so the value is shared by every controller instance.
		 */
		private static boolean isNfaCloseTargetEnabled = false;

		/**
		 * Static, so the value is shared by every controller instance.
		 */
		private static int koMarginSimulationMode;

		String userName;

		private String sessionId;

		JsonApi api;

		private int authState;

		private ApiTradingAccountDTO currentTradingAccount;

		private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

		private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

		QueueProcessor requestProcessor;

		final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

		private class DeleteSessionRequest extends BaseRESTRequest
			{
				DeleteSessionRequest()
					{
						category = "CATEGORY_APPLICATION";
						timer_name = "logoff_process_timer";
					}

				@Override
				protected void requestBody() throws ApiException
					{
						try
							{
								// Session settings are reset before the remote call, so they are
								// cleared even if that call fails.
								getApplication().getSessionSettings().reset();
								methods.DeleteSession(userName, sessionId, api);
							}
						finally
							{
								// Runs whether or not the remote delete succeeded, so the local
								// session, auth state and network are always torn down and
								// loggedOut() always fires, even when DeleteSession throws.
								api.clearConstantParams();
								sessionId = null;
								getApplication().getSessionSettings().setSessionFromWeb(null);
								authState = 0;
								releaseNetwork();
								loggedOut();
							}
					}
			}

		private class ContinueLoginRequest extends LoginRequest
			{
				ContinueLoginRequest()
					{
						// Passes false as the prelogin flag.
						super(false);
					}

				@Override
				protected void requestBody() throws ApiException
					{
						CommonController.this.userName = CommonController.this.userName;

						CommonController.this.password = CommonController.this.password;

						increaseLoginProgress(0.4F);

						// A cancelled continuation returns before authState becomes 2 and before
						// onLoggedIn() runs.
						if (isCancelled())
							{
								return;
							}

						authState = 2;

						onLoggedIn();

						// Analysis is on when the preference is set, which defaults to on in debug
						// builds, or when getGAState() returns -1.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
						AppAnalyzer.setEnable(prefs.getBoolean("preference_analyze_performance", Common.isDebug(getApplication()))
								|| getGAState() == -1);
					}
			}

		private class RegisterGCMDeviceRequest extends BaseRESTRequest
			{

				@Override
				protected void requestBody() throws ApiException
					{
						registerDevice();
					}

			}

		/**
		 * Synchronized so that overlapping registrations cannot both unregister and store ids.
		 * Every failure, including runtime exceptions, is only logged and the method returns
		 * without registering.
		 */
		private synchronized void registerDevice()
			{
				// Check device for Play Services APK. If check succeeded, proceed with register function.
				try
					{
						Log.controller(TAG, "### Register device for GCM ###");
						if (!GCM.isGCMEnabled())
							{
								Log.controller(TAG, "FAILED: ### GCM is disabled for device, skip registration ###");
								return;
							}
						
						String registerUrl = Controller.getInstance().getConnection().getGCMRegisterUrl();
						if (TextUtils.isEmpty(registerUrl))
							{
								Log.controller(TAG, "FAILED: ### GCM registration URL is empty, skip registration ###");
								return;
							}

						if (TextUtils.isEmpty(userName))
							{
								Log.controller(TAG, "FAILED: ### Required UserName is empty, skip registration ###");
								return;
							}

						if (GCM.checkPlayServices(getApplication()))
							{
								Log.controller(TAG, "### OK: GooglePlay Services available ###");

								String regid = FirebaseInstanceId.getInstance().getToken();
								if (TextUtils.isEmpty(regid))
									{
										Log.controller(TAG, "### FAILED: InstanceId token not ready yet ###");
										return;
									}

								// Get Required LocaleId field for each registration and each future update
								int localeId = Integer.parseInt(getCultureIdForLanguage(getApplicationLocale().getLanguage()));

								// Get Required BrandKey field for each registration and each future update
								// In case of empty or missing brandKey value, we need stop registration for this case.
								String brandKey = "";
								// Any exception while reading the brand key is treated like a
								// missing key, and the TypedArray is recycled either way.
								TypedArray a = getApplication().obtainStyledAttributes(R.styleable.WhiteLabel);
								try {
									brandKey = a.getString(9);
								} catch (Exception e) {
									//For now process any Exception as Missing parameter error
								}
								finally {
									a.recycle();
								}
								if (TextUtils.isEmpty(brandKey))
									{
										Log.controller(TAG, "### FAILED: Missing parameter: brandKey. Skip registration. ###");
										return;
									}
								
								// Skip registration if this RegId is still valid for the same registration parameters
								if( GCM.isRegistrationIdValid(getApplication(), userName, localeId, brandKey, registerUrl, regid))
									{
										Log.controller(TAG, "OK: ### device already registered for GCM, skip registration ###");
										return;	
									}

								Log.controller(TAG, "### RegId is: " + regid);

								Log.controller(TAG, "### OK: Google InstanceId token received for device, sending it to backend server ###");

								String oldRegId = GCM.getRegistrationId(getApplication());
								// A token that differs from the stored one is unregistered before
								// the new one is sent.
								if (!TextUtils.isEmpty(oldRegId) && !oldRegId.equals(regid))
									{
										unRegisterDevice(oldRegId);
									}
								JsonApi gapi = new JsonApi(registerUrl, createJsonClient(getApplication()));
								RegisterDeviceRequestDTO dto = new RegisterDeviceRequestDTO();

								dto.setLocaleId(localeId);
								dto.setRegistrationKey(regid);
								dto.setSessionKey(sessionId);
								dto.setUserName(userName);
								dto.setBrandKey(brandKey);

								GCMResponseDTO response = GCM.registerDevice(dto, gapi);
								if (response != null && response.isSuccess())
									{
										Log.controller(TAG, "### OK: Google RegistrationId stored at backend server ###");
										Localytics.setPushRegistrationId(regid);
										// The id is stored only after the backend reports success,
										// so a failed attempt is retried on the next call rather
										// than skipped as already registered.
										GCM.storeRegistrationId(getApplication(), regid, userName, localeId, brandKey, registerUrl);
									}
								else
									{
										Log.controller(TAG, "### FAILED: Can't store Google RegistrationId at backedn server ###");
									}
							}
						else
							{
								String msg = "### FAILED: GooglePlay Services unavailable on device, skip registration for GCM ###";
								Log.controller(TAG, msg);
							}
					}
				catch (Exception e)
					{
						Log.controller(TAG, String.format("### FAILED:  %s ###", e.getMessage()));
					}
			}

		public static Gson createGson()
			{
				return new GsonBuilder().registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
				                        .registerTypeAdapter(Date.class, new DateTypeAdapter())
				                        .registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
				                        .create();
			}

		private void doRequestLogin(boolean prelogin)
			{
				// authState is set to 1 before the widgets refresh, so they draw the in-progress
				// state. Elsewhere it becomes 2 after login continues, 3 while switching account
				// and 0 after logoff.
				authState = 1;
				WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
				Log.d(TAG, "Widget updated on loggining process start");
				requestProcessor.processRequest(new LoginRequest(prelogin));
			}

		private void doRequestToContinueLogin()
			{
				authState = 1;
				WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
				Log.d(TAG, "Widget updated on contined loggining process");
				requestProcessor.processRequest(new ContinueLoginRequest());
			}

		private void doRequestTo2FALogin(String _2FAVerificationCode)
			{
				authState = 1;
				WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
				Log.d(TAG, "Widget updated on contined loggining process");
				requestProcessor.processRequest(new TwoFALoginRequest(_2FAVerificationCode));
			}

		private void switchAccount(AccountInformationResponseDTO account, int tradingAccountId)
			{
				// Switching account sets authState to 3 before the request is queued.
				authState = 3;
				notifyClientAccountSwitching(getClientAccountName(account));
				requestProcessor.processRequest(new SwitchAccountRequest(account, tradingAccountId));
			}

		public void requestLogoff()
			{
				// Listeners are detached before the caches are cleared, so a streamed update
				// arriving later cannot refill them. The session delete is queued last.
				switcher.removeActiveOrderListListener(orderManager);
				switcher.removeOrderStreamingListener(orderManager);
				switcher.removeAlertsListListener(priceAlertsManager);
				switcher.removePriceAlertStreamingListener(priceAlertsManager);
				orderManager.clear();
				priceAlertsManager.clear();
				requestProcessor.processRequest(new DeleteSessionRequest());
			}

		public void clearPriceAlertsManager()
			{
				priceAlertsManager.clear();
			}

		public void registerGCMDevice()
			{
				requestProcessor.processRequest(new RegisterGCMDeviceRequest());
			}

		/**
		 * Call to 2FA Web Service
		 */
		public void send2FAVerificationCode(String code, int methodId)
			{
				requestProcessor.processRequest(new Send2FAVerificationCodeRequest(code, methodId));
			}

		private class ChangePasswordRequest extends BaseRESTRequest
			{
				private final String oldPassword;

				private final String newPassword;

				ChangePasswordRequest(String oldPassword, String newPassword)
					{
						this.oldPassword = oldPassword;
						this.newPassword = newPassword;
					}

				@Override
				protected void requestBody() throws ApiException
					{
						try
							{
								ApiChangePasswordResponseDTO response = methods.ChangePassword(oldPassword, newPassword, userName, sessionId, api);
								switcher.onSuccessfulChangePassword(response);
							}
						catch (ApiException ex)
							{
								// Only 401/4010 and 400/5001 are reported as a failed password
								// change. Any other API error goes through the general exception
								// handling.
								if (changePasswordIsFailure(ex))
									{
										switcher.onFailureChangePassword(ex);
									}
								else
									{
										handleException(ex, this);
									}
							}
					}
			}

		private boolean changePasswordIsFailure(ApiException ex)
			{
				return (ex.getHttpStatus() == 401 && ex.getErrorCode() == 4010) || (ex.getHttpStatus() == 400 && ex.getErrorCode() == 5001);
			}

		public void requestChangePassword(String oldPassword, String newPassword)
			{
				requestProcessor.processRequest(new ChangePasswordRequest(oldPassword, newPassword));
			}

		public void requestOpenPositions(String tradingAccountId, OpenPositionsListener listener)
			{
				orderManager.requestOpenPositions(tradingAccountId, listener);
			}

		/**
		 * Merges every cached open position on the market into one amalgamated position. Returns
		 * null when the account has no cached positions or none are on that market.
		 */
		public OpenPositionsAdapterAmalgamatedDTO getNfaPosition(int marketId, String tradingAccountId)
			{
				OpenPositionsAdapterAmalgamatedDTO aggregatedPosition = null;

				ApiTradeOrderDTO[] positions = orderManager.getOpenPositions(tradingAccountId);
				if (positions != null)
					{
						for (ApiTradeOrderDTO position : positions)
							{
								if (position.getMarketId() == marketId)
									{
										OpenPositionsAdapterDTO temp = new OpenPositionsAdapterDTO(position);
										if (aggregatedPosition == null)
											{
												aggregatedPosition = new OpenPositionsAdapterAmalgamatedDTO(temp);
											}
										else
											{
												aggregatedPosition.addPosition(temp);
											}
									}
							}
					}
				return aggregatedPosition;
			}

		/**
		 * Same aggregation as getNfaPosition, but it matches on order id instead of market.
		 */
		public OpenPositionsAdapterAmalgamatedDTO getParentPosition(int parentOrderId, String tradingAccountId)
			{
				OpenPositionsAdapterAmalgamatedDTO aggregatedPosition = null;

				ApiTradeOrderDTO[] positions = orderManager.getOpenPositions(tradingAccountId);
				if (positions != null)
					{
						for (ApiTradeOrderDTO position : positions)
							{
								if (position.getOrderId() == parentOrderId)
									{
										OpenPositionsAdapterDTO temp = new OpenPositionsAdapterDTO(position);
										if (aggregatedPosition == null)
											{
												aggregatedPosition = new OpenPositionsAdapterAmalgamatedDTO(temp);
											}
										else
											{
												aggregatedPosition.addPosition(temp);
											}
									}
							}
					}
				return aggregatedPosition;
			}

		public ApiTradeOrderDTO getParentPositionByOrder(int orderId)
			{
				return orderManager.getOpenPosition(String.valueOf(orderId));
			}

		public double getNfaPositionQuantity(int marketId, String tradingAccountId)
			{
				OpenPositionsAdapterAmalgamatedDTO aggregatedPosition = getNfaPosition(marketId, tradingAccountId);
				if (aggregatedPosition == null)
					{
						// No position on the market counts as quantity 0.
						return 0;
					}
				return aggregatedPosition.getQuantity();
			}

		public double getNfaAveragePrice(ApiMarketInformationDTO market, String tradingAccountId)
			{
				int digits;
				OpenPositionsAdapterAmalgamatedDTO aggregatedPosition = getNfaPosition(market.getMarketId(), tradingAccountId);
				try
					{
						// Decimal places that cannot be parsed are passed on as -1.
						digits = Integer.valueOf(market.getPriceDecimalPlaces());
					}
				catch (NumberFormatException e)
					{
						// Defaulting to -1
						digits = -1;
					}
				aggregatedPosition.setPriceDecimalPlaces(digits);
				return aggregatedPosition.getPriceDouble();
			}

		/**
		 * Returns the associated orders of the first matching position only, or null when none
		 * match.
		 */
		public ApiIfDoneDTO getNfaIfDones(int marketId, String tradingAccountId)
			{
				ApiTradeOrderDTO[] positions = orderManager.getOpenPositions(tradingAccountId);
				if (positions != null)
					{
						for (ApiTradeOrderDTO position : positions)
							{
								if (position.getMarketId() == marketId)
									{
										return position.getAssociatedOrders();
									}
							}
					}
				return null;
			}

		public boolean isTradeEnabled(OpenPositionsAdapterDTO position)
			{
				// A null position is never tradable. Non-NFA clients, and accounts with no cached
				// positions, always are.
				if (position == null)
					{
						return false;
					}
				if (!isNfaEnabledClient())
					{
						return true;
					}

				ApiTradeOrderDTO[] pos = orderManager.getOpenPositions("" + position.getTradingAccountId());
				if (pos == null || pos.length == 0)
					{
						return true;
					}
				for (ApiTradeOrderDTO tradeOrder : pos)
					{
						if (position.getMarketId() == tradeOrder.getMarketId())
							{
								// With the close-target flag on, only cached orders of equal
								// quantity are compared; with it off, every cached order on the
								// same market is compared.
								Boolean isOldPosition =
										isNfaCloseTargetEnabled() ? position.getQuantity() == tradeOrder.getQuantity()
										                          : Boolean.TRUE;
								// A missing execution time counts as 0, so a position with a time
								// always looks newer than a cached order without one.
								long dt1 = position.getExecutedDateTimeUTC() == null ? 0 : position.getExecutedDateTimeUTC().getTimeInMillis();
								long dt2 = tradeOrder.getExecutedDateTimeUTC() == null ? 0 : tradeOrder.getExecutedDateTimeUTC().getTimeInMillis();
								// The position is blocked when it executed after a matching cached
								// order on the same market. For example, position at 2000 ms and
								// cached order at 1500 ms gives false.
								if (isOldPosition && dt1 > dt2)
									{
										return false;
									}
							}
					}
				return true;
			}

		public boolean isCloseButtonVisibleForSimplifiedChart(OpenPositionsAdapterDTO openPosition)
			{
				// Status 0 always passes this check. Status 2 passes only when a support phone is
				// configured, and any other non-zero status hides the button.
				if (openPosition.getMarketStatusSummary() != 0)
					{
						if (openPosition.getMarketStatusSummary() != 2)
							{
								return false;
							}
						if (TextUtils.isEmpty(Controller.getInstance().getSupportPhone()))
							{
								return false;
							}
					}
				// Amalgamated positions skip the NFA trade check; single positions must also pass
				// isTradeEnabled.
				if (openPosition instanceof OpenPositionsAdapterAmalgamatedDTO)
					{
						return true;
					}
				return Controller.getInstance().isTradeEnabled(openPosition);
			}

		public boolean isCloseButtonVisibleForDetailedChart(OpenPositionsAdapterDTO openPosition)
			{
				if (openPosition.getMarketStatusSummary() != 0)
					{
						// Same status rule as the simplified chart, but without the trade check.
						return openPosition.getMarketStatusSummary() == 2 && !TextUtils.isEmpty(Controller.getInstance().getSupportPhone());
					}

				return true;
			}

		public void requestOpenPosition(String orderId, OpenPositionsListener listener)
			{
				orderManager.requestOpenPosition(orderId, listener);
			}

		public void requestActiveOrders(OrdersListListener listener, String tradingAccountId)
			{
				orderManager.requestActiveOrders(tradingAccountId, listener);
			}

		public void reloadActiveOrders(OrdersListListener listener, String tradingAccountId)
			{
				orderManager.reloadActiveOrders(tradingAccountId, listener);
			}

		public ApiStopLimitOrderDTO[] getCachedActiveOrders(String tradingAccountId)
			{
				return orderManager.getCachedActiveOrders(tradingAccountId);
			}

		public ApiTradeOrderDTO[] getCachedOpenPositions(String tradingAccountId)
			{
				return orderManager.getCachedOpenPositions(tradingAccountId);
			}

		private class ListActiveOrdersRequest extends BaseRESTRequest
			{
				private final ActiveOrdersListListener listener;

				private final String accountId;

				ListActiveOrdersRequest(ActiveOrdersListListener listener, String tradingAccountId)
					{
						super();
						this.listener = listener;
						accountId = tradingAccountId;
					}

				@Override
				protected void requestBody() throws ApiException
					{
						ListActiveOrdersResponseDTO response = methods.ListActiveOrders(accountId, api);
						// The result of a request cancelled while the call was in flight is
						// dropped, and the listener is not notified.
						if (isCancelled())
							{
								return;
							}
						ApiActiveOrderDTO[] activeOrders = response.getActiveOrders();
						updateActiveOrdersList(activeOrders, listener);
					}
			}

		public void listActiveOrders(final ActiveOrdersListListener listener, String tradingAccountId)
			{
				requestProcessor.processRequest(new ListActiveOrdersRequest(listener, tradingAccountId));
			}

		public void requestActiveOrder(String orderId, OrdersListListener listener)
			{
				orderManager.requestActiveOrder(orderId, listener);
			}

		private class ListActiveDmaOrdersRequest extends BaseRESTRequest
			{
				private final ActiveOrdersListListener listener;

				private final String accountId;

				ListActiveDmaOrdersRequest(ActiveOrdersListListener listener, String tradingAccountId)
					{
						super();
						this.listener = listener;
						accountId = tradingAccountId;
					}

				@Override
				protected void requestBody() throws ApiException
					{
						ListActiveDmaOrdersResponseDTO response = methods.listActiveDmaOrders(accountId, dmaApi);
						// A cancelled request's result is dropped here in the same way.
						if (isCancelled())
							{
								return;
							}
						ApiDmaOrderDTO[] activeDmaOrders = response.getExecutionReports();
						updateActiveDmaOrdersList(activeDmaOrders, listener);
					}
			}

		public void listActiveDmaOrders(final ActiveOrdersListListener listener)
			{
				// Requires currentTradingAccount to be set; the account id is taken from it, not
				// passed by the caller.
				String astr = Integer.toString(currentTradingAccount.getTradingAccountId());
				requestProcessor.processRequest(new ListActiveDmaOrdersRequest(listener, astr));
			}

		public void requestUpdateTradeOrder(UpdateTradeOrderRequestDTO order,
				boolean isDmaMarket, final OrderResultListener l)
			{
				requestProcessor.processRequest(new UpdateTradeOrderRequest(order, isDmaMarket, l));
			}

		public void listAlerts()
			{
				requestProcessor.processRequest(new ListAlertsRequest());
			}

		public void requestAlerts(AlertsListListener listener)
			{
				priceAlertsManager.requestPriceAlertsList(listener);
			}

		public void reloadAlerts(AlertsListListener listener)
			{
				priceAlertsManager.reloadAlerts(listener);
			}

		/**
		 * Shows the limit dialog as a side effect and returns true when the alert limit is
		 * reached.
		 */
		public boolean checkIfAlertsLimitReached(final ThemeLanguageAwareActivity context, boolean finishActivity, int errorMsgId)
			{
				if (priceAlertsManager.alertsLimitReached())
					{
						ActivityHelper.showAlertsLimitReachedDialog(context, finishActivity, errorMsgId);
						return true;
					}
				return false;
			}

		public int getKoMarginSimulationMode()
			{
				return koMarginSimulationMode;
			}

		public void requestNewAlert(SaveAlertRequestDTO alertRequest, AlertsListListener listener)
			{
				requestProcessor.processRequest(new NewAlertRequest(alertRequest, listener));
			}

		public void requestUpdateAlert(SaveAlertRequestDTO alertRequest, AlertsListListener listener)
			{
				requestProcessor.processRequest(new UpdateAlertRequest(alertRequest, listener));
			}

		public void requestDeleteAlert(int alertId, AlertsListListener listener)
			{
				requestProcessor.processRequest(new DeleteAlertRequest(alertId, listener));
			}

		public void requestDeleteOrder(int orderId, String tradingAccountId, boolean isDmaMarket, OrderResultListener listener)
			{
				requestProcessor.processRequest(new DeleteOrderRequest(orderId, tradingAccountId, isDmaMarket, listener));
			}

		public void requestDeleteDmaOrder(String dmaOrderId, int marketId, int tradingAccountId, DmaOrderResultListener listener)
			{
				requestProcessor.processRequest(new DeleteDmaOrderRequest(dmaOrderId, marketId, tradingAccountId, listener));
			}

		public void requestCreateWatchlist(String text, int maxDisplayOrder)
			{
				ApiClientAccountWatchlistDTO wl = new ApiClientAccountWatchlistDTO();
				// A new watchlist is sent with id "0", no items and the caller's display order.
				wl.setWatchlistId("0");
				wl.setDisplayOrder(maxDisplayOrder);
				wl.setItems(new ApiClientAccountWatchlistItemDTO[0]);
				wl.setWatchlistDescription(text);
				requestProcessor.processRequest(new SaveWatchlistRequest(wl));
			}

		public void requestRenameWatchlist(ApiClientAccountWatchlistDTO wl, String text)
			{
				// Mutates the caller's DTO before queuing the save.
				wl.setWatchlistDescription(text);
				requestProcessor.processRequest(new SaveWatchlistRequest(wl));
			}

		public void requestDeleteWatchlist(String watchListId)
			{
				requestProcessor.processRequest(new DeleteWatchlistRequest(watchListId));
			}

	}
