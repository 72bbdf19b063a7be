package com.garvatix.ifx.controller;
import android.text.TextUtils;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.activity.chasing_returns.data.entity.ChasingReturnStatus;
import com.garvatix.ifx.activity.knockout.data.TradeRepositoryImpl;
import com.garvatix.ifx.bean.ChasingReturnsTcDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.gcm.GCMResponseDTO;
import com.garvatix.ifx.gcm.UnRegisterDeviceRequestDTO;
import com.garvatix.signals.data.SignalsRepositoryImpl;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public abstract class CommonController {

	//Lookup
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Hashtable<Integer,ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer,ApiLookupResponseDTO>();
	private static final Map<String, String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<String, String>());
	final String TAG = getClass().getSimpleName();
	String appKey;
	String appVersion;
	/**
	 * Current Controller API for communication with CiApi
	 */
	JsonApi api;
	/**
	 * Controller structure.
	 */
	//Stream controller
	final StreamingController streamingController = new StreamingController();
	final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<>();
	final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache = new ConcurrentHashMap<>();
	/**
	 * Selected client account
	 */
	AccountInformationResponseDTO currentClientAccount;

	String userName;
	protected String legalPartyUniqueReference = "";
	/** The methods. */
	ServiceMethods methods;
	/** Request processor */
	QueueProcessor requestProcessor;
	/** Subscription processor */
	QueueProcessor subscriptionProcessor;
	ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();
	//Controller model
	private AccountInformationResponseDTO[] linkedClientAccounts;
	private String personalLogOnName;
	private ApiMarketDTO[] popularMarkets;
	private int popularMarketTag = -1;
	/** session data */
	private String sessionId;
	/** user type */
	private int userType;
	private String mobileAccount2FA;
	private String personalEmail;
	private String newsRegion;
	private boolean isPrelogin;// mean that we works in non login mode
	private String helpUrl;
	private boolean isNewsPanelAllow;
	private ArrayList<ApiBannerDTO> banners;
	private boolean passwordChangeRequired;
	private int authState;
	private boolean enableFXRateConversion = false;
	private boolean showESTcalculation = false;
	private boolean costOfTradeCommissions = false;
	private boolean costOfTradeSpreadCost = false;
	private boolean expandClosingOrders = false;
	private boolean signalsEnabled = false;
	private boolean hideChartDisplaySettings = false;
	private AuthThread authThread;
	private AppMetric metric = null;
	private ChasingReturnsTcDTO chasingReturnsTC = new ChasingReturnsTcDTO();
	private ChasingReturnStatus chasingReturnStatus = new ChasingReturnStatus();
	public boolean introDialogIsShowing = false;
	private static String marketSearchFilterCFD;
	private static String marketSearchFilterSPREAD;
	private static String supportPhone;
	private static String withdrawFundsURL;
	private static String accountFundingURL;
	private static String mobile_MyAccount_PII;
	private static boolean isNfaCloseTargetEnabled;
	private static boolean isForexJapanClient;
	private static boolean isShowKOText;
	private static boolean platformPIIMessage;

	public String getAppKey() {
		return appKey;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public boolean isEnableFXRateConversion() {
		return enableFXRateConversion;
	}

	public boolean isShowESTcalculation() {
		return showESTcalculation;
	}

	/**
	 * Finds the rates needed to convert between two currencies: either one direct rate
	 * or two rates through an intermediate currency. Results are cached.
	 * @return the rates, or null if no conversion was found
	 */
	public ApiConversionRateDTO[] getConversionRateInfo(int fromId, int toId) {
		// Key is "from_to", so 5 to 7 is cached under "5_7" and 7 to 5 under "7_5", each filled on
		// its own first lookup.
		final String cacheKey = String.format("%s_%s", fromId, toId);
		final ApiConversionRateDTO[] cached = conversionRatesCache.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		// rates involving the source currency, candidates for a cross conversion
		final List<ApiConversionRateDTO> candidates = new ArrayList<>(conversionRates.size());
		for (ApiConversionRateDTO rate : conversionRates) {
			// A direct rate matches in either direction, so the returned rate may be quoted the
			// other way round and the caller has to check its from and to ids.
			if ((rate.getFromCurrencyId() == fromId && rate.getToCurrencyId() == toId)
					|| (rate.getFromCurrencyId() == toId && rate.getToCurrencyId() == fromId)) {
				final ApiConversionRateDTO[] direct = {rate};
				conversionRatesCache.put(cacheKey, direct);
				return direct;
			}
			// Only rates that touch the source currency are collected; this loop returns early
			// when a direct rate is found, so the candidate list is only complete if no direct
			// rate exists.
			if (rate.getFromCurrencyId() == fromId || rate.getToCurrencyId() == fromId) {
				candidates.add(rate);
			}
		}
		for (ApiConversionRateDTO first : candidates) {
			// The intermediate is the other side of the first rate. For a rate 5 to 9 and a
			// request from 5 to 7, it is 9, and a second rate 9 to 7 or 7 to 9 finishes the pair.
			final int intermediateId = (first.getFromCurrencyId() == fromId) ? first.getToCurrencyId() : first.getFromCurrencyId();
			for (ApiConversionRateDTO second : conversionRates) {
				if ((second.getFromCurrencyId() == intermediateId && second.getToCurrencyId() == toId)
						|| (second.getFromCurrencyId() == toId && second.getToCurrencyId() == intermediateId)) {
					// The order is fixed: the rate touching the source first, then the rate
					// touching the target. The first matching pair in list order wins.
					final ApiConversionRateDTO[] cross = {first, second};
					conversionRatesCache.put(cacheKey, cross);
					return cross;
				}
			}
		}
		// A miss is not cached, so every later call for the same pair rescans both lists.
		return null;
	}

	public boolean isCostOfTradeCommissionsEnabled() {
		return costOfTradeCommissions;
	}

	public boolean isCostOfTradeSpreadCostEnabled() {
		return costOfTradeSpreadCost;
	}

	public boolean isExpandClosingOrders() {
		return expandClosingOrders;
	}

	public boolean signalsEnabled() {
		return signalsEnabled;
	}

	public boolean isHideChartDisplaySettings() {
		return hideChartDisplaySettings;
	}

	/**
	 * Returns whether the PII message should be shown
	 * @return true if PII message should be shown
	 */
	public boolean needShownPIIMessage() {
		// Every link is null-checked. The account must be under a MiFID regulator without PII
		// provided, the platform flag must be set, and userType must not be 1.
		return (currentClientAccount != null
				&& currentClientAccount.getRegulatory() != null
				&& currentClientAccount.getRegulatory().isMiFIDRegulator()
				&& !currentClientAccount.getRegulatory().isPiisProvided()
				&& platformPIIMessage
				&& userType != 1);
	}

	public boolean needShowBannersWarning() {
		return (banners != null && banners.size() > 0);
	}

	/**
	 * Starts measuring of performance for received type.
	 */
	public void startPerformanceMeasuring(final AppMetric.Type aType) {
		// Only one measurement is held at a time, so starting a new one discards any measurement
		// still running.
		metric = new AppMetric(aType);
	}

	/**
	 * Stops measuring of performance for received type.
	 */
	public void stopPerformanceMeasuring(final AppMetric.Type aType) {
		// A stop for a type other than the running one is ignored and leaves that measurement
		// running. The time sent is elapsed milliseconds as a decimal string.
		if (metric != null && metric.getType().equals(aType)) {
			final Date currentDate = new Date();
			final long time = currentDate.getTime() - metric.getStartDate().getTime();
			sendAppPerformance(metric.getType().getMetricName(), Long.toString(time));
			metric = null;
		}
	}

	/**
	 * Cancels measuring of performance for received type.
	 */
	public void cancelPerformanceMeasuring(final AppMetric.Type aType) {
		if (metric != null && metric.getType().equals(aType)) {
			metric = null;
		}
	}

	/**
	 * Days passed since the client account was created
	 * @return number of days, 0 if unknown
	 */
	public int getPIIMessageOverdueInDays() {
		int days = 0;
		if (currentClientAccount != null && currentClientAccount.getRegulatory() != null) {
			final Calendar creationDate = currentClientAccount.getRegulatory().getClientAccountCreationDate();
			if (creationDate == null) {
				return 0;
			}
			final long elapsed = new Date().getTime() - creationDate.getTime().getTime();
			// The conversion truncates, so 47 hours gives 1 day. A creation date in the future
			// gives a negative count.
			days = (int) TimeUnit.DAYS.convert(elapsed, TimeUnit.MILLISECONDS);
		}
		return days;
	}

	/**
	 * Adds quantity to the map
	 * @param marketId market ID
	 * @param quantity quantity
	 */
	public void putMarketQuantity(final String marketId, String quantity) {
		if (TextUtils.isEmpty(marketId) || TextUtils.isEmpty(quantity)) {
			return;
		}

		// Leading zeros are stripped and a bare fraction gets one zero back, so "00.25" becomes
		// ".25" and then "0.25", and "007" becomes "7".
		if (quantity.startsWith("0")) {
			quantity = quantity.replaceFirst("^0*", "");
		}

		if (quantity.startsWith(".")) {
			quantity = "0".concat(quantity);
		}

		String oldValue;

		synchronized (marketQuantitiesMap) {
			oldValue = marketQuantitiesMap.put(marketId, quantity);
		}

		// The preference is saved only when the stored value actually changed, so putting the same
		// quantity again sends no request.
		if (!quantity.equals(oldValue)) {
			syncMarketQuantities();
		}
	}

	/**
	 * Gets quantity by market id
	 * @param marketId market id
	 * @return quantity
	 */
	public String getMarketQuantities(final String marketId) {
		synchronized (marketQuantitiesMap) {
			return marketQuantitiesMap.get(marketId);
		}
	}

	/**
	 * 2FA setting URL
	 *
	 * @return Android settings URL
	 */
	public String get2FASettingsURL() {
		return mobileAccount2FA;
	}

	/**
	 * Serialise market quantities to JSON and save them as a client preference
	 */
	private void syncMarketQuantities() {
		StringBuilder builder = new StringBuilder("[");
		// Iterating a synchronized map needs the map lock held for the whole walk. The save
		// request is sent after the lock is released.
		synchronized (marketQuantitiesMap) {
			Iterator<Map.Entry<String, String>> it = marketQuantitiesMap.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				final String marketId = entry.getKey();
				final String quantity = entry.getValue();

				if (!TextUtils.isEmpty(marketId) && !TextUtils.isEmpty(quantity)) {
					// Builds a JSON array of pairs, for example [["123",5],["456",0.5]]. The
					// quantity is written without quotes, so it must be numeric text.
					builder.append(String.format("[\"%s\",%s]", marketId, quantity));
					if (it.hasNext()) {
						builder.append(',');
					}
				}
			}
		}

		builder.append("]");

		ClientPreferenceKeyDTO preference = new ClientPreferenceKeyDTO();
		preference.setKey("MARKET_QUANTITIES");
		preference.setValue(builder.toString());

		SaveClientPreferenceRequestDTO requestDTO = new SaveClientPreferenceRequestDTO();
		requestDTO.setClientPreference(preference);
		requestSaveClientPreference(requestDTO);
	}

	public String getClientAccountUserName() {
		return getClientAccountName(currentClientAccount);
	}

	public int getClientAccountDaysUntilExpitityForDemo() {
		return (currentClientAccount != null) ? (int) currentClientAccount.getDaysUntilExpiryForDemo() : 0;
	}

	public int getClientAccountId() {
		// With no selected account, ids default to -1, while strings default to "" and counts to
		// 0.
		return (currentClientAccount != null) ? currentClientAccount.getClientAccountId() : -1;
	}

	public String getClientAccountCurrency() {
		return (currentClientAccount != null) ? currentClientAccount.getClientAccountCurrency() : "";
	}

	public int getClientAccountCultureId() {
		return (currentClientAccount != null) ? currentClientAccount.getCultureId() : -1;
	}

	public boolean isNfaEnabledClient() {
		return (currentClientAccount != null) && currentClientAccount.isNfaEnabledClient();
	}

	public boolean isNfaCloseTargetEnabled() {
		return isNfaCloseTargetEnabled && isNfaEnabledClient();
	}

	public boolean isForexJapanClient() {
		return isForexJapanClient;
	}

	public boolean isShowKOText() {
		return isShowKOText;
	}

	public boolean isDmaEnabledClient() {
		return (currentClientAccount != null) && currentClientAccount.isDMAClient();
	}

	public String getMobileMyAccountPiiURL() {
		return mobile_MyAccount_PII;
	}

	public String getPersonalLogOnName() {
		return personalLogOnName;
	}

	public String getPersonalEmail() {
		return personalEmail;
	}

	public String getLegalPartyUniqueReference() {
		return legalPartyUniqueReference;
	}

	public String getClientAccountEmailAddress() {
		return (currentClientAccount != null) ? currentClientAccount.getPersonalEmailAddress() : "";
	}


	public List<String> getAvailibleMarketFiltersKeys() {
		List<String> keys = new ArrayList<>(2);
		keys.add("CFD");
		keys.add("Spread Betting");
		return keys;
	}

	public String getMarketFilterNameByKey(String key) {
		// Only the two keys from getAvailibleMarketFiltersKeys are accepted; any other key throws.
		if ("CFD".equals(key)) {
			return marketSearchFilterCFD;
		} else if ("Spread Betting".equals(key)) {
			return marketSearchFilterSPREAD;
		}

		throw new IllegalArgumentException("Undefine filter key");
	}

	public ConnectionManager.Connection getConnection() {
		return connection;
	}

	public String getHelpUrl() {
		return helpUrl;
	}

	public static String getSupportPhone() {
		return supportPhone;
	}


	public static String getWithdrawFundsURL() {
		return withdrawFundsURL;
	}

	public static String getAccountFundingURL() {
		return accountFundingURL;
	}

	public boolean isNewsPanelAllow() {
		return isNewsPanelAllow;
	}

	public boolean hasLinkedAccounts() {
		return linkedClientAccounts != null && linkedClientAccounts.length > 0;
	}

	public String getNewsRegion() {
		return newsRegion;
	}

	public ApiMarketDTO[] getPopularMarkets() {
		return popularMarkets;
	}

	public void setPopularMarkets(ApiMarketDTO[] popularMarkets){
		this.popularMarkets = popularMarkets;
	}

	public int getPopulatMarketsTag() {
		return popularMarketTag;
	}

	public String getUserName() {
		return (userName == null) ? "" : userName;
	}

	public String getSessionId() {
		return (sessionId == null) ? "" : sessionId;
	}

	private void setSessionId(String sessionId) {
		// The streaming controller gets the same session id, so streams authenticate with the
		// current session.
		this.sessionId = sessionId;
		streamingController.setSessionId(sessionId);
	}

	public boolean getPasswordChangeRequired() {
		// A pending password change is not reported in prelogin mode.
		return passwordChangeRequired && !isPreloginMode();
	}

	public void setPasswordChangeRequired(boolean value) {
		passwordChangeRequired = value;
	}

	public boolean isLoadedLookupForCurrentLanguage(final int aMapFlags) {
		final Integer currentCultureId = Integer.valueOf(getCultureIdForLanguage(getApplicationLocale().getLanguage()));
		// Flags are bits: 1 order status, 2 instruction status, 4 quote status, 8 currency. Each
		// map is keyed by culture id, so a lookup loaded for another language does not count. With
		// no flags set this returns true.
		if ((aMapFlags & 8) == 8 && !lookupCurrencyMap.containsKey(currentCultureId)) {
			return false;
		}
		if ((aMapFlags & 2) == 2 && !lookupInstructionStatusReasonMap.containsKey(currentCultureId)) {
			return false;
		}
		if ((aMapFlags & 1) == 1 && !lookupOrderStatusReasonMap.containsKey(currentCultureId)) {
			return false;
		}
		if ((aMapFlags & 4) == 4 && !lookupQuoteStatusReasonMap.containsKey(currentCultureId)) {
			return false;
		}
		return true;
	}

	public void releaseNetwork() {
		Log.controller(TAG, "Releasing network");
		// Auth is reset and stopped before the processors and streams are released. The shared
		// repositories are cleared last.
		authState = 0;
		stopAuthenticating();
		requestProcessor.release();
		streamingController.stopAllStreaming();
		subscriptionProcessor.release();
		api.clearConstantParams();
		SignalsRepositoryImpl.Companion.getInstance().clearRepo();
		TradeRepositoryImpl.Companion.getInstance().clearRepo();
	}

	private void restartNetwork() {
		Log.controller(TAG, "Restarting network");
		// Workers start in the same order that releaseNetwork stops them.
		requestProcessor.startWorkers();
		streamingController.startStreaming();
		subscriptionProcessor.startWorkers();
	}

	public void clearRequestQueue() {
		requestProcessor.clearQueue();
	}

	public void clearSubscriptionQueue() {
		subscriptionProcessor.clearQueue();
	}

	public void stopStreamings() {
		streamingController.stopAllStreaming();
	}

	public void setNotAuthenticated() {
		authState = 0;
	}

	protected void stopAuthenticating() {
		if (authThread != null) {
			authThread.setStopAuthenticating(true);
		}
	}

	private void networkError(final ApiException apiException) {
		// In state -2 the network is left running; otherwise it is released before the error is
		// handled. A 401 maps to 1 in both branches. The state ends at -1 either way.
		if (getCurrConnectionState() == -2) {
			handleException(apiException, (apiException.getHttpStatus() != HttpURLConnection.HTTP_UNAUTHORIZED) ? (byte) 3 : (byte) 1);
		} else {
			releaseNetwork();
			handleException(apiException, (apiException.getHttpStatus() != HttpURLConnection.HTTP_UNAUTHORIZED) ? (byte) 4 : (byte) 1);
		}
		setCurrConnectionState((byte) -1);
	}

	public void startAuthenticationThread(boolean silentMode, boolean firstStart, String TWOFAVerificationCode) {
		// Silent mode is what marks prelogin, which also hides the password-change flag.
		isPrelogin = silentMode;
		// The running auth thread is told to stop before the new one replaces the reference; after
		// that it can no longer be reached.
		stopAuthenticating();
		if (firstStart) authState = 0;
		authThread = new AuthThread(silentMode, firstStart, TWOFAVerificationCode);
		new Thread(authThread, AuthThread.class.getSimpleName()).start();
	}

	public boolean isPreloginMode() {

		return isPrelogin;
	}

	private MessageTranslationsResponseDTO requestInterestingTranslations(final String key) throws ApiException {
		final ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
		final String id = getCultureIdForLanguage(getApplicationLocale().getLanguage());
		int cultureId = 0;
		try {
			// A non-numeric culture id falls back to 0 rather than failing the request.
			cultureId = Integer.parseInt(id);
		} catch (NumberFormatException nfe) { /* culture id stays 0 */ }
		request.setInterestedTranslationKeys(new String[] {key});
		request.setCultureId(cultureId);
		final MessageTranslationsResponseDTO retVal = methods.GetInterestingMessageTranslations(request, api);
		return retVal;
	}

	private GCMResponseDTO unRegisterDevice(String registrationId) {
		// Unregistering uses its own JsonApi aimed at the registration URL, not the main api. Null
		// is returned when the id or URL is empty, or when the call throws ApiException.
		String gcmRegisterUrl = Controller.getInstance().getConnection().getGCMRegisterUrl();
		if (TextUtils.isEmpty(registrationId) || TextUtils.isEmpty(gcmRegisterUrl)) {
			return null;
		}
		final JsonApi jsonApi = new JsonApi(gcmRegisterUrl, createJsonClient(getApplication()));
		final UnRegisterDeviceRequestDTO pushData = new UnRegisterDeviceRequestDTO();
		pushData.setRegistrationKey(registrationId);
		GCMResponseDTO result = null;
		try {
			result = GCM.unRegisterDevice(pushData, jsonApi);
			Log.controller(TAG, "Unregistering device with key: " + registrationId + "; result: " + result.isSuccess());
		} catch (ApiException e) {
			Log.controller(TAG, "Can't unregister device with key: " + registrationId);
		}
		return result;
	}
}
