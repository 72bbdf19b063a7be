package com.garvatix.ifx.controller;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.activity.knockout.data.ClientPreferencesRepositoryImpl;
import com.garvatix.ifx.bean.KalturaSessionBean;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.signals.utils.SignalsMarketHelper;
import com.garvatix.signals.utils.StudyTextHelper;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class CommonController {

    static boolean hasMultipleAccounts = false;
    JsonApi api, dmaApi;
    ServiceMethods methods;


    private int authState;
    private KalturaSessionBean kalturaSession;
    private AccountInformationResponseDTO mainClientAccount;
    private AccountInformationResponseDTO[] linkedClientAccounts;
    private String personalLogOnName;
    private String personalEmail;
    private ApiMarketDTO[] popularMarkets;
    private boolean showReutersInsider;
    String userName, password;
    private int userType;
    private String sessionId;


    final String TAG = this.getClass().getSimpleName();

    final StreamingController streamingController = new StreamingController();

    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();
    private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    AccountInformationResponseDTO currentClientAccount;

    public final MarketInformationCache marketInformationCache = new MarketInformationCache();
    public final HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    /**
     * Static, so one map is shared by every controller instance. Clearing and refilling take
     * separate locks, so a reader between the two blocks sees an empty map.
     */
    private final static Map<String,String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<>());

    Cache<String, NewsDetailDTO> newsDetailsCache;

    Map<String, String> mobileChartLayoutPrefs = new HashMap<>();
    QueueProcessor requestProcessor;

    String appKey, deviceInfo, appVersion;
    static boolean hasCfd = false, hasSpread = false, cfdAllowed = false, spreadAllowed = false;

    protected String legalPartyUniqueReference = "";

    private Boolean bannersListLoading = false;

    /**
     * Copy-on-write because the ClientMessages loader thread clears and refills this list while
     * other code may be iterating it.
     */
    private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();


    public boolean isDmaUser = false;





    /**
     * Does nothing if already cancelled. executed becomes true only when requestBody returns
     * without an ApiException.
     */
    private abstract class BaseRESTRequest extends BaseRequest{
        String category, timer_name;

        protected abstract void requestBody() throws ApiException;

        public void run() {
            if (isCancelled()) {
                return;
            }
            try {
                System.nanoTime();
                requestBody();
                System.nanoTime();
                executed = true;
            } catch (ApiException e) {
                executed = false;
                onError(e);
            }
        }

        protected void onError(ApiException e) {
            if (!isCancelled()) {
                handleException(e, this);
            }
        }
    }



    /**
     * With prelogin set, AppsFlyer tracking, order and quote streaming, device registration and
     * saving market quantities are all skipped.
     */
    private class LoginRequest extends BaseLoginRequest {

        private boolean mPrelogin = false;

        LoginRequest(boolean prelogin) {
            super();
            mPrelogin = prelogin;
        }

        protected void onLoggedIn() throws ApiException {
            AccountInformationResponseDTO accountInfo = methods.GetClientAndTradingAccount(api);
            increaseLoginProgress(0.16f);

            // Checked before the account fields are overwritten, so a cancelled login leaves them
            // as they were.
            if (isCancelled()) {
                return;
            }

            mainClientAccount = accountInfo;
            linkedClientAccounts = accountInfo.getLinkedClientAccounts();
            legalPartyUniqueReference = accountInfo.getLegalPartyUniqueReference();
            personalLogOnName = accountInfo.getLogonUserName();
            personalEmail = accountInfo.getPersonalEmailAddress();

            isDmaUser = accountInfo.isDMAClient();
            proceedLogin(accountInfo);
            if (isCancelled()) {
                return;
            }

            // Sets progress to full regardless of what has been added so far.
            updateLoginProgress(1f);


            checkConnectionsByKVP();

            updateLoginScreen();

            TrackingUtils.sendOnLoginEvent(accountInfo.getLegalPartyUniqueReference(), true, getAccountType(), accountInfo.getAccountOperatorId());

            streamAccountSum(true);

            requestLookupsForCurrentLanguage(8);

            if (!mPrelogin) {
                AppsFlyerLib.getInstance().trackEvent(getApplication(), getApplication().getResources().getString(R.string.appsflyer_login), null);

                Controller.getInstance().setReloadOrdersState(false);

                orderManager.requestOrders();
                streamOrders(true);
                streamQuotes(true);

                registerDevice();
            }

        }

        /**
         * During prelogin the quantities already held are kept.
         */
        protected void saveMarketQuantities(String marketQuantitiesValue){
            if(!mPrelogin){
                super.saveMarketQuantities(marketQuantitiesValue);
            }
        }

        /**
         * Order matters: flags and caches are reset, listeners registered, then all loader threads
         * started before any is joined.
         */
        void proceedLogin(AccountInformationResponseDTO accountInfo) {

            LocalyticsUtils.tagCustomerLoggedIn(accountInfo);

            popularMarkets = null;

            currentClientAccount = accountInfo;

            // The flags are static and would otherwise keep the previous account's values. Each is
            // set only for an open account of that type and only to the matching *Allowed flag.
            hasCfd = hasSpread = false;


            bannersListLoading = false;


            getApplication().getSessionSettings().setViaPrelogin(mPrelogin);


            ApiTradingAccountDTO[] tradingAccounts = currentClientAccount.getTradingAccounts();
            for (ApiTradingAccountDTO tradingAccountDTO : tradingAccounts) {
                if (!isTradingAccountOpened(tradingAccountDTO)) {
                    Log.controller("investigation", "Trading account is not open: " + tradingAccountDTO.getTradingAccountId() + " " + tradingAccountDTO.getTradingAccountStatus());
                }
                // Account type strings are matched exactly and are case-sensitive.
                if ("CFD".equals(tradingAccountDTO.getTradingAccountType()) && isTradingAccountOpened(tradingAccountDTO)) {
                    hasCfd = cfdAllowed;
                }
                if ("Spread Betting".equals(tradingAccountDTO.getTradingAccountType()) && isTradingAccountOpened(tradingAccountDTO)) {
                    hasSpread = spreadAllowed;
                }
            }

            Vector<Thread> childs = new Vector<Thread>();

            if (isCancelled()) {
                return;
            }

            streamingController.clearCaches();
            streamingController.cleanPriceStreamer();
            SignalsMarketHelper.INSTANCE.cleanCaches();
            StudyTextHelper.INSTANCE.clearValues();



            switcher.addActiveOrderListListener(orderManager);
            switcher.addOrderStreamingListener(orderManager);
            switcher.addDmaOrderStreamingListener(orderManager);

            requestConversionRatesForFxMarkets();

            getInterestingTranslations(childs);
            getClientPrefences(childs);
            getClientMessages(childs);

            for (int i = 0; i<childs.size(); i++){
                childs.get(i).start();
            }

            // Each join adds 0.1 first, so three loaders add 0.3. An interrupt is ignored and the
            // remaining threads are still joined.
            for (int i = 0; i < childs.size(); i++) {
                try {
                    increaseLoginProgress(0.1f);
                    childs.get(i).join();

                } catch (InterruptedException ignore) {

                }
            }



            if(showReutersInsider){
                kalturaSession = signInWithKaltura();
            }

            increaseLoginProgress(0.16f);
            if (isCancelled()) {
                return;
            }


            if (showAlerts()) {
                switcher.addAlertsListListener(priceAlertsManager);
                switcher.addPriceAlertStreamingListener(priceAlertsManager);
            }

            if (isCancelled()) {
                return;
            }

            requestClientAccountMargin();
        }

        /**
         * Skipped when hasMultipleAccounts is set. A failed request goes to this request's onError
         * and ends the margin update.
         */
        private void requestClientAccountMargin() {
            if (hasMultipleAccounts) {
                return;
            }
            ApiClientAccountMarginResponseDTO clientAccountMargin;
            try {
                clientAccountMargin = methods.GetClientAccountMargin(api);
            } catch (ApiException e) {
                onError(e);
                return;
            }
            if (isCancelled()) {
                return;
            }
            streamingController.updateClientAccountMargin(clientAccountMargin);
        }

        /**
         * A culture id of 0 or less clears the stored messages and sends an empty response so
         * listeners drop old messages.
         */
        private void getClientMessages(Vector<Thread> childs) {
            childs.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    int clientAccountCultureId = getClientAccountCultureId();
                    if (clientAccountCultureId > 0) {
                        ClientMessagesResponseDTO result;

                        try {
                            result = methods.getClientCommunicationMessages(clientAccountCultureId + "", api);
                        } catch (ApiException e) {
                            onError(e);
                            return;
                        }

                        if (isCancelled()) {
                            return;
                        }

                        // A null result or list keeps the messages already stored.
                        if (result != null && result.getClientMessages() != null) {
                            clientMessages.clear();
                            clientMessages.addAll(Arrays.asList(result.getClientMessages()));
                        }

                        switcher.updateClientMessages(result);
                    } else {
                        clientMessages.clear();
                        switcher.updateClientMessages(new ClientMessagesResponseDTO());
                    }
                }
            }, "ClientMessages"));
        }


    }










    /**
     * Replaces the logged-in client account without a new LogOn. requestBody is overridden, so
     * session settings, version info and sessionId are kept.
     */
    private class SwitchAccountRequest extends LoginRequest {

        private final AccountInformationResponseDTO account;
        private final int tradingAccountId;


        SwitchAccountRequest(AccountInformationResponseDTO account, int tradingAccountId) {
            super(false);

            setClearable(false);

            this.account = account;
            this.tradingAccountId = tradingAccountId;

        }

        /**
         * authState stays 3 for the whole switch and returns to 2 only once every step has passed.
         */
        protected void requestBody() throws ApiException {
            authState = 3;

            getApplication().getSessionSettings().resetMarketSearchFilerOptions();

            String clientAccountName = getClientAccountName(account);

            CommonController.this.userName = clientAccountName;


            // The new account name must be in the constant parameters before any call made by
            // onLoggedIn.
            api.addConstantParameter("UserName", clientAccountName);


            // Queued requests and streams for the old account are dropped synchronously first, so
            // their responses cannot mix with the new account's data.
            requestProcessor.clearQueue();
            streamingController.stopAllStreamingSync();

            // Streaming is re-authenticated with the account name and an empty password.
            streamingController.setCredentials(clientAccountName, "");

            if(historicalPriceCache != null)
                historicalPriceCache.clear();

            onLoggedIn();

            if (isCancelled()) {
                return;
            }

            // If no trading account has this id, no trading-account switch happens.
            ApiTradingAccountDTO tradingAccount = findTradingAccountById(tradingAccountId);
            if (tradingAccount != null) {
                CommonController.this.switchToTradingAccount(tradingAccount);
            }

            orderManager.requestOrders();
            priceAlertsManager.requestPriceAlerts();

            WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
            Log.d(TAG, "Widget updated on contined loggining process");

            authState = 2;

            notifyClientAccountSwitched(clientAccountName);
        }


        /**
         * Skips GetClientAndTradingAccount and the progress steps and uses the account passed in.
         * Orders and alerts are therefore requested in requestBody instead.
         */
        @Override
        protected void onLoggedIn() throws ApiException {

            isDmaUser = account.isDMAClient();
            proceedLogin(account);

            streamAccountSum(true);
            streamOrders(true);
            streamQuotes(true);
        }

        /**
         * Unlike BaseLoginRequest.onError, this leaves authState unchanged and does not cancel the
         * request.
         */
        @Override
        protected void onError(ApiException e) {
            if (!isCancelled()) {
                handleException(e, this);
            }
        }
    }


    private abstract class BaseLoginRequest extends BaseRESTRequest {
        protected float progress = 0;

        BaseLoginRequest(){
            category = "CATEGORY_APPLICATION";
            timer_name = "login_process_timer";
        }

        /**
         * Progress is capped at 1, so extra increments cannot push it past full.
         */
        void increaseLoginProgress(float inc) {
            progress += inc;
            if(progress > 1) progress = 1;
            updateLoginProgress(progress);
        }

        /**
         * Progress adds 0.16 for version info (only when loaded), 0.16 after LogOn, 0.16 after
         * account info, 0.1 per loader thread and 0.16 after those. With all steps that is 0.94
         * before it is set to 1.
         */
        @Override
        protected void requestBody() throws ApiException {
            getApplication().getSessionSettings().reset();

            // Version info is loaded on auto-resume or when an update is due, and only then is its
            // 0.16 added.
            boolean autoResume = Common.isAutoResumeMode(getApplication().getBaseContext());
            if (autoResume) {
                loadVersionInformation();
                increaseLoginProgress(0.16f);
            } else if(shouldUpdateVersionInformation()){
                loadVersionInformation();
                increaseLoginProgress(0.16f);
            }

            // A session handed over from the web skips LogOn entirely. userType is then 0 and no
            // password change is required.
            boolean isWebSessionUsed = !TextUtils.isEmpty(getApplication().getSessionSettings().getSessionFromWeb());

            ApiLogOnResponseDTO logOnResult;

            if(!isWebSessionUsed) {
                logOnResult = makeLogOn();
                // With 2FA the method returns before a session is stored, leaving authState at 1
                // until the 2FA step completes.
                if (logOnResult.getIs2FAEnabled() && !TextUtils.isEmpty(logOnResult.getTwoFAToken())) {
                    authState = 1;
                    CommonController.this.setCurrActionState((byte) -7);
                    notify2FARequired(logOnResult.getTwoFAToken(), logOnResult.getAdditional2FAMethods());
                    return;
                }

                increaseLoginProgress(0.16f);
                if (isCancelled()) {
                    return;
                }

                setSessionId(logOnResult.getSession());
                userType = logOnResult.getUserType();
                setPasswordChangeRequired(logOnResult.getPasswordChangeRequired());
                CommonController.this.userName = CommonController.this.userName;
                CommonController.this.password = CommonController.this.password;

            }else{
                setSessionId(getApplication().getSessionSettings().getSessionFromWeb());
                userType = 0;
                setPasswordChangeRequired(false);
                CommonController.this.userName = getApplication().getSessionSettings().getUsername();
            }



            // Both api and dmaApi must carry UserName and session before onLoggedIn makes
            // authenticated calls.
            api.addConstantParameter("UserName", CommonController.this.userName);
            api.addConstantParameter("session", sessionId);



            CommonController.this.setupRepos(api.getBaseUrl());
            dmaApi.addConstantParameter("UserName", CommonController.this.userName);
            dmaApi.addConstantParameter("session", sessionId);

            // Caches are cleared before onLoggedIn so data from a previous user is not served.
            marketInformationCache.clear();
            historicalPriceCache.clear();
            newsDetailsCache = new Cache<String, NewsDetailDTO>();

            authState = 2;
            // When a password change is required, onLoggedIn is not run and the login stops here.
            if (getPasswordChangeRequired()) {
                updateScreenAfterBreakLoginProcess();
            } else {
                onLoggedIn();
                boolean defEnabled = Common.isDebug(getApplication());
                boolean enabled = PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("preference_analyze_performance", defEnabled);
                // The analyzer is on when the preference is on or getGAState() returns -1.
                if(enabled || getGAState() == -1) enabled = true; else enabled = false;
                AppAnalyzer.setEnable(enabled);
            }
        }

        protected void notify2FARequired(String TwoFAToken, Additional2FAMethodsDTO[] Additional2FAMethods) {
            switcher.notify2FARequired(TwoFAToken, Additional2FAMethods);
        }

        protected ApiLogOnResponseDTO makeLogOn() throws ApiException {
            ApiLogOnRequest logOnApiRequest = new ApiLogOnRequest();
            logOnApiRequest.setUserName(CommonController.this.userName);
            logOnApiRequest.setPassword(CommonController.this.password);
            logOnApiRequest.setAppComments(deviceInfo);
            logOnApiRequest.setAppKey(appKey);
            logOnApiRequest.setAppVersion(appVersion);
            return methods.LogOn(logOnApiRequest, api);
        }





        /**
         * Any login failure resets authState to 0, sends a failed-login tracking event even when
         * already cancelled, and shows the error only if not cancelled. Codes 4010 and 4011 map to
         * kind 2, all others to 1.
         */
        protected void onError(ApiException e){
            authState = 0;
            stopAuthenticating();
            TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(), false, null, null);
            if (!isCancelled()) {
                handleException(e, e.getErrorCode() == 4010 || e.getErrorCode() == 4011 ? (byte) 2 : (byte) 1);
            }
            // Cancelling after handling makes every later isCancelled check stop the login steps
            // and the loader threads.
            setCancelled(true);
        }


        /**
         * The thread only enqueues an asynchronous Retrofit call and then ends, so the join in
         * proceedLogin does not wait for preferences. The callbacks run later, possibly after
         * login progress has already reached 1.
         */
        protected void getClientPrefences(Vector<Thread> childs) {

            Thread thread = new Thread(new Runnable() {
                public void run() {

                    try {
                        ClientPreferencesRequestDTO clientPreferencesRequestDTO = new ClientPreferencesRequestDTO();

                        // Every key read in onResponse must be listed here to be returned.
                        clientPreferencesRequestDTO.setKey(new String[] {"Alerts_Push", "HEDGE_PREFERENCE", "Alerts_Email", "MARKET_QUANTITIES", "Alerts_Order_Push", "MOBILE_CHART_LAYOUT", "Signals_TCs"});
                        // fetch the client preferences that are of interest
                        GetClientPreferencesResponseDTO preferencesCollection = new GetClientPreferencesResponseDTO();

                        ClientPreferencesRepositoryImpl.Companion.getInstance().getPreferences(clientPreferencesRequestDTO).enqueue(new Callback<GetClientPreferencesResponseDTO>() {
                            @Override
                            public void onResponse(Call<GetClientPreferencesResponseDTO> call, Response<GetClientPreferencesResponseDTO> clientPreferenceResponse) {
                                if (clientPreferenceResponse.isSuccessful() && clientPreferenceResponse.body() != null) {
                                    preferencesCollection.setClientPreferences(clientPreferenceResponse.body().getClientPreferences());
                                    // hedging
                                    String key = "HEDGE_PREFERENCE";
                                    String value = findPreferenceValue(key, preferencesCollection);
                                    saveDefaultHedgeSettings(value);
                                    // price alerts email notifications
                                    key = "Alerts_Email";
                                    value = findPreferenceValue(key, preferencesCollection);
                                    saveAlertsEmailSettings(value);
                                    // price alerts push notifications
                                    key = "Alerts_Push";
                                    value = findPreferenceValue(key, preferencesCollection);
                                    savePriceAlertsPushSettings(value);

                                    key = "Signals_TCs";
                                    value = findPreferenceValue(key, preferencesCollection);
                                    saveSignalsTCSettings(value);

                                    key = "Alerts_Order_Push";
                                    value = findPreferenceValue(key, preferencesCollection);

                                    // order alerts default to on when the stored value is missing or invalid
                                    if (!("on".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value))) {
                                        // Writing "On" back to the server lets later logins find a
                                        // valid value. The check above ignores case.
                                        value = "On";
                                        ClientPreferenceKeyDTO clientPreferenceKey = new ClientPreferenceKeyDTO();
                                        clientPreferenceKey.setKey(key);
                                        clientPreferenceKey.setValue(value);
                                        SaveClientPreferenceRequestDTO clientPreferenceRequest = new SaveClientPreferenceRequestDTO();
                                        clientPreferenceRequest.setClientPreference(clientPreferenceKey);
                                        Controller.getInstance().requestSaveClientPreference(clientPreferenceRequest);

                                    }
                                    saveOrderAlertsPushSettings(value);
                                    // market quantities
                                    key = "MARKET_QUANTITIES";
                                    value = findPreferenceValue(key, preferencesCollection);
                                    saveMarketQuantities(value);

                                    String mobileChartLayout = findPreferenceValue("MOBILE_CHART_LAYOUT", preferencesCollection);

                                    TradingViewChartHelper.INSTANCE.clearTradingViewSettingsIfNeeded();

                                    // The literal text "null" counts as no layout.
                                    if (mobileChartLayout != null && !mobileChartLayout.trim().isEmpty() && !mobileChartLayout.equals("null")) {
                                        parseMobileChartLayoutPreferences(mobileChartLayout);
                                        TradingViewChartHelper.INSTANCE.extractMobileChartPrefs(mobileChartLayoutPrefs);

                                    }

                                } else {
                                    // An unsuccessful response goes through onFailure, so it fails
                                    // the whole login like a network error.
                                    onFailure(call, new ApiException(clientPreferenceResponse.errorBody() != null ? clientPreferenceResponse.errorBody().toString() : " Unsuccessful Error loading client preferences", ""));
                                }

                            }

                            @Override
                            public void onFailure(Call<GetClientPreferencesResponseDTO> call, Throwable t) {
                                Log.e(TAG, "Error loading client preferences", t);
                                onError(new ApiException(t.getMessage(), ""));
                            }
                        });

                    } catch (Exception e) {
                        Log.e(TAG, "Error loading client preferences", e);
                        onError(new ApiException(e));
                    }
                }
            }, "ClientPreferencesLoader");

            childs.add(thread);
        }

        private void parseMobileChartLayoutPreferences(String mobileChartLayout) {
            Type mapType = new TypeToken<Map<String, String>>() {
            }.getType();

            // Replaces the whole map with the parsed layout rather than merging into it.
            mobileChartLayoutPrefs = createGson().fromJson(Controller.getInstance().passThroughRegex(mobileChartLayout), mapType);
        }

        /**
         * The value is a JSON array of pairs, e.g. [["123","10"],["456","5"]] gives 123→10 and
         * 456→5. Pairs whose length is not 2 are dropped. A null value leaves the map empty, and
         * malformed JSON is logged with the map left cleared.
         */
        protected void saveMarketQuantities(String marketQuantitiesValue) {
            try {
                synchronized (marketQuantitiesMap) {
                    CommonController.marketQuantitiesMap.clear();
                }


                String[][] marketQuantitiesArray = createGson().fromJson(marketQuantitiesValue, String[][].class);

                if (marketQuantitiesArray != null && marketQuantitiesArray.length > 0) {
                    synchronized (marketQuantitiesMap) {
                        for (String[] marketQuantityArr : marketQuantitiesArray) {
                            if (marketQuantityArr.length == 2) {
                                marketQuantitiesMap.put(marketQuantityArr[0], marketQuantityArr[1]);
                            }
                        }
                    }

                }
            } catch (JsonSyntaxException e) {
                Log.controller(TAG, String.format("Can't parse MARKET_QUANTITIES array: %s", e.getMessage()));
            }
        }
    }
}
