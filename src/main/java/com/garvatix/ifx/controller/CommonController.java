package com.garvatix.ifx.controller;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.URLUtil;
import com.appsflyer.AppsFlyerLib;
import com.garvatix.Log;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;
import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeRequestDTO;
import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;
import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountMarginResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiClientApplicationMessageTranslationRequestDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiDeleteWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiLogOnRequest;
import com.garvatix.ciapi.core.dto.ApiLogOnResponseDTO;
import com.garvatix.ciapi.core.dto.ApiLookupDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSaveWatchlistRequestDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceDTO;
import com.garvatix.ciapi.core.dto.ApiStatisticsPerformanceRequestDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ApiVerify2FaRequestDTO;
import com.garvatix.ciapi.core.dto.BannersResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.ClientMessageSubmitResponseDTO;
import com.garvatix.ciapi.core.dto.ClientMessagesResponseDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceKeyDTO;
import com.garvatix.ciapi.core.dto.ClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.ClientPreferencesRequestDTO;
import com.garvatix.ciapi.core.dto.ConversionRateFXMarketsResponseDTO;
import com.garvatix.ciapi.core.dto.DmaNewOrderRequestDTO;
import com.garvatix.ciapi.core.dto.FullMarketInformationSearchWithoutTagsResponseDTO;
import com.garvatix.ciapi.core.dto.GetClientPreferencesResponseDTO;
import com.garvatix.ciapi.core.dto.GetPriceBarResponseDTO;
import com.garvatix.ciapi.core.dto.GetVersionInformationResponseDTO;
import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ciapi.core.dto.KnockoutMinDistanceResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveDmaOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListActiveOrdersResponseDTO;
import com.garvatix.ciapi.core.dto.ListMarketInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.ListWatchlistResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.core.dto.PriceAlertResponseDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ciapi.core.dto.SaveAlertRequestDTO;
import com.garvatix.ciapi.core.dto.SaveClientPreferenceRequestDTO;
import com.garvatix.ciapi.core.dto.StartWidgetSessionResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateDeleteClientPreferenceResponseDTO;
import com.garvatix.ciapi.core.dto.UpdateTradeOrderRequestDTO;
import com.garvatix.ciapi.core.impl.ReutersNewsServiceImpl;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ciapi.jsonclient.CalendarTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeAdapter;
import com.garvatix.ciapi.jsonclient.DateTypeSerializationAdapter;
import com.garvatix.ciapi.jsonclient.DefaultJsonClient;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ciapi.jsonclient.JsonClient;
import com.garvatix.ciapi.retrofit.RetrofitManager;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ga.ShaUtils;
import com.garvatix.ga.TrackingUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.chasing_returns.data.ChasingReturnsRepositoryImpl;
import com.garvatix.ifx.activity.chasing_returns.data.entity.ChasingReturnStatus;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.InactivityTask;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.activity.knockout.data.ClientPreferencesRepositoryImpl;
import com.garvatix.ifx.activity.knockout.data.TradeRepositoryImpl;
import com.garvatix.ifx.bean.ChasingReturnsTcDTO;
import com.garvatix.ifx.bean.EconomicCalendarDTO;
import com.garvatix.ifx.bean.KVPTitledLinkDTO;
import com.garvatix.ifx.bean.KalturaSessionBean;
import com.garvatix.ifx.bean.KeyValuePairDTO;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.listener.ActiveOrdersListListener;
import com.garvatix.ifx.controller.listener.AlertsListListener;
import com.garvatix.ifx.controller.listener.ClientMessagesListener;
import com.garvatix.ifx.controller.listener.DirectPostResultListener;
import com.garvatix.ifx.controller.listener.DmaNewOrderResultListener;
import com.garvatix.ifx.controller.listener.DmaOrderResultListener;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.KnockoutMinDistanceListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.SimulateTradeResultListener;
import com.garvatix.ifx.controller.listener.TagsListListener;
import com.garvatix.ifx.gcm.GCM;
import com.garvatix.ifx.gcm.GCMResponseDTO;
import com.garvatix.ifx.gcm.RegisterDeviceRequestDTO;
import com.garvatix.ifx.gcm.UnRegisterDeviceRequestDTO;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.LocalyticsScreenHelper;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.util.TradingApplication;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.signals.data.SignalsRepositoryImpl;
import com.garvatix.signals.data.entity.TermAndConditionDialogKVP;
import com.garvatix.signals.utils.SignalsHelper;
import com.garvatix.signals.utils.SignalsMarketHelper;
import com.garvatix.signals.utils.StudyTextHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.localytics.androidx.Localytics;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A controller, which contains common data and common requests
 *
 * Holds the loaded client and trading accounts and the server-driven feature flags. Network work
 * goes through requestProcessor or RetrofitManager.
 *
 * Holds account and platform settings built from server translation key/value pairs, with local
 * preference overrides. The static fields are shared by every instance, so each login pass
 * overwrites them for all.
 */
public abstract class CommonController {

    /**
     * The runtime class name is used, so log lines carry the concrete subclass's name rather than
     * CommonController.
     */
    final String TAG = this.getClass().getSimpleName();

    /**
     * Wrapper for the server calls made by the queued requests; each call is handed the JsonApi it
     * goes through: api for standard trading, dmaApi for DMA markets and kalturaApi for the video
     * list.
     */
    ServiceMethods methods;

    /**
     * Its value is parsed as an integer into popularMarketTag at login; a missing or non-numeric
     * value leaves the tag at -1.
     */
    private final static String DEFAULT_MARKETS_KEY = "popular_markettag";

    /**
     * Read into the public static supportEmail; as with every key here, a value in the local
     * preference file preference_manual_kvps takes precedence over the server translation.
     */
    private static final String SUPPORT_EMAIL_KEY = "contactus_customerservicesemail";

    private static final String SUPPORT_PHONE_KEY = "contactus_customerservicesphone";

    /**
     * The value is in minutes and is multiplied by 60000, so "5" yields a market information renew
     * interval of 300000 ms.
     */
    private final static String DEFAULT_MARKET_INFO_CACHE_RENEW_INTERVAL = "marketInfo_Cache";

    private final static String DEFAULT_MARKET_VIEW_KEY = "marketGrid_selectedView";

    private static final String MARKET_SEARCH_FILTER_CFDs = "marketSearch_filterCFDs";

    private static final String MARKET_SEARCH_FILTER_SPREADs = "marketSearch_filterSpreads";

    /**
     * Holds comma-separated numbers: "0.5,1,2" becomes {0.5, 1.0, 2.0}, while a single unparsable
     * item makes getPriceToleranceValues return an empty array.
     */
    private static final String PRICE_TOLERANCE_KEY = "DefaultPriceToleranceValues";

    /**
     * Drives calculateStreamingData, which becomes true only for a case-insensitive "true".
     */
    private static final String CALCULATE_STREAMING_DATA = "CalcPnL_NonIFX";

    private static final String ALLOW_AOP = "allowAOP";

    private static final String ALLOW_HEDGE = "Allow_Hedge";

    private static final String ALLOW_TRAILING_STOP = "Allow_Trailing_Stop";

    private static final String HELP_URL = "androidPhone_HelpURL";

    // allow multiple account login
    private static final String MULTIPLE_ACCOUNTS = "multipleAccounts";

    private static final String MARKET_NEWS_PANEL_KVP = "allowNewsPanel";

    /**
     * The value is copied into the public static feedbackProcessUrl.
     */
    private static final String FEEDBACK_PRICESS_URL = "feedback_process_url";

    //making the content of the update information available
    private UpdateInfo updateInfo;

    /**
     * Copied into marketInfoUrl, which getMarketInfoUrl returns unchanged.
     */
    private static final String MARKET_INFO_URL = "MarketInfoLITE_url";

    private static final String MARKET_SEARCH_SHOW_FILTER_OPTIONS = "marketSearch_showFilterOptions";

    private static final String SHOW_REUTERS_INSIDER = "TRInsider";

    /**
     * Specifies if the user allowed to see EDIT/ADD/REMOVE price alerts section.
     */
    private static final String SHOW_PRICE_ALERTS = "Show_Price_Alerts";

    /**
     * Specifies if the client allows change login name and password.
     */
    private static final String SHOW_PERSONAL_DETAILS = "Show_Personal_Details";

    /**
     * Copied into showViewStatements; only a case-insensitive "true" enables it.
     */
    private static final String SHOW_VIEW_STATEMENTS = "Show_View_Statements";

    /**
     * Specifies if the platform allows add funds operation.
     */
    private static final String SHOW_ACCOUNT_FUNDING = "Show_Account_Funding";

    /**
     * Expected to hold a JSON object with link and available members. The link is used only when
     * available is true; otherwise, or when parsing fails, withdrawFundsURL becomes an empty
     * string.
     */
    private static final String WITHDRAW_FUNDS_URL = "mobile_withdrawfundsbutton";

    /**
     * Parsed the same way as WITHDRAW_FUNDS_URL, into accountFundingURL.
     */
    private static final String ACCOUNT_FUNDING_URL = "mobile_accountfundingbutton";

    /**
     * Requested with the other KVP keys, but its value is not copied into a field. It stays only
     * in the raw response that getKVPs returns.
     */
    public static final String CREATE_ACCOUNT_URL = "Create Account URL";

    public static final String DEMO_ACCOUNT_URL = "Demo Account URL";

    public static final String ADD_FUNDS_URL = "Add Funds URL";

    /**
     * Each of the three RECOGNIA keys is turned into a KVPTitledLinkDTO; when no value comes back
     * at all, the previous DTO is kept.
     */
    private static final String RECOGNIA_1 = "Recognia_1";

    private static final String RECOGNIA_2 = "Recognia_2";

    private static final String RECOGNIA_3 = "Recognia_3";

    /**
     * Specifies if the account is an MT4 account.
     */
    private static final String ACCOUNT_SETTING_ISMT4 = "AccountSetting_IsMT4";

    /**
     * Specifies if the platform should show MARGIN instead of EST MARGIN.
     */
    private static final String SHOW_MARGIN = "Show_Margin";

    /**
     * Link to general market analysis page
     */
    private static final String MARKET_ANALYSIS_LINK = "Mobile_AnalysisLink";

    /**
     * The value is kept only when URLUtil accepts it as a valid URL; otherwise htmlAccountPageLink
     * becomes null.
     */
    private static final String HTML_ACCOUNT_PAGE_LINK = "HTML_Account_Page";

    /**
     * Copied into mobileAccount2FA and returned by get2FASettingsURL.
     */
    private static final String MOBILE_ACCOUNT_2FA = "mobile_Account2FA";

    /**
     * Specifies if Email notification allowed while setting up price alerts.
     */
    private static final String EMAIL_PRICE_ALERTS = "Email_Price_Alerts";

    /**
     * Parsed into defMinChartType, the fallback getMiniChartType uses when no mini chart type has
     * been saved locally; an unparsable value resets the fallback to 1.
     */
    private final static String MINI_CHART_TYPE = "Mini_Chart_Type";
    /**
     * Specifies refresh period in services
     */
    private final static String NEWS_REFRESH_PERIOD = "NewsRefreshPeriod";
    /**
     * Specifies news region
     */
    private final static String NEWS_REGION = "NewsRegion";
    /**
     * Specifies link to the global economic calendar page.
     */
    private final static String ECONOMIC_CALENDAR_LINK = "EconomicCalendar_Link";

    // trial account parameters keys
    private final static String DEMO_ACCOUNT_EXPIRY_DAYS = "DemoAccountExpiryDays";

    /**
     * The title, message, button and apply texts are copied unchanged into the demoAccountExpiry
     * fields through their private setters.
     */
    private final static String DEMO_ACCOUNT_EXPIRY_TITLE = "DemoAccountExpiryTitle";

    private final static String DEMO_ACCOUNT_EXPIRY_MESSAGE = "DemoAccountExpiryMessage";

    private final static String DEMO_ACCOUNT_EXPIRY_BUTTON_TEXT = "DemoAccountExpiryButtonText";

    private final static String DEMO_ACCOUNT_EXPIRY_BUTTON_LATER = "DemoAccountExpiryButtonLater";

    private final static String DEMO_ACCOUNT_EXPIRY_APPLY = "DemoAccountExpiryApply";

    /**
     * Only a locally stored value is applied. When preference_manual_kvps holds this key, it
     * overwrites the current client account's days until demo expiry, which getAccountType then
     * uses.
     */
    private static final String DAYS_UNTIL_EXPIRY_FOR_DEMO = "DaysUntilExpiryForDemo";

    /**
     * Sets enableGAAndroid to GA_ANDROID_ENABLE for "true" and to GA_ANDROID_DISABLE for anything
     * else, including a missing value.
     */
    private static final String ENABLE_GA_ANDROID = "ENABLE_GA_ANDROID";

    private static final String MOBILE_CHAT_URL = "Mobile_Chat_URL";

    /**
     * These byte states are held in enableGAAndroid, which stays GA_ANDROID_UNDEFINED_STATE until
     * the translation loader has run once.
     */
    public static final byte GA_ANDROID_ENABLE = -1;

    public static final byte GA_ANDROID_DISABLE = -2;

    public static final byte GA_ANDROID_UNDEFINED_STATE = -3;

    /**
     * Values of authState; AuthThread queues a login only while the state is NOT_AUTHENTICATED.
     */
    private static final int NOT_AUTHENTICATED = 0;

    /**
     * AUTHENTICATING is set just before a login request is queued, which stops AuthThread from
     * queuing another one while the first waits.
     */
    private static final int AUTHENTICATING = 1;

    /**
     * IS_AUTHENTICATED is set right after the session parameters are applied and before onLoggedIn
     * runs, so isAuthenticated is already true while account data loads.
     */
    private static final int IS_AUTHENTICATED = 2;

    //show order alerts flag
    private static final String SHOW_ORDER_ALERTS = "show_order_alerts";

    /**
     * This URL and the three below replace the connection's trading and streaming addresses in
     * checkConnectionsByKVP, but only when they are valid URLs that differ from the current ones.
     */
    private static final String TRADING_API_URL = "TradingAPI_URL";

    private static final String LIGHT_STREAMER_URL = "LightStreamer_URL";

    private static final String DMA_TRADING_API_URL = "DMATradingAPI_URL";

    private static final String DMA_LIGHT_STREAMER_URL = "DMALightStreamer_URL";

    /**
     * Has the same value as AUTHENTICATING. A login waiting for a two-factor code therefore still
     * reports isLoginInProgress, and AuthThread keeps sleeping instead of queuing a new login.
     */
    private static final int AUTHENTICATING_2FA_REQUIRED = 1;

    /**
     * isAuthenticated treats this state as authenticated, so requests keep running while a client
     * account switch is in progress.
     */
    private static final int ACCOUNT_SWITCHING = 3;

    /**
     * Read only from local preferences, and only when the performance analytics terms parsed at
     * login report isAvailable.
     */
    private static final String CHANGING_RETURNS_TOKEN_EXPIRED_MIN_PERIOD = "TOKEN EXPIRED MIN PERIOD";

    /**
     * Read only from local preferences; the server translation is not consulted, so isSignalTest
     * stays false unless it is set locally.
     */
    private static final String IS_SIGNAL_TEST = "IsSignalTest";

    private static final String ENABLE_SIGNALS = "EnableSignalsComponent";

    private static final String PERFORMANCE_ANALYTICS = "PerformanceAnalytics";

    /**
     * The same 8000 ms as the pause AuthThread takes after queuing a login request.
     */
    private static final int REAUTHENTICATE_TIMEOUT = 8000;

    public final static byte CONNECTION_ESTABLISHED = 8;

    /**
     * This key and the next two fill tvChartUrlHost, tvChartUrlSimple and tvChartUrlExtended
     * unchanged.
     */
    private static final String TV_CHART_URL_HOST = "mobileHostName";

    private static final String TV_CHART_URL_SIMPLE = "mobileURLSimple";

    private static final String TV_CHART_URL_EXTENDED = "mobileURLExtended";

    private static final String FOREX_JP = "ForexJP";

    /**
     * Parsed case-insensitively: "TRUE" gives KO_MARGIN_SIMULATION_TRUE, "SG" gives
     * KO_MARGIN_SIMULATION_SG, and anything else, including a missing value, gives
     * KO_MARGIN_SIMULATION_FALSE.
     */
    private static final String KO_MARGIN_SIMULATION = "KOMarginSimulation";

    public static final int KO_MARGIN_SIMULATION_FALSE = 0;

    public static final int KO_MARGIN_SIMULATION_TRUE = 1;

    public static final int KO_MARGIN_SIMULATION_SG = 2;

    private static final String SHOW_KO_TEXT = "ShowKOtext";

    /**
     * Read inverted: hideChartDisplaySettings becomes true only for "false", so a missing value
     * keeps the settings shown.
     */
    private static final String SHOW_CHART_DISPLAY_SETTINGS = "ShowChartDisplaySettings";

    private static final String ENABLE_FX_RATE_CONVERSION = "EnableFXRateConversion";

    /**
     * Minutes between conversion rate reloads. ListConversionRateFXMarkets multiplies it by 60000,
     * so the default of 30 spaces loads at least 1800000 ms apart.
     */
    private static final String FX_CONVERSION_RATE_REFRESH_TIME = "FXConversionRateRefreshTime";

    private static final String SHOW_EST_CALCULATION = "showESTcalculation";

    private static final String COST_OF_TRADE_COMMISSIONS = "CostOfTrade_Commissions";

    private static final String COST_OF_TRADE_SPREAD_COST = "CostOfTrade_SpreadCost";
    /**
     * Enables the PII message only together with the regulatory and user checks in
     * needShownPIIMessage.
     */
    private static final String PLATFORM_PII_MESSAGE = "PlatformPIIMessage";
    private static final String MOBILE_MY_ACCOUNT_PII = "Mobile_MyAccount_PII";
    private static final String MOBILE_CONTACT_PREFERENCES = "Mobile_Contact_Preferences";
    /**
     * Stored in platformBanners. needShowBanners requires it, and deleteBanner clears it once the
     * last banner is removed.
     */
    private static final String PLATFORM_BANNERS = "PlatformBanners";
    /**
     * isNfaCloseTargetEnabled honours this flag only for NFA-enabled clients.
     */
    private static final String NFA_TARGET_CLOSE = "NfaTargetClose";

    /**
     * The same text that isTradingAccountOpened compares the account status with, ignoring case.
     */
    private static final String OPEN = "Open";

    // customer service phone number & customer services email
    public static String supportEmail;
    private static String supportPhone;
    public static String feedbackProcessUrl;
    public static String mobileChatUrl;

    private static final String EXPAND_CLOSING_ORDERS = "ExpandClosingOrders";
    protected String tvChartUrlHost;
    protected String tvChartUrlSimple;
    protected String tvChartUrlExtended;

    private static final String EXPLANATORY_SIGNAL = "ExplanatorySignal";

    /**
     * Holds JSON parsed into a TermAndConditionDialogKVP and handed to SignalsHelper; the previous
     * terms are cleared before parsing.
     */
    private static final String SIGNAL_TCS_TEXT = "Signal_TCs_Text";

    /**
     * Sent as one request at login. Each value is then picked from the response by
     * findTranslationValue, unless preference_manual_kvps holds the same key. A few keys listed
     * here, such as IsSignalTest, are read from local preferences only.
     */
    public static final String[] KVP_KEYS = new String[]{DEFAULT_MARKETS_KEY,
            SUPPORT_EMAIL_KEY,
            PRICE_TOLERANCE_KEY,
            DEFAULT_MARKET_VIEW_KEY,
            MARKET_SEARCH_FILTER_CFDs,
            MARKET_SEARCH_FILTER_SPREADs,
            MARKET_SEARCH_SHOW_FILTER_OPTIONS,
            CALCULATE_STREAMING_DATA,
            ALLOW_AOP,
            ALLOW_HEDGE,
            HELP_URL,
            MULTIPLE_ACCOUNTS,
            MARKET_NEWS_PANEL_KVP,
            FEEDBACK_PRICESS_URL,
            MARKET_INFO_URL,
            NEWS_REGION,
            ACCOUNT_SETTING_ISMT4,
            SUPPORT_PHONE_KEY,
            SHOW_MARGIN,
            MARKET_ANALYSIS_LINK,
            HTML_ACCOUNT_PAGE_LINK,
            SHOW_PRICE_ALERTS,
            ALLOW_TRAILING_STOP,
            SHOW_ACCOUNT_FUNDING,
            SHOW_PERSONAL_DETAILS,
            SHOW_VIEW_STATEMENTS,
            EMAIL_PRICE_ALERTS,
            MINI_CHART_TYPE,
            DEFAULT_MARKET_INFO_CACHE_RENEW_INTERVAL,
            ECONOMIC_CALENDAR_LINK,
            DEMO_ACCOUNT_EXPIRY_DAYS,
            DEMO_ACCOUNT_EXPIRY_TITLE,
            DEMO_ACCOUNT_EXPIRY_MESSAGE,
            DEMO_ACCOUNT_EXPIRY_BUTTON_TEXT,
            DEMO_ACCOUNT_EXPIRY_BUTTON_LATER,
            DEMO_ACCOUNT_EXPIRY_APPLY,
            DAYS_UNTIL_EXPIRY_FOR_DEMO,
            ENABLE_GA_ANDROID,
            MOBILE_CHAT_URL,
            SHOW_ORDER_ALERTS,
            NEWS_REFRESH_PERIOD,
            WITHDRAW_FUNDS_URL,
            ACCOUNT_FUNDING_URL,
            MOBILE_ACCOUNT_2FA,
            ENABLE_FX_RATE_CONVERSION,
            FX_CONVERSION_RATE_REFRESH_TIME,
            SHOW_EST_CALCULATION,
            COST_OF_TRADE_COMMISSIONS,
            COST_OF_TRADE_SPREAD_COST,
            PLATFORM_PII_MESSAGE,
            MOBILE_MY_ACCOUNT_PII,
            EXPAND_CLOSING_ORDERS,
            MOBILE_CONTACT_PREFERENCES,
            PLATFORM_BANNERS,
            NFA_TARGET_CLOSE,
            TV_CHART_URL_HOST,
            TV_CHART_URL_SIMPLE,
            TV_CHART_URL_EXTENDED,
            SHOW_REUTERS_INSIDER,
            RECOGNIA_1,
            RECOGNIA_2,
            RECOGNIA_3,
            FOREX_JP,
            KO_MARGIN_SIMULATION,
            CREATE_ACCOUNT_URL,
            DEMO_ACCOUNT_URL,
            ADD_FUNDS_URL,
            SHOW_CHART_DISPLAY_SETTINGS,
            ENABLE_SIGNALS,
            PERFORMANCE_ANALYTICS,
            IS_SIGNAL_TEST,
            TRADING_API_URL,
            LIGHT_STREAMER_URL,
            DMA_TRADING_API_URL,
            DMA_LIGHT_STREAMER_URL,
            SHOW_KO_TEXT,
            SIGNAL_TCS_TEXT,
            EXPLANATORY_SIGNAL
    };

