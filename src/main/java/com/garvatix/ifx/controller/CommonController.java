package com.garvatix.ifx.controller;
import com.garvatix.ciapi.core.ServiceMethods;
import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiLookupResponseDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.ClientMessageDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;
import com.garvatix.ciapi.jsonclient.JsonApi;
import com.garvatix.ifx.bean.KVPTitledLinkDTO;
import com.garvatix.ifx.bean.KalturaSessionBean;
import com.garvatix.ifx.bean.MessageTranslationsResponseDTO;
import com.garvatix.ifx.util.LocalyticsScreenHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CommonController {

    /**
     * getClass() runs on the concrete subclass, so each subclass logs under its own simple name
     * rather than "CommonController".
     */
    final String TAG = this.getClass().getSimpleName();

    ServiceMethods methods;

    private final static String DEFAULT_MARKETS_KEY = "popular_markettag";

    private static final String SUPPORT_EMAIL_KEY = "contactus_customerservicesemail";

    private static final String SUPPORT_PHONE_KEY = "contactus_customerservicesphone";

    private final static String DEFAULT_MARKET_INFO_CACHE_RENEW_INTERVAL = "marketInfo_Cache";

    private final static String DEFAULT_MARKET_VIEW_KEY = "marketGrid_selectedView";

    private static final String MARKET_SEARCH_FILTER_CFDs = "marketSearch_filterCFDs";

    private static final String MARKET_SEARCH_FILTER_SPREADs = "marketSearch_filterSpreads";

    private static final String PRICE_TOLERANCE_KEY = "DefaultPriceToleranceValues";

    private static final String CALCULATE_STREAMING_DATA = "CalcPnL_NonIFX";

    private static final String ALLOW_AOP = "allowAOP";

    private static final String ALLOW_HEDGE = "Allow_Hedge";

    private static final String ALLOW_TRAILING_STOP = "Allow_Trailing_Stop";

    private static final String HELP_URL = "androidPhone_HelpURL";

    // allow multiple account login
    private static final String MULTIPLE_ACCOUNTS = "multipleAccounts";

    private static final String MARKET_NEWS_PANEL_KVP = "allowNewsPanel";

    private static final String FEEDBACK_PRICESS_URL = "feedback_process_url";

    //making the content of the update information available
    private UpdateInfo updateInfo;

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

    private static final String SHOW_VIEW_STATEMENTS = "Show_View_Statements";

    /**
     * Specifies if the platform allows add funds operation.
     */
    private static final String SHOW_ACCOUNT_FUNDING = "Show_Account_Funding";

    private static final String WITHDRAW_FUNDS_URL = "mobile_withdrawfundsbutton";

    private static final String ACCOUNT_FUNDING_URL = "mobile_accountfundingbutton";

    public static final String CREATE_ACCOUNT_URL = "Create Account URL";

    public static final String DEMO_ACCOUNT_URL = "Demo Account URL";

    public static final String ADD_FUNDS_URL = "Add Funds URL";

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

    private static final String HTML_ACCOUNT_PAGE_LINK = "HTML_Account_Page";

    private static final String MOBILE_ACCOUNT_2FA = "mobile_Account2FA";

    /**
     * Specifies if Email notification allowed while setting up price alerts.
     */
    private static final String EMAIL_PRICE_ALERTS = "Email_Price_Alerts";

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

    private final static String DEMO_ACCOUNT_EXPIRY_TITLE = "DemoAccountExpiryTitle";

    private final static String DEMO_ACCOUNT_EXPIRY_MESSAGE = "DemoAccountExpiryMessage";

    private final static String DEMO_ACCOUNT_EXPIRY_BUTTON_TEXT = "DemoAccountExpiryButtonText";

    private final static String DEMO_ACCOUNT_EXPIRY_BUTTON_LATER = "DemoAccountExpiryButtonLater";

    private final static String DEMO_ACCOUNT_EXPIRY_APPLY = "DemoAccountExpiryApply";

    private static final String DAYS_UNTIL_EXPIRY_FOR_DEMO = "DaysUntilExpiryForDemo";

    private static final String ENABLE_GA_ANDROID = "ENABLE_GA_ANDROID";

    private static final String MOBILE_CHAT_URL = "Mobile_Chat_URL";

    public static final byte GA_ANDROID_ENABLE = -1;

    public static final byte GA_ANDROID_DISABLE = -2;

    public static final byte GA_ANDROID_UNDEFINED_STATE = -3;

    /**
     * Possible values of authState. An int field defaults to 0, so authState starts as
     * NOT_AUTHENTICATED.
     */
    private static final int NOT_AUTHENTICATED = 0;

    private static final int AUTHENTICATING = 1;

    private static final int IS_AUTHENTICATED = 2;

    //show order alerts flag
    private static final String SHOW_ORDER_ALERTS = "show_order_alerts";

    private static final String TRADING_API_URL = "TradingAPI_URL";

    private static final String LIGHT_STREAMER_URL = "LightStreamer_URL";

    private static final String DMA_TRADING_API_URL = "DMATradingAPI_URL";

    private static final String DMA_LIGHT_STREAMER_URL = "DMALightStreamer_URL";

    private static final int AUTHENTICATING_2FA_REQUIRED = 1;

    private static final int ACCOUNT_SWITCHING = 3;

    private static final String CHANGING_RETURNS_TOKEN_EXPIRED_MIN_PERIOD = "TOKEN EXPIRED MIN PERIOD";

    private static final String IS_SIGNAL_TEST = "IsSignalTest";

    private static final String ENABLE_SIGNALS = "EnableSignalsComponent";

    private static final String PERFORMANCE_ANALYTICS = "PerformanceAnalytics";

    private static final int REAUTHENTICATE_TIMEOUT = 8000;

    /**
     * The ERROR_ codes below run from 1 to 11 but skip 8, so this value never matches one of them.
     * Keep 8 out of that set when adding error codes.
     */
    public final static byte CONNECTION_ESTABLISHED = 8;

    private static final String TV_CHART_URL_HOST = "mobileHostName";

    private static final String TV_CHART_URL_SIMPLE = "mobileURLSimple";

    private static final String TV_CHART_URL_EXTENDED = "mobileURLExtended";

    private static final String FOREX_JP = "ForexJP";

    private static final String KO_MARGIN_SIMULATION = "KOMarginSimulation";

    /**
     * Values for koMarginSimulationMode. As a static int it starts at 0, which is
     * KO_MARGIN_SIMULATION_FALSE.
     */
    public static final int KO_MARGIN_SIMULATION_FALSE = 0;

    public static final int KO_MARGIN_SIMULATION_TRUE = 1;

    public static final int KO_MARGIN_SIMULATION_SG = 2;

    private static final String SHOW_KO_TEXT = "ShowKOtext";

    private static final String SHOW_CHART_DISPLAY_SETTINGS = "ShowChartDisplaySettings";

    private static final String ENABLE_FX_RATE_CONVERSION = "EnableFXRateConversion";

    private static final String FX_CONVERSION_RATE_REFRESH_TIME = "FXConversionRateRefreshTime";

    private static final String SHOW_EST_CALCULATION = "showESTcalculation";

    private static final String COST_OF_TRADE_COMMISSIONS = "CostOfTrade_Commissions";

    private static final String COST_OF_TRADE_SPREAD_COST = "CostOfTrade_SpreadCost";
    private static final String PLATFORM_PII_MESSAGE = "PlatformPIIMessage";
    private static final String MOBILE_MY_ACCOUNT_PII = "Mobile_MyAccount_PII";
    private static final String MOBILE_CONTACT_PREFERENCES = "Mobile_Contact_Preferences";
    private static final String PLATFORM_BANNERS = "PlatformBanners";
    private static final String NFA_TARGET_CLOSE = "NfaTargetClose";

    private static final String OPEN = "Open";

    // customer service phone number & customer services email
    public static String supportEmail;
    /**
     * The contact and URL values here are static, so every controller instance sees the last value
     * written by any of them.
     */
    private static String supportPhone;
    public static String feedbackProcessUrl;
    public static String mobileChatUrl;

    private static final String EXPAND_CLOSING_ORDERS = "ExpandClosingOrders";
    protected String tvChartUrlHost;
    protected String tvChartUrlSimple;
    protected String tvChartUrlExtended;

    private static final String EXPLANATORY_SIGNAL = "ExplanatorySignal";

    private static final String SIGNAL_TCS_TEXT = "Signal_TCs_Text";

    /**
     * Public list of the main KVP key names. Each entry is a literal key name, with spaces and
     * case included, as in "Create Account URL".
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
     * Kept apart from KVP_KEYS. The signal test links, the study and trade type ids and the
     * token-expiry period are listed only here.
     */
    public static final String[] KVP_KEYS_FOR_TEST_ONLY = new String[]{ALL_SIGNAL_TEST_URL_LINK,
            MY_SIGNAL_TEST_URL_LINK,
            PERFORMANCE_SIGNAL_TEST_URL_LINK,
            SIGNAL_STUDY_ID,
            SIGNAL_TRADE_TYPE_ID,
            CHANGING_RETURNS_TOKEN_EXPIRED_MIN_PERIOD
    };

    /**
     * Error codes 1 to 11. Value 8 is left to CONNECTION_ESTABLISHED.
     */
    public static final byte ERROR_LOGIN_FAILED = 1;

    public static final byte ERROR_LOGIN_FAILED_INVALID_CREDENTIALS = 2;

    public static final byte ERROR_CONNECTION_FAILED = 3;

    public static final byte ERROR_CONNECTION_LOST = 4;

    public static final byte ERROR_REQUEST_CLIENT_FAILED = 5;

    public static final byte ERROR_REQUEST_SERVER_FAILED = 6;

    public static final byte ERROR_CONNECTION_FAILED_BY_TIMEOUT = 7;

    public static final byte ERROR_NO_VALID_RESPONSE = 9;

    public static final byte ERROR_LOGIN_FAILED_INVALID_2FA_CODE = 10;

    public static final byte ERROR_LOGIN_FAILED_ACCOUNT_BLOCKED = 11;

    /**
     * Empty string rather than null, so it can be compared or concatenated before being set.
     */
    protected String legalPartyUniqueReference = "";

    /**
     * A static array that stays null until assigned, so readers must allow for null.
     */
    public static double[] priceToleranceValues;

    private static String accountFundingURL;

    private static String withdrawFundsURL;

    private static String tradingURL;

    private static String streamerURL;

    private static String tradingDmaURL;

    private static String streamerDmaURL;

    /**
     * Package-private statics, shared by every instance and readable from the rest of the package.
     */
    static boolean cfdAllowed;

    static boolean spreadAllowed;

    static boolean hasCfd;

    static boolean hasSpread;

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

    private boolean isVersionInformationLoading = false;

    /**
     * the queue of requests that should be executed in order not to overwhelm server
     */
    QueueProcessor requestProcessor;

    QueueProcessor subscriptionProcessor;

    JsonApi api;

    JsonApi dmaApi;

    JsonApi kalturaApi;

    private KalturaSessionBean kalturaSession;

    String appKey;

    String appVersion;

    String deviceInfo;

    String userName;

    String password;

    private String sessionId;

    private int authState;

    private AuthThread authThread;

    private boolean passwordChangeRequired;

    private String personalEmail;

    private String personalLogOnName;

    private MessageTranslationsResponseDTO kvps;

    /**
     * Starts as an empty connection object rather than null, so it can be read before a real
     * connection is set up.
     */
    ConnectionManager.Connection connection = ConnectionManager.createEmptyConnection();

    /**
     * indicates whether the application is paused
     */
    protected boolean applicationPaused = true;

    private static final String RSDefaultWatchlistCode = null;

    /**
     * Starts null because RSDefaultWatchlistCode is null. Being static, one value is shared across
     * all controller instances.
     */
    public static String currentWatchlistCode = RSDefaultWatchlistCode;

    protected boolean reloadingOrdersState = false;

    private ArrayList<ApiBannerDTO> banners;

    /**
     * remember if the banners list is loading now or not
     */
    private Boolean bannersListLoading = false;

    protected boolean loadAllLanguagesLookups;


    private static final int LOOKUP_ORDER_STATUS_REASON = 1;

    private static final int LOOKUP_INSTRUCTION_STATUS_REASON = 2;
    
    private static final int LOOKUP_QOUTE_STATUS_REASON = 4;
    
    private static final int LOOKUP_CURRENCY = 8;

    /**
     * Bit flags: order status 1, instruction status 2, quote status 4, currency 8. This mask is
     * 1|2|4 = 7, so it covers every status-reason lookup but not currency. A new lookup needs the
     * next free power of two, 16, or it will overlap an existing flag.
     */
    public static final int LOOKUP_STATUS_REASONS = LOOKUP_ORDER_STATUS_REASON | LOOKUP_INSTRUCTION_STATUS_REASON | LOOKUP_QOUTE_STATUS_REASON;

    /**
     * Hashtable synchronizes each call, but a check for a key followed by an insert is still two
     * separate steps. The map is static, so its contents are shared by all instances.
     */
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupOrderStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();

    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupInstructionStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>();
    
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupCurrencyMap = new Hashtable<Integer, ApiLookupResponseDTO>();
    
    private static final Hashtable<Integer, ApiLookupResponseDTO> lookupQuoteStatusReasonMap = new Hashtable<Integer, ApiLookupResponseDTO>(); 

    /**
     * Each call is synchronized, but iterating this map needs a synchronized block on the map
     * itself. Otherwise a concurrent write can throw ConcurrentModificationException.
     */
    private final static Map<String, String> marketQuantitiesMap = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * The runtime array type is ApiPrimaryMarketTagDTO[] even though the field is typed
     * ApiMarketTagDTO[]. It is empty rather than null, so callers can loop over it before any tags
     * are assigned.
     */
    public static ApiMarketTagDTO[] tags = new ApiPrimaryMarketTagDTO[0];

    public static boolean calculateStreamingData = false;

    /**
     * Runnable that help to switch between threads.
     */
    final ActivityThreadSwitcher switcher = new ActivityThreadSwitcher();

    final public MarketInformationCache marketInformationCache = new MarketInformationCache();

    final public HistoricalPriceCache historicalPriceCache = new HistoricalPriceCache();

    final StreamingController streamingController = new StreamingController();

    int marketInfoCacheRenewInterval;

    private String marketInfoUrl;

    Cache<String, NewsDetailDTO> newsDetailsCache;

    /**
     * Copy-on-write: iteration sees a snapshot and never throws on concurrent change, while each
     * add copies the whole backing array.
     */
    final List<ApiConversionRateDTO> conversionRates = new CopyOnWriteArrayList<ApiConversionRateDTO>();

    /**
     * ConcurrentHashMap rejects null keys and null values, so a missing rate array cannot be
     * stored here as null.
     */
    final ConcurrentHashMap<String, ApiConversionRateDTO[]> conversionRatesCache = new ConcurrentHashMap<String, ApiConversionRateDTO[]>();

    long conversionListThreshold = 0;

    /**
     * Plain HashMap, unlike the concurrent collections around it. It has no synchronization of its
     * own.
     */
    Map<String, String> mobileChartLayoutPrefs = new HashMap<String, String>();

    private boolean allowAOP;

    private boolean allowHedge;

    public static String calendarTitle;

    public static String calendarUrl;

    private String helpUrl;

    public String contactURL;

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

    AccountInformationResponseDTO currentClientAccount;

    private ApiTradingAccountDTO currentTradingAccount;

    private final ActiveOrdersManager orderManager = new ActiveOrdersManager();

    private final PriceAlertsManager priceAlertsManager = new PriceAlertsManager();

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

    int newsRefreshPeriod = 0;

    /**
     * -1 marks that no chart type is set. The default type 1 is kept separately in
     * defMinChartType.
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
     * Starts undefined (-3), which differs from the enable (-1) and disable (-2) values, so "not
     * yet set" can be told apart from "turned off".
     */
    private byte enableGAAndroid = GA_ANDROID_UNDEFINED_STATE;

    private boolean showOrderAlerts;

    private boolean isPrelogin;

    private int userType;

    /**
     * Copy-on-write list, so readers can iterate while messages are added without locking.
     */
    private final List<ClientMessageDTO> clientMessages = new CopyOnWriteArrayList<ClientMessageDTO>();

    /**
     * Common instance that takes care about affiliate referral parameters.
     */
    private final OriginManager originManager = OriginManager.getInstance();

    private final LocalyticsScreenHelper screenHelper = LocalyticsScreenHelper.getInstance();

    /**
     * Private and final, so no code outside this class can take this lock.
     */
    private final Object watchlistLock = new Object();

    private boolean enableFXRateConversion = false;

    private boolean showESTcalculation = false;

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

    /**
     * The only action state declared among the connection states. Its value 1 is positive like the
     * other action states.
     */
    public static final byte STATE_ACTION_DEFAULT = 1;

    // state when need 2FA for user
    public static final byte STATE_CONNECTION_LOGGING_IN_2FA = -7;

    private byte currConnectionState = STATE_CONNECTION_NOT_LOGGED_IN;

    private byte currActionState = STATE_ACTION_DEFAULT;


    public boolean isNotificationMarketRequested = false;

    private int popularMarketTag = -1;

    private int defMinChartType = 1;// default mini chart type

    private boolean signalsEnabled = false;
    
    public boolean isSignalTest = false;
    
    public String allSignalUrl = "977384c8-9283-494a-a709-86793b40a644";

    public String mySignalUrl = "4bc99b71-99ad-46a9-aec5-ba53e887d728";

    public String performanceSignalUrl = "1f892b60-dabb-4991-9c60-196939b0db8c";

    public String signalTestStudyId = "";

    public String signalTestTradeType = "";

    public String changingReturnsTokenExpMinPeriod = "";

    private boolean hideChartDisplaySettings = false;
    
    /**
     * CFD goes with CFD_ID (2) and SPREAD with SPREAD_ID (1). Keep each name and id pair together
     * when changing either.
     */
    public static final String CFD = "CFD";

    public static final String SPREAD = "Spread Betting";
    
    public static final int CFD_ID = 2;
    
    public static final int SPREAD_ID = 1;
    
    public static boolean defaultAlternativeMarketsView;//Default market grid view.
    
    private AppMetric metric = null;
    
    public boolean isDmaUser = false;
    
    private boolean isSSOUser = false;

    private KVPTitledLinkDTO recogniaTechnicalInsight = new KVPTitledLinkDTO();

    private KVPTitledLinkDTO recogniaFeaturedIdeas = new KVPTitledLinkDTO();

    private KVPTitledLinkDTO recogniaAnalystViews = new KVPTitledLinkDTO();
    
}
