package com.garvatix.ifx.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.URLUtil;
import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.chasing_returns.data.entity.ChasingReturnStatus;
import com.garvatix.ifx.bean.ChasingReturnsTcDTO;
import com.garvatix.ifx.bean.KVPTitledLinkDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.signals.data.entity.TermAndConditionDialogKVP;
import com.garvatix.signals.utils.SignalsHelper;
import com.google.gson.Gson;
import java.util.Vector;

/**
 * Holds account and platform settings built from server translation key/value pairs, with local
 * preference overrides. The static fields are shared by every instance, so each login pass
 * overwrites them for all.
 */
public abstract class CommonController {

    private static String accountFundingURL;
    public static boolean defaultAlternativeMarketsView;
    private static boolean enableSearchOptionsFilter;
    private static String explanatorySignalURL;
    public static String feedbackProcessUrl;
    private static boolean isForexJapanClient;
    private static boolean isNfaCloseTargetEnabled;
    private static boolean isShowKOText;
    private static int koMarginSimulationMode;
    private static String marketSearchFilterCFD;
    private static String marketSearchFilterSPREAD;
    public static String mobileChatUrl;
    private static String mobile_MyAccount_PII;
    private static boolean platformBanners;
    private static boolean platformPIIMessage;
    public static double[] priceToleranceValues;
    private static String streamerDmaURL;
    private static String streamerURL;
    public static String supportEmail;
    private static String supportPhone;
    private static String tradingDmaURL;
    private static String tradingURL;
    private static String withdrawFundsURL;
    public static boolean calculateStreamingData = false;
    static boolean hasMultipleAccounts = false;
    private boolean allowAOP;
    private boolean allowHedge;
    public String contactURL;
    AccountInformationResponseDTO currentClientAccount;
    private boolean emailPriceAlerts;
    private String helpUrl;
    private String htmlAccountPageLink;
    private boolean isMT4Account;
    private boolean isNewsPanelAllow;
    private boolean isTrailingStopEnabled;
    private MessageTranslationsResponseDTO kvps;
    private String marketAnalysisLink;
    int marketInfoCacheRenewInterval;
    private String marketInfoUrl;
    private String mobileAccount2FA;
    private String newsRegion;
    private boolean showAccountFunding;
    private boolean showMargin;
    private boolean showOrderAlerts;
    private boolean showPersonalDetails;
    private boolean showReutersInsider;
    private boolean showViewStatements;
    protected String tvChartUrlExtended;
    protected String tvChartUrlHost;
    protected String tvChartUrlSimple;
    final String TAG = getClass().getSimpleName();
    private int popularMarketTag = -1;
    private int defMinChartType = 1;
    int newsRefreshPeriod = 0;
    private boolean showPriceAlerts = false;
    private byte enableGAAndroid = -3;
    private boolean enableFXRateConversion = false;
    private boolean showESTcalculation = false;
    private int fxConversionRateRefreshTime = 30;
    private boolean costOfTradeCommissions = false;
    private boolean costOfTradeSpreadCost = false;
    private boolean expandClosingOrders = false;
    private boolean signalsEnabled = false;
    public boolean isSignalTest = false;
    public String allSignalUrl = "977384c8-9283-494a-a709-86793b40a644";
    public String mySignalUrl = "4bc99b71-99ad-46a9-aec5-ba53e887d728";
    public String performanceSignalUrl = "1f892b60-dabb-4991-9c60-196939b0db8c";
    public String signalTestStudyId = "";
    public String signalTestTradeType = "";
    public String changingReturnsTokenExpMinPeriod = "";
    private boolean hideChartDisplaySettings = false;
    private KVPTitledLinkDTO recogniaTechnicalInsight = new KVPTitledLinkDTO();
    private KVPTitledLinkDTO recogniaFeaturedIdeas = new KVPTitledLinkDTO();
    private KVPTitledLinkDTO recogniaAnalystViews = new KVPTitledLinkDTO();
    private ChasingReturnsTcDTO chasingReturnsTC = new ChasingReturnsTcDTO();
    private ChasingReturnStatus chasingReturnStatus = new ChasingReturnStatus();