    private static final String ALL_SIGNAL_TEST_URL_LINK = "ALL_SIGNAL_TEST_URL_LINK";

    private static final String MY_SIGNAL_TEST_URL_LINK = "MY_SIGNAL_TEST_URL_LINK";

    private static final String PERFORMANCE_SIGNAL_TEST_URL_LINK = "PERFORMANCE_SIGNAL_TEST_URL_LINK";

    private static final String SIGNAL_STUDY_ID = "SIGNAL_STUDY_ID";

    private static final String SIGNAL_TRADE_TYPE_ID = "SIGNAL_TRADE_TYPE_ID";

    /**
     * These keys are not sent to the server. getInterestingTranslations reads them from
     * preference_manual_kvps only; otherwise the fields keep their built-in defaults.
     */
    public static final String[] KVP_KEYS_FOR_TEST_ONLY = new String[]{ALL_SIGNAL_TEST_URL_LINK,
            MY_SIGNAL_TEST_URL_LINK,
            PERFORMANCE_SIGNAL_TEST_URL_LINK,
            SIGNAL_STUDY_ID,
            SIGNAL_TRADE_TYPE_ID,
            CHANGING_RETURNS_TOKEN_EXPIRED_MIN_PERIOD
    };

    /**
     * Codes handed to handleException(ApiException, byte). Several call sites pass the literal
     * numbers; for example, networkError passes 3 while logged in, 4 otherwise, and 1 for HTTP
     * 401.
     */
    public static final byte ERROR_LOGIN_FAILED = 1;

    public static final byte ERROR_LOGIN_FAILED_INVALID_CREDENTIALS = 2;

    public static final byte ERROR_CONNECTION_FAILED = 3;

    public static final byte ERROR_CONNECTION_LOST = 4;

    public static final byte ERROR_REQUEST_CLIENT_FAILED = 5;

    public static final byte ERROR_REQUEST_SERVER_FAILED = 6;

    public static final byte ERROR_CONNECTION_FAILED_BY_TIMEOUT = 7;

    public static final byte ERROR_NO_VALID_RESPONSE = 9;

    /**
     * TwoFALoginRequest reports this code for an invalid verification code, and
     * ERROR_LOGIN_FAILED_ACCOUNT_BLOCKED for a blocked account.
     */
    public static final byte ERROR_LOGIN_FAILED_INVALID_2FA_CODE = 10;

    public static final byte ERROR_LOGIN_FAILED_ACCOUNT_BLOCKED = 11;

    /**
     * Taken from the account information at each login and sent with the login tracking events.
     */
    protected String legalPartyUniqueReference = "";

    /**
     * Public static array rebuilt from DefaultPriceToleranceValues at each login; it is empty when
     * the value is missing or malformed.
     */
    public static double[] priceToleranceValues;

    private static String accountFundingURL;

    private static String withdrawFundsURL;

    /**
     * The four URLs below come from KVPs and are applied by checkConnectionsByKVP right after
     * account data loads.
     */
    private static String tradingURL;

    private static String streamerURL;

    private static String tradingDmaURL;

    private static String streamerDmaURL;

    /**
     * cfdAllowed and spreadAllowed act as permissions. proceedLogin resets hasCfd and hasSpread to
     * false and copies a permission into them only when an open trading account of that type
     * exists.
     */
    static boolean cfdAllowed;

    static boolean spreadAllowed;

    static boolean hasCfd;

    static boolean hasSpread;

    /**
     * Parallel arrays: cultureIdLocales[i] is the language whose culture id is cultureIdValues[i].
     * Both must be set, and of equal length, before any lookup.
     */
    static String[] cultureIdLocales;

    static String[] cultureIdValues;

    private static boolean enableSearchOptionsFilter;

    private static String marketSearchFilterCFD;

    private static String marketSearchFilterSPREAD;

    private static String explanatorySignalURL;

    private static boolean isForexJapanClient;

    private static boolean isNfaCloseTargetEnabled;

    private static boolean isShowKOText;

    private static int koMarginSimulationMode;

    private static String mobile_MyAccount_PII;

    private static boolean platformBanners;

    private static boolean platformPIIMessage;

    /**
     * stored last time of check version
     */
    private static long lastVersionCheckTime = -1;

    /**
     * While this is true, AuthThread postpones a fresh login in 500 ms steps.
     */
    private boolean isVersionInformationLoading = false;

    /**
     * the queue of requests that should be executed in order not to overwhelm server
     */
    QueueProcessor requestProcessor;

    /**
     * Released and restarted together with requestProcessor; unsubscribeFromAllMarkets clears its
     * queue before unsubscribing.
     */
    QueueProcessor subscriptionProcessor;

    /**
     * Receives UserName and session as constant parameters after logon; releaseNetwork and session
     * deletion clear them again.
     */
    JsonApi api;

    /**
     * Used for DMA orders and for trade calls on DMA markets; at login it gets the same UserName
     * and session parameters as api.
     */
    JsonApi dmaApi;

    JsonApi kalturaApi;

    /**
     * Set only when showReutersInsider is on at login; ReutersInsiderListRequest does nothing
     * while it is null.
     */
    private KalturaSessionBean kalturaSession;

    /**
     * appKey, appVersion and deviceInfo are sent with every LogOn, and appKey also keys the
     * version information request.
     */
    String appKey;

    String appVersion;

    String deviceInfo;

    String userName;

    /**
     * Sent only by makeLogOn; SwitchAccountRequest passes an empty password to the streaming
     * credentials instead.
     */
    String password;

    /**
     * Written through setSessionId, so the streaming controller always holds the same session;
     * getSessionId returns "" while it is null.
     */
    private String sessionId;

    /**
     * Volatile because AuthThread polls it from its own thread while the queued requests change it
     * from theirs.
     */
    private volatile int authState;

    private AuthThread authThread;

    /**
     * Set from the logon response; getPasswordChangeRequired also requires prelogin mode to be
     * off.
     */
    private boolean passwordChangeRequired;

    private String personalEmail;

    private String personalLogOnName;

    /**
     * The raw translation response of the last login, kept unparsed for getKVPs.
     */
    private MessageTranslationsResponseDTO kvps;

    /**
     * Starts as an empty connection; checkConnectionsByKVP compares the KVP URLs with its trading
     * and streaming URLs.
     */
    ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();

    /**
     * indicates whether the application is paused
     */
    protected boolean applicationPaused = true;

    /**
     * Null, so currentWatchlistCode starts with no watchlist selected.
     */
    private static final String RSDefaultWatchlistCode = null;

    public static String currentWatchlistCode = RSDefaultWatchlistCode;

    protected boolean reloadingOrdersState = false;

    private ArrayList<ApiBannerDTO> banners;

    /**
     * remember if the banners list is loading now or not
     */
    private Boolean bannersListLoading = false;

    protected boolean loadAllLanguagesLookups;


    /**
     * Bit flags: OrderStatusReason 1, InstructionStatusReason 2, QuoteStatusReason 4 and Currency
     * 8. They can be combined; for example, LOOKUP_STATUS_REASONS is 1|2|4 = 7.
     */
    private static final int LOOKUP_ORDER_STATUS_REASON = 1;

    private static final int LOOKUP_INSTRUCTION_STATUS_REASON = 2;
    
    private static final int LOOKUP_QOUTE_STATUS_REASON = 4;
    
    private static final int LOOKUP_CURRENCY = 8;

    public static final int LOOKUP_STATUS_REASONS = LOOKUP_ORDER_STATUS_REASON | LOOKUP_INSTRUCTION_STATUS_REASON | LOOKUP_QOUTE_STATUS_REASON;

    /**
     * The four lookup maps are static and keyed by culture id. Lookups loaded for one language
     * therefore stay available after a language change and are shared by all instances.
     */
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();
    
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer, ApiLookupResponseDTO>();
    
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>(); 

    /**
     * A synchronized map. Code that iterates over it or replaces its content also locks on it,
     * because the map's own locking covers single calls only.
     */
    private final static Map<String, String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Public static and replaced by TagRequest; it starts as an empty array rather than null.
     */
    public static ApiMarketTagDTO[] tags = new ApiPrimaryMarketTagDTO[0];

    public static boolean calculateStreamingData = false;

    /**
     * Runnable that help to switch between threads.
     */
    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    /**
     * Both caches are cleared at every logon, and the historical one also on an account switch.
     */
    final public MarketInformationCache marketInformationCache = new MarketInformationCache();

    final public HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    final StreamingController streamingController = new StreamingController();

    /**
     * Milliseconds, derived from the marketInfo_Cache KVP, which is given in minutes.
     */
    int marketInfoCacheRenewInterval;

    private String marketInfoUrl;

    /**
     * Created anew by each logon in BaseLoginRequest, so it is null until the first login has
     * passed that point.
     */
    Cache<String, NewsDetailDTO> newsDetailsCache;

    /**
     * Copy-on-write, so getConversionRateInfo can iterate while ListConversionRateFXMarkets
     * replaces the content.
     */
    final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<ApiConversionRateDTO>();

    /**
     * Keyed "fromId_toId". The reverse direction gets its own entry, and the whole cache is
     * dropped whenever new rates arrive.
     */
    final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache = new ConcurrentHashMap<String, ApiConversionRateDTO[]>();

    /**
     * SystemClock.elapsedRealtime value before which no new rate list is fetched; 0 lets the first
     * request through.
     */
    long conversionListThreshold = 0;

    /**
     * Replaced as a whole by the parsed MOBILE_CHART_LAYOUT preference when that preference holds
     * JSON.
     */
    Map<String, String> mobileChartLayoutPrefs = new HashMap<String, String>();

    private boolean allowAOP;

    private boolean allowHedge;

    public static String calendarTitle;

    public static String calendarUrl;

    private String helpUrl;

    public String contactURL;

    /**
     * Static flag from the multipleAccounts KVP. It decides whether account margin is fetched
     * during login, and whether switching trading accounts resets streaming and requests margin.
     */
    static boolean hasMultipleAccounts = false;

    private boolean isNewsPanelAllow;

    private boolean isTrailingStopEnabled;

    private String htmlAccountPageLink;

    private boolean showReutersInsider;

    private String mobileAccount2FA;
    
    /**
     * In case of PU login, this carries main account
     * Empty for otherwise.
     */
    private AccountInformationResponseDTO mainClientAccount;

    /**
     * The client account whose trading accounts are in use. proceedLogin replaces it at login and
     * on a client account switch, while mainClientAccount stays the logged-in account.
     */
    AccountInformationResponseDTO currentClientAccount;

    /**
     * Set through setTradingAccount; listActiveDmaOrders requires it.
     */
    private ApiTradingAccountDTO currentTradingAccount;

    /**
     * Registered as an order listener in proceedLogin and detached by requestLogoff.
     */
    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

    /**
     * Registered as an alert listener only when showAlerts is on at login.
     */
    private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

    /**
     * Reset to null on every login and account switch.
     */
    private ApiMarketDTO[] popularMarkets;

    private boolean showMargin;

    private String marketAnalysisLink;

    private boolean isMT4Account;

    private boolean showPriceAlerts;

    private boolean emailPriceAlerts;

    /**
     * Must be set during login only.
     * For PL clients - list of child wallet accounts
     * For PU clients - possible clients to switch too.
     */
    private AccountInformationResponseDTO[] linkedClientAccounts;

    private String newsRegion;

    /**
     * Stays 0 when the NewsRefreshPeriod value is missing or is not an integer.
     */
    int newsRefreshPeriod = 0;

    /**
     * -1 means not yet read; getMiniChartType then loads it from shared preferences once.
     */
    private int miniChartType = -1;

    private boolean showViewStatements;

    private boolean showPersonalDetails;

    private boolean showAccountFunding;

    private int demoAccountExpiryDays;

    private String demoAccountExpiryTitle;

    private String demoAccountExpiryMessage;

    private String demoAccountExpiryButtonText;

    private String demoAccountExpiryButtonLater;

    private String demoAccountExpiryApply;

    /**
     * GA_ANDROID_UNDEFINED_STATE until the first translation load.
     */
    private byte enableGAAndroid = GA_ANDROID_UNDEFINED_STATE;

    private boolean showOrderAlerts;

    /**
     * Set from the silentMode argument of startAuthenticationThread. In prelogin mode
     * isUserLoggedIn is false and a pending password change is hidden.
     */
    private boolean isPrelogin;

    /**
     * Comes from the logon response, or is 0 for a web session; userType 1 never sees the PII
     * message or banners.
     */
    private int userType;

    /**
     * Copy-on-write, so hasMandatoryMessages and removeClientMessage can iterate while a message
     * load replaces the content.
     */
    private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();

    /**
     * Common instance that takes care about affiliate referral parameters.
     */
    private final OriginManager originManager = OriginManager.getInstance();

    private final LocalyticsScreenHelper screenHelper = LocalyticsScreenHelper.getInstance();

    /**
     * Serializes the save, delete and list watchlist calls, so a list request never runs while a
     * save or delete is in flight.
     */
    private final Object watchlistLock = new Object();

    private boolean enableFXRateConversion = false;

    private boolean showESTcalculation = false;

    /**
     * Minutes; the value is kept when the KVP value is not an integer.
     */
    private int fxConversionRateRefreshTime = 30;

    private boolean costOfTradeCommissions = false;

    private boolean costOfTradeSpreadCost = false;

    private boolean expandClosingOrders = false;

    // action states
    public static final byte STATE_ACTION_MAIN_MENU = 2;

    public static final byte STATE_ACTION_SEARCH = 3;

    public static final byte STATE_ACTION_VIEWING_SEARCH = 4;

    public static final byte STATE_ACTION_VIEWING_WATCH = 5;

    public static final byte STATE_ACTION_DOING_CLOSE_POSITION = 6;

    public static final byte STATE_ACTION_VIEWING_OPEN_POSITIONS = 7;

    public static final byte STATE_ACTION_VIEWING_ACCOUNT_HISTORY = 8;

    public static final byte STATE_ACTION_VIEWING_ACTIVE_ORDERS = 9;

    public static final byte STATE_ACTION_DOING_NEW_OPEN_ORDER = 10;

    public static final byte STATE_ACTION_DOING_EDIT_OPEN_ORDER = 11;

    public static final byte STATE_ACTION_DOING_NEW_CLOSE_ORDER = 12;

    public static final byte STATE_ACTION_DOING_EDIT_CLOSE_ORDER = 13;

    public static final byte STATE_ACTION_VIEWING_ORDERS_FOR_POSITION = 14;

    public static final byte STATE_ACTION_VIEWING_ORDER_HISTORY = 15;

    public static final byte STATE_ACTION_VIEWING_NEWS = 16;

    // states for connection process
    public static final byte STATE_CONNECTION_NOT_LOGGED_IN = -1;

    public static final byte STATE_CONNECTION_LOGGED_IN = -2;

    public static final byte STATE_CONNECTION_LOGGING_IN = -3;

    public static final byte STATE_CONNECTION_LOGGING_OFF = -4;

    // state when user close app and lost connection to the server
    public static final byte STATE_CONNECTION_WAITING_FOR_NETWORK = -6;

    public static final byte STATE_ACTION_DEFAULT = 1;

    // state when need 2FA for user
    public static final byte STATE_CONNECTION_LOGGING_IN_2FA = -7;

    /**
     * Changed only through setCurrConnectionState, which also informs RetrofitManager and the
     * switcher.
     */
    private byte currConnectionState = STATE_CONNECTION_NOT_LOGGED_IN;

    private byte currActionState = STATE_ACTION_DEFAULT;


    public boolean isNotificationMarketRequested = false;

    /**
     * -1 when the popular_markettag KVP is missing or invalid.
     */
    private int popularMarketTag = -1;

    /**
     * Fallback for getMiniChartType, overwritten by the Mini_Chart_Type KVP.
     */
    private int defMinChartType = 1;// default mini chart type

    private boolean signalsEnabled = false;
    
    public boolean isSignalTest = false;
    
    /**
     * A built-in default. Each login resets it to this same literal unless preference_manual_kvps
     * holds ALL_SIGNAL_TEST_URL_LINK; the next two fields work the same way with their own keys.
     */
    public String allSignalUrl = "977384c8-9283-494a-a709-86793b40a644";

    public String mySignalUrl = "4bc99b71-99ad-46a9-aec5-ba53e887d728";

    public String performanceSignalUrl = "1f892b60-dabb-4991-9c60-196939b0db8c";

    /**
     * Empty unless preference_manual_kvps holds SIGNAL_STUDY_ID; signalTestTradeType works the
     * same way with SIGNAL_TRADE_TYPE_ID.
     */
    public String signalTestStudyId = "";

    public String signalTestTradeType = "";

    /**
     * Filled only when the performance analytics terms are available and the local preference file
     * holds its key.
     */
    public String changingReturnsTokenExpMinPeriod = "";

    private boolean hideChartDisplaySettings = false;
    
    public static final String CFD = "CFD";

    public static final String SPREAD = "Spread Betting";
    
    /**
     * Product ids: CFD_ID is 2 and SPREAD_ID is 1.
     */
    public static final int CFD_ID = 2;
    
    public static final int SPREAD_ID = 1;
    
    /**
     * True only when marketGrid_selectedView equals "1".
     */
    public static boolean defaultAlternativeMarketsView;//Default market grid view.
    
    /**
     * Holds at most one running measurement; starting a new one discards the previous one.
     */
    private AppMetric metric = null;
    
    /**
     * Copied from the account information at login and on a switch. It decides whether DMA order
     * streaming is toggled along with the normal order stream.
     */
    public boolean isDmaUser = false;
    
    private boolean isSSOUser = false;

    /**
     * These start as empty DTOs and are replaced only when the login KVP response carries a value.
     */
    private KVPTitledLinkDTO recogniaTechnicalInsight = new KVPTitledLinkDTO();

    private KVPTitledLinkDTO recogniaFeaturedIdeas = new KVPTitledLinkDTO();

    private KVPTitledLinkDTO recogniaAnalystViews = new KVPTitledLinkDTO();