    /**
     * Base for REST requests. An ApiException from requestBody is passed to onError rather than
     * thrown, and executed records whether the body finished.
     */
    private abstract class BaseRESTRequest extends BaseRequest {
        String timer_name;
        String category;

        protected abstract void requestBody() throws ApiException;

        /**
         * Once the request is cancelled, errors are dropped, so handleException never runs for it.
         */
        protected void onError(ApiException ex) {
            if (!isCancelled()) {
                handleException(ex, this);
            }
        }

        @Override
        public void run() {
            // A request cancelled before it runs skips its body entirely and leaves executed
            // unchanged.
            if (isCancelled()) {
                return;
            }
            try {
                System.nanoTime();
                requestBody();
                System.nanoTime();

                // Set only after requestBody returns normally. An ApiException leaves executed
                // false before onError runs.
                executed = true;
            } catch (ApiException ex) {
                executed = false;
                onError(ex);
            }
        }
    }

    private abstract class BaseLoginRequest extends BaseRESTRequest {


        /**
         * Gson target for the button KVPs, which carry JSON with a link and an available flag.
         */
        private class LinkHandler {
            public String link;
            public boolean available;
        }

        /**
         * Builds the translation-loading thread and adds it to childs. The thread is not started
         * here, so the caller must start it and wait for it. Every field below is assigned from
         * that background thread.
         */
        protected void getInterestingTranslations(Vector<Thread> childs) {
            Thread translRequest = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MessageTranslationsResponseDTO response = requestInterestingTranslations();

                        // Values stored manually in preferences take precedence over the server translations
                        SharedPreferences kvpPrefs = getApplication().getApplicationContext().getSharedPreferences("preference_manual_kvps", Context.MODE_PRIVATE);

                        // The raw response is kept before any derived field is computed from it.
                        kvps = response;
                        contactURL = findTranslationValue("Mobile_Contact_Preferences", response);
                        supportEmail = kvpPrefs.contains("contactus_customerservicesemail") ? kvpPrefs.getString("contactus_customerservicesemail", "") : findTranslationValue("contactus_customerservicesemail", response);
                        supportPhone = kvpPrefs.contains("contactus_customerservicesphone") ? kvpPrefs.getString("contactus_customerservicesphone", "") : findTranslationValue("contactus_customerservicesphone", response);
                        feedbackProcessUrl = kvpPrefs.contains("feedback_process_url") ? kvpPrefs.getString("feedback_process_url", "") : findTranslationValue("feedback_process_url", response);

                        marketSearchFilterCFD = kvpPrefs.contains("marketSearch_filterCFDs") ? kvpPrefs.getString("marketSearch_filterCFDs", "") : findTranslationValue("marketSearch_filterCFDs", response);
                        // isEmpty covers both a null server value and an empty override, so the
                        // label always has text.
                        if (TextUtils.isEmpty(marketSearchFilterCFD)) {
                            marketSearchFilterCFD = "CFDs";
                        }
                        marketSearchFilterSPREAD = kvpPrefs.contains("marketSearch_filterSpreads") ? kvpPrefs.getString("marketSearch_filterSpreads", "") : findTranslationValue("marketSearch_filterSpreads", response);
                        if (TextUtils.isEmpty(marketSearchFilterSPREAD)) {
                            marketSearchFilterSPREAD = "Spreads";
                        }
                        // With the constant on the left, a missing (null) value gives false
                        // instead of throwing. The same holds for every "true".equalsIgnoreCase
                        // check below.
                        enableSearchOptionsFilter = "true".equalsIgnoreCase(kvpPrefs.contains("marketSearch_showFilterOptions") ? kvpPrefs.getString("marketSearch_showFilterOptions", "") : findTranslationValue("marketSearch_showFilterOptions", response));

                        // Only the exact string "1" selects the alternative view. Any other value,
                        // or none, gives false.
                        defaultAlternativeMarketsView = "1".equals(kvpPrefs.contains("marketGrid_selectedView") ? kvpPrefs.getString("marketGrid_selectedView", "") : findTranslationValue("marketGrid_selectedView", response));

                        String pnlSetting = kvpPrefs.contains("CalcPnL_NonIFX") ? kvpPrefs.getString("CalcPnL_NonIFX", "") : findTranslationValue("CalcPnL_NonIFX", response);
                        calculateStreamingData = !(TextUtils.isEmpty(pnlSetting)) && "true".equalsIgnoreCase(pnlSetting);

                        String mathAccount = kvpPrefs.contains("multipleAccounts") ? kvpPrefs.getString("multipleAccounts", "") : findTranslationValue("multipleAccounts", response);
                        // Case-insensitive, so "TRUE" and "True" both enable multiple accounts.
                        hasMultipleAccounts = "true".equalsIgnoreCase(mathAccount);

                        // Runs after hasMultipleAccounts and the other fields above have been
                        // assigned in this pass.
                        assignDefaultMarketTypeAndAccout();


                        priceToleranceValues = getPriceToleranceValues(kvpPrefs, response);

                        helpUrl = kvpPrefs.contains("androidPhone_HelpURL") ? kvpPrefs.getString("androidPhone_HelpURL", "") : findTranslationValue("androidPhone_HelpURL", response);
                        marketInfoUrl = kvpPrefs.contains("MarketInfoLITE_url") ? kvpPrefs.getString("MarketInfoLITE_url", "") : findTranslationValue("MarketInfoLITE_url", response);
                        // Boolean.valueOf is case-insensitive and returns false for null.
                        isNewsPanelAllow = Boolean.valueOf(kvpPrefs.contains("allowNewsPanel") ? kvpPrefs.getString("allowNewsPanel", "") : findTranslationValue("allowNewsPanel", response));

                        newsRegion = kvpPrefs.contains("NewsRegion") ? kvpPrefs.getString("NewsRegion", "") : findTranslationValue("NewsRegion", response);

                        showReutersInsider = "true".equalsIgnoreCase(kvpPrefs.contains("TRInsider") ? kvpPrefs.getString("TRInsider", "") : findTranslationValue("TRInsider", response));
                        showAccountFunding = "true".equalsIgnoreCase(kvpPrefs.contains("Show_Account_Funding") ? kvpPrefs.getString("Show_Account_Funding", "") : findTranslationValue("Show_Account_Funding", response));
                        showPersonalDetails = "true".equalsIgnoreCase(kvpPrefs.contains("Show_Personal_Details") ? kvpPrefs.getString("Show_Personal_Details", "") : findTranslationValue("Show_Personal_Details", response));
                        showViewStatements = "true".equalsIgnoreCase(kvpPrefs.contains("Show_View_Statements") ? kvpPrefs.getString("Show_View_Statements", "") : findTranslationValue("Show_View_Statements", response));
                        emailPriceAlerts = "true".equalsIgnoreCase(kvpPrefs.contains("Email_Price_Alerts") ? kvpPrefs.getString("Email_Price_Alerts", "") : findTranslationValue("Email_Price_Alerts", response));

                        Log.d(TAG, "KVP news panel " + isNewsPanelAllow);


                        // -1 means enabled and -2 means disabled. The initial -3 stays only until
                        // this pass runs, which marks the setting as not yet loaded.
                        if ("true".equalsIgnoreCase(kvpPrefs.contains("ENABLE_GA_ANDROID") ? kvpPrefs.getString("ENABLE_GA_ANDROID", "false") : findTranslationValue("ENABLE_GA_ANDROID", response))) {
                            enableGAAndroid = -1;
                        } else {
                            enableGAAndroid = -2;
                        }

                        showOrderAlerts = "true".equalsIgnoreCase(kvpPrefs.contains("show_order_alerts") ? kvpPrefs.getString("show_order_alerts", "false") : findTranslationValue("show_order_alerts", response));

                        try {
                            String popularTagId = kvpPrefs.contains("popular_markettag") ? kvpPrefs.getString("popular_markettag", "") : findTranslationValue("popular_markettag", response);
                            // Integer.valueOf also throws NumberFormatException for a null value,
                            // so a missing key lands in the catch.
                            popularMarketTag = Integer.valueOf(popularTagId);
                        } catch (NumberFormatException ex) {
                            // -1 is also the field's initial value, so a bad value is treated the
                            // same as never loaded.
                            popularMarketTag = -1;
                            Log.controller(TAG, "Can't parse popular markets tag id");
                        }
                        allowAOP = "true".equalsIgnoreCase(kvpPrefs.contains("allowAOP") ? kvpPrefs.getString("allowAOP", "") : findTranslationValue("allowAOP", response));
                        allowHedge = "true".equalsIgnoreCase(kvpPrefs.contains("Allow_Hedge") ? kvpPrefs.getString("Allow_Hedge", "") : findTranslationValue("Allow_Hedge", response));

                        isMT4Account = "true".equalsIgnoreCase(kvpPrefs.contains("AccountSetting_IsMT4") ? kvpPrefs.getString("AccountSetting_IsMT4", "") : findTranslationValue("AccountSetting_IsMT4", response));
                        showMargin = "true".equalsIgnoreCase(kvpPrefs.contains("Show_Margin") ? kvpPrefs.getString("Show_Margin", "") : findTranslationValue("Show_Margin", response));
                        showPriceAlerts = "true".equalsIgnoreCase(kvpPrefs.contains("Show_Price_Alerts") ? kvpPrefs.getString("Show_Price_Alerts", "") : findTranslationValue("Show_Price_Alerts", response));

                        isTrailingStopEnabled = "true".equalsIgnoreCase(kvpPrefs.contains("Allow_Trailing_Stop") ? kvpPrefs.getString("Allow_Trailing_Stop", "") : findTranslationValue("Allow_Trailing_Stop", response));

                        marketAnalysisLink = kvpPrefs.contains("Mobile_AnalysisLink") ? kvpPrefs.getString("Mobile_AnalysisLink", "") : findTranslationValue("Mobile_AnalysisLink", response);

                        htmlAccountPageLink = kvpPrefs.contains("HTML_Account_Page") ? kvpPrefs.getString("HTML_Account_Page", "") : findTranslationValue("HTML_Account_Page", response);
                        // An invalid or missing link becomes null, so callers test for null rather
                        // than for an empty string.
                        if (!URLUtil.isValidUrl(htmlAccountPageLink)) {
                            htmlAccountPageLink = null;
                        }

                        try {
                            String minChartType = kvpPrefs.contains("Mini_Chart_Type") ? kvpPrefs.getString("Mini_Chart_Type", "") : findTranslationValue("Mini_Chart_Type", response);
                            // A missing or non-numeric value falls back to 1, which is also the
                            // field's initial value.
                            defMinChartType = Integer.valueOf(minChartType);
                        } catch (NumberFormatException ex) {
                            defMinChartType = 1;
                            Log.controller(TAG, "Can't parse default mini chart type id");
                        }

                        try {
                            String minNewsRefresh = kvpPrefs.contains("NewsRefreshPeriod") ? kvpPrefs.getString("NewsRefreshPeriod", "") : findTranslationValue("NewsRefreshPeriod", response);
                            // A missing or non-numeric value gives 0.
                            newsRefreshPeriod = Integer.valueOf(minNewsRefresh);
                        } catch (NumberFormatException ex) {
                            newsRefreshPeriod = 0;
                            Log.controller(TAG, "Can't parse default news refresh period");
                        }

                        try {
                            // The interval is given in minutes
                            String marketCacheUpdateInterval = kvpPrefs.contains("marketInfo_Cache") ? kvpPrefs.getString("marketInfo_Cache", getApplication().getString(R.string.default_market_cache_renew_interval)) : findTranslationValue("marketInfo_Cache", response);
                            // Minutes are converted to milliseconds, so 5 becomes 300000. The int
                            // result only holds values up to 35791 minutes.
                            marketInfoCacheRenewInterval = Integer.valueOf(marketCacheUpdateInterval) * 60000;
                        } catch (NumberFormatException ex) {
                            // Unlike the parses above, a failure here does not reset the field, so
                            // the previous interval stays in effect.
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }

                        String eianCalendarKvP = kvpPrefs.contains("EconomicCalendar_Link") ? kvpPrefs.getString("EconomicCalendar_Link", "") : findTranslationValue("EconomicCalendar_Link", response);
                        parseEconomicCalendarDTO(eianCalendarKvP);

                        // Demo account expiry settings
                        try {
                            // On a parse failure setDemoAccountExpiryDays is not called, and the
                            // earlier value stays.
                            String demoExpiry = kvpPrefs.contains("DemoAccountExpiryDays") ? kvpPrefs.getString("DemoAccountExpiryDays", "0") : findTranslationValue("DemoAccountExpiryDays", response);
                            setDemoAccountExpiryDays(Integer.valueOf(demoExpiry));
                        } catch (NumberFormatException ex) {
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }
                        setDemoAccountExpiryTitle(kvpPrefs.contains("DemoAccountExpiryTitle") ? kvpPrefs.getString("DemoAccountExpiryTitle", "") : findTranslationValue("DemoAccountExpiryTitle", response));
                        setDemoAccountExpiryMessage(kvpPrefs.contains("DemoAccountExpiryMessage") ? kvpPrefs.getString("DemoAccountExpiryMessage", "") : findTranslationValue("DemoAccountExpiryMessage", response));
                        setDemoAccountExpiryButtonText(kvpPrefs.contains("DemoAccountExpiryButtonText") ? kvpPrefs.getString("DemoAccountExpiryButtonText", "") : findTranslationValue("DemoAccountExpiryButtonText", response));
                        setDemoAccountExpiryButtonLater(kvpPrefs.contains("DemoAccountExpiryButtonLater") ? kvpPrefs.getString("DemoAccountExpiryButtonLater", "") : findTranslationValue("DemoAccountExpiryButtonLater", response));
                        setDemoAccountExpiryApply(kvpPrefs.contains("DemoAccountExpiryApply") ? kvpPrefs.getString("DemoAccountExpiryApply", "") : findTranslationValue("DemoAccountExpiryApply", response));
                        // This value comes only from the local override. No server value is
                        // consulted for it.
                        if (kvpPrefs.contains("DaysUntilExpiryForDemo")) {
                            currentClientAccount.setDaysUntilExpiryForDemo(Float.parseFloat(kvpPrefs.getString("DaysUntilExpiryForDemo", "0")));
                        }

                        mobileChatUrl = kvpPrefs.contains("Mobile_Chat_URL") ? kvpPrefs.getString("Mobile_Chat_URL", "") : findTranslationValue("Mobile_Chat_URL", response);

                        mobileAccount2FA = kvpPrefs.contains("mobile_Account2FA") ? kvpPrefs.getString("mobile_Account2FA", "") : findTranslationValue("mobile_Account2FA", response);
                        platformPIIMessage = "true".equalsIgnoreCase(kvpPrefs
                                .contains("PlatformPIIMessage") ? kvpPrefs
                                .getString("PlatformPIIMessage", "") : findTranslationValue(
                                "PlatformPIIMessage", response));
                        platformBanners = "true".equalsIgnoreCase(kvpPrefs
                                .contains("PlatformBanners") ? kvpPrefs
                                .getString("PlatformBanners", "") : findTranslationValue(
                                "PlatformBanners", response));
                        mobile_MyAccount_PII = kvpPrefs
                                .contains("Mobile_MyAccount_PII") ? kvpPrefs.getString(
                                "Mobile_MyAccount_PII", "") : findTranslationValue(
                                "Mobile_MyAccount_PII", response);
                        enableFXRateConversion = "true".equalsIgnoreCase(kvpPrefs.contains("EnableFXRateConversion") ? kvpPrefs.getString("EnableFXRateConversion", "") : findTranslationValue("EnableFXRateConversion", response));
                        showESTcalculation = "true".equalsIgnoreCase(kvpPrefs.contains("showESTcalculation") ? kvpPrefs.getString("showESTcalculation", "") : findTranslationValue("showESTcalculation", response));
                        isNfaCloseTargetEnabled = "true".equalsIgnoreCase(kvpPrefs
                                .contains("NfaTargetClose") ? kvpPrefs
                                .getString("NfaTargetClose", "false")
                                : findTranslationValue("NfaTargetClose", response));
                        isForexJapanClient = "true".equalsIgnoreCase(kvpPrefs
                                .contains("ForexJP") ? kvpPrefs
                                .getString("ForexJP", "false")
                                : findTranslationValue("ForexJP", response));
                        isShowKOText = "true".equalsIgnoreCase(kvpPrefs
                                .contains("ShowKOtext") ? kvpPrefs
                                .getString("ShowKOtext", "false")
                                : findTranslationValue("ShowKOtext", response));
                        String koMarginSimulationSetting = kvpPrefs
                                .contains("KOMarginSimulation") ? kvpPrefs
                                .getString("KOMarginSimulation", "FALSE")
                                : findTranslationValue("KOMarginSimulation", response);
                        // "TRUE" maps to mode 1 and "SG" to mode 2, both case-insensitive.
                        // Anything else, including null, maps to 0.
                        if (koMarginSimulationSetting != null && koMarginSimulationSetting.equalsIgnoreCase("TRUE")) {
                            koMarginSimulationMode = 1;
                        } else if (koMarginSimulationSetting != null && koMarginSimulationSetting.equalsIgnoreCase("SG")) {
                            koMarginSimulationMode = 2;
                        } else {
                            koMarginSimulationMode = 0;
                        }

                        // Any failure keeps the previous value, which starts at 30, the same as
                        // the override default.
                        try {
                            String timeout = kvpPrefs.contains("FXConversionRateRefreshTime") ? kvpPrefs.getString("FXConversionRateRefreshTime", "30") : findTranslationValue("FXConversionRateRefreshTime", response);
                            fxConversionRateRefreshTime = Integer.parseInt(timeout);
                        } catch (Exception ex) {
                        }

                        Gson gson = createGson();

                        String json = kvpPrefs.contains("mobile_withdrawfundsbutton") ? kvpPrefs.getString("mobile_withdrawfundsbutton", "") : findTranslationValue("mobile_withdrawfundsbutton", response);
                        // Gson returns null for a null or empty string, so a missing key fails on
                        // l.available and lands in the catch. The URL then becomes empty, not
                        // null.
                        try {
                            LinkHandler l = gson.fromJson(json, LinkHandler.class);
                            if (l.available) {
                                json = l.link;
                            } else {
                                // A link marked unavailable is stored as an empty URL, the same as
                                // a parse failure.
                                json = "";
                            }
                        } catch (Exception ex) {
                            Log.controller(TAG, "Can't parse mobile_withdrawfundsbutton json: " + json);
                            json = "";
                        }
                        withdrawFundsURL = json;

                        json = kvpPrefs.contains("mobile_accountfundingbutton") ? kvpPrefs.getString("mobile_accountfundingbutton", "") : findTranslationValue("mobile_accountfundingbutton", response);
                        // Same rules as the withdraw button: unavailable, missing or unparseable
                        // all give an empty URL.
                        try {
                            LinkHandler l = gson.fromJson(json, LinkHandler.class);
                            if (l.available) {
                                json = l.link;
                            } else {
                                json = "";
                            }
                        } catch (Exception ex) {
                            Log.controller(TAG, "Can't parse mobile_accountfundingbutton json: " + json);
                            json = "";
                        }
                        accountFundingURL = json;

                        tvChartUrlHost = kvpPrefs.contains("mobileHostName") ? kvpPrefs.getString("mobileHostName", "") : findTranslationValue("mobileHostName", response);
                        tvChartUrlSimple = kvpPrefs.contains("mobileURLSimple") ? kvpPrefs.getString("mobileURLSimple", "") : findTranslationValue("mobileURLSimple", response);
                        tvChartUrlExtended = kvpPrefs.contains("mobileURLExtended") ? kvpPrefs.getString("mobileURLExtended", "") : findTranslationValue("mobileURLExtended", response);

                        json = kvpPrefs.contains("Recognia_1") ? kvpPrefs.getString("Recognia_1", "") : findTranslationValue("Recognia_1", response);
                        // Without a value the previous DTO is kept. An empty override is not null,
                        // so it still builds a new DTO.
                        if (json != null) {
                            recogniaTechnicalInsight = new KVPTitledLinkDTO(json);
                        }
                        json = kvpPrefs.contains("Recognia_2") ? kvpPrefs.getString("Recognia_2", "") : findTranslationValue("Recognia_2", response);
                        if (json != null) {
                            recogniaFeaturedIdeas = new KVPTitledLinkDTO(json);
                        }
                        json = kvpPrefs.contains("Recognia_3") ? kvpPrefs.getString("Recognia_3", "") : findTranslationValue("Recognia_3", response);
                        if (json != null) {
                            recogniaAnalystViews = new KVPTitledLinkDTO(json);
                        }
                        json = kvpPrefs.contains("PerformanceAnalytics") ? kvpPrefs.getString("PerformanceAnalytics", "") : findTranslationValue("PerformanceAnalytics", response);
                        try {
                            // Reset before parsing so a failed parse or an unavailable result
                            // never leaves the previous pass's terms in place.
                            chasingReturnsTC = new ChasingReturnsTcDTO();
                            ChasingReturnsTcDTO data = gson.fromJson(json, ChasingReturnsTcDTO.class);
                            if (data.isAvailable()) {
                                chasingReturnsTC = data;
                            }
                        } catch (Exception ex) {
                            Log.controller(TAG, "Can't parse PerformanceAnalyticsTC json: " + json);
                        }

                        // The status is cleared on every pass, whether or not the feature is
                        // available.
                        chasingReturnStatus.clearStatus();
                        if (chasingReturnsTC.isAvailable()) {
                            // The client placeholder segment is stripped to get the base URL, so
                            // "x/api/Clients/{1}" becomes "x/api".
                            setupChasingReturnsRepo(chasingReturnsTC.getApi_Url().replace("/Clients/{1}", ""));
                            // Read only from local preferences. When there is no override, it is
                            // reset to empty.
                            changingReturnsTokenExpMinPeriod = kvpPrefs
                                    .contains("TOKEN EXPIRED MIN PERIOD")
                                    ? kvpPrefs.getString("TOKEN EXPIRED MIN PERIOD", "")
                                    : "";
                        }

                        costOfTradeCommissions = "true".equalsIgnoreCase(kvpPrefs.contains("CostOfTrade_Commissions") ? kvpPrefs.getString("CostOfTrade_Commissions", "") : findTranslationValue("CostOfTrade_Commissions", response));
                        costOfTradeSpreadCost = "true".equalsIgnoreCase(kvpPrefs.contains("CostOfTrade_SpreadCost") ? kvpPrefs.getString("CostOfTrade_SpreadCost", "") : findTranslationValue("CostOfTrade_SpreadCost", response));
                        expandClosingOrders = "true".equalsIgnoreCase(kvpPrefs.contains("ExpandClosingOrders") ? kvpPrefs.getString("ExpandClosingOrders", "") : findTranslationValue("ExpandClosingOrders", response));

                        // Inverted flag: settings are hidden only for an explicit "false". A
                        // missing value leaves them shown.
                        hideChartDisplaySettings = "false".equalsIgnoreCase(kvpPrefs.contains("ShowChartDisplaySettings") ? kvpPrefs.getString("ShowChartDisplaySettings", "") : findTranslationValue("ShowChartDisplaySettings", response));

                        signalsEnabled = "true".equalsIgnoreCase(kvpPrefs.contains("EnableSignalsComponent") ? kvpPrefs.getString("EnableSignalsComponent", "false") : findTranslationValue("EnableSignalsComponent", response));
                        // The signal test settings below come only from local preferences, never
                        // from the server. Their fallbacks match the field initializers.
                        isSignalTest = "true".equalsIgnoreCase(kvpPrefs.contains("IsSignalTest") ? kvpPrefs.getString("IsSignalTest", "false") : "false");
                        allSignalUrl = kvpPrefs.contains("ALL_SIGNAL_TEST_URL_LINK") ? kvpPrefs.getString("ALL_SIGNAL_TEST_URL_LINK", "977384c8-9283-494a-a709-86793b40a644") : "977384c8-9283-494a-a709-86793b40a644";
                        mySignalUrl = kvpPrefs.contains("MY_SIGNAL_TEST_URL_LINK") ? kvpPrefs.getString("MY_SIGNAL_TEST_URL_LINK", "4bc99b71-99ad-46a9-aec5-ba53e887d728") : "4bc99b71-99ad-46a9-aec5-ba53e887d728";
                        performanceSignalUrl = kvpPrefs.contains("PERFORMANCE_SIGNAL_TEST_URL_LINK") ? kvpPrefs.getString("PERFORMANCE_SIGNAL_TEST_URL_LINK", "1f892b60-dabb-4991-9c60-196939b0db8c") : "1f892b60-dabb-4991-9c60-196939b0db8c";
                        signalTestStudyId = kvpPrefs.contains("SIGNAL_STUDY_ID") ? kvpPrefs.getString("SIGNAL_STUDY_ID", "") : "";
                        signalTestTradeType = kvpPrefs.contains("SIGNAL_TRADE_TYPE_ID") ? kvpPrefs.getString("SIGNAL_TRADE_TYPE_ID", "") : "";

                        tradingURL = kvpPrefs.contains("TradingAPI_URL") ? kvpPrefs.getString("TradingAPI_URL", "") : findTranslationValue("TradingAPI_URL", response);
                        tradingDmaURL = kvpPrefs.contains("DMATradingAPI_URL") ? kvpPrefs.getString("DMATradingAPI_URL", "") : findTranslationValue("DMATradingAPI_URL", response);
                        streamerURL = kvpPrefs.contains("LightStreamer_URL") ? kvpPrefs.getString("LightStreamer_URL", "") : findTranslationValue("LightStreamer_URL", response);
                        streamerDmaURL = kvpPrefs.contains("DMALightStreamer_URL") ? kvpPrefs.getString("DMALightStreamer_URL", "") : findTranslationValue("DMALightStreamer_URL", response);

                        json = kvpPrefs.contains("Signal_TCs_Text") ? kvpPrefs.getString("Signal_TCs_Text", "") : findTranslationValue("Signal_TCs_Text", response);
                        try {
                            // Cleared first so a missing or unparseable value leaves no terms set.
                            // Gson returns null for a missing value, which the null check skips.
                            SignalsHelper.INSTANCE.setTerms(null);
                            TermAndConditionDialogKVP data = gson.fromJson(json, TermAndConditionDialogKVP.class);
                            if (data != null) {
                                SignalsHelper.INSTANCE.setTerms(data);
                            }
                        } catch (Exception ex) {
                            Log.controller(TAG, "Can't parse SIGNAL_TCS_TEXT json: " + json);
                        }

                        explanatorySignalURL = kvpPrefs.contains("ExplanatorySignal") ? kvpPrefs.getString("ExplanatorySignal", "") : findTranslationValue("ExplanatorySignal", response);

                    } catch (ApiException ex) {
                        Log.e(TAG, "Error loading interesting translations", ex);
                        onError(ex);
                    }
                }
            }, "InterestingTranslationsBuilder");
            // The thread is only registered here. Starting it and waiting for it is left to
            // whoever owns childs.
            childs.add(translRequest);
        }
    }

}