	/**
	 * Reset to an empty DTO at each login and replaced only by parsed data that reports
	 * isAvailable.
	 */
	private ChasingReturnsTcDTO chasingReturnsTC = new ChasingReturnsTcDTO();
	/**
	 * Cleared at each login and on each trading account switch.
	 */
	private ChasingReturnStatus chasingReturnStatus = new ChasingReturnStatus();
	public boolean introDialogIsShowing = false;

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
		// The key is built from the numbers in call order, so a request from 5 to 7 is cached as
		// "5_7", and one from 7 to 5 separately as "7_5".
		final String cacheKey = String.format("%s_%s", fromId, toId);
		final ApiConversionRateDTO[] cached = conversionRatesCache.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		// rates involving the source currency, candidates for a cross conversion
		final List<ApiConversionRateDTO> candidates = new ArrayList<>(conversionRates.size());
		// The first pass returns at the first rate that links both currencies in either direction.
		// Along the way it gathers every rate touching fromId as a possible first leg of a cross
		// conversion.
		for (ApiConversionRateDTO rate : conversionRates) {
			if ((rate.getFromCurrencyId() == fromId && rate.getToCurrencyId() == toId)
					|| (rate.getFromCurrencyId() == toId && rate.getToCurrencyId() == fromId)) {
				final ApiConversionRateDTO[] direct = {rate};
				conversionRatesCache.put(cacheKey, direct);
				return direct;
			}
			if (rate.getFromCurrencyId() == fromId || rate.getToCurrencyId() == fromId) {
				candidates.add(rate);
			}
		}
		for (ApiConversionRateDTO first : candidates) {
			// Cross example: with rates 1→2 and 3→2 and a request from 1 to 3, no direct rate
			// exists. 1→2 is a candidate with intermediate 2, and 3→2 links toId with 2, so {1→2,
			// 3→2} is cached and returned.
			final int intermediateId = (first.getFromCurrencyId() == fromId) ? first.getToCurrencyId() : first.getFromCurrencyId();
			for (ApiConversionRateDTO second : conversionRates) {
				if ((second.getFromCurrencyId() == intermediateId && second.getToCurrencyId() == toId)
						|| (second.getFromCurrencyId() == toId && second.getToCurrencyId() == intermediateId)) {
					final ApiConversionRateDTO[] cross = {first, second};
					conversionRatesCache.put(cacheKey, cross);
					return cross;
				}
			}
		}
		// A miss is not cached, so a pair with no conversion is searched again on each call; at
		// most two legs are ever combined.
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
		// Every condition must hold. A missing account or regulatory block, a non-MiFID regulator,
		// PIIs already provided, the PlatformPIIMessage KVP being off, or userType 1 each make it
		// return false.
		return (currentClientAccount != null
				&& currentClientAccount.getRegulatory() != null
				&& currentClientAccount.getRegulatory().isMiFIDRegulator()
				&& !currentClientAccount.getRegulatory().isPiisProvided()
				&& platformPIIMessage
				&& userType != 1);
	}

	/**
	 * banners stays null until a GetBannersRequest has run.
	 */
	public boolean needShowBannersWarning() {
		return (banners != null && banners.size() > 0);
	}

	/**
	 * Starts measuring of performance for received type.
	 */
	public void startPerformanceMeasuring(final AppMetric.Type aType) {
		// Only one measurement runs at a time; a new start replaces the previous one whatever its
		// type.
		metric = new AppMetric(aType);
	}

	/**
	 * Stops measuring of performance for received type.
	 */
	public void stopPerformanceMeasuring(final AppMetric.Type aType) {
		// Only a matching type is reported. The elapsed wall-clock milliseconds are sent as text
		// (a start at 1000 and a stop at 1450 sends "450"), and the measurement is then dropped.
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
		// A different type leaves the running measurement untouched.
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
			// TimeUnit.DAYS.convert truncates, so 47 hours count as 1 day; a creation date in the
			// future gives 0 or a negative count.
			final long elapsed = new Date().getTime() - creationDate.getTime().getTime();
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
		// Empty ids or quantities are ignored and never stored.
		if (TextUtils.isEmpty(marketId) || TextUtils.isEmpty(quantity)) {
			return;
		}

		// Leading zeros are stripped, and a leading dot then gets one zero back. "007.5" becomes
		// "7.5", and "00.25" becomes ".25" and then "0.25".
		if (quantity.startsWith("0")) {
			quantity = quantity.replaceFirst("^0*", "");
		}

		if (quantity.startsWith(".")) {
			quantity = "0".concat(quantity);
		}

		String oldValue;

		// put returns the previous value, which is used to detect whether the quantity actually
		// changed.
		synchronized (marketQuantitiesMap) {
			oldValue = marketQuantitiesMap.put(marketId, quantity);
		}

		// Storing the same quantity again sends nothing; any change rewrites the whole
		// MARKET_QUANTITIES preference.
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
		// Builds a JSON array of pairs, with the id quoted and the quantity written raw, e.g.
		// [["401",10],["402",0.5]]. This is the same shape that saveMarketQuantities parses back
		// as String[][].
		StringBuilder builder = new StringBuilder("[");
		synchronized (marketQuantitiesMap) {
			Iterator<Map.Entry<String, String>> it = marketQuantitiesMap.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				final String marketId = entry.getKey();
				final String quantity = entry.getValue();

				if (!TextUtils.isEmpty(marketId) && !TextUtils.isEmpty(quantity)) {
					builder.append(String.format("[\"%s\",%s]", marketId, quantity));
					if (it.hasNext()) {
						builder.append(',');
					}
				}
			}
		}

		builder.append("]");

		// The preference is saved through RetrofitManager by requestSaveClientPreference, not
		// through the request queue.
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
		// The float from the account is truncated, so 2.9 days becomes 2. With no account the
		// result is 0, which getAccountType maps to "Test".
		return (currentClientAccount != null) ? (int) currentClientAccount.getDaysUntilExpiryForDemo() : 0;
	}

	public int getClientAccountId() {
		// -1 when no account is loaded; GetClientMessagesRequest loads messages only for ids above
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
		// The KVP flag counts only for NFA-enabled client accounts.
		return isNfaCloseTargetEnabled && isNfaEnabledClient();
	}

	public boolean isForexJapanClient() {
		return isForexJapanClient;
	}

	public boolean isShowKOText() {
		return isShowKOText;
	}

	public boolean isDmaEnabledClient() {
		// False until an account has loaded.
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


	/**
	 * The returned keys equal CFD and SPREAD, the only keys getMarketFilterNameByKey accepts.
	 */
	public List<String> getAvailibleMarketFiltersKeys() {
		List<String> keys = new ArrayList<>(2);
		keys.add("CFD");
		keys.add("Spread Betting");
		return keys;
	}

	/**
	 * Returns the localized filter names set at login, which fall back to "CFDs" and "Spreads".
	 * Any other key, including null, throws IllegalArgumentException.
	 */
	public String getMarketFilterNameByKey(String key) {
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
		// Linked accounts are set only at login, from the account information.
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

	/**
	 * Never returns null, so callers may use the result directly.
	 */
	public String getUserName() {
		return (userName == null) ? "" : userName;
	}

	public String getSessionId() {
		return (sessionId == null) ? "" : sessionId;
	}

	/**
	 * The streaming controller is given every new session id, so it always holds the same session
	 * as the REST calls.
	 */
	private void setSessionId(String sessionId) {
		this.sessionId = sessionId;
		streamingController.setSessionId(sessionId);
	}

	public boolean getPasswordChangeRequired() {
		// A pending change is hidden in prelogin mode.
		return passwordChangeRequired && !isPreloginMode();
	}

	public void setPasswordChangeRequired(boolean value) {
		passwordChangeRequired = value;
	}

	/**
	 * Checks only the maps whose bits are set; for example, LOOKUP_STATUS_REASONS (7) checks the
	 * order, instruction and quote maps but not currencies. The application language must map to a
	 * numeric culture id.
	 */
	public boolean isLoadedLookupForCurrentLanguage(final int aMapFlags) {
		final Integer currentCultureId = Integer.valueOf(getCultureIdForLanguage(getApplicationLocale().getLanguage()));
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

	/**
	 * Tears down the network in a fixed order. The auth state and AuthThread go first, then the
	 * request queue, the streams, the subscription queue and the constant UserName and session
	 * parameters of api, and finally the signal and trade repositories.
	 */
	public void releaseNetwork() {
		Log.controller(TAG, "Releasing network");
		authState = NOT_AUTHENTICATED;
		stopAuthenticating();
		requestProcessor.release();
		streamingController.stopAllStreaming();
		subscriptionProcessor.release();
		api.clearConstantParams();
		SignalsRepositoryImpl.Companion.getInstance().clearRepo();
		TradeRepositoryImpl.Companion.getInstance().clearRepo();
	}

	/**
	 * Counterpart of releaseNetwork. Callers use it when requestProcessor reports it is not
	 * started, for example before a login, a version check or sending a 2FA code.
	 */
	private void restartNetwork() {
		Log.controller(TAG, "Restarting network");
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
		authState = NOT_AUTHENTICATED;
	}

	/**
	 * Only raises a flag. AuthThread notices it at its next loop check, which can come after a
	 * sleep of up to 8 s.
	 */
	protected void stopAuthenticating() {
		if (authThread != null) {
			authThread.setStopAuthenticating(true);
		}
	}

	private void networkError(final ApiException apiException) {
		if (getCurrConnectionState() == STATE_CONNECTION_LOGGED_IN) {
			// While logged in, a 401 is reported as code 1 and any other status as 3. Otherwise
			// the network is released first and the codes are 1 and 4. The connection state always
			// ends as NOT_LOGGED_IN.
			handleException(apiException, (apiException.getHttpStatus() != HttpURLConnection.HTTP_UNAUTHORIZED) ? (byte) 3 : (byte) 1);
		} else {
			releaseNetwork();
			handleException(apiException, (apiException.getHttpStatus() != HttpURLConnection.HTTP_UNAUTHORIZED) ? (byte) 4 : (byte) 1);
		}
		setCurrConnectionState(STATE_CONNECTION_NOT_LOGGED_IN);
	}

	public void startAuthenticationThread(boolean silentMode, boolean firstStart, String TWOFAVerificationCode) {
		// firstStart is passed as AuthThread's continueLogin, so a first start queues
		// ContinueLoginRequest (or TwoFALoginRequest when a code is given) instead of a full
		// LoginRequest. It also resets authState, so the new thread acts at once.
		isPrelogin = silentMode;
		// The previous thread is only flagged to stop and may still be sleeping when the new one
		// starts.
		stopAuthenticating();
		if (firstStart) authState = NOT_AUTHENTICATED;
		authThread = new AuthThread(silentMode, firstStart, TWOFAVerificationCode);
		new Thread(authThread, AuthThread.class.getSimpleName()).start();
	}

	public boolean isPreloginMode() {

		return isPrelogin;
	}

	/**
	 * Requests the translation of a single key in the application language; the culture id stays 0
	 * when the language has none or it is not numeric.
	 */
	private MessageTranslationsResponseDTO requestInterestingTranslations(final String key) throws ApiException {
		final ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
		final String id = getCultureIdForLanguage(getApplicationLocale().getLanguage());
		int cultureId = 0;
		try {
			cultureId = Integer.parseInt(id);
		} catch (NumberFormatException nfe) { /* culture id stays 0 */ }
		request.setInterestedTranslationKeys(new String[] {key});
		request.setCultureId(cultureId);
		return methods.GetInterestingMessageTranslations(request, api);
	}

	/**
	 * Returns null without any call when the id or the registration URL is empty, and also when
	 * the call fails. A fresh JsonApi is built on the registration URL for each call.
	 */
	private GCMResponseDTO unRegisterDevice(String registrationId) {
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

		/**
		 * Sends the logout. The finally block tears down the local session even when the server
		 * call fails, after which the ApiException still reaches onError.
		 */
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
								// Session settings are reset before the delete call, while
								// sessionId is still set for the request.
								getApplication().getSessionSettings().reset();
								methods.DeleteSession(userName, sessionId, api);
							}
						finally
							{
								api.clearConstantParams();
								sessionId = null;
								getApplication().getSessionSettings().setSessionFromWeb(null);
								authState = NOT_AUTHENTICATED;
								releaseNetwork();
								loggedOut();
							}
					}
			}

		/**
		 * Resumes a login whose session is already in place. It skips LogOn and the session setup
		 * of BaseLoginRequest and goes straight to LoginRequest.onLoggedIn.
		 */
		private class ContinueLoginRequest extends LoginRequest
			{
				ContinueLoginRequest()
					{
						super(false);
					}

				@Override
				protected void requestBody() throws ApiException
					{
						CommonController.this.userName = CommonController.this.userName;

						CommonController.this.password = CommonController.this.password;

						// Adds 0.4 to the progress, which increaseLoginProgress caps at 1.
						increaseLoginProgress(0.4F);

						if (isCancelled())
							{
								return;
							}

						// Marked authenticated before onLoggedIn, as BaseLoginRequest does.
						authState = IS_AUTHENTICATED;

						onLoggedIn();

						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
						// Runs after onLoggedIn, so getGAState already reflects the
						// ENABLE_GA_ANDROID value just loaded. The analyzer is on if the
						// preference is set (it defaults to the debug flag) or if GA is enabled.
						AppAnalyzer.setEnable(prefs.getBoolean("preference_analyze_performance", Common.isDebug(getApplication()))
								|| getGAState() == GA_ANDROID_ENABLE);
					}
			}

		/**
		 * Queued device registration. The token may be null, in which case registerDevice asks
		 * FirebaseInstanceId for one.
		 */
		private class RegisterGCMDeviceRequest extends BaseRESTRequest
			{
				private final String token;

				RegisterGCMDeviceRequest(String token)
					{
						this.token = token;
					}

				@Override
				protected void requestBody() throws ApiException
					{
						registerDevice(token);
					}

			}

		/**
		 * Synchronized so that overlapping registrations cannot both unregister and store ids.
		 * Every failure, including runtime exceptions, is only logged and the method returns
		 * without registering. A null token registers the current FirebaseInstanceId token.
		 */
		private synchronized void registerDevice(String token)
			{
				// Check device for Play Services APK. If check succeeded, proceed with register function.
				try
					{
						Log.controller(TAG, "### Register device for GCM ###");
						// Each precondition below ends the method with only a log line: GCM
						// disabled, no registration URL, no user name, no Play Services, no token,
						// or no brand key.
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

								// An explicit token wins. A null token falls back to the current
								// instance token, which can still be empty.
								String regid = token != null ? token : FirebaseInstanceId.getInstance().getToken();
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
								// Index 9 of the WhiteLabel styleable is read from the
								// application's attributes. recycle runs in finally, so the
								// TypedArray is released even when reading fails.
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

								// The backend call happens only when the stored registration no
								// longer matches the user, locale, brand key, URL and token.
								Log.controller(TAG, "### RegId is: " + regid);

								Log.controller(TAG, "### OK: Google InstanceId token received for device, sending it to backend server ###");

								// A previously stored id that differs from the new one is
								// unregistered before the new one is registered.
								String oldRegId = GCM.getRegistrationId(getApplication());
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

								// Only a successful response stores the id locally, so after a
								// failed attempt the next call with the same parameters tries
								// again.
								GCMResponseDTO response = GCM.registerDevice(dto, gapi);
								if (response != null && response.isSuccess())
									{
										Log.controller(TAG, "### OK: Google RegistrationId stored at backend server ###");
										Localytics.setPushRegistrationId(regid);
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

		/**
		 * Gson with the project's Calendar and Date adapters. It is built fresh on each call and
		 * used for the KVP JSON, the market quantities and the chart layout.
		 */
		public static Gson createGson()
			{
				return new GsonBuilder().registerTypeAdapter(Calendar.class, new CalendarTypeAdapter())
				                        .registerTypeAdapter(Date.class, new DateTypeAdapter())
				                        .registerTypeAdapter(Date.class, new DateTypeSerializationAdapter())
				                        .create();
			}

		private void doRequestLogin(boolean prelogin)
			{
				// authState becomes AUTHENTICATING before the request is queued, which keeps
				// AuthThread from queuing a second login while this one waits in the queue.
				authState = AUTHENTICATING;
				WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
				Log.d(TAG, "Widget updated on loggining process start");
				requestProcessor.processRequest(new LoginRequest(prelogin));
			}

		private void doRequestToContinueLogin()
			{
				// Same as doRequestLogin, but queues ContinueLoginRequest, which skips LogOn.
				authState = AUTHENTICATING;
				WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
				Log.d(TAG, "Widget updated on contined loggining process");
				requestProcessor.processRequest(new ContinueLoginRequest());
			}

		private void doRequestTo2FALogin(String _2FAVerificationCode)
			{
				// Queues TwoFALoginRequest, which replaces LogOn with verification of the given
				// code against the stored 2FA token.
				authState = AUTHENTICATING;
				WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
				Log.d(TAG, "Widget updated on contined loggining process");
				requestProcessor.processRequest(new TwoFALoginRequest(_2FAVerificationCode));
			}

		private void switchAccount(AccountInformationResponseDTO account, int tradingAccountId)
			{
				// ACCOUNT_SWITCHING still counts as authenticated, so other requests keep running
				// while the switch waits in the queue.
				authState = ACCOUNT_SWITCHING;
				notifyClientAccountSwitching(getClientAccountName(account));
				requestProcessor.processRequest(new SwitchAccountRequest(account, tradingAccountId));
			}

		public void requestLogoff()
			{
				// Listeners are detached and the managers cleared at once, while the server
				// session is deleted later, when the queue reaches DeleteSessionRequest.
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

		public void registerGCMDevice(String token)
			{
				requestProcessor.processRequest(new RegisterGCMDeviceRequest(token));
			}

		/**
		 * Call to 2FA Web Service
		 */
		public void send2FAVerificationCode(String token, int contactId)
			{
				// The network may have been released after a failed login, so it is restarted
				// before the code request is queued.
				if (!requestProcessor.isStarted())
					restartNetwork();
				requestProcessor.processRequest(new Send2FAVerificationCodeRequest(token, contactId));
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
								// On success the switcher gets the response; a wrong old password
								// or a rejected new one goes to onFailureChangePassword.
								ApiChangePasswordResponseDTO response = methods.ChangePassword(oldPassword, newPassword, userName, sessionId, api);
								switcher.onSuccessfulChangePassword(response);
							}
						catch (ApiException ex)
							{
								// Checked before handleException, where a 401 with invalid
								// credentials would be treated as a lost session and would drop
								// the connection.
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
				// A failure means 401 with INVALID_CREDENTIALS_CODE or 400 with
				// INVALID_CHANGE_PASSWORD_CODE; any other status or code counts as a general
				// error.
				return (ex.getHttpStatus() == 401 && ex.getErrorCode() == ApiException.INVALID_CREDENTIALS_CODE) || (ex.getHttpStatus() == 400 && ex.getErrorCode() == ApiException.INVALID_CHANGE_PASSWORD_CODE);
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
		 * Merges every cached open position in the market into one amalgamated DTO, starting from
		 * the first match. Returns null when the account has no position in that market.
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
		 * The same merge as getNfaPosition, but matching the order id rather than the market id.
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

		/**
		 * 0 when the account holds nothing in the market.
		 */
		public double getNfaPositionQuantity(int marketId, String tradingAccountId)
			{
				OpenPositionsAdapterAmalgamatedDTO aggregatedPosition = getNfaPosition(marketId, tradingAccountId);
				if (aggregatedPosition == null)
					{
						return 0;
					}
				return aggregatedPosition.getQuantity();
			}

		/**
		 * The market must have an open position for this account, because the merged DTO is used
		 * without a null check. A non-numeric decimal count becomes -1.
		 */
		public double getNfaAveragePrice(ApiMarketInformationDTO market, String tradingAccountId)
			{
				int digits;
				OpenPositionsAdapterAmalgamatedDTO aggregatedPosition = getNfaPosition(market.getMarketId(), tradingAccountId);
				try
					{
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
		 * Returns the associated orders of the first cached position in the market, or null.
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

		/**
		 * For NFA clients, only the earliest executed position in a market can be traded. A
		 * missing execution time counts as 0, which makes that position the oldest.
		 */
		public boolean isTradeEnabled(OpenPositionsAdapterDTO position)
			{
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
								// With NFA close target on, only positions of equal quantity are
								// compared; otherwise every position in the market is.
								Boolean isOldPosition =
										isNfaCloseTargetEnabled() ? position.getQuantity() == tradeOrder.getQuantity()
										                          : Boolean.TRUE;
								long dt1 = position.getExecutedDateTimeUTC() == null ? 0 : position.getExecutedDateTimeUTC().getTimeInMillis();
								long dt2 = tradeOrder.getExecutedDateTimeUTC() == null ? 0 : tradeOrder.getExecutedDateTimeUTC().getTimeInMillis();
								// Example: positions executed at 10:00 and 11:00 in one market.
								// Asking for the 11:00 one meets the 10:00 one, and 11:00 > 10:00
								// gives false; the 10:00 one finds nothing older and returns true.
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
				// A market not in normal status shows the button only when it is phone-only and a
				// support phone number is set.
				if (openPosition.getMarketStatusSummary() != Common.MARKET_STATUS_NORMAL)
					{
						if (openPosition.getMarketStatusSummary() != Common.MARKET_STATUS_PHONE_ONLY)
							{
								return false;
							}
						if (TextUtils.isEmpty(Controller.getInstance().getSupportPhone()))
							{
								return false;
							}
					}
				// Amalgamated positions skip the NFA ordering check and always show the button.
				if (openPosition instanceof OpenPositionsAdapterAmalgamatedDTO)
					{
						return true;
					}
				return Controller.getInstance().isTradeEnabled(openPosition);
			}

		/**
		 * The same status rule as the simplified chart, but without the NFA ordering check.
		 */
		public boolean isCloseButtonVisibleForDetailedChart(OpenPositionsAdapterDTO openPosition)
			{
				if (openPosition.getMarketStatusSummary() != Common.MARKET_STATUS_NORMAL)
					{
						return openPosition.getMarketStatusSummary() == Common.MARKET_STATUS_PHONE_ONLY && !TextUtils.isEmpty(Controller.getInstance().getSupportPhone());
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
						// The response must be non-null; a cancellation after the call drops the
						// result.
						ListActiveOrdersResponseDTO response = methods.ListActiveOrders(accountId, api);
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
				// currentTradingAccount must already be set, for example by login or
				// switchToAccount.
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

		/**
		 * Sent with watchlist id "0", an empty item array and the given display order.
		 * SaveWatchlistRequest then reloads the watchlists, which delivers the stored list.
		 */
		public void requestCreateWatchlist(String text, int maxDisplayOrder)
			{
				ApiClientAccountWatchlistDTO wl = new ApiClientAccountWatchlistDTO();
				wl.setWatchlistId("0");
				wl.setDisplayOrder(maxDisplayOrder);
				wl.setItems(new ApiClientAccountWatchlistItemDTO[0]);
				wl.setWatchlistDescription(text);
				requestProcessor.processRequest(new SaveWatchlistRequest(wl));
			}

		public void requestRenameWatchlist(ApiClientAccountWatchlistDTO wl, String text)
			{
				// Changes the given DTO in place before saving it.
				wl.setWatchlistDescription(text);
				requestProcessor.processRequest(new SaveWatchlistRequest(wl));
			}

		public void requestDeleteWatchlist(String watchListId)
			{
				requestProcessor.processRequest(new DeleteWatchlistRequest(watchListId));
			}

    /**
     * Loads one story. On success it is cached for RENEW_NEWS_DETAILS_INTERVAL and delivered; a
     * failed load only logs and delivers nothing.
     */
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
                Log.controller(TAG, String.format("Can't load news headlines: %s", e.toString()));
            }
            if (isCancelled()) {
                return;
            }
            if (newsDetail != null) {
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
            // The save holds watchlistLock so it never overlaps a list or delete call. A
            // successful save then queues a reload without market information.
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
        // A cache or pinned-database hit is delivered synchronously on the calling thread, while a
        // miss is delivered later from the request thread.
        NewsDetailDTO newsDetailDTO = newsDetailsCache.get(newsKey);
        if (newsDetailDTO == null) {
            String text = NewsDatabase.getInstance().getNewsTextFromPinned(newsKey);
            if (TextUtils.isEmpty(text)) {
                Log.controller(TAG,
                        "News cache and pinned database missed story with id {" + newsKey + "}, try to load from server");
                requestProcessor.processRequest(new NewsDetailRequest(newsKey));
            } else {
                Log.controller(TAG, "News story with id {" + newsKey + "} exist in pinned database");
                // A pinned hit becomes a DTO holding only the story text, and it is not put in the
                // cache.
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

    /**
     * Only the id, name and weighting are copied; null input gives null.
     */
    public ApiMarketDTO[] convertToMarketDTOs(final ApiMarketInformationDTO[] markets) {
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

    /**
     * With multiple accounts, the current trading account id from session settings scopes the
     * search; otherwise it is null. CFD, spread bet and option markets are all included.
     */
    public void requestSearchTags(final String query, final int tagid, final int maxresults, final MarketsListListener listener) {
        if (isMultipleAccount()) {
            requestSearchTags(query, getApplication().getSessionSettings().getCurrentAccountId(), tagid, maxresults, listener);
        } else {
            requestSearchTags(query, null, tagid, maxresults, listener);
        }
    }

    private void requestSearchTags(final String query, final String accountId, final int tagid, final int maxresults, final MarketsListListener listener) {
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
        // Unlike the shorter overload, this refreshes the connection state before searching.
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

    /**
     * Pending subscription work is dropped first, then every price subscription is removed.
     */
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

    /**
     * DMA order streams follow the normal order stream only for DMA users, a flag set from the
     * account information at login.
     */
    private void streamOrders(final boolean on) {
        if (on) {
            streamingController.subscribeToOrders();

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

    /**
     * Copies the list and appends one item, so three items become an array of four with the new
     * market at index 3. Duplicates are not checked, and the given DTO is left unchanged.
     */
    public void addToWatchList(final ApiClientAccountWatchlistDTO watchlist, final int marketID) {
        final ApiClientAccountWatchlistDTO watchlistToSave = new ApiClientAccountWatchlistDTO();
        watchlistToSave.setWatchlistId(watchlist.getWatchlistId());
        watchlistToSave.setWatchlistDescription(watchlist.getWatchlistDescription());
        watchlistToSave.setDisplayOrder(watchlist.getDisplayOrder());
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

    /**
     * Replaces all items with the given ids in their array order. The request is marked with
     * setClearable(false), unlike the other watchlist saves.
     */
    public void updateWatchlistItems(final ApiClientAccountWatchlistDTO watchlist, final int[] marketIds) {
        final ApiClientAccountWatchlistDTO watchlistToSave = new ApiClientAccountWatchlistDTO();
        watchlistToSave.setWatchlistId(watchlist.getWatchlistId());
        watchlistToSave.setWatchlistDescription(watchlist.getWatchlistDescription());
        watchlistToSave.setDisplayOrder(watchlist.getDisplayOrder());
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
        // Cached entries are published at once; uncached ids then go out in chunks of at most 30,
        // so 65 ids become requests of 30, 30 and 5.
        final int[] needToRequest = marketInformationCache.extractUncachedIds(marketIds, tradingAccountId);
        final ApiMarketInformationDTO[] marketInformation = marketInformationCache.getMarketInformation(marketIds, tradingAccountId);
        updateMarketInformation(marketInformation);
        if ((needToRequest != null) && (needToRequest.length > 0)) {
            int cursor = 0;
            while (((needToRequest.length - cursor) > 0)) {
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

        // Only the MID price type is checked; false when nothing is cached for these parameters.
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
                // barCount is decoded only for the cache key: "100" gives 100 and non-numeric text
                // gives -1. The network request still gets the original string.
                barCountInt = Integer.decode(barCount);
            } catch (final Exception e) {
                barCountInt = -1;
            }

            final HistoricalPriceValue historicalPriceValue = historicalPriceCache.get(marketId, interval, barCountInt, priceType);

            // Cached series are collected and delivered together after the loop. Each miss is
            // fetched on its own through RetrofitManager, and only when RetrofitManager reports a
            // connection.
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
                // Any ApiException becomes a failure response, so the listener is always answered
                // and the request is never retried; orders are refreshed either way.
                response = methods.dmaNewTradeOrder(requestDTO, dmaApi);
            } catch (final ApiException e) {
                response = new ApiDmaNewTradeOrderResponseDTO(null, false, 0, "");
            }

            if (isCancelled()) {
                return;
            }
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
                // The DMA API serves DMA markets. handleError turns an I/O cause into a network
                // error response and rethrows everything else, which then goes to onError.
                response = methods.newTradeOrder(requestDTO, isDmaMarket ? dmaApi : api);
            } catch (final ApiException e) {
                response = handleError(e, 0);
            }

            if (isCancelled()) {
                return;
            }
            // Order lists are refreshed whether the response is a success or a generated network
            // error.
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

            // An ApiException here goes through onError to handleException, which may requeue this
            // request.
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

    /**
     * Goes through RetrofitManager rather than the request queue used by requestSimulateTradeOld.
     */
    public void requestSimulateTrade(NewTradeOrderRequestDTO newTradeOrderRequestDTO, SimulateTradeResultListener listener) {
        RetrofitManager.INSTANCE.simulateTradeRequest(newTradeOrderRequestDTO, listener);
    }

    /**
     * A 401 with invalid credentials or session becomes a network error and stops there. A missing
     * error code is reported as 5 and still goes on to the retry check. Requests passing
     * isRequestReusable are restarted; the rest go to the switcher as 9 for error code 9, 6 for
     * any other server code, and 5 when there is no code.
     */
    private void handleException(final ApiException e, final BaseRESTRequest request) {
        // 401 with session error codes is treated as a network error
        if ((e.getHttpStatus() == 401) && ((e.getErrorCode() == ApiException.INVALID_CREDENTIALS_CODE) || (e.getErrorCode() == ApiException.INVALID_SESSION_CODE))) {
            networkError(e);
            return;
        } else if (e.getErrorCode() == ApiException.NO_ERROR_CODE) {
            handleException(e, (byte) 5);
        }
        if (isRequestReusable(request)) {
            requestProcessor.restartRequest(request);
        } else if (e.getErrorCode() == 9) {
            switcher.handleException(e, (byte) 9);
        } else {
            switcher.handleException(e, e.getErrorCode() != ApiException.NO_ERROR_CODE ? (byte) 6 : (byte) 5);
        }
    }

    public boolean isAuthenticated() {
        // ACCOUNT_SWITCHING counts as authenticated.
        return (authState == IS_AUTHENTICATED) || (authState == ACCOUNT_SWITCHING);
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
        return authState == AUTHENTICATING;
    }

    public boolean isAccountSwitching() {
        return authState == ACCOUNT_SWITCHING;
    }

    public boolean isConnected() {

        // Needs both an authenticated auth state and a LOGGED_IN connection state.
        return isAuthenticated() && (getCurrConnectionState() == STATE_CONNECTION_LOGGED_IN);
    }

    public boolean isNetworkAvailable() {
        return RetrofitManager.INSTANCE.isNetworkAvailable();

    }

    public boolean isUserLoggedIn() {
        // Reads the state from Controller.getInstance(); also false after an inactivity timeout or
        // in prelogin mode.
        final byte state = Controller.getInstance().getCurrConnectionState();

        return state != STATE_CONNECTION_LOGGING_OFF && state != STATE_CONNECTION_LOGGING_IN && state != STATE_CONNECTION_NOT_LOGGED_IN
                && !InactivityTask.isTimedOut() && !isPreloginMode() && isAuthenticated();
    }

    public byte getCurrConnectionState() {
        return currConnectionState;
    }

    public void setCurrConnectionState(final byte state) {

        final byte previousState = currConnectionState;
        currConnectionState = state;
        // RetrofitManager is told every state, even an unchanged one; listeners hear only real
        // changes.
        RetrofitManager.INSTANCE.setConnectionState(state);
        if (previousState != state) {
            // Cached orders are invalidated when LOGGED_IN is reached from any state other than
            // the two logging-in states, for example from WAITING_FOR_NETWORK.
            if ((state == STATE_CONNECTION_LOGGED_IN) && ((previousState != STATE_CONNECTION_LOGGING_IN) && (previousState != STATE_CONNECTION_LOGGING_IN_2FA))) {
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

    /**
     * Case-insensitive scan; null when the language is not listed.
     */
    public static String getCultureIdForLanguage(final String language) {
        for (int i = 0; i < cultureIdLocales.length; ++i) {
            if (cultureIdLocales[i].equalsIgnoreCase(language)) {
                return cultureIdValues[i];
            }
        }
        return null;
    }

    /*
     * LOOKUP SECTION
     */


    public static String getCurrency(final int currencyId, final Locale locale) {
        return getLookupById(currencyId, locale.getLanguage(), lookupCurrencyMap);
    }

    public static int getCurrencyId(final String currency, final Locale locale) {
        return getLookupIdByValue(currency, locale.getLanguage(), lookupCurrencyMap);
    }

    public static String getOrderStatusReason(final int id, final String language) {
        return getLookupById(id, language, lookupOrderStatusReasonMap);
    }

    public static String getInstructionStatusReason(int statusReason, String langauge) {
        return getLookupById(statusReason, langauge, lookupInstructionStatusReasonMap);
    }

    public static String getQuoteStatusReason(int statusReason, String langauge) {
        return getLookupById(statusReason, langauge, lookupQuoteStatusReasonMap);
    }

    /**
     * Returns "" when the language has no culture id, the map has no entry for that id, or no item
     * has the requested id; the search is linear.
     */
    private static String getLookupById(int entityId, String language,
                                 Hashtable<Integer, ApiLookupResponseDTO> lookupMap) {
        String languageId = getCultureIdForLanguage(language);
        if (languageId == null) {
            return "";
        }
        ApiLookupResponseDTO rsp = lookupMap.get(Integer.parseInt(languageId));
        if (rsp != null) {
            for (ApiLookupDTO dto : rsp.getApiLookupDTOList()) {
                if (dto.getId() == entityId) {
                    return dto.getTranslationText();
                }
            }
        }
        return "";
    }

    /**
     * Matches the exact translated text; -1 when nothing matches or the input is empty.
     */
    private static int getLookupIdByValue(String value, String language,
                                   Hashtable<Integer, ApiLookupResponseDTO> lookupMap) {
        String languageId = getCultureIdForLanguage(language);
        if (languageId == null || TextUtils.isEmpty(value)) {
            return -1;
        }
        ApiLookupResponseDTO rsp = lookupMap.get(Integer.parseInt(languageId));
        if (rsp != null) {
            for (ApiLookupDTO dto : rsp.getApiLookupDTOList()) {
                if (value.equals(dto.getTranslationText())) {
                    return dto.getId();
                }
            }
        }
        return -1;
    }

    /**
     * @return all opened trading accounts of the main and the linked client accounts
     */
    public List<ApiTradingAccountDTO> getAllOpenedTradingAccounts() {
        // mainClientAccount must be loaded, since extractTradingAccounts dereferences it. The main
        // account's open accounts come first, then each linked account's in order.
        List<ApiTradingAccountDTO> resultList = new ArrayList<ApiTradingAccountDTO>();
        resultList.addAll(extractTradingAccounts(mainClientAccount));

        if (linkedClientAccounts != null && linkedClientAccounts.length > 0) {
            for (AccountInformationResponseDTO acc : linkedClientAccounts) {
                resultList.addAll(extractTradingAccounts(acc));
            }
        }
        return resultList;
    }

    public List<ApiTradingAccountDTO> getOpenedTradingAccountsForCurrentClientAccount() {
        List<ApiTradingAccountDTO> resultList = new ArrayList<ApiTradingAccountDTO>();
        resultList.addAll(extractTradingAccounts(currentClientAccount));

        return resultList;
    }


    /**
     * The account must be non-null; a null or empty trading account array gives an empty list.
     */
    private List<ApiTradingAccountDTO> extractTradingAccounts(AccountInformationResponseDTO account) {
        List<ApiTradingAccountDTO> resultList = new ArrayList<ApiTradingAccountDTO>();
        if (account.getTradingAccounts() == null || account.getTradingAccounts().length == 0) {
            return resultList;
        }
        for (ApiTradingAccountDTO tradingAccount : account.getTradingAccounts()) {
            if (isTradingAccountOpened(tradingAccount)) {
                resultList.add(tradingAccount);
            }
        }
        return resultList;
    }


    public ApiTradingAccountDTO getTradingAccount(int productType) {
        String accountType = Common.productTypeFromId(productType);
        return getTradingAccount(accountType);
    }

    /**
     * Returns the first account of the type in the current client account, whether or not it is
     * open. Returns null with a log line when there is no client account, no trading account array
     * or no match.
     */
    public ApiTradingAccountDTO getTradingAccount(String accountType) {

        if (currentClientAccount == null) {
            Log.e(TAG, "ERROR: no client account loaded");
            return null;
        }

        AccountInformationResponseDTO acc = currentClientAccount;
        ApiTradingAccountDTO[] accs = acc.getTradingAccounts();
        if (accs == null) {
            Log.e(TAG, "ERROR: no trading accounts loaded");
            return null;
        }

        for (ApiTradingAccountDTO dto : accs) {
            if (accountType.equals(dto.getTradingAccountType())){
                return dto;
            }
        }

        Log.e(TAG, "ERROR: trading account not found");
        return null;

    }
    public String getTradingAccountTypeById(int accountId) {
        ApiTradingAccountDTO dto = findTradingAccountById(accountId);
        if (dto != null) {
            return dto.getTradingAccountType();
        }
        return "";
    }

    /**
     * Only the open accounts of the main and linked client accounts are searched.
     */
    public ApiTradingAccountDTO findTradingAccountById(int accountId) {
        for (ApiTradingAccountDTO dto: getAllOpenedTradingAccounts()) {
            if (dto.getTradingAccountId() == accountId) {
                return dto;
            }
        }
        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    public ApiTradingAccountDTO findTradingAccountById(String accountId) {
        int id = -1;
        // Non-numeric text becomes -1, which is then searched like any other id.
        try {
            id = Integer.parseInt(accountId);
        } catch (Exception e) {
        }
        return findTradingAccountById(id);
    }

    public ApiTradingAccountDTO findTradingAccountByCode(String code) {
        for (ApiTradingAccountDTO dto: getAllOpenedTradingAccounts()) {
            // Each open account must have a non-null code.
            if (dto.getTradingAccountCode().equals(code)) {
                return dto;
            }
        }
        Log.e(TAG, "ERROR: trading account not found");
        return null;
    }

    public String getCurrentTradingAccountCode() {
        return (currentTradingAccount != null) ? currentTradingAccount.getTradingAccountCode() : "";
    }
    public int getCurrentTradingAccountId() {
        return (currentTradingAccount != null) ? currentTradingAccount.getTradingAccountId() : 0;
    }

    /**
     * "Open" in any letter case counts as open; a null account does not.
     */
    protected boolean isTradingAccountOpened(ApiTradingAccountDTO account) {
        return account != null && ("Open".equalsIgnoreCase(account.getTradingAccountStatus()));
    }


    /**
     * @return the first opened trading account of the current client account
     */
    public ApiTradingAccountDTO getDefaultTradingAccout() {
        if (currentClientAccount != null && currentClientAccount.getTradingAccounts() != null) {
            for (ApiTradingAccountDTO tad : currentClientAccount.getTradingAccounts()) {
                if (isTradingAccountOpened(tad)) {
                    return tad;
                }
            }
        }
        return null;
    }

    public boolean is2FAEnabledForTradingAccount() {
        if (mainClientAccount == null) {
            return false;
        }
        return mainClientAccount.getIs2FAEnabledAO();
    }

    protected AccountInformationResponseDTO getClientAccountByTradingAccountId(int tradingAccountId) {
        // The main account is checked first, then the linked accounts in order; null when none
        // holds the id.
        if (containTradingAccount(mainClientAccount, tradingAccountId)) {
            return mainClientAccount;
        }

        if (linkedClientAccounts != null) {
            for (AccountInformationResponseDTO dto : linkedClientAccounts) {
                if (containTradingAccount(dto, tradingAccountId)) {
                    return dto;
                }
            }
        }
        return null;
    }

    protected boolean containTradingAccount(AccountInformationResponseDTO acc, int tradingAccountId) {
        if (acc == null) {
            return false;
        }
        ApiTradingAccountDTO[] tas = acc.getTradingAccounts();
        if (tas == null) {
            return false;
        }

        for (ApiTradingAccountDTO dto : tas) {
            if (dto.getTradingAccountId() == tradingAccountId) {
                return true;
            }
        }
        return false;
    }

    protected boolean isClientAccountsEqual(AccountInformationResponseDTO acc1, AccountInformationResponseDTO acc2) {
        // A null first account is never equal; the second must be non-null whenever the first is.
        return ((acc1 != null) && (acc1.getClientAccountId() == acc2.getClientAccountId()));
    }

    protected String getClientAccountName(AccountInformationResponseDTO acc) {
        if (acc == null) {
            return "";
        }
        // The main account is named by the user name stored in session settings, linked accounts
        // by their own logon name.
        if (isClientAccountsEqual(mainClientAccount, acc)) {
           return Controller.getInstance().getApplication().getSessionSettings().getUsername();
        } else {
            return acc.getLogonUserName();
        }
    }

    /**
     * main accessor to switch trading account.
     * @param account
     */
    public void switchToAccount(ApiTradingAccountDTO account) {
        // A trading account of another client account triggers a full SwitchAccountRequest and
        // returns. Otherwise, including when the current account is reselected, the switch is
        // local, followed by a margin request and a widget refresh when multiple accounts are
        // enabled.
        int tradingAccountId = account.getTradingAccountId();
        Controller.getInstance().getApplication().getSessionSettings().resetBannerMessagesStatus();
        // The banner status is reset on both paths.
        if (currentTradingAccount == null || currentTradingAccount.getTradingAccountId() != tradingAccountId) {
            AccountInformationResponseDTO newAcc = getClientAccountByTradingAccountId(account.getTradingAccountId());
            if (!isClientAccountsEqual(currentClientAccount, newAcc)) {
                switchAccount(newAcc, tradingAccountId);
                return;
            }
        }

        switchToTradingAccount(account);
        if (hasMultipleAccounts) {
            requestClientMargin();
            WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
        }
    }

    /**
     * Stores the account first, then resets streaming for multiple-account setups, rebuilds the
     * repositories with the current session and clears the chasing returns status before
     * notifying.
     */
    private void switchToTradingAccount(ApiTradingAccountDTO account) {
        setTradingAccount(account);
        if (hasMultipleAccounts) {
            streamingController.resetAccountStreaming();
            streamingController.swapAccountStreamingCache();
            streamingController.restartStreaming();

        }
        setupRepos(api.getBaseUrl());

        chasingReturnStatus.clearStatus();
        if(chasingReturnsTC.isAvailable()) {
            // The chasing returns URL loses its "/Clients/{1}" part, so a URL ending in
            // /api/Clients/{1} ends in /api afterwards.
            setupChasingReturnsRepo(chasingReturnsTC.getApi_Url().replace("/Clients/{1}",""));
        }
        notifyTradingAccountSwitched(account.getTradingAccountId());
    }

    protected void setTradingAccount(ApiTradingAccountDTO account) {
        Controller controller = Controller.getInstance();
        currentTradingAccount = account;
        // The account id is kept in session settings only when isMultipleAccount is true;
        // otherwise "" is stored.
        controller.getApplication().getSessionSettings().setCurrentAccountId(isMultipleAccount() ? "" + account.getTradingAccountId() : "");
        controller.getApplication().getSessionSettings().setCurrentAccountDisplayName(account.getTradingAccountCode());
    }

    private class GetVersionInformationRequest extends BaseRESTRequest {
        @Override
        protected void requestBody() throws ApiException {
            // Loads synchronously on the request thread, then tells the subclass.
            loadVersionInformation();
            versionInformationWasLoaded();
        }
    }

    public String getMarketInfoUrl() {
        return marketInfoUrl;
    }

    public String getMarketAnalysisLink() {
        return marketAnalysisLink;
    }

    public String getHtmlAccountPageLink() {
        return htmlAccountPageLink;
    }

    public ChasingReturnsTcDTO getChasingReturnsDTO(){
        return chasingReturnsTC;
    }

    public boolean allowAOP() {
        return allowAOP;
    }

    public boolean allowHedge() {
        return allowHedge;
    }

    public boolean isMT4Account() {
        return isMT4Account;
    }

    public boolean showAlerts() {
        return showPriceAlerts;
    }

    public boolean showAccountFunding() {
        return showAccountFunding;
    }

    public boolean showReutersInsider() {
        return showReutersInsider;
    }

    public KVPTitledLinkDTO getRecogniaTechnicalInsight() {
        return recogniaTechnicalInsight;
    }

    public KVPTitledLinkDTO getRecogniaFeaturedIdeas() {
        return recogniaFeaturedIdeas;
    }

    public KVPTitledLinkDTO getRecogniaAnalystViews() {
        return recogniaAnalystViews;
    }

    public byte getGAState() {
        return enableGAAndroid;
    }

    public boolean isShowOrderAlerts(){
        return showOrderAlerts;
    }

    public boolean showPersonalDetails() {
        return showPersonalDetails;
    }

    public boolean showViewStatements() {
        return showViewStatements;
    }

    public boolean isEmailPriceAlertsOptionEnabled(){
        return emailPriceAlerts;
    }

    public boolean isTrailingStopEnabled() {
        return isTrailingStopEnabled;
    }

    public boolean isEnableSearchOptionsFilter() {
        return enableSearchOptionsFilter;
    }

    public void setMiniChartType(int miniChartType) {
        this.miniChartType = miniChartType;
        // Persisted as a string under mini_chart_type_preference; updateMiniChartType changes only
        // the in-memory value.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("mini_chart_type_preference", String.valueOf(miniChartType)).apply();
    }

    public int getMiniChartType() {
        // The stored value is read once, with defMinChartType from the KVP as the default, and
        // must be an integer string.
        if (miniChartType == -1) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
            miniChartType = Integer.valueOf(sharedPrefs.getString("mini_chart_type_preference", String.valueOf(defMinChartType)));
        }
        return miniChartType;
    }

    public void updateMiniChartType(int miniChartType) {
        this.miniChartType = miniChartType;
    }


    public void requestSaveClientPreferenceOld(final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
        requestProcessor.processRequest(new SaveClientPreferenceRequest(saveClientPreferenceRequestDTO));
    }

    public void requestSaveClientPreference(final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
        RetrofitManager.INSTANCE.saveClientPreference(saveClientPreferenceRequestDTO);
    }

    private class SaveClientPreferenceRequest extends BaseRESTRequest {
        private final SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO;

        SaveClientPreferenceRequest(SaveClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
            this.saveClientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            // The result is passed on together with the preference key.
            final UpdateDeleteClientPreferenceResponseDTO resp = methods.SaveClientPreference(saveClientPreferenceRequestDTO, api);
            if (isCancelled()) {
                return;
            }
            updateClientPreference(saveClientPreferenceRequestDTO.getClientPreference().getKey(), resp);
        }
    }

    public void requestDeleteClientPreference(final ClientPreferenceRequestDTO clientPreferenceRequestDTO) {
        requestProcessor.processRequest(new DeleteClientPreferenceRequest(clientPreferenceRequestDTO));
    }

    private class DeleteClientPreferenceRequest extends BaseRESTRequest {
        private final ClientPreferenceRequestDTO clientPreferenceRequestDTO;

        DeleteClientPreferenceRequest(ClientPreferenceRequestDTO saveClientPreferenceRequestDTO) {
            this.clientPreferenceRequestDTO = saveClientPreferenceRequestDTO;
        }

        @Override
        protected void requestBody() throws ApiException {
            final UpdateDeleteClientPreferenceResponseDTO resp = methods.DeleteClientPreference(clientPreferenceRequestDTO, api);
            if (isCancelled()) {
                return;
            }
            updateClientPreference(clientPreferenceRequestDTO.getKey(), resp);
        }
    }

    public void sendFeedBack(String type, String comments, final DirectPostResultListener listener) {
        if(comments != null){
            // Every '&' becomes '+', so "A & B" is sent as "A + B".
            comments = comments.replace('&','+');
        }
        RetrofitManager.INSTANCE.sendFeedback(type,comments,listener);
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
            // The message id is set on the response before the cancel check, so the response must
            // be non-null.
            final ClientMessageSubmitResponseDTO resp = methods.sendMessageResponse(messageId, otherResponce, api);
            resp.setClientCommunicationId(messageId);
            if (isCancelled()) {
                return;
            }
            updateClientMessageSubmitResponce(resp);
        }
    }

    public void submitClientMessagesResponseOld(int clientCommunicationMessageId, String messageResponseText, ClientMessagesListener listener) {
        requestProcessor.processRequest(new SendClientMessageSubmitRequest(clientCommunicationMessageId, messageResponseText));
    }

    public void submitClientMessagesResponse(int clientCommunicationMessageId, String messageResponseText, ClientMessagesListener listener) {
        RetrofitManager.INSTANCE.submitClientMessagesResponse(clientCommunicationMessageId,messageResponseText);
    }

    public void requestVersionInformation(){
        // Restarts the network first if it was released, so the check can run before login.
        if (!this.requestProcessor.isStarted() )
            this.restartNetwork();
        this.requestProcessor.processRequest(new GetVersionInformationRequest());
    }


    /**
     * Works in two steps: the widget session's ks is hashed with ShaUtils and passed to
     * startSession, whose ks becomes the app key. A failure is only printed, so the returned bean
     * is never null but may be empty or partly filled.
     */
    private KalturaSessionBean signInWithKaltura() {
        final KalturaSessionBean sessionBean = new KalturaSessionBean();
        try {
            StartWidgetSessionResponseDTO responseDTO = methods.startWidgetSession(kalturaApi);
            if (responseDTO != null) {
                sessionBean.setSessionId(responseDTO.getKs());
                String tokenHash = ShaUtils.computeKalturaTokenHash(responseDTO.getKs());
                sessionBean.setTokenHash(tokenHash);
                String appKey = methods.startSession(kalturaApi, sessionBean.getSessionId(), tokenHash).getKs();
                sessionBean.setAppKey(appKey);
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return sessionBean;

    }

    private UpdateInfo loadVersionInformation() {
        // The flag makes AuthThread wait while version information loads.
        isVersionInformationLoading = true;
        GetVersionInformationResponseDTO dto = null;
        try {
            // A failed call leaves dto null, so UpdateInfo keeps its "-1" versions, isUpdated
            // returns true and no update dialog is flagged.
            dto = methods.getVersionInfo(this.appKey, getClientAccountId(), this.api);
        } catch (ApiException e) {
            e.printStackTrace();

        }
        updateInfo = new UpdateInfo(dto);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication().getApplicationContext());
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        Log.d(TAG, "update info save " + updateInfo.isUpdated());

        isVersionInformationLoading = false;
        // The check time is recorded even after a failure, so the next automatic check waits a
        // full day.
        lastVersionCheckTime = System.currentTimeMillis();
        editor.putBoolean("preference_show_update_dialog", !updateInfo.isUpdated());
        editor.commit();
        return updateInfo;
    }
    
    public UpdateInfo getUpdateInfo() {
        // Debuggable builds get a placeholder when nothing was loaded; release builds may get
        // null.
        boolean isDebuggable =  ( 0 != ( getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
    	if (updateInfo == null && isDebuggable) {
            updateInfo = new UpdateInfo(new GetVersionInformationResponseDTO());
        }
    	return updateInfo;
    }

    /**
     * 86400000 ms is 24 hours; the initial -1 also forces a check.
     */
    public boolean shouldUpdateVersionInformation() {
        // check again once a day
        return lastVersionCheckTime <=0 || (System.currentTimeMillis() - lastVersionCheckTime) > 86400000L;
    }

    public void requestKnockoutMinDistance(final int marketId ,final KnockoutMinDistanceListener knockoutMinDistanceListener) {
        requestProcessor.processRequest(new GetKnockoutMinDistanceRequest(marketId, knockoutMinDistanceListener));
    }

    public void requestClientMargin() {
        requestProcessor.processRequest(new GetClientMarginRequest());
    }

    public void requestClientMessages() {
        requestProcessor.processRequest(new GetClientMessagesRequest());
    }

    public List<ClientMessageDTO> getClientMessages() {
        return clientMessages;
    }

    public boolean hasMandatoryMessages() {
        // True as soon as any loaded message is mandatory.
        for(ClientMessageDTO clientMessage : clientMessages) {
            if(clientMessage.isIsMandatory()) {
                return true;
            }
        }
        return false;
    }

    public boolean removeClientMessage(int clientMessageId) {
        // Removing from a copy-on-write list inside the loop is allowed; only the first match is
        // removed.
        for (ClientMessageDTO clientMessage : clientMessages) {
            if( clientMessageId == clientMessage.getId()) {
                return clientMessages.remove(clientMessage);
            }
        }
        return false;
    }

	/**
	 * Base of the queued requests. run skips cancelled requests, records in executed whether the
	 * body completed, and hands an ApiException to onError; other exceptions are not caught here.
	 */
	private abstract class BaseRESTRequest extends BaseRequest {
		String category;
		String timer_name;

		protected abstract void requestBody() throws ApiException;

		/**
		 * Errors of a cancelled request are dropped.
		 */
		protected void onError(ApiException e) {
			if (!isCancelled())
				handleException(e, this);
		}

		@Override
		public void run() {
			if (isCancelled())
				return;
			try {
				// timing values are taken but not used
				System.nanoTime();
				// Each body checks isCancelled itself after its server call, because cancellation
				// can arrive while it runs.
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
				// DMA markets use dmaApi; network failures become a generated response for this
				// order id.
				response = methods.UpdateTradeOrder(order, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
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
		// Each set bit queues a separate request, in the order 1, 8, 2, 4, so
		// LOOKUP_STATUS_REASONS (7) queues three. The application language must map to a numeric
		// culture id.
		Locale locale = getApplicationLocale();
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
	 * The value is labelled "Milliseconds" and stamped with the current time. It goes through
	 * RetrofitManager, not through AppPerformanceRequest.
	 */
	public void sendAppPerformance(String methodName, String value) {
		RetrofitManager retrofitManager = RetrofitManager.INSTANCE;
		String timestamp = Common.dateToJSONString(Calendar.getInstance().getTime());
		ApiStatisticsPerformanceDTO performanceDto = new ApiStatisticsPerformanceDTO(timestamp, methodName, value, "Milliseconds");
		ApiStatisticsPerformanceRequestDTO request = new ApiStatisticsPerformanceRequestDTO(performanceDto);
		retrofitManager.sendPerformance(request);
		
	}

	/**
	 * SwitchAccountRequest passes the client account name here.
	 */
	protected abstract void notifyClientAccountSwitched(final String tradingAccountId);

	/**
	 * switchAccount passes the name of the client account being switched to.
	 */
	protected abstract void notifyClientAccountSwitching(final String tradingAccountId);
	
	/**
	 * Trading account has changed, update any interested parties
	 */
	protected abstract void notifyTradingAccountSwitched(final int tradingAccountId);
		
    /**
     * Called from the translation loader right after hasMultipleAccounts has been set.
     */
    protected abstract void assignDefaultMarketTypeAndAccout(); 

    public abstract TradingApplication getApplication();

    protected abstract Locale getApplicationLocale();

    public abstract void loggedOut();

    public abstract boolean isMultipleAccount();

    public abstract void updateClientBanners(ArrayList<ApiBannerDTO> banners);

    public void requestBanners() {
        // A second call while a load is pending queues nothing.
        if (!bannersListLoading) {
            bannersListLoading = true;
            requestProcessor.processRequest(new GetBannersRequest());
        }
    }

    /**
     * banners must already be loaded. Removing the last banner also turns platformBanners off,
     * which hides banners in needShowBanners.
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
            // Errors are swallowed by the onError override, so a failed report never reaches
            // handleException.
            methods.postAppPerformance(requestDto, api);
        }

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
            // The banner list is replaced before the cancel check. Only banners with a mobile link
            // are kept, and the fetch is marked as done for this client account.
            final BannersResponseDTO response = methods.getClientBanners(userName, sessionId, "" + getClientAccountCultureId(), api);
            banners = new ArrayList<ApiBannerDTO>(Arrays.asList(response.getBanners()));
            if (isCancelled()) {
                bannersListLoading = false;
                return;
            }

            Iterator<ApiBannerDTO> iterator = banners.iterator();
            while (iterator.hasNext()) {
                if (TextUtils.isEmpty(iterator.next().getMobileLink())) iterator.remove();
            }
            
            Controller controller = Controller.getInstance();
            controller.getApplication().getSessionSettings()
                    .setBannerMessagesExecuted("" + controller.getClientAccountId());

            bannersListLoading = false;
            updateClientBanners(banners);
        }

        @Override
        protected void onError(ApiException e) {
            // The loading flag is cleared before the usual error handling, so a later call can try
            // again.
            bannersListLoading = false;
            super.onError(e);
        }

        @Override
        public void setCancelled(boolean isCancelled) {
            // Cancelling also clears the loading flag.
            super.setCancelled(isCancelled);
            if (isCancelled) {
                bannersListLoading = false;
            }
        }

    }
  
    public void getBanners() {
    	// Banners are fetched once per client account id, as recorded in session settings; later
    	// calls reuse the stored list.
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
    private void setupRepos(String baseUrl) {
       // Every repository gets the same base URL plus the current session id and user name, so
       // this must run after setSessionId; login and trading account switches call it.
       RetrofitManager.INSTANCE.setup(baseUrl);
       setupSignalRepo(baseUrl);
       setupTradeRepo(baseUrl);
       setupClientPreferencesRepo(baseUrl);
    }

    private void setupChasingReturnsRepo(String baseUrl) {
        ChasingReturnsRepositoryImpl.Companion.getInstance().setupRepo(baseUrl, sessionId, userName);
    }

    private void setupSignalRepo(String baseUrl){
        SignalsRepositoryImpl.Companion.getInstance().setupRepo(baseUrl, sessionId, userName);
    }

    private void setupTradeRepo(String baseUrl){
        TradeRepositoryImpl.Companion.getInstance().setupRepo(baseUrl, sessionId, userName);
    }

    private void setupClientPreferencesRepo(String baseUrl){
        ClientPreferencesRepositoryImpl.Companion.getInstance().setupRepo(baseUrl, sessionId, userName);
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

    public boolean showMargin(){
        return true;
    }
    
    private void checkConnectionsByKVP(){
    	// Only a valid KVP URL that differs from the connection's value replaces the trading base
    	// URL.
    	if (URLUtil.isValidUrl(tradingURL) && !tradingURL.equals(connection.getTradingUrl()))
    		api.setBaseUrl(tradingURL);

    	if (URLUtil.isValidUrl(tradingDmaURL) && !tradingDmaURL.equals(connection.getTradingDmaUrl()))
    		dmaApi.setBaseUrl(tradingDmaURL);

    	// Streaming caches are cleared and streaming is restarted once, even when both streamer
    	// URLs change.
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

    /**
     * GetLookupsRequest passes the culture id string here, not response data.
     */
    public abstract void updateCurrencyLookup(String jsonResponse);

    public int getUserType() {
        return userType;
    }

    public abstract void updateActiveOrdersList(ApiActiveOrderDTO[] orders, ActiveOrdersListListener listener);
    public abstract void updateActiveDmaOrdersList(ApiDmaOrderDTO[] orders, ActiveOrdersListListener listener);

    JsonClient createJsonClient(TradingApplication application) {
        // Socket timeouts are switched on or off by the use_socket_timeout resource.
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
	
	/**
	 * The first argument is the preference key the request was made for.
	 */
	public abstract void updateClientPreference(final String preferenceValue, UpdateDeleteClientPreferenceResponseDTO resp);

	public abstract void updateClientMessageSubmitResponce(ClientMessageSubmitResponseDTO resp);
	
	public abstract void updateOpenPosition(ApiTradeOrderDTO response, OpenPositionsListener listener);

	public abstract void updateOpenPositionListWidthAccount(String id, ApiTradeOrderDTO[] response, OpenPositionsListener listener);
	
	/**
	 * Like the two callbacks below, this receives the culture id string from GetLookupsRequest.
	 */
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

	private static boolean isRequestReusable(BaseRequest request) {
		// Login and trade requests are never restarted; other requests are, as long as
		// getExecutedCount is at most 10.
		return request != null
				&& !(request instanceof LoginRequest)
				&& !(request instanceof DeleteOrderRequest)
				&& !(request instanceof NewTradeOrderRequest)
				&& !(request instanceof UpdateStopLimitOrderRequest)
				&& !(request instanceof UpdateTradeOrderRequest)
				&& !(request instanceof NewStopLimitOrderRequest)
				&& !(request.getExecutedCount() > 10);
	}

	public boolean isExplanatorySignalURLValid() {
		// The URL must be non-empty and accepted by URLUtil.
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

    private void setDemoAccountExpiryDays(Integer demoAccountExpiryDays) {
        // A null argument would fail on unboxing.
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

	public boolean amalgamatedChildListIsEmpty(ApiMarketInformationDTO market) {
		// The market's settings type must map to an existing trading account of the current client
		// account.
		OpenPositionsAdapterAmalgamatedDTO amalgamatedDTO = getNfaPosition(
				market.getMarketId(),
                "" + getTradingAccount(market.getMarketSettingsTypeId()).getTradingAccountId());
		return amalgamatedDTO == null || amalgamatedDTO.getChildList() == null || amalgamatedDTO.getChildList().size() == 0;
	}

    public boolean needShowBanners() {
        // Needs a loaded account, the PlatformBanners flag, and a userType other than 1.
        return currentClientAccount != null
                && platformBanners
                && userType != 1;
    }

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
			// An ApiException is handled here through onError and the request ends; the listener
			// may be null.
			try {
				RpriceBars =
						methods.GetKnockoutMinDistance(api, marketId);
			} catch (ApiException e) {
				onError(e);
				return;
			}

			if(isCancelled()) return;

			if(listener != null){
				listener.updateKnockoutMinDistance(RpriceBars);
			} 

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
			// Priority 1 is set on the request for the queue.
			this.setPriority(1);
		}

		@Override
		protected void requestBody() throws ApiException {

			GetPriceBarResponseDTO RpriceBars =
					methods.GetPriceBars("" + marketId, interval.getPriceIntervalString(), interval.getPriceSpan(), priceBars, priceType, api);

			if(isCancelled()) return;

			// Cached under the string bar count before the subclass is updated.
			historicalPriceCache.put(marketId, interval, RpriceBars.getPriceBars(), RpriceBars.getPartialPriceBar(), priceType, priceBars);

			updateHistoricalPrices(RpriceBars.getPriceBars(), RpriceBars.getPartialPriceBar(), marketId, interval, priceType, listener);
		}

	}

	private class GetClientMessagesRequest extends BaseRESTRequest {
		@Override
		protected void requestBody() throws ApiException {
			// The list is emptied before the call, so it stays empty while loading and after a
			// failure.
			if (getClientAccountId() > 0){
				clientMessages.clear();
				ClientMessagesResponseDTO clientCommunicationMessages = methods.getClientCommunicationMessages("" + getClientAccountCultureId(),
						api);

				if(clientCommunicationMessages != null && clientCommunicationMessages.getClientMessages() != null){
					clientMessages.addAll(Arrays.asList(clientCommunicationMessages.getClientMessages()));
				}
				// The switcher is notified even when the response is null.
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
			// Each set bit loads one lookup type. The result is stored in the static map before
			// the cancel check, so a cancelled request still caches it; the update callbacks get
			// the culture id string, not the data.
			ApiLookupResponseDTO lookup;

			String cultureID = "" + cultureId;

			if ((type & 1) == 1){
				lookup = methods.lookupRequest(getApplication().getApplicationContext(), "OrderStatusReason",
						cultureID, api);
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
				res = methods.UpdateStopLimitOrderRequest(requestDTO, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				res = handleError(e, requestDTO.getOrderId());
			}
			if(isCancelled()) return;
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

	private abstract class BaseTradeRequest extends BaseRESTRequest{
		/**
		 * An I/O cause becomes a generated network error response for the order, so the listener
		 * is answered and the request is not retried; other failures are rethrown to onError.
		 */
		protected ApiTradeOrderResponseDTO handleError(ApiException e, int orderId) throws ApiException {
			if(e.getCause() instanceof IOException){
				return Common.generateNetworkErrorResponse(orderId);
			}
			else throw e;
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
			// The result and any error are posted to the listener's handler; errors never reach
			// handleException.
			try {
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

	private class GetClientMarginRequest extends BaseRESTRequest {

		@Override
		protected void requestBody() throws ApiException {

			ApiClientAccountMarginResponseDTO accountMarginResponseDTO = null;
			try {
				// Errors go straight to onError; the margin then feeds the streaming controller.
				accountMarginResponseDTO = methods.GetClientAccountMargin(api);
			} catch (ApiException e) {
				onError(e);
				return;
			}

			if(isCancelled()) return;

			streamingController.updateClientAccountMargin(accountMarginResponseDTO);

		}
	}

	/**
	 * Version data for update prompts; the fields keep "-1" and null links when constructed with
	 * null.
	 */
	public class UpdateInfo{
		String minRequiredVersion = String.valueOf(-1);
		String latestVersion = String.valueOf(-1);
		String updatePageLink = null;
		String updateAppLink = null;
		boolean isCheckUpdate = false;

		private String serverPageLink;

		private String serverMinimalVersion;

		private String serverLatestVersion;

		public UpdateInfo(GetVersionInformationResponseDTO dto) {
			
			// With null, the server fields stay null and isCheckUpdate stays false.
			if(dto == null) return;
			
			this.serverPageLink = dto.getUpgradeUrl();
			this.serverMinimalVersion = dto.getMinimumRequiredVersion();
			this.serverLatestVersion = dto.getLatestVersion();

			boolean isDebug = (getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

			TypedArray a = getApplication().obtainStyledAttributes(
					getApplication().getThemeId(), R.styleable.updateInfo);
			// Reads attribute index 1 of the theme's updateInfo styleable, false by default.
			isCheckUpdate = a.getBoolean(1, false);
			a.recycle();

			// debuggable builds take the versions from the preferences instead of the server
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplication());
			// Debuggable builds use "1" for both versions when the preference keys are missing.
			String sp_mv, sp_lv;
			sp_mv = sp.getString("key_minimal_version", "1");
			sp_lv = sp.getString("key_latest_version", "1");
			
			minRequiredVersion = isDebug ? sp_mv 
					: dto.getMinimumRequiredVersion();
			latestVersion = isDebug ? sp_lv 
					: dto.getLatestVersion();

			// Without a server upgrade URL, the page link is the page_link string plus the package
			// name; the app link is always app_link plus the package name.
			updatePageLink = dto.getUpgradeUrl() != null ? dto.getUpgradeUrl() : (getApplication().getString(R.string.page_link) + getApplication().getPackageName());
			updateAppLink = getApplication().getString(R.string.app_link) + getApplication().getPackageName();

		}
		/**
		 * Compares only the last dot-separated part of versionName with latestVersion, as
		 * integers: versionName "4.12.305" against "306" gives false. A parse failure leaves the
		 * unparsed side at 0, which for non-negative versions reports up to date.
		 */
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
			return cv < nv ? false : true;
		}
		/**
		 * The same scheme against minRequiredVersion; a parse failure lets the app operate.
		 */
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
			return cv < mrv ? false : true;
		}

		public boolean isCheckUpdate() {
			return isCheckUpdate;
		}
		public String getCurrentVersion() {
			// Without package info versionName becomes "", which then fails to parse as a number.
			String[] v = getCurrentVersionString().split("\\.");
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
			return pInfo != null ?  pInfo.versionName : "";
		}
		public String getPageLink() {
			return updatePageLink;
		}

		/**
		 * true selects the effective values, which in debuggable builds may come from preferences;
		 * false selects the raw server values.
		 */
		public String getServerPageLink(boolean isDebugValue) {
			return isDebugValue ? updatePageLink : serverPageLink;
		}

		public String getServerMinimalVersion(boolean isDebugValue) {
			return isDebugValue ? minRequiredVersion : serverMinimalVersion;
		}

		public String getServerLatestVersion(boolean isDebugValue) {
			return isDebugValue ? latestVersion : serverLatestVersion;
		}

	}

	private class ListTradeHistoryRequest extends BaseRESTRequest {

		private final int maxResults;
		private final String accountId;

		ListTradeHistoryRequest(final int maxResults, String tradingClientId) {
			this.maxResults = maxResults;
			accountId = tradingClientId;
		}

		@Override
		protected void requestBody() throws ApiException {
			List<ApiTradeHistoryDTO> allResults = new ArrayList<ApiTradeHistoryDTO>();
			// The server result is sorted newest first by its parsed execution time; every entry
			// must carry a parsable date.
			Collections.addAll(allResults, methods.ListTradeHistory(accountId, maxResults, api).getTradeHistory());
			if (isCancelled()) {
				return;
			}
			ApiTradeHistoryDTO[] results = getSortedArray(allResults);
			updateTradeHistoryList(results);
		}

		private ApiTradeHistoryDTO[] getSortedArray(List<ApiTradeHistoryDTO> allResults) {
			// newest elements must be upper. Sort in reverse order using reversed params
			Collections.sort(allResults, new Comparator<ApiTradeHistoryDTO>() {
				@Override
				public int compare(ApiTradeHistoryDTO object1, ApiTradeHistoryDTO object2) {
					Date object1Date = Common.dateFromJSONString(object1.getExecutedDateTimeUtc());
					Date object2Date = Common.dateFromJSONString(object2.getExecutedDateTimeUtc());
					return object2Date.compareTo(object1Date);
				}
			});
			ApiTradeHistoryDTO[] results = new ApiTradeHistoryDTO[allResults.size()];
			allResults.toArray(results);
			return results;
		}

	}

	/**
	 * Class for order history retrieval
	 */
	private class OrderHistoryRequest extends BaseRESTRequest {

		private final int maxResults;
		private final String accountId;

		OrderHistoryRequest(final int maxResults, String tradingAccountId) {
			super();
			this.maxResults = maxResults;
			accountId = tradingAccountId;
		}

		@Override
		protected void requestBody() throws ApiException {
			List<ApiStopLimitOrderHistoryDTO> allResults = 
					new ArrayList<ApiStopLimitOrderHistoryDTO>();
			Collections.addAll(allResults, 
					methods.ListStopLimitOrderHistory(accountId, maxResults, api).getStopLimitOrderHistory());
			if (isCancelled()) {
				return;
			}
			// newest elements must be upper
			Collections.sort(allResults, new Comparator<ApiStopLimitOrderHistoryDTO>() {
				@Override
				public int compare(ApiStopLimitOrderHistoryDTO object1, ApiStopLimitOrderHistoryDTO object2) {
					// Creation dates must be non-null.
					Date date1 = object1.getCreatedDateTimeUtc();
					Date date2 = object2.getCreatedDateTimeUtc();
					return date2.compareTo(date1);
				}
			});
			ApiStopLimitOrderHistoryDTO[] results = new ApiStopLimitOrderHistoryDTO[allResults.size()];
			allResults.toArray(results);
			updateOrderHistListScreen(results);
		}
	}

	private class ListMarketInformationRequest extends BaseRESTRequest {
		final int[] marketIds;
		final String tradingAccountId;

		ListMarketInformationRequest(final int[] marketIds, String tradingAccountId) {
			super();
			this.marketIds = marketIds;
			this.tradingAccountId = tradingAccountId;
		}

		/**
		 * The ids are marked as requested before the call, so other market requests skip them. A
		 * failure strikes them off again and rethrows to onError, and the result is cached before
		 * the cancel check.
		 */
		@Override
		protected void requestBody() throws ApiException {
			// mark current currency ids which will request;
			// we don't need other request which asks the same market id with time delay
			marketInformationCache.markAsRequested(marketIds, tradingAccountId);
			ListMarketInformationResponseDTO marketInfo;
			try {
				marketInfo = methods.ListMarketInformation(marketIds, tradingAccountId, api);
			}
			catch (ApiException e) {
				// we have to release all requested ids, because exception occurred
				marketInformationCache.strikeOffRequestedIds();
				throw e;
			}
			ApiMarketInformationDTO[] result = getMarketInfo(marketIds, marketInfo.getMarketInformation());
			marketInformationCache.putMarketInformation(result, tradingAccountId);
			if (isCancelled()) {
				return;
			}
			updateMarketInformation(result);
		}

		/**
		 * Provides an assurance than ids in initial list correspond to market information objects list
		 * @param initialIds
		 * @param existInfo
		 * @return
		 */
		protected ApiMarketInformationDTO[] getMarketInfo(int[] initialIds,
				ApiMarketInformationDTO[] existInfo) {
			// Returns one DTO per requested id: server entries keep their order, followed by
			// disabled placeholders for the missing ids in request order. A request for 5, 7, 9
			// answered with 7 and 5 gives 7, 5, 9 (disabled), and repeated ids collapse into one.
			if (initialIds == null || initialIds.length == 0) {
				return existInfo;
			}
			//keep in mind there are also should be correspondent market ids
			Map<Integer, ApiMarketInformationDTO> existMarketMap = 
					new LinkedHashMap<Integer, ApiMarketInformationDTO>();
			if (existInfo != null) {
				for (ApiMarketInformationDTO info : existInfo) {
					existMarketMap.put(info.getMarketId(), info);
				}
			}
			// fill gaps in market list by absent ids. Set a disabled flag
			for (int initialId : initialIds) {
				if (!existMarketMap.containsKey(initialId)) {
					ApiMarketInformationDTO absentInfo = new ApiMarketInformationDTO();
					absentInfo.setMarketId(initialId);
					absentInfo.setDisabled(true);
					existMarketMap.put(initialId, absentInfo);
				}
			}
			ApiMarketInformationDTO[] resultInfo = new ApiMarketInformationDTO[existMarketMap.size()];
			existMarketMap.values().toArray(resultInfo);
			return resultInfo;
		}

		@Override
		public void setCancelled(boolean isCancelled) {
			// Cancelling strikes off the requested ids, so later requests can fetch them again.
			super.setCancelled(isCancelled);
			marketInformationCache.strikeOffRequestedIds();
		}
	}

	/**
	 * Loads all conversion rates, at most once per refresh period
	 */
	private class ListConversionRateFXMarkets extends BaseRESTRequest {

		private ListConversionRateFXMarkets() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			long now = SystemClock.elapsedRealtime();
			// Rates are refreshed at most once per fxConversionRateRefreshTime minutes, e.g. 30
			// minutes is 1800000 ms of elapsedRealtime. An empty or null answer keeps the old
			// rates and threshold, so the next call tries again.
			if (now > conversionListThreshold) {
				ConversionRateFXMarketsResponseDTO response = methods.ListConversionRateFXMarkets(api);
				if (response != null) {
					ApiConversionRateDTO[] rates = response.getConversionRateFxMarkets();
					if (rates != null && rates.length > 0) {
						// The list and the derived conversion cache are cleared together, so no
						// cached path refers to replaced rates.
						conversionRates.clear();
						conversionRatesCache.clear();
						conversionRates.addAll(Arrays.asList(rates));
						conversionListThreshold = now + fxConversionRateRefreshTime * 60 * 1000;
					}
				}
			} else {
				Log.controller(TAG,
						String.format("Threshold working for conversion rates request, still need waiting for %s ms",
								conversionListThreshold - now));
			}
		}
	}

	public class TagRequest extends BaseRESTRequest {

		public TagRequest() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			// Errors are caught here and sent to handleException unless the request was cancelled.
			try {
				tags = methods.TagLookup(api).getTags();
				updateSearchTagsScreen(this, tags);
			} catch (ApiException e) {
				if (isCancelled()) {
					return;
				}
				handleException(e, this);
			}
			
		}
	}

	/**
	 * Searches markets by query and tag
	 */
	private class SearchTagRequest extends BaseRESTRequest {
		boolean cfdProductType = true;
		boolean spreadProductType = true;
		boolean includeOptions = true;
		String tradingAccountId = "";
		private final String query;
		private final int tagId;
		private final int maxResults;
		MarketsListListener listener;

		SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults,
				MarketsListListener listener) {
			super();
			this.query = query;
			this.tagId = tagId;
			this.maxResults = maxResults;
			this.tradingAccountId = tradingAccountId;
			this.listener = listener;
		}

		SearchTagRequest(String query, String tradingAccountId, int tagId, int maxResults,
				boolean cfdProductType, boolean spreadProductType, boolean includeOptions,
				MarketsListListener listener) {
			this(query, tradingAccountId, tagId, maxResults, listener);
			this.cfdProductType = cfdProductType;
			this.spreadProductType = spreadProductType;
			this.includeOptions = includeOptions;
		}

		@Override
		protected void requestBody() throws ApiException {
			// Integer.MIN_VALUE as tag id means that the search is not limited by a tag
			FullMarketInformationSearchWithoutTagsResponseDTO response = methods.SearchWithTags(query,
					tradingAccountId, tagId, maxResults, tagId != Integer.MIN_VALUE, false,
					cfdProductType, spreadProductType, includeOptions, api);
			// Results feed the market information cache, the market list screen and the market
			// information update, in that order.
			if (isCancelled()) {
				return;
			}
			if (response.getMarketInformation() != null) {
				marketInformationCache.putMarketInformation(response.getMarketInformation(), tradingAccountId);
				updateMarketListScreen(convertToMarketDTOs(response.getMarketInformation()), listener);
				updateMarketInformation(response.getMarketInformation());
			}
		}
	}

	
	/**
	 * Given ListNewsHeadlinesRequestDTO, fetches list of headlines news from Reuters service
	 */
    private class NewsListRequest extends BaseRESTRequest {
    	private final ListNewsHeadlinesRequestDTO request;
		/**
		 * Null when the first constructor is used, which routes the news to updateNewsList.
		 */
		private NewsListListener listener;

		NewsListRequest(ListNewsHeadlinesRequestDTO request) {
			super();
			this.request = request;
		}

		/**
		 * With this constructor the result is passed to the given listener
		 * instead of the screen of the concrete controller
		 * @param request
		 * @param listener
		 */
		NewsListRequest(ListNewsHeadlinesRequestDTO request, 
				NewsListListener listener) {
			super();
			this.request = request;
			this.listener = listener;
		}

		@Override
		protected void requestBody() throws ApiException {
		// Launch news request in service
			ReutersNewsServiceImpl service = new ReutersNewsServiceImpl();
			// Any load failure is logged and an empty array is delivered, so the caller always
			// gets an answer unless the request was cancelled.
			NewsDTO[] news = new NewsDTO[0];
			String[] filters;
			// An empty category means a market-specific search; otherwise it is a category search.
			if (TextUtils.isEmpty(request.getCategory())) {
				filters = createMarketFilter(request.getRicCode(),
						request.getNewsUnderlayingOverrideType(), 
						request.getNewsUnderlayingOverrideCode());
			} else {
				filters = createCategoryFilter(request.getCategory());
			}
			try {
				news = service.GetNews(request.getMaxResults(), filters);
			} catch (Exception e) {
				Log.controller(TAG, 
						String.format("Can't load news headlines: %s", e.toString())
						);
			}
			if (news == null) {
				news = new NewsDTO[0];
			}
			
			if (isCancelled()) {
				return;
			}

			// If listener field was filled in the class instance
			// by specialized constructor, we should pass news to concrete listener object,
			// not to the screen, retrieved from CommonController implementation
			if (listener == null) {
				updateNewsList(news);
			} else {
				listener.updateNewsList(news);
			}
		}

		/**
		 * builds filter array for concrete market or underlying object
		 * @param ric - request ric code
		 * @param newsUnderlayingOverrideType
		 * @param newsUnderlayingOverrideCode
		 * @return
		 */
		private String[] createMarketFilter(String ric,
				String newsUnderlayingOverrideType,
				String newsUnderlyingOverrideCode) {
			// Produces three filters: the language, a fixed exclusion of TOP topics, and the
			// instrument.
			List<String> filters = new ArrayList<String>(3);

			String language = getApplicationLocale().getLanguage();
			
			// Hungarian falls back to English
			if ("hu".equalsIgnoreCase(language)) {
				language = "en";
			}
			
			filters.add(String.format(
					"<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
					language
					));

			// add a static filter that removes top news
			filters.add("<MetaDataConstraint class='Topics'><Value modifier='not'>TOP</Value></MetaDataConstraint>");

			// The override applies only when both its type and code are present. Otherwise the
			// given RIC is searched under the class 'companies', so a RIC of ABC gives class
			// companies with value ABC.
			if (!TextUtils.isEmpty(newsUnderlayingOverrideType)&&
					!TextUtils.isEmpty(newsUnderlyingOverrideCode)) {
				// supply either override RIC code or the standard
				// market RIC if override isn't present
				ric = newsUnderlyingOverrideCode;
			} else {
				newsUnderlayingOverrideType = "companies";
			}

			// specify the instrument RIC(s)
			filters.add(String.format(
					"<MetaDataConstraint class='%s'><Value>%s</Value></MetaDataConstraint>",
					newsUnderlayingOverrideType,
					ric));

			String[] result = new String[filters.size()];
			filters.toArray(result);

			return result;
		}

		/**
		 * Builds the translation key newsFilterQuery_<category>. FX gets a language filter instead
		 * of a suffix; other categories get "_" and a culture suffix, so category EU with culture
		 * id 9 looks up newsFilterQuery_EU_9.
		 */
		private String[] createCategoryFilter(String categoryName) {
			boolean fxCategory = "FX".equalsIgnoreCase(categoryName);
			List<String> filters = new ArrayList<String>(2);
			StringBuilder keyBuilder = new StringBuilder("newsFilterQuery_");
			keyBuilder.append(categoryName);

			if (fxCategory) {
				String language = getApplicationLocale().getLanguage();

				// Hungarian falls back to English
				if ("hu".equalsIgnoreCase(language)) {
					language = "en";
				}

				filters.add(String.format(
						"<MetaDataConstraint class=\"Language\"><Value>%s</Value></MetaDataConstraint>",
						language
				));
			} else {
				String cultureId = getCultureIdForLanguage(getApplicationLocale().getLanguage());
				// culture id 13 and the AUS and SING categories use the static value "69"
				keyBuilder.append('_');
				// AUS and SING always take the suffix "69", and so do other categories when the
				// culture id is "13". Other ids are appended as they are, and a missing one as
				// "null".
				if ("AUS".equalsIgnoreCase(categoryName) || "SING".equalsIgnoreCase(categoryName))
					keyBuilder.append("69");
				else {
					if ("13".equals(cultureId))
						keyBuilder.append("69");
					else
						keyBuilder.append(cultureId);
				}
			}
			// The first translation value becomes a filter. When the lookup fails, FX keeps only
			// its language filter and other categories end up with no filter.
			try {
				String key = keyBuilder.toString();
				MessageTranslationsResponseDTO response = requestInterestingTranslations(key);
				if (response.getTranslationKeyValuePairs().length > 0) {
					filters.add(response.getTranslationKeyValuePairs()[0].getValue());
				}
			} catch (ApiException e) {
				Log.controller(TAG, String.format("Can't request filter for category %s: %s",
						categoryName, e.toString()));
			}
			String[] result = new String[filters.size()];
			filters.toArray(result);

			return result;
		}

	}

    /**
     * Fetches news story and add it to headline (NewsDTO) object.
     *
     * Note: news details are stored in the database only if the headline (item parameter)
     * is contained in the pinned table
     */
    private class StoreNewsDetailRequest extends BaseRESTRequest {
        private final NewsDTO item;

        StoreNewsDetailRequest(final NewsDTO item) {
            super();
            this.item = item;
        }

        @Override
        protected void requestBody() throws ApiException {
        // Launch news request in service
            ReutersNewsServiceImpl service = new ReutersNewsServiceImpl();
            // The cache is consulted first; a miss loads the story and caches it for
            // RENEW_NEWS_DETAILS_INTERVAL.
            NewsDetailDTO details = newsDetailsCache.get(item.getStoryId());

            // load news details when they are not cached
            if (details == null) {
                try {
                    details = service.GetNewsDetails(item.getStoryId());
                    // store news detail in cache
                    newsDetailsCache.put(item.getStoryId(), details, NewsDetailRequest.RENEW_NEWS_DETAILS_INTERVAL);
                } catch (Exception e) {
                    Log.controller(TAG,
                            String.format("Can't load news headlines: %s", e.toString())
                    );
                }
            }

            if (isCancelled()) {
                return;
            }
            // if news headline item is pinned - update news story in db and pinned table
            if (details != null && NewsDatabase.getInstance().containsInPinned(item)) {
                // Only items that are already pinned are written to the database.
                NewsDatabase.getInstance().insertOrUpdateInPinned(item, details.getStory());
            }
        }
    }

	private class ReutersInsiderListRequest extends BaseRESTRequest {

		private ReutersInsiderListRequest() {
			super();
		}

		@Override
		protected void requestBody() throws ApiException {
			List<KalturaListItemResponseDTO> allResults = new ArrayList<KalturaListItemResponseDTO>();
			// Nothing is loaded or delivered without a kalturaSession.
			if (kalturaSession  != null) {
				Collections.addAll(allResults, 
						methods.getKalturaList(kalturaApi, kalturaSession.getAppKey()).getObjects());
				if (isCancelled()) {
					return;
				}
				KalturaListItemResponseDTO[] results = getSortedArray(allResults);
				updateReutersInsider(results);
			}
		}

		private KalturaListItemResponseDTO[] getSortedArray(List<KalturaListItemResponseDTO> allResults) {
			// newest elements must be upper. Sort in reverse order using reversed params
			Collections.sort(allResults, new Comparator<KalturaListItemResponseDTO>() {
				@Override
				public int compare(KalturaListItemResponseDTO object1, KalturaListItemResponseDTO object2) {
					// Sorted with the newest start date first.
					return -1 * object1.getStartDate().compareTo(object2.getStartDate());
				}
			});
			KalturaListItemResponseDTO[] results = new KalturaListItemResponseDTO[allResults.size()];
			allResults.toArray(results);
			return results;
		}
	}

	/**
	 * Background request to delete a single watchlist
	 */
	private class DeleteWatchlistRequest extends BaseRESTRequest {

		private final String watchListId;

		DeleteWatchlistRequest(String watchListId) {
			super();
			this.watchListId = watchListId;
		}

		@Override
		protected void requestBody() throws ApiException {
			ApiDeleteWatchlistRequestDTO deleteWatchlistRequestDTO = new ApiDeleteWatchlistRequestDTO();
			deleteWatchlistRequestDTO.setWatchlistId(watchListId);
			// No reload follows, unlike SaveWatchlistRequest.
			synchronized (watchlistLock) {
				methods.DeleteWatchlist(deleteWatchlistRequestDTO, api);
			}
		}

	}

	/**
	 * Login variant that submits a 2FA code instead of credentials, then clears the stored token
	 * and extra methods once logged in.
	 */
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
			// The token is read from session settings.
			dto.setToken(getApplication().getSessionSettings().get2FAToken());

			return methods.VerifyAuthCode(dto, api);
		}

		@Override
		protected void onError(ApiException tr0) {
			// An invalid code or a blocked account ends the login with code 10 or 11 and cancels
			// the request; other errors take the normal login failure path.
			if (tr0.getErrorCode() == ApiException.INVALID_2FA_CODE
					|| tr0.getErrorCode() == ApiException.ACCOUNT_BLOCKED_CODE) {
				authState = NOT_AUTHENTICATED;
				stopAuthenticating();
				TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(), false, null,
						null);
				if (!isCancelled()) {
					handleException(tr0, tr0.getErrorCode() == ApiException.INVALID_2FA_CODE ? (byte) 10 : (byte) 11);
				}
				setCancelled(true);
			} else {
				super.onError(tr0);
			}
		}

		@Override
		protected void onLoggedIn() throws ApiException {
			super.onLoggedIn();
			getApplication().getSessionSettings().set2FAToken("");
			getApplication().getSessionSettings().setAdditional2FAMethods(null);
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
				// 400 and 404 are reported to the switcher with the status; anything else goes
				// through handleException.
				if (tr0.getHttpStatus() == 400 || tr0.getHttpStatus() == 404) {
					switcher.on2FAVerificationCodeSendFailed(tr0.getHttpStatus());
					Log.controller(TAG, "Sent auth code failure with status: " + tr0.getHttpStatus());
				} else {
					handleException(tr0, this);
				}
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
			// The server's boolean is passed on as the delete result.
			Boolean ok = methods.deleteAlertRequest(alertId, api);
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
			// The returned alert id is passed on to updatePriceAlert.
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
			// The alerts go to the price alerts manager rather than straight to a listener.
			PriceAlertResponseDTO res = methods.ListAlerts(api);
			if (isCancelled()) {
				return;
			}
			AlertDTO[] alerts = res.getPriceAlerts();

			priceAlertsManager.updateAlerts(alerts);
		}
	};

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
				// An I/O failure becomes a generated network error response for this order; orders
				// are refreshed either way.
				res = methods.CancelOrder(orderId, tradingAccountId, isDmaMarket ? dmaApi : api);
			} catch (ApiException e) {
				res = handleError(e, orderId);
			}
			if (isCancelled()) {
				return;
			}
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
				// Any ApiException becomes a response with cancelSuccess false and the server's
				// error message.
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

	public class WatchlistsRequest extends BaseRESTRequest {

		final boolean IncludeMarketInformation;

		WatchlistsRequest(boolean includeMarketInformation) {
			super();
			IncludeMarketInformation = includeMarketInformation;
		}

		@Override
		protected void requestBody() throws ApiException {
			ListWatchlistResponseDTO res;
			// Listing holds watchlistLock, so it waits for any running save or delete.
			synchronized (watchlistLock) {
				res = methods.GetWatchlists(IncludeMarketInformation, api);
			}
			if (isCancelled()) {
				return;
			}
			ApiClientAccountWatchlistDTO[] dtos = res.getClientAccountWatchlists();
			// Watchlists whose descriptions are on the ignore list are dropped and the rest are
			// sorted. Market information in the items is cached under the session's current
			// account id.
			dtos = filterWatchlists(dtos);
			sortWatchlists(dtos);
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
				final String accountId = getApplication().getSessionSettings().getCurrentAccountId();
				for (ApiClientAccountWatchlistItemDTO wlItemDTO : items) {
					if(wlItemDTO.getMarketInformation() != null){
						marketInformationCache.putMarketInformation(wlItemDTO.getMarketInformation(), accountId);
					}
				}
			}
		}

		/**
		 * Without ignored names or watchlists, the array comes back unchanged.
		 */
		private ApiClientAccountWatchlistDTO[] filterWatchlists(ApiClientAccountWatchlistDTO[] dtos) {
			CharSequence[] ignoreWL = Common.getIgnoredWatchlists(getApplication());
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
			// Sorted by display order as compared by Common.compare, then by name ignoring case,
			// then by watchlist id; "A" sorts before "b" at equal display order.
			Arrays.sort(dtos, new Comparator<ApiClientAccountWatchlistDTO>() {
				public int compare(ApiClientAccountWatchlistDTO object1, ApiClientAccountWatchlistDTO object2) {
					int r = Common.compare(object1.getDisplayOrder(), object2.getDisplayOrder());
					if (r != 0) {
						return r;
					}
					return compareByName(object1, object2);
				}

				private int compareByName(ApiClientAccountWatchlistDTO object1, ApiClientAccountWatchlistDTO object2) {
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
						// Ids are compared in reverse, object2 first, so higher ids come first
						// among equal names.
						return object2.getWatchlistId().compareTo(object1.getWatchlistId());
					} else {
						return 0;
					}
				}
			});
		}
	}



    /**
     * Full login: BaseLoginRequest logs on, then onLoggedIn loads the client account, applies the
     * KVPs and starts the streams.
     */
    private class LoginRequest extends BaseLoginRequest {

        private boolean mPrelogin = false;

        LoginRequest(boolean prelogin) {
            super();
            mPrelogin = prelogin;
        }

        protected void onLoggedIn() throws ApiException {
            // Progress here adds 0.16 before the parallel loaders, and proceedLogin adds more as
            // they finish.
            AccountInformationResponseDTO accountInfo = methods.GetClientAndTradingAccount(api);
            increaseLoginProgress(0.16f);

            if (isCancelled()) {
                return;
            }

            // mainClientAccount stays the logged-in account; currentClientAccount is set in
            // proceedLogin and changes on a switch.
            mainClientAccount = accountInfo;
            linkedClientAccounts = accountInfo.getLinkedClientAccounts();
            legalPartyUniqueReference = accountInfo.getLegalPartyUniqueReference();
            personalLogOnName = accountInfo.getLogonUserName();
            personalEmail = accountInfo.getPersonalEmailAddress();

            isDmaUser = accountInfo.isDMAClient();
            // proceedLogin waits for the loader threads, so the KVP values are set before the
            // steps below read them.
            proceedLogin(accountInfo);
            if (isCancelled()) {
                return;
            }

            // Sets the subclass's progress straight to 1; the request's own progress counter is
            // not changed.
            updateLoginProgress(1f);


            // Runs after the KVPs are loaded, because the trading and streamer URLs come from
            // them.
            checkConnectionsByKVP();

            updateLoginScreen();

            TrackingUtils.sendOnLoginEvent(accountInfo.getLegalPartyUniqueReference(), true, getAccountType(), accountInfo.getAccountOperatorId());

            streamAccountSum(true);

            // Only the currency lookup (8) is requested here.
            requestLookupsForCurrentLanguage(8);

            // Prelogin skips the AppsFlyerLib login event, order loading, the order and quote
            // streams, and device registration.
            if (!mPrelogin) {
                AppsFlyerLib.getInstance().trackEvent(getApplication(), getApplication().getResources().getString(R.string.appsflyer_login), null);

                Controller.getInstance().setReloadOrdersState(false);

                orderManager.requestOrders();
                streamOrders(true);
                streamQuotes(true);

                registerDevice(null);
            }

        }

        /**
         * In prelogin, the existing quantities are kept.
         */
        protected void saveMarketQuantities(String marketQuantitiesValue){
            if(!mPrelogin){
                super.saveMarketQuantities(marketQuantitiesValue);
            }
        }

        /**
         * Resets per-account state and derives the CFD and spread flags. It then loads
         * translations, preferences and messages on three threads in parallel and joins them.
         */
        void proceedLogin(AccountInformationResponseDTO accountInfo) {

            LocalyticsUtils.tagCustomerLoggedIn(accountInfo);

            popularMarkets = null;
            // the watchlist chosen in an earlier login may be another account's: start as a new process does
            Controller.getInstance().resetCurrentWatchlist();

            currentClientAccount = accountInfo;

            hasCfd = hasSpread = false;


            bannersListLoading = false;


            getApplication().getSessionSettings().setViaPrelogin(mPrelogin);


            ApiTradingAccountDTO[] tradingAccounts = currentClientAccount.getTradingAccounts();
            // The trading account array must be non-null here.
            for (ApiTradingAccountDTO tradingAccountDTO : tradingAccounts) {
                if (!isTradingAccountOpened(tradingAccountDTO)) {
                    Log.controller("investigation", "Trading account is not open: " + tradingAccountDTO.getTradingAccountId() + " " + tradingAccountDTO.getTradingAccountStatus());
                }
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

            // Caches of the previous account are cleared before new data arrives.
            streamingController.clearCaches();
            streamingController.cleanPriceStreamer();
            SignalsMarketHelper.INSTANCE.cleanCaches();
            StudyTextHelper.INSTANCE.clearValues();



            switcher.addActiveOrderListListener(orderManager);
            switcher.addOrderStreamingListener(orderManager);
            switcher.addDmaOrderStreamingListener(orderManager);

            // Conversion rates are queued before the loaders start, on the normal request queue.
            requestConversionRatesForFxMarkets();

            getInterestingTranslations(childs);
            getClientPrefences(childs);
            getClientMessages(childs);

            // All threads start before any is joined, so they run in parallel. Each join adds 0.1
            // to the progress, and interruption is ignored.
            for (int i = 0; i<childs.size(); i++){
                childs.get(i).start();
            }

            for (int i = 0; i < childs.size(); i++) {
                try {
                    increaseLoginProgress(0.1f);
                    childs.get(i).join();

                } catch (InterruptedException ignore) {

                }
            }



            // showReutersInsider and showAlerts are read only after the joins, because the
            // translation thread sets them.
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

        private void requestClientAccountMargin() {
            // With multiple accounts, margin is not fetched here; switchToAccount requests it
            // instead.
            if (hasMultipleAccounts) {
                return;
            }
            ApiClientAccountMarginResponseDTO clientAccountMargin;
            try {
                clientAccountMargin = methods.GetClientAccountMargin(api);
            } catch (ApiException e) {
                // A failure goes to the request's onError, which for a plain login cancels it.
                onError(e);
                return;
            }
            if (isCancelled()) {
                return;
            }
            streamingController.updateClientAccountMargin(clientAccountMargin);
        }

        private void getClientMessages(Vector<Thread> childs) {
            childs.add(new Thread(new Runnable() {
                @Override
                public void run() {
                    // A culture id of 0 or -1, for example with no account loaded, empties the
                    // list instead of loading.
                    int clientAccountCultureId = getClientAccountCultureId();
                    if (clientAccountCultureId > 0) {
                        ClientMessagesResponseDTO result;

                        try {
                            result = methods.getClientCommunicationMessages(clientAccountCultureId + "", api);
                        } catch (ApiException e) {
                            // A failure goes to the request's onError, which for a plain login
                            // cancels the login.
                            onError(e);
                            return;
                        }

                        if (isCancelled()) {
                            return;
                        }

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
     * Switches to another client account on the existing session without a new logon. The user
     * name and streaming credentials change and the queue and streams stop; onLoggedIn then
     * reloads account data from the given DTO, and the trading account is selected.
     */
    private class SwitchAccountRequest extends LoginRequest {

        private final AccountInformationResponseDTO account;
        private final int tradingAccountId;


        SwitchAccountRequest(AccountInformationResponseDTO account, int tradingAccountId) {
            super(false);

            // setClearable(false) is set before this request clears the queue itself.
            setClearable(false);

            this.account = account;
            this.tradingAccountId = tradingAccountId;

        }

        protected void requestBody() throws ApiException {
            authState = ACCOUNT_SWITCHING;

            getApplication().getSessionSettings().resetMarketSearchFilerOptions();

            String clientAccountName = getClientAccountName(account);

            // The user name sent with api calls becomes the target account's name.
            CommonController.this.userName = clientAccountName;


            api.addConstantParameter("UserName", clientAccountName);


            requestProcessor.clearQueue();
            // Streaming stops synchronously before the new credentials are set.
            streamingController.stopAllStreamingSync();

            streamingController.setCredentials(clientAccountName, "");

            if(historicalPriceCache != null)
                historicalPriceCache.clear();

            onLoggedIn();

            if (isCancelled()) {
                return;
            }

            // The trading account is searched for only among open accounts.
            ApiTradingAccountDTO tradingAccount = findTradingAccountById(tradingAccountId);
            if (tradingAccount != null) {
                CommonController.this.switchToTradingAccount(tradingAccount);
            }

            orderManager.requestOrders();
            priceAlertsManager.requestPriceAlerts();

            WidgetController.getInstance().updateWidgets(Controller.getInstance().getApplication());
            Log.d(TAG, "Widget updated on contined loggining process");

            // Marked authenticated only at the end; until then the state stays ACCOUNT_SWITCHING.
            authState = IS_AUTHENTICATED;

            notifyClientAccountSwitched(clientAccountName);
        }


        @Override
        protected void onLoggedIn() throws ApiException {

            // Uses the account DTO from the switch instead of fetching the account information
            // again.
            isDmaUser = account.isDMAClient();
            proceedLogin(account);

            streamAccountSum(true);
            streamOrders(true);
            streamQuotes(true);
        }

        @Override
        protected void onError(ApiException e) {
            // Unlike the base login, a failure does not reset authState or stop AuthThread. As a
            // LoginRequest subclass, this request is not restarted by handleException.
            if (!isCancelled()) {
                handleException(e, this);
            }
        }
    }


    private abstract class BaseLoginRequest extends BaseRESTRequest {
        /**
         * Accumulated over all the steps and capped at 1.
         */
        protected float progress = 0;

        BaseLoginRequest(){
            category = "CATEGORY_APPLICATION";
            timer_name = "login_process_timer";
        }

        void increaseLoginProgress(float inc) {
            progress += inc;
            if(progress > 1) progress = 1;
            updateLoginProgress(progress);
        }

        @Override
        protected void requestBody() throws ApiException {
            // Session settings are reset at the start of every login.
            getApplication().getSessionSettings().reset();

            // Auto-resume reloads version information every time; otherwise it is reloaded once a
            // day.
            boolean autoResume = Common.isAutoResumeMode(getApplication().getBaseContext());
            if (autoResume) {
                loadVersionInformation();
                increaseLoginProgress(0.16f);
            } else if(shouldUpdateVersionInformation()){
                loadVersionInformation();
                increaseLoginProgress(0.16f);
            }

            // A session handed over from the web skips LogOn and uses the stored session and user
            // name, with userType 0.
            boolean isWebSessionUsed = !TextUtils.isEmpty(getApplication().getSessionSettings().getSessionFromWeb());

            ApiLogOnResponseDTO logOnResult;

            if(!isWebSessionUsed) {
                logOnResult = makeLogOn();
                // When the logon needs 2FA, the request ends here with authState 1 and action
                // state -7, the value of STATE_CONNECTION_LOGGING_IN_2FA. AuthThread, seeing a
                // non-zero state, only sleeps.
                if (logOnResult.getIs2FAEnabled() && !TextUtils.isEmpty(logOnResult.getTwoFAToken())) {
                    authState = AUTHENTICATING_2FA_REQUIRED;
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



            // Both APIs get UserName and session as constant parameters; the repositories are then
            // rebuilt and the caches emptied for the new session.
            api.addConstantParameter("UserName", CommonController.this.userName);
            api.addConstantParameter("session", sessionId);



            CommonController.this.setupRepos(api.getBaseUrl());
            dmaApi.addConstantParameter("UserName", CommonController.this.userName);
            dmaApi.addConstantParameter("session", sessionId);

            marketInformationCache.clear();
            historicalPriceCache.clear();
            newsDetailsCache = new Cache<String, NewsDetailDTO>();

            authState = IS_AUTHENTICATED;
            // With a required password change, onLoggedIn is skipped; ContinueLoginRequest can
            // carry on from there, since it calls onLoggedIn without logging on.
            if (getPasswordChangeRequired()) {
                updateScreenAfterBreakLoginProcess();
            } else {
                onLoggedIn();
                boolean defEnabled = Common.isDebug(getApplication());
                boolean enabled = PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("preference_analyze_performance", defEnabled);
                // The same rule as in ContinueLoginRequest: the preference, which defaults to the
                // debug flag, or enabled GA turns the analyzer on.
                if(enabled || getGAState() == GA_ANDROID_ENABLE) enabled = true; else enabled = false;
                AppAnalyzer.setEnable(enabled);
            }
        }

        protected void notify2FARequired(String TwoFAToken, Additional2FAMethodsDTO[] Additional2FAMethods) {
            switcher.notify2FARequired(TwoFAToken, Additional2FAMethods);
        }

        /**
         * Overridden by TwoFALoginRequest.
         */
        protected ApiLogOnResponseDTO makeLogOn() throws ApiException {
            ApiLogOnRequest logOnApiRequest = new ApiLogOnRequest();
            logOnApiRequest.setUserName(CommonController.this.userName);
            logOnApiRequest.setPassword(CommonController.this.password);
            logOnApiRequest.setAppComments(deviceInfo);
            logOnApiRequest.setAppKey(appKey);
            logOnApiRequest.setAppVersion(appVersion);
            return methods.LogOn(logOnApiRequest, api);
        }





        protected void onError(ApiException e){
            // Any login error resets authState, stops AuthThread and cancels the request, so the
            // later isCancelled checks stop the remaining steps. Only the first failure is
            // reported: as code 2 for invalid credentials or session, and as 1 otherwise.
            authState = NOT_AUTHENTICATED;
            stopAuthenticating();
            TrackingUtils.sendOnLoginEvent(Controller.getInstance().getLegalPartyUniqueReference(), false, null, null);
            if (!isCancelled()) {
                handleException(e, e.getErrorCode() == ApiException.INVALID_CREDENTIALS_CODE || e.getErrorCode() == ApiException.INVALID_SESSION_CODE ? (byte) 2 : (byte) 1);
            }
            setCancelled(true);
        }


        protected void getClientPrefences(Vector<Thread> childs) {

            // The thread only enqueues a Retrofit call and returns, so the join in proceedLogin
            // does not wait for the preferences; they are applied whenever the callback runs.
            Thread thread = new Thread(new Runnable() {
                public void run() {

                    try {
                        ClientPreferencesRequestDTO clientPreferencesRequestDTO = new ClientPreferencesRequestDTO();

                        // Only these seven keys are fetched.
                        clientPreferencesRequestDTO.setKey(new String[] {"Alerts_Push", "HEDGE_PREFERENCE", "Alerts_Email", "MARKET_QUANTITIES", "Alerts_Order_Push", "MOBILE_CHART_LAYOUT", "Signals_TCs"});
                        // fetch the client preferences that are of interest
                        GetClientPreferencesResponseDTO preferencesCollection = new GetClientPreferencesResponseDTO();

                        ClientPreferencesRepositoryImpl.Companion.getInstance().getPreferences(clientPreferencesRequestDTO).enqueue(new Callback<GetClientPreferencesResponseDTO>() {
                            @Override
                            public void onResponse(Call<GetClientPreferencesResponseDTO> call, Response<GetClientPreferencesResponseDTO> clientPreferenceResponse) {
                                // An unsuccessful or empty response is routed through onFailure
                                // and so through onError.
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
                                        // A missing or invalid order alert value is saved to the
                                        // server as "On" and applied as such.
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
                                    // Replaces the in-memory market quantities with the server
                                    // list, except in prelogin.
                                    saveMarketQuantities(value);

                                    String mobileChartLayout = findPreferenceValue("MOBILE_CHART_LAYOUT", preferencesCollection);

                                    TradingViewChartHelper.INSTANCE.clearTradingViewSettingsIfNeeded();

                                    // The literal text "null" also counts as no layout.
                                    if (mobileChartLayout != null && !mobileChartLayout.trim().isEmpty() && !mobileChartLayout.equals("null")) {
                                        parseMobileChartLayoutPreferences(mobileChartLayout);
                                        TradingViewChartHelper.INSTANCE.extractMobileChartPrefs(mobileChartLayoutPrefs);

                                    }

                                } else {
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

            // The layout text goes through Controller's passThroughRegex before it is parsed as a
            // string map.
            mobileChartLayoutPrefs = createGson().fromJson(Controller.getInstance().passThroughRegex(mobileChartLayout), mapType);
        }

        protected void saveMarketQuantities(String marketQuantitiesValue) {
            try {
                synchronized (marketQuantitiesMap) {
                    // The map is emptied before parsing, so invalid JSON or a null value leaves it
                    // empty. [["401","10"],["402","0.5"]] yields two entries; pairs of any other
                    // length are skipped.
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


        /**
         * Target of the funding button JSON, which carries link and available members.
         */
        private class LinkHandler {
            public String link;
            public boolean available;
        }

        protected void getInterestingTranslations(Vector<Thread> childs) {
            Thread translRequest = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Values in preference_manual_kvps win whenever the key exists there, even
                        // with an empty value. Otherwise the server value is used, which is null
                        // when it is absent.
                        MessageTranslationsResponseDTO response = requestInterestingTranslations();

                        // Values stored manually in preferences take precedence over the server translations
                        SharedPreferences kvpPrefs = getApplication().getApplicationContext().getSharedPreferences("preference_manual_kvps", Context.MODE_PRIVATE);

                        // Many of the fields set below are static, so a login overwrites them for
                        // all instances.
                        kvps = response;
                        contactURL = findTranslationValue("Mobile_Contact_Preferences", response);
                        supportEmail = kvpPrefs.contains("contactus_customerservicesemail") ? kvpPrefs.getString("contactus_customerservicesemail", "") : findTranslationValue("contactus_customerservicesemail", response);
                        supportPhone = kvpPrefs.contains("contactus_customerservicesphone") ? kvpPrefs.getString("contactus_customerservicesphone", "") : findTranslationValue("contactus_customerservicesphone", response);
                        feedbackProcessUrl = kvpPrefs.contains("feedback_process_url") ? kvpPrefs.getString("feedback_process_url", "") : findTranslationValue("feedback_process_url", response);

                        marketSearchFilterCFD = kvpPrefs.contains("marketSearch_filterCFDs") ? kvpPrefs.getString("marketSearch_filterCFDs", "") : findTranslationValue("marketSearch_filterCFDs", response);
                        // An empty name falls back to "CFDs", and below to "Spreads".
                        if (TextUtils.isEmpty(marketSearchFilterCFD)) {
                            marketSearchFilterCFD = "CFDs";
                        }
                        marketSearchFilterSPREAD = kvpPrefs.contains("marketSearch_filterSpreads") ? kvpPrefs.getString("marketSearch_filterSpreads", "") : findTranslationValue("marketSearch_filterSpreads", response);
                        if (TextUtils.isEmpty(marketSearchFilterSPREAD)) {
                            marketSearchFilterSPREAD = "Spreads";
                        }
                        enableSearchOptionsFilter = "true".equalsIgnoreCase(kvpPrefs.contains("marketSearch_showFilterOptions") ? kvpPrefs.getString("marketSearch_showFilterOptions", "") : findTranslationValue("marketSearch_showFilterOptions", response));

                        defaultAlternativeMarketsView = "1".equals(kvpPrefs.contains("marketGrid_selectedView") ? kvpPrefs.getString("marketGrid_selectedView", "") : findTranslationValue("marketGrid_selectedView", response));

                        String pnlSetting = kvpPrefs.contains("CalcPnL_NonIFX") ? kvpPrefs.getString("CalcPnL_NonIFX", "") : findTranslationValue("CalcPnL_NonIFX", response);
                        calculateStreamingData = !(TextUtils.isEmpty(pnlSetting)) && "true".equalsIgnoreCase(pnlSetting);

                        String mathAccount = kvpPrefs.contains("multipleAccounts") ? kvpPrefs.getString("multipleAccounts", "") : findTranslationValue("multipleAccounts", response);
                        hasMultipleAccounts = "true".equalsIgnoreCase(mathAccount);

                        // Called right after hasMultipleAccounts is set.
                        assignDefaultMarketTypeAndAccout();


                        priceToleranceValues = getPriceToleranceValues(kvpPrefs, response);

                        helpUrl = kvpPrefs.contains("androidPhone_HelpURL") ? kvpPrefs.getString("androidPhone_HelpURL", "") : findTranslationValue("androidPhone_HelpURL", response);
                        marketInfoUrl = kvpPrefs.contains("MarketInfoLITE_url") ? kvpPrefs.getString("MarketInfoLITE_url", "") : findTranslationValue("MarketInfoLITE_url", response);
                        // A null value reads as false.
                        isNewsPanelAllow = Boolean.valueOf(kvpPrefs.contains("allowNewsPanel") ? kvpPrefs.getString("allowNewsPanel", "") : findTranslationValue("allowNewsPanel", response));

                        newsRegion = kvpPrefs.contains("NewsRegion") ? kvpPrefs.getString("NewsRegion", "") : findTranslationValue("NewsRegion", response);

                        showReutersInsider = "true".equalsIgnoreCase(kvpPrefs.contains("TRInsider") ? kvpPrefs.getString("TRInsider", "") : findTranslationValue("TRInsider", response));
                        showAccountFunding = "true".equalsIgnoreCase(kvpPrefs.contains("Show_Account_Funding") ? kvpPrefs.getString("Show_Account_Funding", "") : findTranslationValue("Show_Account_Funding", response));
                        showPersonalDetails = "true".equalsIgnoreCase(kvpPrefs.contains("Show_Personal_Details") ? kvpPrefs.getString("Show_Personal_Details", "") : findTranslationValue("Show_Personal_Details", response));
                        showViewStatements = "true".equalsIgnoreCase(kvpPrefs.contains("Show_View_Statements") ? kvpPrefs.getString("Show_View_Statements", "") : findTranslationValue("Show_View_Statements", response));
                        emailPriceAlerts = "true".equalsIgnoreCase(kvpPrefs.contains("Email_Price_Alerts") ? kvpPrefs.getString("Email_Price_Alerts", "") : findTranslationValue("Email_Price_Alerts", response));

                        Log.d(TAG, "KVP news panel " + isNewsPanelAllow);


                        if ("true".equalsIgnoreCase(kvpPrefs.contains("ENABLE_GA_ANDROID") ? kvpPrefs.getString("ENABLE_GA_ANDROID", "false") : findTranslationValue("ENABLE_GA_ANDROID", response))) {
                            enableGAAndroid = GA_ANDROID_ENABLE;
                        } else {
                            enableGAAndroid = GA_ANDROID_DISABLE;
                        }

                        showOrderAlerts = "true".equalsIgnoreCase(kvpPrefs.contains("show_order_alerts") ? kvpPrefs.getString("show_order_alerts", "false") : findTranslationValue("show_order_alerts", response));

                        try {
                            String popularTagId = kvpPrefs.contains("popular_markettag") ? kvpPrefs.getString("popular_markettag", "") : findTranslationValue("popular_markettag", response);
                            // A missing value also throws NumberFormatException, which resets the
                            // tag to -1.
                            popularMarketTag = Integer.valueOf(popularTagId);
                        } catch (NumberFormatException ex) {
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
                        if (!URLUtil.isValidUrl(htmlAccountPageLink)) {
                            htmlAccountPageLink = null;
                        }

                        try {
                            String minChartType = kvpPrefs.contains("Mini_Chart_Type") ? kvpPrefs.getString("Mini_Chart_Type", "") : findTranslationValue("Mini_Chart_Type", response);
                            defMinChartType = Integer.valueOf(minChartType);
                        } catch (NumberFormatException ex) {
                            defMinChartType = 1;
                            Log.controller(TAG, "Can't parse default mini chart type id");
                        }

                        try {
                            String minNewsRefresh = kvpPrefs.contains("NewsRefreshPeriod") ? kvpPrefs.getString("NewsRefreshPeriod", "") : findTranslationValue("NewsRefreshPeriod", response);
                            newsRefreshPeriod = Integer.valueOf(minNewsRefresh);
                        } catch (NumberFormatException ex) {
                            newsRefreshPeriod = 0;
                            Log.controller(TAG, "Can't parse default news refresh period");
                        }

                        try {
                            // The interval is given in minutes
                            String marketCacheUpdateInterval = kvpPrefs.contains("marketInfo_Cache") ? kvpPrefs.getString("marketInfo_Cache", getApplication().getString(R.string.default_market_cache_renew_interval)) : findTranslationValue("marketInfo_Cache", response);
                            // "5" gives 300000 ms; a missing or invalid server value leaves the
                            // previous interval.
                            marketInfoCacheRenewInterval = Integer.valueOf(marketCacheUpdateInterval) * 60000;
                        } catch (NumberFormatException ex) {
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }

                        String eianCalendarKvP = kvpPrefs.contains("EconomicCalendar_Link") ? kvpPrefs.getString("EconomicCalendar_Link", "") : findTranslationValue("EconomicCalendar_Link", response);
                        parseEconomicCalendarDTO(eianCalendarKvP);

                        // Demo account expiry settings
                        try {
                            String demoExpiry = kvpPrefs.contains("DemoAccountExpiryDays") ? kvpPrefs.getString("DemoAccountExpiryDays", "0") : findTranslationValue("DemoAccountExpiryDays", response);
                            // A missing or invalid value leaves the previous expiry days.
                            setDemoAccountExpiryDays(Integer.valueOf(demoExpiry));
                        } catch (NumberFormatException ex) {
                            Log.controller(TAG, "Can't parse default market renew interval kvp");
                        }
                        setDemoAccountExpiryTitle(kvpPrefs.contains("DemoAccountExpiryTitle") ? kvpPrefs.getString("DemoAccountExpiryTitle", "") : findTranslationValue("DemoAccountExpiryTitle", response));
                        setDemoAccountExpiryMessage(kvpPrefs.contains("DemoAccountExpiryMessage") ? kvpPrefs.getString("DemoAccountExpiryMessage", "") : findTranslationValue("DemoAccountExpiryMessage", response));
                        setDemoAccountExpiryButtonText(kvpPrefs.contains("DemoAccountExpiryButtonText") ? kvpPrefs.getString("DemoAccountExpiryButtonText", "") : findTranslationValue("DemoAccountExpiryButtonText", response));
                        setDemoAccountExpiryButtonLater(kvpPrefs.contains("DemoAccountExpiryButtonLater") ? kvpPrefs.getString("DemoAccountExpiryButtonLater", "") : findTranslationValue("DemoAccountExpiryButtonLater", response));
                        setDemoAccountExpiryApply(kvpPrefs.contains("DemoAccountExpiryApply") ? kvpPrefs.getString("DemoAccountExpiryApply", "") : findTranslationValue("DemoAccountExpiryApply", response));
                        if (kvpPrefs.contains("DaysUntilExpiryForDemo")) {
                            // Only the local value is used; it overwrites the loaded account's
                            // demo days, so currentClientAccount must be set.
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
                                .contains(KO_MARGIN_SIMULATION) ? kvpPrefs
                                .getString(KO_MARGIN_SIMULATION, "FALSE")
                                : findTranslationValue(KO_MARGIN_SIMULATION, response);
                        // Matching is case-insensitive, and null falls through to
                        // KO_MARGIN_SIMULATION_FALSE.
                        if (koMarginSimulationSetting != null && koMarginSimulationSetting.equalsIgnoreCase("TRUE")) {
                            koMarginSimulationMode = KO_MARGIN_SIMULATION_TRUE;
                        } else if (koMarginSimulationSetting != null && koMarginSimulationSetting.equalsIgnoreCase("SG")) {
                            koMarginSimulationMode = KO_MARGIN_SIMULATION_SG;
                        } else {
                            koMarginSimulationMode = KO_MARGIN_SIMULATION_FALSE;
                        }

                        try {
                            String timeout = kvpPrefs.contains("FXConversionRateRefreshTime") ? kvpPrefs.getString("FXConversionRateRefreshTime", "30") : findTranslationValue("FXConversionRateRefreshTime", response);
                            // An invalid value keeps the previous refresh time, which is initially
                            // 30.
                            fxConversionRateRefreshTime = Integer.parseInt(timeout);
                        } catch (Exception ex) {
                        }

                        Gson gson = createGson();

                        String json = kvpPrefs.contains("mobile_withdrawfundsbutton") ? kvpPrefs.getString("mobile_withdrawfundsbutton", "") : findTranslationValue("mobile_withdrawfundsbutton", response);
                        try {
                            // A missing or unparsable JSON value, or available being false, ends
                            // as an empty URL.
                            LinkHandler l = gson.fromJson(json, LinkHandler.class);
                            if (l.available) {
                                json = l.link;
                            } else {
                                json = "";
                            }
                        } catch (Exception ex) {
                            Log.controller(TAG, "Can't parse mobile_withdrawfundsbutton json: " + json);
                            json = "";
                        }
                        withdrawFundsURL = json;

                        json = kvpPrefs.contains("mobile_accountfundingbutton") ? kvpPrefs.getString("mobile_accountfundingbutton", "") : findTranslationValue("mobile_accountfundingbutton", response);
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
                        // A null server value keeps the previous DTO; an empty local value still
                        // builds a new one.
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
                            // Reset to an empty DTO first. Parsed data replaces it only when
                            // isAvailable, and any parse error leaves the empty one.
                            chasingReturnsTC = new ChasingReturnsTcDTO();
                            ChasingReturnsTcDTO data = gson.fromJson(json, ChasingReturnsTcDTO.class);
                            if (data.isAvailable()) {
                                chasingReturnsTC = data;
                            }
                        } catch (Exception ex) {
                            Log.controller(TAG, "Can't parse PerformanceAnalyticsTC json: " + json);
                        }

                        chasingReturnStatus.clearStatus();
                        if (chasingReturnsTC.isAvailable()) {
                            // The repository URL drops the "/Clients/{1}" part, as on a trading
                            // account switch.
                            setupChasingReturnsRepo(chasingReturnsTC.getApi_Url().replace("/Clients/{1}", ""));
                            changingReturnsTokenExpMinPeriod = kvpPrefs
                                    .contains("TOKEN EXPIRED MIN PERIOD")
                                    ? kvpPrefs.getString("TOKEN EXPIRED MIN PERIOD", "")
                                    : "";
                        }

                        costOfTradeCommissions = "true".equalsIgnoreCase(kvpPrefs.contains("CostOfTrade_Commissions") ? kvpPrefs.getString("CostOfTrade_Commissions", "") : findTranslationValue("CostOfTrade_Commissions", response));
                        costOfTradeSpreadCost = "true".equalsIgnoreCase(kvpPrefs.contains("CostOfTrade_SpreadCost") ? kvpPrefs.getString("CostOfTrade_SpreadCost", "") : findTranslationValue("CostOfTrade_SpreadCost", response));
                        expandClosingOrders = "true".equalsIgnoreCase(kvpPrefs.contains("ExpandClosingOrders") ? kvpPrefs.getString("ExpandClosingOrders", "") : findTranslationValue("ExpandClosingOrders", response));

                        // Only "false" hides the settings.
                        hideChartDisplaySettings = "false".equalsIgnoreCase(kvpPrefs.contains("ShowChartDisplaySettings") ? kvpPrefs.getString("ShowChartDisplaySettings", "") : findTranslationValue("ShowChartDisplaySettings", response));

                        signalsEnabled = "true".equalsIgnoreCase(kvpPrefs.contains("EnableSignalsComponent") ? kvpPrefs.getString("EnableSignalsComponent", "false") : findTranslationValue("EnableSignalsComponent", response));
                        // Only the local value counts.
                        isSignalTest = "true".equalsIgnoreCase(kvpPrefs.contains("IsSignalTest") ? kvpPrefs.getString("IsSignalTest", "false") : "false");
                        allSignalUrl = kvpPrefs.contains("ALL_SIGNAL_TEST_URL_LINK") ? kvpPrefs.getString("ALL_SIGNAL_TEST_URL_LINK", "977384c8-9283-494a-a709-86793b40a644") : "977384c8-9283-494a-a709-86793b40a644";
                        mySignalUrl = kvpPrefs.contains("MY_SIGNAL_TEST_URL_LINK") ? kvpPrefs.getString("MY_SIGNAL_TEST_URL_LINK", "4bc99b71-99ad-46a9-aec5-ba53e887d728") : "4bc99b71-99ad-46a9-aec5-ba53e887d728";
                        performanceSignalUrl = kvpPrefs.contains("PERFORMANCE_SIGNAL_TEST_URL_LINK") ? kvpPrefs.getString("PERFORMANCE_SIGNAL_TEST_URL_LINK", "1f892b60-dabb-4991-9c60-196939b0db8c") : "1f892b60-dabb-4991-9c60-196939b0db8c";
                        signalTestStudyId = kvpPrefs.contains("SIGNAL_STUDY_ID") ? kvpPrefs.getString("SIGNAL_STUDY_ID", "") : "";
                        signalTestTradeType = kvpPrefs.contains("SIGNAL_TRADE_TYPE_ID") ? kvpPrefs.getString("SIGNAL_TRADE_TYPE_ID", "") : "";

                        // Stored for checkConnectionsByKVP, which onLoggedIn calls after this
                        // thread is joined.
                        tradingURL = kvpPrefs.contains("TradingAPI_URL") ? kvpPrefs.getString("TradingAPI_URL", "") : findTranslationValue("TradingAPI_URL", response);
                        tradingDmaURL = kvpPrefs.contains("DMATradingAPI_URL") ? kvpPrefs.getString("DMATradingAPI_URL", "") : findTranslationValue("DMATradingAPI_URL", response);
                        streamerURL = kvpPrefs.contains("LightStreamer_URL") ? kvpPrefs.getString("LightStreamer_URL", "") : findTranslationValue("LightStreamer_URL", response);
                        streamerDmaURL = kvpPrefs.contains("DMALightStreamer_URL") ? kvpPrefs.getString("DMALightStreamer_URL", "") : findTranslationValue("DMALightStreamer_URL", response);

                        json = kvpPrefs.contains("Signal_TCs_Text") ? kvpPrefs.getString("Signal_TCs_Text", "") : findTranslationValue("Signal_TCs_Text", response);
                        try {
                            // The terms are cleared first, so a missing or bad value leaves none.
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
                        // A failed translation request goes to the request's onError, which for a
                        // plain login cancels it.
                        Log.e(TAG, "Error loading interesting translations", ex);
                        onError(ex);
                    }
                }
            }, "InterestingTranslationsBuilder");
            childs.add(translRequest);
        }

        private void parseEconomicCalendarDTO(String responce) {
            // Both are cleared first. They are set only when the value is a JSON object whose data
            // member converts to EconomicCalendarDTO.
            calendarTitle = null;
            calendarUrl = null;
            if (!TextUtils.isEmpty(responce)) {
                Gson gson = createGson();
                try {
                    EconomicCalendarDTO dto = gson.fromJson(
                            gson.toJson(gson.fromJson(responce, Map.class).get("data")),
                            EconomicCalendarDTO.class
                    );
                    calendarTitle = dto.getTitle();
                    calendarUrl = dto.getLink();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private MessageTranslationsResponseDTO requestInterestingTranslations() throws ApiException {
            ApiClientApplicationMessageTranslationRequestDTO request = new ApiClientApplicationMessageTranslationRequestDTO();
            String cultureIdStr = getCultureIdForLanguage(getApplicationLocale().getLanguage());
            int cultureId = 0;
            try {
                cultureId = Integer.parseInt(cultureIdStr);
            } catch (NumberFormatException e) {
            }
            // Sends all KVP_KEYS in one request; a missing or non-numeric culture id is sent as 0.
            request.setInterestedTranslationKeys(KVP_KEYS);
            request.setCultureId(cultureId);
            return methods.GetInterestingMessageTranslations(request, api);
        }

        private double[] getPriceToleranceValues(SharedPreferences kvpPrefs, MessageTranslationsResponseDTO response) {
            try {
                String priceTolerance;
                if (kvpPrefs.contains("DefaultPriceToleranceValues")) {
                    priceTolerance = kvpPrefs.getString("DefaultPriceToleranceValues", "");
                } else {
                    priceTolerance = findTranslationValue("DefaultPriceToleranceValues", response);
                }
                // "0.5,1,2" gives {0.5, 1.0, 2.0}; a null value or any bad item gives an empty
                // array.
                if (priceTolerance == null) return new double[0];
                String[] pv = priceTolerance.split(",");
                double[] priceTolerances = new double[pv.length];
                for (int i = 0; i < pv.length; i++) {
                    priceTolerances[i] = Double.parseDouble(pv[i]);
                }
                return priceTolerances;
            } catch (Exception e) {
                return new double[0];
            }
        }

        private String findTranslationValue(String key, MessageTranslationsResponseDTO response) {
            KeyValuePairDTO[] translationKeyValuePairs = response.getTranslationKeyValuePairs();
            if (translationKeyValuePairs == null) return null;
            // Searches from the end, so among duplicate keys the last one wins; null when the key
            // is missing or there are no pairs.
            for (int i = translationKeyValuePairs.length - 1; i >= 0; i--) {
                if (key.equals(translationKeyValuePairs[i].getKey())) {
                    return translationKeyValuePairs[i].getValue();
                }
            }
            return null;
        }

        private String findPreferenceValue(String key, GetClientPreferencesResponseDTO responce) {
            ClientPreferenceKeyDTO[] clientPreferences = responce.getClientPreferences();
            if (clientPreferences == null) return null;
            // The same last-wins search, over preferences.
            for (int i = clientPreferences.length - 1; i >= 0; i--) {
                if (key.equals(clientPreferences[i].getKey())) {
                    return clientPreferences[i].getValue();
                }
            }
            return null;
        }

        protected abstract void onLoggedIn() throws ApiException;

        protected String getAccountType() {
            int daysUntilExpity = getClientAccountDaysUntilExpitityForDemo();

            // Negative days mean Live, positive Demo, and zero Test; with no account loaded the
            // count is 0, so the result is "Test".
            if (daysUntilExpity < 0) return "Live";
            else if (daysUntilExpity > 0) return "Demo";
            else return "Test";
        }
    }

    /*
     * AUTHENTICATION METHODS
     */


    private class AuthThread implements Runnable {

        private final boolean prelogin;
        /**
         * Volatile because stopAuthenticating sets it from other threads.
         */
        private volatile boolean stopAuthenticating;
        private final boolean continueLogin;
        private final String _2FAVerificationCode;

        private AuthThread(boolean prelogin, boolean continueLogin, String _2FAVerificationCode) {
            this.prelogin = prelogin;
            this.continueLogin = continueLogin;
            this._2FAVerificationCode = _2FAVerificationCode;
        }

        public void setStopAuthenticating(boolean stopAuthenticating) {
            this.stopAuthenticating = stopAuthenticating;
        }

        /**
         * Polls every 2 s while authState is not NOT_AUTHENTICATED. On NOT_AUTHENTICATED it
         * restarts the network if needed, queues one kind of login and sleeps 8 s, except that a
         * fresh login waits in 500 ms steps while version information loads. Queuing sets
         * AUTHENTICATING, so it queues again only if the state is set back without the thread
         * being stopped.
         */
        @Override
        public void run() {
            Log.controller(TAG, "Starting authentication thread, auth state = " + authState);
            // An interrupt that arrives during a sleep is swallowed, so the stop flag is what ends
            // the loop in practice.
            while (!Thread.interrupted() && !stopAuthenticating) {
                // Only auth state 0 triggers a (continued) login request; any other state just waits
                if (authState != NOT_AUTHENTICATED) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    if (!requestProcessor.isStarted()) {
                        restartNetwork();
                    }
                    // continueLogin selects ContinueLoginRequest, or TwoFALoginRequest when a code
                    // was given.
                    if (continueLogin) {
                        Log.controller(TAG, "Continue login process, auth state = " + authState);
                        if (TextUtils.isEmpty(_2FAVerificationCode)) {
                            doRequestToContinueLogin();
                        } else {
                            doRequestTo2FALogin(_2FAVerificationCode);
                        }
                    } else if (!isVersionInformationLoading) {
                        Log.controller(TAG, "Do login request, auth state = " + authState);
                        doRequestLogin(prelogin);
                    } else {
                        Log.controller(TAG, "Wait until version information will be loaded. State = " + authState);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            Log.controller(TAG, "Authentication thread finished, auth state = " + authState);
        }
    }

    /**
     * Source-retention annotation with no members; it is discarded after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KOMarginSimulationMode {}
    
}
