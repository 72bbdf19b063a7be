/*
 * Gathers the app's shared constants and static helpers in one class: intent extra keys,
 * preference keys, server status codes, and utilities used across the trading screens. Number
 * output goes through one US-locale NumberFormat that both formatting paths lock and reconfigure,
 * while date output builds fresh formatters in the time zone picked in preferences. Order
 * responses are walked order by order, through OCO and if-done stop and limit legs, to build
 * localized error text and to spot insufficient-fund red cards; if-done arrays are merged,
 * replaced, removed, cloned and compared for amendment. Deal tickets open through
 * createTradeIntent, then requestTradeActivity adds order-mode flags, then startTradeActivity
 * starts timing before launching. P/L, FX conversion, spread, quantity limits, region, theme and
 * small int-array helpers read the Controller singleton, styled theme attributes or reflection on
 * R.style as needed.
 */
package com.garvatix.ifx.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.IntDef;
import androidx.core.text.TextUtilsCompat;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiConversionRateDTO;
import com.garvatix.ciapi.core.dto.ApiDmaNewTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiPrimaryMarketTagDTO;
import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.PriceDTO;
import com.garvatix.ciapi.core.dto.QuoteDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealTicketActivity;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.DecimalPlacesFilter;
import com.garvatix.ifx.activity.knockout.KnockoutDealActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterAmalgamatedDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.SimpleDigitsKeyListener;
import com.garvatix.ifx.view.SplitPriceView;
import com.garvatix.signals.ui.entities.UISignal;
import com.garvatix.signals.utils.SignalsHelper;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static members, so callers use Common.X directly; besides constants it nests the
 * PnLInfo result holder and two source-only IntDef annotations for region values.
 */
public class Common {
    /**
     * Tag for logging.
     */
    private static final String TAG = "Common";

    /**
     * Expected decimal places number for price format
     */
    public static final int DEFAULT_DECIMAL_PLACES = 5;

    /**
     * Json Date prefix <code>/Date(</code>
     */
    private static final String JSON_DATE_PREFIX = "/Date(";

    /**
     * Json Date postfix <code>)/</code>
     */
    private static final String JSON_DATE_POSTFIX = ")/";

    /**
     * Minimal decimal places for mobile number format
     */
    public static final int MIN_DECIMAL_PLACES = 0;

    /**
     * Maximum numbers of symbols which can be entered into Edit control
     */
    public static final int MAX_EDIT_LENGTH = 8;

    /**
     * Maximum fractional digits available.
     */
    public static final int MAX_FRACTIONAL_DIGITS = 8;

    /**
     * The empty price constant
     */
    public static final int EMPTY_PRICE = -1;

    public static final int ACCOUNT_DIALOG_ID = 2;

    /**
     * Intent extra keys shared between the screen that builds an Intent and the one that reads it;
     * extras are looked up by exact string, so a value must change on both sides together. Most
     * keys use a dotted prefix while some below are short bare names; both kinds are plain keys.
     */
    public static final String EXTRA_LOGIN_ERROR_CODE = "com.garvatix.ifx.intent_extra.login_error_code";

    public static final String EXTRA_LOGIN_EXCEPTION_MESSAGE = "com.garvatix.ifx.intent_extra.login_exception_message";

    public static final String EXTRA_MARKET_ID = "com.garvatix.ifx.intent_extra.market_id";

    public static final String EXTRA_POSITION_BEAN = "com.garvatix.ifx.intent_extra.position_bean";

    public static final String EXTRA_POSITION_ID = "com.garvatix.ifx.intent_extra.position_id";

    public static final String EXTRA_ORDER_BEAN = "com.garvatix.ifx.intent_extra.order_bean";

    public static final String EXTRA_OCO_ORDER_BEAN = "com.garvatix.ifx.intent_extra.oco_order_bean";

    public static final String EXTRA_ORDER_ID = "com.garvatix.ifx.intent_extra.order_id";

    public static final String EXTRA_ORDER_INDEX = "com.garvatix.ifx.intent_extra.order_index";

    public static final String EXTRA_ORDER_PRICE = "com.garvatix.ifx.intent_extra.order_price";

    /**
     * createTradeIntent stores DIRECTION_BUY or DIRECTION_SELL under this key; a null direction
     * also yields DIRECTION_BUY, and any other text leaves the key absent.
     */
    public static final String EXTRA_TRADE_DIRECTION = "com.garvatix.ifx.intent_extra.trade_direction";

    /**
     * createTradeIntent sets this only for a non-empty entry point, so readers must allow it to be
     * missing.
     */
    public static final String EXTRA_TRADE_ORIGIN = "com.garvatix.ifx.intent_extra.trade_origin";
    
    /**
     * The extra key for trade instrument bean.
     */
    public static final String EXTRA_INSTRUMENT_BEAN = "com.garvatix.ifx.intent_extra.instrument_bean";
    
    /**
     * The extra key for the pre-filled trade quantity.
     */
    public static final String EXTRA_QUANTITY_AMOUNT = "com.garvatix.ifx.intent_extra.quantity_amount";

    public static final String EXTRA_STOP_THRESHOLD_QUANTITY = "com.garvatix.ifx.intent_extra.stop_threshold_quantity";

    public static final String EXTRA_LIMIT_THRESHOLD_QUANTITY = "com.garvatix.ifx.intent_extra.limit_threshold_quantity";

    public static final String EXTRA_NOTIFICATION_RECEIVED = "notificationReceived";

    public static final String EXTRA_AFTER_TRADE_SCREEN_FLAG = "afterTradeScreenFlag";

    public static final String EXTRA_SHOW_ATTACHED_POSITION = "showAttachedPosition";
    
    public static final String EXTRA_WATCHLIST_INFO = "watchlistInfo";

    /**
     * The extra key for login time out.
     */
    public static final String EXTRA_LOGIN_TIMEOUT = "com.garvatix.ifx.intent_extra.login_timeout";

    public static final String EXTRA_ALERT_BEAN = "com.garvatix.ifx.intent_extra.alert_bean";

    /**
     * The extra key for market information.
     */
    public static final String EXTRA_MARKET_INFO = "com.garvatix.ifx.intent_extra.market_info";

    public static final String EXTRA_MARKET_INFO_NEED_REQUESTED = "com.garvatix.ifx.intent_extra.market_info_need_requested";

    /**
     * The extra key for watch list descriptions.
     */
    public static final String EXTRA_WATCH_LIST_DESCRIPTIONS = "com.garvatix.ifx.intent_extra.watch_list_descriptions";

    public static final String EXTRA_WATCH_LIST_INDEX = "com.garvatix.ifx.intent_extra.watch_list_index";

    public static final String EXTRA_WATCH_LIST_NAME = "com.garvatix.ifx.intent_extra.watch_list_name";

    public static final String EXTRA_NEWS_ITEMS_ID = "com.garvatix.ifx.intent_extra.news_items_id";

    public static final String EXTRA_NEWS_ITEM_SELECTED_ID = "com.garvatix.ifx.intent_extra.news_item_selected_id";

    public static final String EXTRA_SHOW_SL_DIALOG = "com.garvatix.ifx.intent_extra.show_sl_dialog";

    public static final String EXTRA_STOP_AND_LIMIT_DATA = "com.garvatix.ifx.intent_extra.stop_and_limit_data";

    public static final String EXTRA_BUTTON_TEXT = "com.garvatix.ifx.intent_extra.button_text";
    
    public static final String EXTRA_ORDER_REQUEST = "com.garvatix.ifx.intent_extra.order_request";
    
    /**
     * requestTradeActivityFromSignal adds this only when the signal's active order has an OCO
     * order, carrying the active order's own id next to EXTRA_ORDER_BEAN.
     */
    public static final String EXTRA_MAIN_ORDER_ID = "com.garvatix.ifx.intent_extra.main_order_id";
    
    public static final String EXTRA_SHOW_GOOD_UNTIL_SECTION = "com.garvatix.ifx.intent_extra.show_good_until_section";
    
    public static final String EXTRA_HISTORY_ITEM = "com.garvatix.ifx.intent_extra.history_item";
    
    public static final String EXTRA_HISTORY_ITEMS = "com.garvatix.ifx.intent_extra.history_items";

    public static final String EXTRA_DETAILED_VIEW_ITEMS = "com.garvatix.ifx.intent_extra.detailed_view_items";

    public static final String EXTRA_DETAILED_VIEW_ID = "com.garvatix.ifx.intent_extra.detailed_view_position";

    public static final String EXTRA_POSITION_BEAN_FROM_DASHBOARD = "com.garvatix.ifx.intent_extra.position_bean_from_dashboard";

    public static final String EXTRA_ORDER_HISTORY_POSITION = "com.garvatix.ifx.intent_extra.order_history_position";

    public static final String EXTRA_TRADE_HISTORY_POSITION = "com.garvatix.ifx.intent_extra.account_history_position";
    
    public static final String EXTRA_AUTO_LOGIN = "com.garvatix.ifx.intent_extra.auto_login";
    
    public static final String EXTRA_PRIMARY_TAG = "com.garvatix.ifx.intent_extra.primary_tag";
    
    public static final String EXTRA_SECONDARY_TAG = "com.garvatix.ifx.intent_extra.secondary_tag";

    public static final String EXTRA_POSITION_ACTIVITY_CLOSE_ACTION = "com.garvatix.ifx.intent_extra.position_activity_close_action";
    
    public static final String EXTRA_OPTIONS = "com.garvatix.ifx.intent_extra.options";
    
    public static final String EXTRA_POSITION_CLOSE_BUTTON_VISIBLE = "com.garvatix.ifx.intent_extra.position_close_button_visible";
    
    public static final String EXTRA_POSITION_ACTIVITY_CLOSE_DISABLED = "com.garvatix.ifx.intent_extra.position_activity_close_disabled";

    public static final String EXTRA_ADD_TO_WATCHLIST = "addToWatchlist";

    public static final String EXTRA_INITIAL_SCREEN_FLAG = "initialScreenFlag";

    public static final String EXTRA_ADD_PRICE_ALERT = "addPriceAlert";

    public static final String EXTRA_HAD_OCO_ORDER = "com.garvatix.ifx.intent_extra.had_oco_order";

    public static final String EXTRA_REQUEST_CODE = "com.garvatix.ifx.intent_extra.request_code";
    
    public static final String EXTRA_KILL_APP = "com.garvatix.ifx.intent_extra.kill_app"; 

    public static final String EXTRA_CHART_INTERVAL = "chart_interval";

    /**
     * Buy order/position code
     */
    public static final int BUY_AMALGAMATED_ORDER_ID = 0;

    /**
     * Sell order/position code
     */
    public static final int SELL_AMALGAMATED_ORDER_ID = 1;

    /**
     * Not found linked order id
     */
    public static final int NOT_FOUND_LINKED_ORDER_ID = -1;

    /**
     * Undefine linked order id
     */
    public static final int UNDEFINE_LINKED_ORDER_ID = 0;

    /**
     * Option market type
     */
    public static final int MARKET_TYPE_ID_OPTION = 1;

    /**
     * Ordinary market type
     */
    public static final int MARKET_TYPE_ID_ORDINARY = 2;

    /**
     * Equity market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_EQUITY = 1;

    /**
     * Index market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_INDEX = 2;

    /**
     * Bond market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_BOND = 3;

    /**
     * FX market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_FX = 4;

    /**
     * Commodity market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_COMMODITY = 5;

    /**
     * Interest rate market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_INTEREST_RATE = 6;

    /**
     * Metals market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_METALS = 7;
    
    /**
     * Binary market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_BINARY = 10;

    /**
     * Sector market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_SECTOR = 11;

    /**
     * FXHedge market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_FX_HEDGE = 12;
    
    /**
     * Equity ADS market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_EQUITY_ADS = 9;

    /**
     * Equity CS market underlying type
     */
    public static final int MARKET_UNDERLYING_TYPE_ID_EQUITY_COMMON_STOCK = 8;

    /**
     * DMA status codes
     */
    public static final String DMA_STATUS_NEW = "0";
    
    /**
     * Status values are single-character strings, digits for some and letters such as E, A and C
     * for others, so they are compared as text and cannot be parsed as integers.
     */
    public static final String DMA_STATUS_PARTIALLY_FILLED = "1";
    
    public static final String DMA_STATUS_FILLED = "2";
    
    public static final String DMA_STATUS_CANCELED = "4";
    
    public static final String DMA_STATUS_PENDING_REPLACE = "E";
    
    public static final String DMA_STATUS_PENDING_CANCEL = "6";
    
    public static final String DMA_STATUS_PENDING_NEW = "A";
    
    public static final String DMA_STATUS_REJECTED = "8";
    
    public static final String DMA_STATUS_EXPIRED = "C";

    /**
     * Null value for status id
     */
    public static final byte NO_ERROR = -1;

    /**
     * Red Card status id
     */
    public static final int STATUS_RED_CARD = 2;

    /**
     * Accepted order type
     */
    public static final int ACCEPTED_CODE = 2;

    /**
     * Open order type
     */
    public static final int OPEN_CODE = 3;

    /**
     * Cancelled order type
     */
    public static final int CANCELLED_CODE = 4;

    /**
     * Rejected order type
     */
    public static final int REJECTED_CODE = 5;

    /**
     * Suspended order type
     */
    public static final int SUSPENDED_CODE = 6;

    /**
     * Yellow Card order type
     */
    public static final int YELLOW_CARD_CODE = 8;

    /**
     * Closed order type
     */
    public static final int CLOSED_CODE = 9;

    /**
     * Yellow Card string type
     */
    public static final String YELLOW_CARD_STR = "yellow card";

    /**
     * Red Card order type
     */
    public static final int RED_CARD_CODE = 10;

    /**
     * Buy direction code
     */
    public static final int DIRECTION_BUY_CODE = 1;

    /**
     * Sell direction code
     */
    public static final int DIRECTION_SELL_CODE = 2;

    /**
     * Accepted string type
     */
    public static final String ACCEPTED_STR = "accepted";

    /**
     * Triggered string type
     */
    public static final String TRIGGERED_STR = "triggered";

    /**
     * Cancelled string type
     */
    public static final String CANCELLED_STR = "cancelled";

    /**
     * Rejected string type
     */
    public static final String REJECTED_STR = "rejected";

    /**
     * Open string type
     */
    public static final String OPEN_STR = "open";

    /**
     * Closed string type
     */
    public static final String CLOSED_STR = "closed";

    /**
     * Red Card string type
     */
    public static final String RED_CARD_STR = "red card";

    /**
     * Buy direction string
     */
    public static final String DIRECTION_BUY = "buy";

    /**
     * Sell direction string
     */
    public static final String DIRECTION_SELL = "sell";

    public static final String CITY_INDEX_BRAND = "cityindex";

    public static final String FOREX_BRAND = "forexcom";

    /**
     * Upward direction
     */
    public static final int DIRECTION_UP = 1;

    /**
     * Downward direction
     */
    public static final int DIRECTION_DOWN = -1;

    /**
     * GFD expires
     */
    public static final String GFD_STR = "GFD";
    
    /**
     * GTC expires
     */
    public static final String GTC_STR = "GTC";
    
    /**
     * GTD expires
     */
    public static final String GTD_STR = "GTD";
    
    /**
     * GTC expires
     */
    public static final int GTC_CODE = 1;
    
    /**
     * GTD expires
     */
    public static final int GTD_CODE = 2;
    
    /**
     * GFD expires
     */
    public static final int GFD_CODE = 3;
    
    /**
     * Error system code for GTS
     */
    public static final int STATUS_ID_ERROR_GTS = -1;
    
    /**
     * Network error system code
     */
    public static final int STATUS_NETWORK_ERROR = -2;

    /**
     * Stop order
     */
    public static final int STOP = 2;

    /**
     * Limit order
     */
    public static final int LIMIT = 3;
    
    /**
     * Eq price constant
     */
    public static final String EQUAL = "= %1$s";
    /**
     * More or equal price constant
     */
    public static final String GREAT_OR_EQUAL = "\u2265 %1$s";
    /**
     * Less or equal price constant
     */
    public static final String LESS_OR_EQUAL = "\u2264 %1$s";

    /*
     * label and exception messages to show error messages from the errors api.
     */
    public static final String INSTRUCTION_STATUS_REASON = "InstructionStatusReason";

    public static final String ORDER_STATUS_REASON = "OrderStatusReason";

    public static final String QUOTE_STATUS_REASON_LOOKUP = "QuoteStatusReason";
    
    public static final String CURRENCY_LOOKUP = "Currency";
    
    public static final String TRADE_PARAM_LABEL = "trade";
    
    public static final String MARKET_PARAM_LABEL = "market";

    /**
     * getSettingsTimeZone passes this id to TimeZone.getTimeZone when the time-zone preference is
     * the second entry of time_zone_values.
     */
    public static final String GMT = "GMT";

    /**
     * Bundle keys
     */
    public static final String FROM_SCREEN = "from_screen";

    // Limits
    private static final int MAX_CFD_QUANTITY_DECIMAL_PLACES = 1;
    /**
     * Quantity inputs and threshold strings allow one decimal place on ordinary (CFD) markets and
     * two on all others; setQuantityFilters and the threshold formatters choose between the two
     * limits with the same settings-type test.
     */
    private static final int MAX_SPREAD_QUANTITY_DECIMAL_PLACES = 2;

    /**
     * Boolean extras put by requestTradeActivity: this one only when the ticket type must stay
     * fixed, the next one only for order mode; requestOrderActivityForCurrentMarket always writes
     * the order-mode flag, true or false.
     */
    public static final String DEAL_TICKET_DISABLE_TICKET_CHANGE = "disable_ticket_change";
    public static final String DEAL_TICKET_OPEN_FROM_ORDER_DIALOG = "open_from_order_dialog";


    //Preference keys
    public static final String PREFERENCE_AUTO_RESUME_LOGIN_KEY = "preference_auto_resume_login";

    public static final String PREFERENCE_PRICE_ALERTS_PUSH_SETTINGS_KEY = "preference_price_alerts_push";
    
    public static final String PREFERENCE_ORDER_ALERTS_PUSH_SETTINGS_KEY = "preference_order_alerts_push";
    
    public static final String PREFERENCE_ALERTS_EMAIL_SETTINGS_KEY = "preference_price_alerts_email";
    
    /**
     * getCurrentColourSchemeId reads this with an empty default and compares it to
     * COLOUR_SCHEME_ALTERNATE ignoring case; any other value, including a missing one, selects the
     * default scheme entries.
     */
    public static final String PREFERENCE_COLOUR_SCHEME_KEY = "preference_colour_scheme";

    public static final String PREFERENCE_ALERT_CHANGE_COLUMN_KEY = "preference_alert_change_column_key";

    public static final String PREFERENCE_ORDER_CHANGE_COLUMN_KEY = "preference_order_change_column_key";
    
    public static final String PREFERENCE_LANGUAGE_KEY = "preference_language";
    
    /**
     * Holds one of the strings from R.array.time_zone_values; getSettingsTimeZone and
     * usingGMTTimeZone decide by the stored value's index in that array, so reordering the array
     * changes what saved values mean.
     */
    public static final String PREFERENCE_TIME_ZONE_KEY = "preference_time_zone"; 
    
    public static final String PREFERENCE_WHITE_LABEL_KEY = "preference_white_label";

    public static final String PREFERENCE_BUILD_SETTINGS = "preference_build_settings";

    public static final String PREFERENCE_DEVELOPMENT_SETTINGS_KEY = "preference_development_settings";

    public static final String PREFERENCE_CHANGE_PASSWORD_KEY = "preference_change_password";

    public static final String PREFERENCE_2FACTOR_AUTHENTICATION = "preference_two_factor_authentication";

    public static final String PREFERENCE_REMEMBER_ME_KEY = "preference_remember_me";

    public static final String PREFERENCE_REMEMBER_PASS_KEY = "preference_remember_pass";

    public static final String PREFERENCE_LOGIN_KEY = "preference_login";

    public static final String PREFERENCE_LOGIN_SETTINGS = "preference_login_settings";

    public static final String PREFERENCE_SERVER_KEY = "preference_server";

    public static final String PREFERENCE_PASSWORD_KEY = "preference_password";

    public static final String PREFERENCE_PRELOGIN_USER_NAME = "preference_prelogin_user_name";

    public static final String PREFERENCE_PRELOGIN_USER_PASSWORD = "preference_prelogin_user_password";

    public static final String PREFERENCE_ALTERNATIVE_MARKETS_VIEW = "preference_alternative_markets_view";

    public static final String PREFERENCE_ALTERNATIVE_POSITIONS_VIEW = "preference_alternative_positions_view";

    public static final String PREFERENCE_ENABLE_CUSTOM_SERVERS = "preference_enable_custom_servers";
    
    public static final String PREFERENCE_DISPLAY_SETTINGS = "preference_display_settings";
    
    public static final String PREFERENCE_DENSITY_SCALE = "preference_density_scale";

    public static final String PREFERENCE_LOG_HTTP = "preference_log_http";

    public static final String PREFERENCE_LOG_STREAMING = "preference_log_streaming";

    public static final String PREFERENCE_LOG_WIDGET = "preference_log_widget";

    public static final String PREFERENCE_LOG_CHART = "preference_log_chart";

    public static final String PREFERENCE_LOG_PING = "preference_log_ping";

    public static final String PREFERENCE_LOG_CONTROLLER = "preference_log_controller";

    public static final String PREFERENCE_CFO_POSITIONS_KEY = "preference_cfo_position_key";

    public static final String PREFERENCE_CATEGORY_ALERT_SETTINGS = "preference_category_alert_settings";

    public static final String PREFERENCE_CATEGORY_ALERT_EMAIL_SETTINGS = "preference_category_alert_email_settings";

    public static final String PREFERENCE_CATEGORY_DEFAULT_SETTINGS = "preference_category_default_settings";

    public static final String PREFERENCE_DELIVERY_ORDER_KEY = "preference_delivery_order_key";

    public static final String PREFERENCE_MOBILE_CONTACT = "preference_mobile_contact";

    public static final String PREFERENCE_DEFAULT_HEDGE_SETTINGS_KEY = "preference_default_hedge_settings";
    
    public static final String PREFERENCE_ACCOUNT_SETTINGS_KEY = "preference_account_settings";
    
    public static final String PREFERENCE_INITIAL_SCREEN_KEY = "preference_initial_screen";

    public static final String PREFERENCE_INITIAL_SCREEN_KEY_RESET = "preference_initial_screen_reset";

    public static final String PREFERENCE_INITIAL_WATCHLIST = "preference_initial_watchlist";

    public static final String PREFERENCE_DEFAULT_CHAT_TIME_PERIOD = "preference_default_chat_time_period";

    public static final String PREFERENCE_DEFAULT_ADVANCED_STOPS_LIMITS_ENABLED = "preference_default_advanced_stops_limits_enabled";

    public static final String PREFERENCE_MOBILE_CHART_LAYOUT = "MOBILE_CHART_LAYOUT";

    public static final String PREFERENCE_POSITION_CHANGE_COLUMN_KEY = "preference_positions_change_column_key";
       
    public static final String PREFERENCE_SHOW_UPDATE_DIALOG_KEY = "preference_show_update_dialog";   

    public static final String PREFERENCE_STREAMING_URL = "preference_streaming_url";
        
    public static final String PREFERENCE_CIAPI_URL = "preference_ciapi_url";
      
    public static final String PREFERENCE_SHOW_INTRO_KEY = "preference_show_intro_key_new";
    
    public static final String PREFERENCE_SHOW_KO_INTRO_KEY = "preference_show_ko_intro_key_new";
    
    public static final String PREFERENCE_SHOW_SIGNALS_INTRO_KEY = "preference_show_signals_intro_key_new";
    
    public static final String PREFERENCE_SHOW_FINACES = "preference_show_finances";
    
    public static final String PREFERENCE_TRUST_ALL_SSL_CERTIFICATES = "preference_trust_all_ssl_certificates";
    
    public static final String PREFERENCE_ENABLE_CLOSE_ALL_POSITION = "preference_enable_close_all_position";
    
    public static final String PREFERENCE_AMALGAMATED_MODE = "preference_amalgamated_mode";
    
    public static final String PREFERENCE_OVERLAY_FINACES_HEADER = "preference_overlay_finances_header";
    
    public static final String PREFERENCE_CHANGE_COLUMN_KEY = "preference_change_column_key";
    
    public static final String PREFERENCE_INACTIVITY_TIMEOUT_KEY = "preference_inactivity_timeout";
    
    public static final String INACTIVITY_TIMEOUT_NO_LIMIT = "-1";
    
    public static final String PREFERENCE_SHOW_GUARANTEED_STOP_INFO = "preference_show_guaranteed_stop_info";
    
    /**
     * Same text as DIRECTION_BUY; getAmalgamatedBuySellPositions compares the direction against
     * this constant case-sensitively to choose BUY_AMALGAMATED_ORDER_ID.
     */
    public static final String BUY = "buy";
    
    /**
     * setApplicationLocale treats this exact value as a request for the application's default
     * locale instead of building a Locale from the string.
     */
    public static final String AUTO = "auto";
    
    public static final String PREFERENCE_SHOW_TRAILING_STOP_INFO = "preference_show_trailing_stop_info";
    
    public static final String PREFERENCE_RECOGNIA = "preference_trading_central";
    
    public static final String PREFERNCE_RECOGNIA_TECHNICAL_INSIGHT = "preference_recognia_technical insight";
    
    public static final String PREFERNCE_RECOGNIA_ANALYST_VIEWS = "preference_recognia_analyst_views";
    
    public static final String PREFERNCE_RECOGNIA_FEATURED_IDEAS = "preference_recognia_featured_ideas";
    
    public static final String PREFERENCE_GCM_BACKEND_URL = "preference_gcm_backend_url";

    public static final String PREFERENCE_GCM_REGISTER_KEY = "preference_GCMRegister";
    
    public static final String PREFERENCE_TRADING_API_KEY = "preference_tradingAPI";
    
    public static final String PREFERENCE_STREAMING_KEY = "preference_streamingAPI";
    
    public static final String PREFERENCE_LATEST_VERSION = "key_latest_version";
    
    public static final String PREFERENCE_MINIMAL_VERSION = "key_minimal_version";
    
    public static final String PREFERENCE_IS_NEWS_MIGRATED = "preference_is_news_migrated";
    
    public static final String PREFERENCE_UPDATE_DETAILS_KEY = "preference_update_details";

    public static final String PREFERENCE_REUTERS_INSIDER = "preference_reuters_insider";

    public static final String PREFERENCE_THOMSON_REUTERS = "preference_thomson_reuters";

    public static final String PREFERENCE_PASSWORD_WAS_CHANGED = "preference_password_was_changed";

    public static final String PREFERENCE_ANALYZE_TRACKING = "preference_analyze_performance";

    public static final String PREFERENCE_MARKET_ANALYSIS = "preference_market_analysis";

    public static final String PREFERENCE_SIGNALS_TERMS_AND_CONDITIONS = "preference_signals_terms_and_conditions";

    public static final String PREFERENCE_MANUAL_KVPS = "preference_manual_kvps";

    public static final String PREFERENCE_RETRADE_DIALOG_DO_NOT_SHOW_OPTION = "preference_retrade_dialog_show_option";


    /**
     * Equals the decimal text of Integer.MAX_VALUE.
     */
    public static final String POPULAR_MARKETS_WL_CODE = "2147483647";

    /**
     * Special tag ids
     */
    public static final int ALL_FROM_SUB_GROUP_TAG_ID = Integer.MIN_VALUE + 2;
    /**
     * The three special ids occupy the lowest ints, MIN_VALUE, MIN_VALUE + 1 and MIN_VALUE + 2, so
     * they stay distinct from each other; findTag returns a tag carrying NO_TAG_ID as given,
     * without searching the tree.
     */
    public static final int MONTH_FOR_OPTIONS_TAG_ID = Integer.MIN_VALUE + 1;
    public static final int NO_TAG_ID = Integer.MIN_VALUE;

    public static final String PREFERENCE_ROOT_KEY = "preference_root";

    public static final String SERVER_PREFERENCE_ALERTS_EMAIL_SETTINGS = "Alerts_Email";

    public static final String SERVER_PREFERENCE_PRICE_ALERTS_PUSH_SETTINGS = "Alerts_Push";
    
    public static final String SERVER_PREFERENCE_ORDER_ALERTS_PUSH_SETTINGS = "Alerts_Order_Push";
    
    public static final String SERVER_PREFERENCE_SIGNALS_TC = "Signals_TCs";
    
    public static final String SERVER_PREFERENCE_HEDGE_SETTINGS = "HEDGE_PREFERENCE";
    
    public static final String SERVER_PREFERENCE_MARKET_QUANTITIES = "MARKET_QUANTITIES";

    /**
     * Statuses ID for equivalent kind of messages
     */
    public static final int STATUS_OK = 1;
    /**
     * STATUS_YELLOW_CARD (3) is a different number from YELLOW_CARD_CODE (8); isDmaTradeSuccessful
     * checks order status against YELLOW_CARD_CODE, so the two cannot be swapped.
     */
    public static final int STATUS_YELLOW_CARD = 3;
    
    public static final int STATUS_REASON_DEALER_WATCH_LIST = 95;
    
    /**
     * EPS is the error tolerance used for double comparing
     **/
    public static final double EPS = 1.0e-5;

    /**
     * Keys and action names for push-notification extras; sender and receiver match them as exact
     * strings, so their spelling must not change on one side only.
     */
    public static final String PUSH_NOTIFICATION_ACTION = "actionName";
    public static final String PUSH_NOTIFICATION_ACTION_VIEW_MARKET = "actionViewMarket";
    public static final String PUSH_NOTIFICATION_ACTION_TRADE = "actionTrade";
    public static final String PUSH_NOTIFICATION_ACTION_TRADE_HISTORY = "actionTradeHistory";
    public static final String PUSH_NOTIFICATION_ACTION_SHOW_POSITION = "actionShowPosition";
    public static final String PUSH_NOTIFICATION_ACTION_SHOW_CHART = "actionShowChart";
    public static final String PUSH_NOTIFICATION_ACTION_SIGNAL = "actionSignal";
    public static final String PUSH_NOTIFICATION_MARKET_ID_KEY = "notificaitonMarketId";
    public static final String PUSH_NOTIFICATION_NOTIFICATION_ID = "notificaitonId";
    public static final String PUSH_NOTIFICATION_ORDER_ID_KEY = "notificaitonOrderId";
    public static final String PUSH_NOTIFICATION_MESSAGE = "notificaitonMessage";
    public static final int PUSH_NOTIFICATION_DEFAULT_MARKET_ID = -1;
    public static final int PUSH_NOTIFICATION_DEFAULT_ORDER_ID = -1;

    public static final String EXTRA_SIGNAL = "extra_signal";

    public static final String EXTRA_FROM_SIGNAL = "extra_from_signal";

    public static final String EXTRA_KO_LEVEL = "extra_ko_level";

    public static final String EXTRA_LOGIN_FROM_WEB_PAGE_KEY = "extra_login_from_web_page_key";
    public static final String EXTRA_LOGIN_FROM_WEB_USERNAME = "extra_login_from_web_username";
    public static final String EXTRA_LOGIN_FROM_WEB_SESSION = "extra_login_from_web_session";
    public static final String EXTRA_NAVIGATE_TO_TRADING_ACCOUNT_CODE = "extra_navigate_to_trading_account_code";

    public static final String EXTRA_WALKTHROUGH_TYPE = "extra_wallkthrough_type";

    /**
     * Market status codes compared against StreamingPriceDTO.getStatusSummary();
     * needToOpenTradeInOrderMode and needToDisableTradeTicketTypeChange treat every value except
     * MARKET_STATUS_NORMAL alike.
     */
    public static final int MARKET_STATUS_UNDEFINE = -1;
    public static final int MARKET_STATUS_NORMAL = 0;
    public static final int MARKET_STATUS_INDICATIVE = 1;
    public static final int MARKET_STATUS_PHONE_ONLY = 2;
    public static final int MARKET_STATUS_SUSPENDED = 3;
    public static final int MARKET_STATUS_CLOSED = 4;
    public static final int MARKET_STATUS_KNOCKOUT = 5;

    public static final int ORDER_MODE_NON_HEDGE = 1;
    public static final int ORDER_MODE_HEDGE = 2;

    public static final int CRITERION_AT_OR_ABOVE = 1;
    public static final int CRITERION_AT_OR_BELOW = 2;

    public static final String PRICE_ALERT_ADDED_STATE = "Added";
    public static final String PRICE_ALERT_DELETED_STATE = "Deleted";
    public static final String PRICE_ALERT_UPDATED_STATE = "Updated";
    public static final String PRICE_ALERT_TRIGGERED_STATE = "Triggered";
    
    public static final String CHART_OBJECT_TREND_LINE_1 = "TL1";
    public static final String CHART_OBJECT_TREND_LINE_2 = "TL2";
    public static final String CHART_OBJECT_SNAPPING_TREND_LINE_1 = "STL1";
    public static final String CHART_OBJECT_SNAPPING_TREND_LINE_2 = "STL2";
    
    public static final String CHART_DISPLAY_POSITIONS_PREFERENCE = "chart_display_positions_preference";
    public static final String CHART_DISPLAY_ORDERS_PREFERENCE = "chart_display_orders_preference";
    public static final String CHART_DISPLAY_AMALGAMATED_POSITION_PREFERENCE = "chart_display_amalgamated_position_preference";
    
    public static final String COLOUR_SCHEME_DEFAULT = "default";
    public static final String COLOUR_SCHEME_ALTERNATE = "alternate";

    /**
     * getQuoteExpiresTime divides by these to turn a millisecond timeout into whole minutes and
     * leftover seconds.
     */
    private static final int SECONDS_IN_MINUTE = 60;
    private static final int MILLISECONDS_IN_SECONDS = 1000;

    /**
     * Standard time 12 format, word <code>PM/AM</code>
     */
    private static final String TIME_12_FORMAT = "h:mm a";
    /**
     * Standard time 24 format
     */
    private static final String TIME_24_FORMAT = "HH:mm";

    /**
     * Used by formatTimeWithSeconds, which builds its SimpleDateFormat with the default locale, so
     * the AM/PM marker follows the device language there.
     */
    private static final String TIME_12_S_FORMAT = "h:mm:ss a";

    private static final String TIME_24_S_FORMAT = "HH:mm:ss";
    

    /**
     * Same patterns as the seconds formats above, used by formatChartTime for chart timestamps.
     */
    private static final String CHART_TIME_12_FORMAT = "h:mm:ss a";

    private static final String CHART_TIME_24_FORMAT = "HH:mm:ss";
    
    /**
     * One shared DecimalFormat in US locale, so output always uses '.' as the decimal point
     * whatever the device locale. Its digit settings change per call, so every use sits in
     * synchronized(priceFormat) and sets grouping, maximum and minimum fraction digits before
     * formatting; a use that skipped one setter would inherit the previous caller's value.
     */
    private final static NumberFormat priceFormat = DecimalFormat.getInstance(Locale.US);

    /**
     * Picks the locale, stores it on TradingApplication, and pushes it into the base context's
     * resources. AUTO takes the application's default locale; anything else becomes new
     * Locale(locale), so a language code like "de" gives German resources. locale must not be
     * null, since equals is called on it.
     */
    public static void setApplicationLocale(Activity context, String locale) {
        Locale current;
        if (locale.equals(AUTO))
            current = ((TradingApplication) context.getApplication()).getDefaultLocale();
        else
            current = new Locale(locale);
        ((TradingApplication) context.getApplication()).setApplicationLocale(current);
        // The fresh Configuration carries only the locale; updateConfiguration applies it with the
        // current display metrics so later resource lookups through this context resolve in the
        // new language.
        Configuration mConfiguration = new Configuration();
        mConfiguration.locale = current;
        context.getBaseContext().getResources()
                .updateConfiguration(mConfiguration, context.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Resolves the theme by name through reflection: the public static int field named by theme on
     * R.style holds the style id, read with getInt(null) because the field is static. An unknown
     * name throws NoSuchFieldException, which is logged, and the stored theme id stays as it was.
     */
    public static void setApplicationTheme(Activity context, String theme) {
        try {
            Field field = R.style.class.getField(theme);
            ((TradingApplication) context.getApplication()).setThemeId(field.getInt(null));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Same reflection lookup as the Activity overload, for callers that hold the
     * TradingApplication directly rather than an Activity.
     */
    public static void setApplicationTheme(TradingApplication context, String theme) {
        try {
            Field field = R.style.class.getField(theme);
            context.setThemeId(field.getInt(null));
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Shows up to MAX_FRACTIONAL_DIGITS (8) decimals with none forced, so 2.0 gives "2" and 1.25
     * gives "1.25".
     */
    public static String decimalFormat(double value) {
        return format(value, MAX_FRACTIONAL_DIGITS);
    }

    /**
     * Appends a percent sign to the formatted number without scaling it, so 2.5 with (2, 2) gives
     * "2.50%", not "250%".
     */
    public static String formatPercents(double value, int minDecimalPlaces, int maxDecimalPlaces) {
        String result = format(value, minDecimalPlaces, maxDecimalPlaces);
        return result + "%";
    }

    /**
     * Up to two decimals with trailing zeros dropped: 10.0 gives "10" and 1.256 gives "1.26".
     */
    public static String formatQuantity(double value) {
        return format(value, 2);
    }

    /**
     * Fixes both minimum and maximum fraction digits to the clamped count, so the output always
     * has exactly that many decimals: 1.2 with 3 gives "1.200"; a count of -2 is clamped to 0 and
     * 1.6 then gives "2".
     */
    public static String roundPrice(double value, int priceDecimalPlaces) {
        priceDecimalPlaces = checkDecimalPlaces(priceDecimalPlaces);
        return format(value, priceDecimalPlaces, priceDecimalPlaces);
    }

    /**
     * A minimum of MIN_DECIMAL_PLACES (0) means trailing zeros are dropped up to the given
     * maximum.
     */
    public static String format(double value, int maxPriceDecimalPlaces) {
        return format(value, MIN_DECIMAL_PLACES, maxPriceDecimalPlaces);
    }

    /**
     * The lock keeps the three setter calls and the format call together, so another thread cannot
     * change the digit counts in between; grouping is turned off, so 12345.6 prints as "12345.6"
     * rather than "12,345.6".
     */
    public static String format(double value, int minPriceDecimalPlaces, int maxPriceDecimalPlaces) {
    	synchronized(priceFormat) {
            priceFormat.setGroupingUsed(false);
            priceFormat.setMaximumFractionDigits(maxPriceDecimalPlaces);
            priceFormat.setMinimumFractionDigits(minPriceDecimalPlaces);
            // A tiny negative value rounds to "-0", e.g. -0.0001 with two decimals; the cleanup
            // turns that into "0".
            return removeNegativeSignInZeroCase(priceFormat.format(value));            
    	}
    }

    /**
     * The pattern removes a leading minus only when what follows is a 0, optionally one more
     * character and then only zeros, up to the end: "-0" and "-0.00" lose the sign, while "-0.5"
     * and "-10" keep it.
     */
    public static String removeNegativeSignInZeroCase(String formatString) {
        return formatString.replaceAll("^-(?=0(.0*)?$)", "");
    }

    /**
     * Passes -1, which formatMoney(Double, int) treats as keeping the currency formatter's own
     * fraction digits.
     */
    public static String formatMoney(double amount) {
        return formatMoney(amount, -1);
    }
    
    /**
     * Builds symbol plus amount by hand with the sign in front: for "USD" and -12.5 under a US
     * default locale the result is "-$12.50".
     */
    public static String formatMoneyWithCurrencyCode(String currencyCode, double amount) {
        String formatString = "%s%s";
        // The amount is made positive before formatting so the locale's currency formatter cannot
        // add its own negative form, such as parentheses; the minus comes back through the format
        // string.
        if (amount < 0) {
            amount = Math.abs(amount);
            formatString = "-%s%s";
        }
        String currencySymbol;
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, and
        // then the code itself is used as the symbol.
        try {
            Currency currency = Currency.getInstance(currencyCode);
            currencySymbol = currency.getSymbol();
        } catch (Exception e) {
            currencySymbol = currencyCode;
        }

        int decimalPlaces = -1;
        // Currencies that PrecisionUtil reports as zero-precision get no decimals; others keep -1
        // and so the formatter's default.
        if(PrecisionUtil.isZeroPrecisionCurrency(currencyCode)) {
            decimalPlaces = 0;
        }

        return String.format(formatString, currencySymbol, formatMoney(amount, decimalPlaces));
    }

    /**
     * Uses the default locale's currency formatter with its symbol blanked, so grouping, decimal
     * mark and default fraction digits follow the device locale while no symbol appears. A
     * non-negative decimalPlaces only lowers the maximum digits, and DecimalFormat lowers the
     * minimum with it when needed, so 0 turns 1234.6 into "1,235" in a US locale.
     */
    public static String formatMoney(Double amount, int decimalPlaces) {
        DecimalFormat formatter = (DecimalFormat)DecimalFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

        // getDecimalFormatSymbols hands back a copy, so the changed symbols must be set back on
        // the formatter to take effect.
        symbols.setCurrencySymbol(""); 
        formatter.setDecimalFormatSymbols(symbols);

        if(decimalPlaces >= 0) {
            formatter.setMaximumFractionDigits(decimalPlaces);
        }

        return formatter.format(amount);
    }

    /**
     * Converts json date to {@link Date}
     *
     * @param jsonDate given json date
     * @return {@link Date} date
     */
    public static Date dateFromJSONString(String jsonDate) {
        // Takes the text between '(' and the first '+' when there is one, else up to ')', and
        // parses it as epoch milliseconds: "/Date(1000+0100)/" gives 1000 ms with the offset
        // discarded. A '-' offset is not split off, so its characters reach Long.parseLong and
        // NumberFormatException is thrown; text lacking the brackets also throws.
        // parseDateFromResponseString accepts both offset signs.
        Long timestamp;

        String timestampStr;
        if (jsonDate.contains("+")) {
            timestampStr = jsonDate.substring(jsonDate.indexOf("(") + 1, jsonDate.indexOf("+"));
        } else {
            timestampStr = jsonDate.substring(jsonDate.indexOf("(") + 1, jsonDate.indexOf(")"));
        }
        timestamp = Long.parseLong(timestampStr);

        return new Date(timestamp);
    }
    
    /**
     * Lenient form: a malformed number gives the epoch, new Date(0), instead of an exception.
     */
    public static Date parseDateFromResponseString(String dateStr) {
    	return parseDateFromResponseString(dateStr, false);
    }
    
	/**
	 * Returns new Date(0) when the text does not match; with throwExcetrion set, a non-numeric
	 * timestamp throws NumberFormatException instead of falling back.
	 */
	public static Date parseDateFromResponseString(String dateStr, boolean throwExcetrion) {
		// Every '/' and '\' is stripped first, so both "/Date(1000)/" and the escaped
		// "\/Date(1000)\/" reduce to "Date(1000)" before matching.
		dateStr = dateStr.replaceAll("\\/","").replaceAll("\\\\", "");
		// Group 2 lazily takes the timestamp, which may start with '-', and group 3 optionally
		// takes a trailing signed offset: "Date(-5000-0100)" gives group 2 "-5000" and group 3
		// "-0100". matches() below needs the whole string to fit, so any surrounding text means no
		// match.
		Pattern pattern = Pattern.compile("(Date\\((-*.*?)([\\+\\-].*)?\\))");
		Matcher matcher = pattern.matcher(dateStr);
        // The epoch is the result both for no match and for a swallowed parse failure, so callers
        // cannot tell either from a real zero timestamp.
        Date dateParsed = new Date(0);
        if (matcher.matches()) {
        	// Since the whole input matched, replaceAll with $2 leaves only group 2, the timestamp
        	// text.
        	String timeStampString = matcher.replaceAll("$2");
        	if (throwExcetrion){
        		dateParsed = new Date(Long.parseLong(timeStampString));
        	} else {
	        	try{
	        		dateParsed = new Date(Long.parseLong(timeStampString));
	        	} catch(Exception e){
	        		Log.w(TAG, e.toString());
	        	}
        	}
        }
        return dateParsed;
    }

    /**
     * Converts {@link Date} to json date string
     *
     * @param date given {@link Date}
     * @return json date string
     */
    public static String dateToJSONString(Date date) {
    	// null gives an empty string; otherwise epoch milliseconds are wrapped in JSON_DATE_PREFIX
    	// and JSON_DATE_POSTFIX, so a date at 1000 ms becomes "/Date(1000)/", which
    	// dateFromJSONString reads back.
    	if (date == null) {
    		return "";
    	} else {
    		return JSON_DATE_PREFIX + date.getTime() + JSON_DATE_POSTFIX;
    	}
    }

    /**
     * Returns the calendar time in milliseconds with the raw offset of its time zone added.
     *
     * @param dateTime The current time.
     * @return Milliseconds shifted by the time zone raw offset, or 0 if no calendar is given.
     */
    public static long timeWithTimeZomeOffsetToMillis(Calendar dateTime) {
    	// Only the raw offset is added, never a daylight-saving shift: a calendar in a zone two
    	// hours ahead of GMT at epoch 0 gives 7200000 whether or not DST applies.
    	if(dateTime == null) {
    		return 0;
    	} else {
    		return dateTime.getTimeZone().getRawOffset() + dateTime.getTimeInMillis();
    	}
    }

    /**
     * Throws for any text dateFromJSONString rejects; the result is date, a space, then time, in
     * the preferred time zone.
     */
    public static String formatDateTimeFromJson(String jsonDate, Context context) {
        Date date = dateFromJSONString(jsonDate);
        return formatDateTime(date, context);
    }

    /**
     * Formats date time according to locale
     * Style examples:
     * 10/25/1910 13:11
     * 25/10/1910 13:11
     */
    public static String formatDateTime(Date date, Context context) {
    	// The date part uses the device's short date format and the time part formatTime's fixed
    	// patterns; both render in getSettingsTimeZone's zone.
    	return formatDate(date, context) + " " + formatTime(date, context);
    }

    /**
     * Same as formatDateTime but with the device's medium date format, which is longer than the
     * short one.
     */
    public static String formatNewsDateTime(Date date, Context context) {
    	return formatDate(date, context, android.text.format.DateFormat.getMediumDateFormat(context)) + " " + formatTime(date, context);
    }

    /**
     * Chooses HH:mm or h:mm a by the device 24-hour setting. Locale.ENGLISH keeps the AM/PM marker
     * in English whatever the device language, and the calendar in the preferred zone makes output
     * follow the preference instead of the JVM default zone. A new formatter per call means no
     * SimpleDateFormat, which holds state while formatting, is shared between threads.
     */
    private static String formatTime(Date date, Context context) {
        SimpleDateFormat format;
        if (DateFormat.is24HourFormat(context)) {
            format = new SimpleDateFormat(TIME_24_FORMAT, Locale.ENGLISH);
        } else {
            format = new SimpleDateFormat(TIME_12_FORMAT, Locale.ENGLISH);
        }
        format.setCalendar(GregorianCalendar.getInstance(getSettingsTimeZone(context)));
        return format.format(date);
    }

    /**
     * Like formatTime with seconds added, but the formatter takes the default locale, so the AM/PM
     * marker here follows the device language.
     */
    public static String formatTimeWithSeconds(Date date, Context context) {
        SimpleDateFormat format;
        if (DateFormat.is24HourFormat(context)) {
            format = new SimpleDateFormat(TIME_24_S_FORMAT);
        } else {
            format = new SimpleDateFormat(TIME_12_S_FORMAT);
        }
        format.setCalendar(GregorianCalendar.getInstance(getSettingsTimeZone(context)));
        return format.format(date);
    }

    /**
     * Renders in the preferred time zone from getSettingsTimeZone.
     */
    public static String formatChartDateTime(Date date, Context context) {
        return formatChartDateTime(date, context, getSettingsTimeZone(context));
    }

    /**
     * The date part uses the device short format and the time part includes seconds, both in the
     * given zone rather than the preference, so callers can render chart times in a zone of their
     * choice.
     */
    public static String formatChartDateTime(Date date, Context context, TimeZone timeZone) {
        return formatDate(date, timeZone, android.text.format.DateFormat.getDateFormat(context)) + " " + formatChartTime(date, context, timeZone);
    }

    /**
     * Default-locale formatter, like formatTimeWithSeconds; the zone comes from the argument.
     */
    private static String formatChartTime(Date date, Context context, TimeZone timeZone) {
        SimpleDateFormat format;
        if (DateFormat.is24HourFormat(context)) {
            format = new SimpleDateFormat(CHART_TIME_24_FORMAT);
        } else {
            format = new SimpleDateFormat(CHART_TIME_12_FORMAT);
        }
        format.setCalendar(GregorianCalendar.getInstance(timeZone));
        return format.format(date);
    }

    public static String formatDate(Date date, Context context) {
    	return formatDate(date, context, android.text.format.DateFormat.getDateFormat(context));
    }

    /**
     * setCalendar changes the passed formatter itself, so a formatter kept by the caller keeps the
     * preferred zone after this call; the TimeZone overload below mutates its formatter the same
     * way.
     */
    public static String formatDate(Date date, Context context, java.text.DateFormat dateFormat) {
        dateFormat.setCalendar(GregorianCalendar.getInstance(getSettingsTimeZone(context)));
        return dateFormat.format(date);
    }

    public static String formatDate(Date date, TimeZone tz, java.text.DateFormat dateFormat) {
        dateFormat.setCalendar(GregorianCalendar.getInstance(tz));
        return dateFormat.format(date);
    }

    /**
     * True when the stored time-zone value sits at index 1 of R.array.time_zone_values, the index
     * getSettingsTimeZone maps to GMT; a missing preference falls back to
     * R.string.default_time_zone.
     */
    public static boolean usingGMTTimeZone(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timeZoneValue = sharedPreferences.getString(PREFERENCE_TIME_ZONE_KEY, context.getResources().getString(R.string.default_time_zone));
        List<String> timeZoneValues = Arrays.asList(context.getResources().getStringArray(R.array.time_zone_values));

        return timeZoneValues.indexOf(timeZoneValue) == 1;
    }

    /**
     * Maps the preference by its index in R.array.time_zone_values: index 0 gives the device
     * default zone, index 1 gives GMT, and any other index, including -1 for a value not in the
     * array, also gives the device default.
     */
    public static TimeZone getSettingsTimeZone(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String timeZoneValue = sharedPreferences.getString(PREFERENCE_TIME_ZONE_KEY, context.getResources().getString(R.string.default_time_zone));
        List<String> timeZoneValues = Arrays.asList(context.getResources().getStringArray(R.array.time_zone_values));

        TimeZone timeZone;
        switch (timeZoneValues.indexOf(timeZoneValue)) {
        case 0:
            timeZone = TimeZone.getDefault();
            break;
        case 1:
            timeZone = TimeZone.getTimeZone(Common.GMT);
            break;
        default:
            timeZone = TimeZone.getDefault();
        }
        return timeZone;
    }

    /**
     * With rounding requested, KnockoutUtil's knockout price formatting is used; otherwise up to
     * eight decimals with trailing zeros dropped.
     */
    public static String formatHistoryPrice(double price, boolean roundHistoryPrice) {
    	if(roundHistoryPrice) {
    		return KnockoutUtil.INSTANCE.formatKnockoutPrice(price);
    	} else {
    		return decimalFormat(price);
    	}
    } 

    /**
     * Same as the two-count format but without removeNegativeSignInZeroCase, so -0.0001 at two
     * decimals stays "-0"; it shares the lock on priceFormat.
     */
    public static String formatPrice(double value, int minPriceDecimalPlaces, int maxPriceDecimalPlaces) {
    	synchronized(priceFormat) {
			priceFormat.setGroupingUsed(false);
			priceFormat.setMaximumFractionDigits(maxPriceDecimalPlaces);
			priceFormat.setMinimumFractionDigits(minPriceDecimalPlaces);
			return priceFormat.format(value);
    	}
    }

    /**
     * Takes milliseconds and uses integer division throughout: 125000 becomes 125 s, shown as "2m
     * 5s"; 45000 gives "45s"; anything under 1000 gives "0s". The minutes part is left out when it
     * is zero.
     */
    public static String getQuoteExpiresTime(int timeout) {
        timeout /= MILLISECONDS_IN_SECONDS;
        int minutesLeft = timeout / SECONDS_IN_MINUTE;
        StringBuilder quoteTime = new StringBuilder();
        if (minutesLeft != 0) {
            quoteTime.append(minutesLeft);
            quoteTime.append("m");
            quoteTime.append(" ");
        }
        quoteTime.append(timeout % SECONDS_IN_MINUTE);
        quoteTime.append("s");
        return quoteTime.toString();
    }

    /**
     * Strips an option suffix from a market name. Each non-null part of the market info adds
     * whitespace plus a token to one regex: English short month of expiry, two-digit year, option
     * type, whole absolute strike, settings type. The tokens must appear in that order, each after
     * some whitespace, for the run to be removed; with only option type "Call" and strike 1234.7,
     * "Foo Call 1234" becomes "Foo". If every part is null the pattern is empty and the trimmed
     * name comes back unchanged.
     */
    public static String formatOptionMarketName(String name, ApiMarketInformationDTO markerInfo) {
        name = name.trim();
        StringBuilder regex = new StringBuilder();
        if (markerInfo.getExpiryUtc() != null) {
        	regex.append("\\s+?");
        	regex.append(String.format(Locale.US, "%tb", markerInfo.getExpiryUtc()));
            regex.append("\\s+?");
            // substring(2) keeps the last two digits of a four-digit year.
            regex.append(String.valueOf(markerInfo.getExpiryUtc().get(Calendar.YEAR)).substring(2));
        }
        if (markerInfo.getOptionType() != null) {
        	regex.append("\\s+?");
        	regex.append(markerInfo.getOptionType());
        }
        if (markerInfo.getStrikePrice() != null) {
        	regex.append("\\s+?");
        	// The strike is cast to int after Math.abs, so fractions are cut off and a negative
        	// strike is matched by its absolute value.
        	regex.append(String.valueOf((int) Math.abs(markerInfo.getStrikePrice())));
        }
        if (markerInfo.getMarketSettingsType() != null) {
        	regex.append("\\s+?");
        	regex.append(markerInfo.getMarketSettingsType());
        }
        
        return name.replaceAll(regex.toString(), "");
    }


    /**
     * Linear search by watchlist id; null for a null or empty list or when nothing matches. Each
     * element's id is the receiver of equals, so an entry with a null id throws
     * NullPointerException.
     */
    public static ApiClientAccountWatchlistDTO getWatchlist(String selectedWatchListId, List<ApiClientAccountWatchlistDTO> watchlists) {
        if (watchlists == null || watchlists.size() == 0)
            return null;
        for (int index = 0; index < watchlists.size(); index++)
            if (watchlists.get(index).getWatchlistId().equals(selectedWatchListId))
                return watchlists.get(index);
        return null;
    }

    /**
     * Returns a new DTO without the market, sharing the remaining item objects with the input, or
     * the input itself when the market is absent. Display orders of kept items are not renumbered.
     * The new array is exactly one shorter, so a market listed twice loses both entries and leaves
     * a null slot at the end.
     */
    public static ApiClientAccountWatchlistDTO removeMarketFromWatchlist(ApiClientAccountWatchlistDTO watchlist, int marketId) {
        if (hasMarketInWatchlist(marketId, watchlist)) {
        	ApiClientAccountWatchlistDTO tempWatchlist = new ApiClientAccountWatchlistDTO();
            int resultIndex = 0;
            tempWatchlist.setWatchlistId(watchlist.getWatchlistId());
            tempWatchlist.setWatchlistDescription(watchlist.getWatchlistDescription());
            tempWatchlist.setDisplayOrder(watchlist.getDisplayOrder());
            tempWatchlist.setItems(new ApiClientAccountWatchlistItemDTO[watchlist.getItems().length - 1]);
            for (int i = 0; i < watchlist.getItems().length; i++) {
                if (watchlist.getItems()[i].getMarketId() != marketId) {
                    tempWatchlist.getItems()[resultIndex] = watchlist.getItems()[i];
                    resultIndex++;
                }
            }
            return tempWatchlist;
        }
        return watchlist;
    }
    
    /**
     * Builds a new DTO with one item moved. After removal the list is one shorter, so toPosition
     * must be below size - 1 to insert; otherwise the item is appended. Example: [A, B, C] from 0
     * to 2 removes A to leave [B, C], 2 is not below 2, so A goes last: [B, C, A]. An out-of-range
     * fromPosition leaves the order as it was.
     */
    public static ApiClientAccountWatchlistDTO moveMarketInWatchlist(ApiClientAccountWatchlistDTO watchlist, int fromPosition, int toPosition) {
    	ApiClientAccountWatchlistDTO tempWatchlist = new ApiClientAccountWatchlistDTO();
        tempWatchlist.setWatchlistId(watchlist.getWatchlistId());
        tempWatchlist.setWatchlistDescription(watchlist.getWatchlistDescription());
        tempWatchlist.setDisplayOrder(watchlist.getDisplayOrder());
        tempWatchlist.setItems(new ApiClientAccountWatchlistItemDTO[watchlist.getItems().length]);
        List<ApiClientAccountWatchlistItemDTO> list = new ArrayList<ApiClientAccountWatchlistItemDTO>(Arrays.asList(watchlist.getItems()));
        if (fromPosition >= 0 && fromPosition < list.size()) {
        	ApiClientAccountWatchlistItemDTO item = list.remove(fromPosition);
        	if (toPosition >= 0 && toPosition < list.size()) {
        		list.add(toPosition, item);
        	} else {
        		list.add(item);
        	}
        }
        // toArray fills the pre-sized items array in place because the list has exactly the same
        // length.
        list.toArray(tempWatchlist.getItems());
        // Renumbers display orders 0..n-1 in the new order. These are the same item objects the
        // input watchlist holds, so the input's items see the new display orders too.
        for (int i = 0; i < tempWatchlist.getItems().length; i++) {
        	tempWatchlist.getItems()[i].setDisplayOrder(i);
        }
        return tempWatchlist;
    }

    /**
     * A statusId of -1 means there is no server status, so the given errorMessage is returned; any
     * other status looks up the reason text in the locale's language.
     */
    public static String codeInstructionMessage(int statusId, int reasonId, Locale locale, String errorMessage) {
        return statusId != -1 ? CommonController.getInstructionStatusReason(reasonId, locale.getLanguage()) : errorMessage;
    }
      
    /**
     * Reason 1 yields an empty string, so successful legs add nothing to a message; any other
     * reason text is appended to the title prefix.
     */
    public static String codeOrderMessage(String title, int reasonId, Locale locale) {
        if (reasonId != 1) {
            return title + CommonController.getOrderStatusReason(reasonId, locale.getLanguage());
        }
        return "";
    }

    /**
     * Unlike codeOrderMessage, every reason id, including 1, produces text.
     */
    private static String codeQuoteMessage(String title, int reasonId, Locale locale) {
        return title + CommonController.getQuoteStatusReason(reasonId, locale.getLanguage());
    } 

    public static String quoteErrorMessage(QuoteDTO response, Locale locale) {
        return codeQuoteMessage("", response.getReasonId(), locale);
    }

    /**
     * Builds a multi-line error text: the instruction message first, then per-leg details. Each
     * order contributes its own reason, its OCO order's reason, the OCO's if-done stop and limit
     * reasons, then its own if-done stop and limit reasons, and the quote's reason comes last.
     * Example: one order with reason 1 and an if-done stop with another reason gives the
     * instruction text, a new line, the localized Details label, then the stop label with its
     * reason text.
     */
    public static String orderErrorMessage(ApiTradeOrderResponseDTO response, Resources res, Locale locale) {
        // Each label begins with a new line so legs stack one per line in the final text.
        String order = "\n" + res.getString(R.string.order) + ": ";
        String oco = "\n" + res.getString(R.string.oco_order) + ": ";
        String oco_stop = "\n" + res.getString(R.string.oco_order) + " " + res.getString(R.string.stop) + ": ";
        String oco_limit = "\n" + res.getString(R.string.oco_order) + " " + res.getString(R.string.limit) + ": ";
        String stop = "\n" + res.getString(R.string.stop) + ": ";
        String limit = "\n" + res.getString(R.string.limit) + ": ";
        String quote = "\n" + res.getString(R.string.quote) + ": "; 
        // Responses from generateNetworkErrorResponse carry their own text, which is returned as
        // is without lookups.
        if (response.getStatusReason() == Common.STATUS_NETWORK_ERROR)
            return response.getErrorMessage();
        String details = "";
        int reason = response.getStatusReason();
		// For status reason 75 the instruction message is left out, the order label shrinks to a
		// bare new line, and the Details header is dropped at the end, so only the leg texts
		// remain.
		String message = reason != 75 ? codeInstructionMessage(response.getStatus(), response.getStatusReason(), locale, response.getErrorMessage()) : "";
        if (response.getOrders() != null && response.getOrders().length != 0) {
        	String prefix; 
            for (int i = 0; i < response.getOrders().length; i++) {
            	prefix = response.getStatusReason() != 75 ? order : "\n";
                details += codeOrderMessage(prefix, response.getOrders()[i].getStatusReason(), locale);
                if (response.getOrders()[i].getOCO() != null) {
                    details += codeOrderMessage(oco, response.getOrders()[i].getOCO().getStatusReason(), locale);
                    if (response.getOrders()[i].getOCO().getIfDone() != null) {
                        for (int j = 0; j < response.getOrders()[i].getOCO().getIfDone().length; j++) {
                            if (response.getOrders()[i].getOCO().getIfDone()[j].getStop() != null) {
                                details += codeOrderMessage(oco_stop, response.getOrders()[i].getOCO().getIfDone()[j].getStop().getStatusReason(), locale);
                            }
                            if (response.getOrders()[i].getOCO().getIfDone()[j].getLimit() != null) {
                                details += codeOrderMessage(oco_limit, response.getOrders()[i].getOCO().getIfDone()[j].getLimit().getStatusReason(), locale);
                            }
                        }
                    }
                }
                if (response.getOrders()[i].getIfDone() != null) {
                    for (int j = 0; j < response.getOrders()[i].getIfDone().length; j++) {
                        if (response.getOrders()[i].getIfDone()[j].getStop() != null) {
                            details += codeOrderMessage(stop, response.getOrders()[i].getIfDone()[j].getStop().getStatusReason(), locale);
                        }
                        if (response.getOrders()[i].getIfDone()[j].getLimit() != null) {
                            details += codeOrderMessage(limit, response.getOrders()[i].getIfDone()[j].getLimit().getStatusReason(), locale);
                        }
                    }
                }
            }
        }
        // Quote reasons go through codeQuoteMessage, which adds text even for reason 1.
        if (response.getQuote() != null) {
            details += codeQuoteMessage(quote, response.getQuote().getStatusReason(), locale);
        }
        // The Details label is added only when some leg produced text and the reason is not 75.
        return message + (details.length() > 0 && response.getStatusReason() != 75 ? "\n" + res.getString(R.string.details) + ": " + details : details);
    }

    /**
     * Simulation responses are read only at the top-level order reasons, with no labels, and a
     * statusId of -1 yields an empty instruction message rather than a server error text. Reason
     * 75 drops the instruction message and the Details header, as in orderErrorMessage.
     */
    public static String tradeSimulateErrorMessage(ApiSimulateTradeOrderResponseDTO response, Resources res, Locale locale) {
        String details = "";
        int reason = response.getStatusReason();
		String message = reason != 75 ? codeInstructionMessage(response.getStatus(), response.getStatusReason(), locale, "") : ""; 
        if (response.getOrders() != null && response.getOrders().length != 0) { 
            for (int i = 0; i < response.getOrders().length; i++) {
                details += codeOrderMessage("", response.getOrders()[i].getStatusReason(), locale);
            }
        }
        return message + (details.length() > 0 &&  response.getStatusReason() != 75 ? "\n" + res.getString(R.string.details) + ": " + details : details);
    }

    /**
     * Streaming order updates carry a single reason; reason 1 gives an empty string, here and in
     * the DMA variant below.
     */
    public static String orderStreamingErrorMessage(OrderDTO bean, Locale locale) {
        return codeOrderMessage("", bean.getReasonId(), locale);
    }

    public static String dmaOrderStreamingErrorMessage(DmaOrderDTO bean, Locale locale) {
        return codeOrderMessage("", bean.getStatusReasonId(), locale);
    }

    /**
     * Hands the order's if-done array reference to the request as is, and rebuilds the OCO leg
     * field by field with guaranteed forced to false. The main order's own direction, price and
     * quantity are not set here.
     */
    public static void fillOrderRequest(NewStopLimitOrderRequestDTO orderRequest, ApiStopLimitOrderDTO order) {
        orderRequest.setIfDone(order.getIfDone());
        if (order.getOcoOrder() != null) {
            NewStopLimitOrderRequestDTO ocoOrder = new NewStopLimitOrderRequestDTO();
            ocoOrder.setDirection(order.getOcoOrder().getDirection());
            ocoOrder.setIfDone(order.getOcoOrder().getIfDone());
            ocoOrder.setGuaranteed(false);
            ocoOrder.setAutoRollover(order.getOcoOrder().isAutoRollover());
            ocoOrder.setTriggerPrice(order.getOcoOrder().getTriggerPrice());
            ocoOrder.setQuantity(order.getOcoOrder().getQuantity());
            ocoOrder.setApplicability(order.getOcoOrder().getApplicability());
            ocoOrder.setExpiryDateTimeUTC(order.getOcoOrder().getExpiryDateTimeUTC());
            ocoOrder.setOrderId(order.getOcoOrder().getOrderId());
            orderRequest.setOcoOrder(ocoOrder);
        }
    }
    
    /**
     * Reports whether the last stop/limit pair differs from the initial one, using EPS for
     * doubles. A null initial pair counts as amended when the last has any leg, and a leg present
     * on one side only counts as amended. Applicability is compared by calling equals on the
     * initial leg's value, so initial legs need a non-null applicability.
     */
    public static boolean isStopLimitOrderAmended(ApiIfDoneDTO initialOrderBean, ApiIfDoneDTO lastOrderBean) {
        ApiStopLimitOrderDTO lastStopOrder = null;
        ApiStopLimitOrderDTO lastLimitOrder = null;
        if (lastOrderBean != null) {
        	lastStopOrder = lastOrderBean.getStop();
        	lastLimitOrder = lastOrderBean.getLimit();
        }
        if (initialOrderBean == null) {
            return lastStopOrder != null || lastLimitOrder != null;
        }
        // XOR is true exactly when one side has the leg and the other does not.
        if ((lastStopOrder == null) ^ (initialOrderBean.getStop() == null) 
        	|| (lastLimitOrder == null) ^ (initialOrderBean.getLimit() == null)) {
            return true;
        } 
        // && binds tighter than ||, so this reads: trailing distances differ, or the last stop is
        // not trailing and its trigger price moved. A trailing stop with an unchanged distance
        // therefore passes this check even if its trigger moved, e.g. distances 10 and 10 with
        // triggers 1.20 and 1.30.
        if (lastStopOrder != null && initialOrderBean.getStop() != null
            && (!(Math.abs(lastStopOrder.getTrailingDistance() - initialOrderBean.getStop().getTrailingDistance()) < EPS)
            || lastStopOrder.getTrailingDistance() < EPS
            && Math.abs(lastStopOrder.getTriggerPrice() - initialOrderBean.getStop().getTriggerPrice()) > EPS)
            ) {
                return true;
        }
        // Stops are also compared on quantity, guaranteed flag and applicability; an expiry change
        // counts only when both sides are GTD and the initial expiry is set.
        if (lastStopOrder != null && initialOrderBean.getStop() != null 
            && (
                Math.abs(lastStopOrder.getQuantity() - initialOrderBean.getStop().getQuantity()) > EPS
                || lastStopOrder.isGuaranteed() != initialOrderBean.getStop().isGuaranteed() 
                || !initialOrderBean.getStop().getApplicability().equals(lastStopOrder.getApplicability())
                || initialOrderBean.getStop().getApplicability().equals(lastStopOrder.getApplicability()) 
                	&& GTD_STR.equals(lastStopOrder.getApplicability()) 
                	&& initialOrderBean.getStop().getExpiryDateTimeUTC() != null
                	&& !initialOrderBean.getStop().getExpiryDateTimeUTC().equals(lastStopOrder.getExpiryDateTimeUTC())
               )) {
                return true; 
        }
        // Limits are compared on quantity, trigger price, applicability and GTD expiry; trailing
        // distance and the guaranteed flag play no part for limits.
        return lastLimitOrder != null && initialOrderBean.getLimit() != null
        && (
            Math.abs(lastLimitOrder.getQuantity() - initialOrderBean.getLimit().getQuantity()) > EPS 
            || Math.abs(lastLimitOrder.getTriggerPrice() - initialOrderBean.getLimit().getTriggerPrice()) > EPS 
            || !initialOrderBean.getLimit().getApplicability().equals(lastLimitOrder.getApplicability())
            || initialOrderBean.getLimit().getApplicability().equals(lastLimitOrder.getApplicability()) 
            	&& GTD_STR.equals(lastLimitOrder.getApplicability()) 
            	&& initialOrderBean.getLimit().getExpiryDateTimeUTC() != null
            	&& !initialOrderBean.getLimit().getExpiryDateTimeUTC().equals(lastLimitOrder.getExpiryDateTimeUTC())
           );
    }
    
    /**
     * Compares arrays position by position, so the same legs in another order count as amended.
     * Null and empty are treated alike: both empty gives false, one empty gives true, and
     * differing lengths give true.
     */
    public static boolean isStopLimitOrderAmended(ApiIfDoneDTO[] initialOrderBeans, ApiIfDoneDTO[] lastOrderBeans) {
    	boolean initialOrderIsNullOrEmpty = initialOrderBeans == null || initialOrderBeans.length == 0;
    	boolean lastOrderIsNullOrEmpty = lastOrderBeans == null || lastOrderBeans.length == 0;
    	if (initialOrderIsNullOrEmpty && lastOrderIsNullOrEmpty) {
    		return false;
    	}
    	if (initialOrderIsNullOrEmpty || lastOrderIsNullOrEmpty) {
    		return true;
    	}
    	if(initialOrderBeans.length != lastOrderBeans.length) {
    		return true;
    	}
		for (int i = 0; i < initialOrderBeans.length; i++) {
	    	if (isStopLimitOrderAmended(initialOrderBeans[i], lastOrderBeans[i])) {
	            return true;
	        }
		}
		return false;
    }

    /**
     * Copies applicability, direction, expiry, order id, quantity and trigger price, and builds a
     * fresh if-done array through cloneIfDone; guaranteed and auto-rollover stay as a newly built
     * request has them. null gives null.
     */
    public static NewStopLimitOrderRequestDTO cloneOcoOrder(NewStopLimitOrderRequestDTO order) {
    	if (order != null) {
    		NewStopLimitOrderRequestDTO ocoOrder = new NewStopLimitOrderRequestDTO();
    		ocoOrder.setApplicability(order.getApplicability());
    		ocoOrder.setDirection(order.getDirection());
    		ocoOrder.setExpiryDateTimeUTC(order.getExpiryDateTimeUTC());
    		ocoOrder.setOrderId(order.getOrderId());
    		ocoOrder.setQuantity(order.getQuantity());
    		ocoOrder.setTriggerPrice(order.getTriggerPrice());
    		ocoOrder.setIfDone(cloneIfDone(order.getIfDone()));
    		return ocoOrder;
    	} else { 
    		return null;
    	}
    }

    /**
     * Deep clone ifdones array
     */
    public static ApiIfDoneDTO[] cloneIfDone(ApiIfDoneDTO... ifdones) {
    	// A new array of the same length; null slots stay null and each non-null entry gets a new
    	// ApiIfDoneDTO whose stop and limit come from cloneSl.
    	if (ifdones == null) {
    		return null;
    	}
    	ApiIfDoneDTO[] cln = new ApiIfDoneDTO[ifdones.length];
    	for (int i = 0; i < ifdones.length; i++) {
    		ApiIfDoneDTO src = ifdones[i];
    		if (src != null) {
    			ApiIfDoneDTO dst = new ApiIfDoneDTO();
        		dst.setLimit(cloneSl(src.getLimit()));
        		dst.setStop(cloneSl(src.getStop()));
        		cln[i] = dst;
    		}
    	}
    	return cln;
    }

    /**
     * Get first order from ifdones of specified type
     * @param type Type of order. If true and specifed ifdones has order of type stop - return stop, else return null; if false and specifed ifdones has order of type limit - return limit, else return null
     * @param ifdones Some ifdones
     * @return One of orders from ifdones or null
     */
    public static ApiStopLimitOrderDTO getFirstValidSLOrder(boolean type, ApiIfDoneDTO... ifdones) {
    	// Scans in order and returns the first stop (type true) or first limit (type false) found
    	// in any element, not only the first. A null element throws NullPointerException; no match
    	// gives null.
    	for (ApiIfDoneDTO o : ifdones) {
    		if (type && o.getStop() != null) {
    			return o.getStop();
    		} else if (!type && o.getLimit() != null) {
    			return o.getLimit();
    		}
    	}
    	return null;
    }
    
    /**
     * Looks at exactly one element: the second when the first element's stop has a knock-out
     * level, else the first. A knock-out first element with no second one gives null, and an empty
     * array throws ArrayIndexOutOfBoundsException.
     */
    public static ApiStopLimitOrderDTO getFirstValidSLOrderAfterKo(boolean type, ApiIfDoneDTO... ifdones) {
    	ApiIfDoneDTO ifDone;
    	// Ko is first
    	if(ifdones[0].getStop() != null && ifdones[0].getStop().getKnockOutLevel() != null) {
    		if(ifdones.length > 1) {
    			ifDone = ifdones[1];
    		} else {
    			return null;
    		}
    	} else {
    		ifDone = ifdones[0];
    	}
		if (type && ifDone.getStop() != null) {
			return ifDone.getStop();
		} else if (!type && ifDone.getLimit() != null) {
			return ifDone.getLimit();
		}
    	return null;
    }

    /**
     * Deep clone ApiStopLimitOrderDTO
     */
    public static ApiStopLimitOrderDTO cloneSl(ApiStopLimitOrderDTO o) {
    	// Null input and CloneNotSupportedException both give null, so callers cannot tell them
    	// apart.
    	if (o == null) {
    		return null;
    	}
    	ApiStopLimitOrderDTO cln = null;
    	try {
			cln = o.clone();
			return cln;
		} catch (CloneNotSupportedException e) {
			return null;
		}
    }

    /**
     * Chooses how many trailing characters form the last part: two for one decimal place, none for
     * two or four, one for the rest; the two characters before that always form the middle part.
     */
    public static void applyPriceToView(double price, SplitPriceView view, int priceDecimalPlaces) {
        if (priceDecimalPlaces == 1)
            splitPrice(price, view, priceDecimalPlaces, 2);
        else if (priceDecimalPlaces == 2 || priceDecimalPlaces == 4) {
            splitPrice(price, view, priceDecimalPlaces, 0);
        } else {
            splitPrice(price, view, priceDecimalPlaces, 1);
        }
    }

    /**
     * Splits price into 3 substrings by last {@code signsInToken} symbol and set it into view
     */
    private static void splitPrice(double doublePrice, SplitPriceView view, int priceDecimalPlaces, int signsInToken) {
        // Negative prices blank all three parts. Otherwise the rounded text is cut from the right:
        // 1.23456 at five decimals with one trailing sign gives last "6", middle "45", first
        // "1.23"; 1.23 at two decimals with none gives last "", middle "23", first "1.". Texts
        // shorter than the counts leave earlier parts empty, and the view receives the parts last
        // to first.
        if (doublePrice < 0) {
            view.setPriceDigits("", "", "");
            return;
        }
        String strPrice = Common.roundPrice(doublePrice, priceDecimalPlaces);
        int length = strPrice.length();
        int endToken = length - (length <= signsInToken ? length : signsInToken);
        String token3 = strPrice.substring(endToken, length);
        int startToken = endToken - (endToken <= 2 ? endToken : 2);
        String token2 = strPrice.substring(startToken, endToken);
        String token1 = strPrice.substring(0, startToken);
        view.setPriceDigits(token3, token2, token1);
    }

    /**
     * Convert dp to px
     */
    public static int dpToPx(int dp, Context context) {
        // Adding 0.5 before truncation rounds to the nearest pixel for positive values: 3 dp at
        // density 1.5 is 4.5, plus 0.5 is 5.0, so 5 rather than 4.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * metrics.density + 0.5f;
        return (int) px;
    }

    /**
     * Null watchlist or null items give false; the first item with the market id gives true.
     */
    public static boolean hasMarketInWatchlist(int marketId, ApiClientAccountWatchlistDTO watchlist) {
        if (watchlist != null && watchlist.getItems() != null) {
            ApiClientAccountWatchlistItemDTO[] items = watchlist.getItems();
            for (ApiClientAccountWatchlistItemDTO item : items) {
                if (item.getMarketId() == marketId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces any earlier filters with a length limit of MAX_EDIT_LENGTH characters and a
     * decimal-places limit: one place on ordinary (CFD) markets, two elsewhere. Both branches
     * install the same key listener.
     */
    public static void setQuantityFilters(EditText qualityInput, ApiMarketInformationDTO marketInfo) {
        if (marketInfo.getMarketSettingsTypeId() == MARKET_TYPE_ID_ORDINARY) {
            qualityInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
                    new DecimalPlacesFilter(MAX_CFD_QUANTITY_DECIMAL_PLACES)
            });
            qualityInput.setKeyListener(new SimpleDigitsKeyListener(false, true));
        } else {
            qualityInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
                    new DecimalPlacesFilter(MAX_SPREAD_QUANTITY_DECIMAL_PLACES)
            });
            qualityInput.setKeyListener(new SimpleDigitsKeyListener(false, true));
        }
    }

    /**
     * Same length limit as quantity inputs, with the given price decimals as the places limit.
     */
    public static void setPriceFilters(EditText qualityInput, int priceDecimalPlaces) {
        qualityInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(MAX_EDIT_LENGTH),
                new DecimalPlacesFilter(priceDecimalPlaces)
        });
        qualityInput.setKeyListener(new SimpleDigitsKeyListener(false, true));
    }

    /**
     * Passes true for the flag that setPriceInputFieldFilters calls negativeMode, to both the
     * filter and the key listener, and keeps the length limit.
     */
    public static void setDecimalFilters(EditText input, int priceDecimalPlaces) {
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(MAX_EDIT_LENGTH);
        filterArray[1] = new DecimalPlacesFilter(true, priceDecimalPlaces);

        input.setFilters(filterArray);
        input.setKeyListener(new SimpleDigitsKeyListener(true, true));
    }
    
    /**
     * Set key listener and filters for number input
     */
    public static void setPriceInputFieldFilters(EditText input, int priceDecimalPlaces, boolean negativeMode) {
        // Only a decimal-places filter is installed here, so unlike the methods above there is no
        // length limit.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new DecimalPlacesFilter(negativeMode, priceDecimalPlaces);
        input.setFilters(filterArray);
        input.setKeyListener(new SimpleDigitsKeyListener(negativeMode, true));
    }
    
    /**
     * These predicates return false for null. CFD and spread checks read the settings type id
     * while isOptionMarket reads the market type id, though all compare against the same constants
     * 1 and 2.
     */
    public static boolean isFXMarket(ApiMarketInformationDTO marketInfo) {
    	return marketInfo != null && marketInfo.getMarketUnderlyingTypeId() == MARKET_UNDERLYING_TYPE_ID_FX;
    }
    
    public static boolean isCFDMarket(ApiMarketInformationDTO marketInfo) {
    	return marketInfo != null && marketInfo.getMarketSettingsTypeId() == MARKET_TYPE_ID_ORDINARY;
    }
    
    public static boolean isSpreadMarket(ApiMarketInformationDTO marketInfo) {
    	return marketInfo != null && marketInfo.getMarketSettingsTypeId() == MARKET_TYPE_ID_OPTION;
    }
    
    public static boolean isOptionMarket(ApiMarketInformationDTO marketInfo) {
    	return marketInfo != null && marketInfo.getMarketTypeId() == MARKET_TYPE_ID_OPTION;
    }
    
    /**
     * Matches underlying RIC codes ending in ".L"; null or empty codes give false.
     */
    public static boolean isLSEMarket(ApiMarketInformationDTO marketInfo) {
    	return marketInfo != null && !TextUtils.isEmpty(marketInfo.getUnderlyingRicCode()) 
    	        && marketInfo.getUnderlyingRicCode().endsWith(".L");
    }

    /**
     * Check if market is spot fx market
     * @param marketInfo Market
     * @return true if Market is spot fx market
     */
    public static boolean isSpotFxMarket(ApiMarketInformationDTO marketInfo) {
        // All four must hold: market type ordinary, settings type ordinary, FX underlying, and a
        // trailing-stop conversion factor other than exactly 1.
        return marketInfo != null && marketInfo.getMarketTypeId() == MARKET_TYPE_ID_ORDINARY
                && isCFDMarket(marketInfo)
                && isFXMarket(marketInfo)
                && marketInfo.getTrailingStopConversionFactor() != 1;
    }

    /**
     * Shows a cancelable alert with one OK button; the click handler is empty, so pressing OK runs
     * nothing beyond what CustomAlertDialogBuilder itself does.
     */
    public static void showNotAllowedDialog(int messageId, ThemeLanguageAwareActivity context) {
        new CustomAlertDialogBuilder(context)
                .setLayout(R.layout.section_alert_dialog_ok)
                .setTitle(R.string.not_allowed)
                .setMessage(messageId)
                .setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Premium units of 1 pick the times-quantity text and any other value the percent text; the
     * premium fills the format with up to eight decimals.
     */
    public static String formatGuaranteedInfoMessage(ApiMarketInformationDTO marketInfo, Resources resources) {
        return String.format(isMultipleOfQuantity(marketInfo.getGuaranteedOrderPremiumUnits())
                ? resources.getString(R.string.charge_is_units_times)
                : resources.getString(R.string.charge_is_units_percent), decimalFormat(marketInfo.getGuaranteedOrderPremium()));
    }

    public static boolean isMultipleOfQuantity(int units) {
        return 1 == units;
    }

    /**
     * A null response is not successful; otherwise status must not be -1 and reason must be 1.
     */
    public static boolean isTradeSuccessful(ApiTradeOrderResponseDTO response) {
        return response != null && isTradeSuccessful(response.getStatus(), response.getStatusReason());
    }

    /**
     * The reason id is boxed; null counts as failure.
     */
    public static boolean isDmaTradeSuccessfull(ApiDmaNewTradeOrderResponseDTO responseDTO) {
        return responseDTO != null
                && responseDTO.getStatusReasonId() != null
                && responseDTO.getStatusReasonId().intValue() == 1;
    }

    /**
     * Only the first order is inspected: its status must be YELLOW_CARD_CODE (8) and its reason
     * one of STATUS_REASON_DMA.
     */
    public static boolean isDmaTradeSuccessful(ApiTradeOrderResponseDTO bean) {
    	return bean != null && bean.getOrders() != null
    			&& bean.getOrders().length > 0
    			&& bean.getOrders()[0].getStatus() == YELLOW_CARD_CODE
    			&& checkDmaStatusReason(bean.getOrders()[0].getStatusReason());
	}

    /**
     * response must not be null; the result is its cancel flag.
     */
    public static boolean isDmaOrderSuccessful(ApiTradeDmaOrderResponseDTO response) {
        return response.isCancelSuccess();
    }

    public static boolean isTradeSuccessful(int status, int reason) {
        return status != -1 && 1 == reason;
    }

    /**
     * Uses server or streaming P/L as Controller.calculateStreamingData selects, without forcing.
     */
    public static PnLInfo calculatePnL(OpenPositionsAdapterDTO position, ApiMarketInformationDTO market) {
    	return calculatePnL(position, market, false);
    }

    /**
     * Calculate Profit and Loss for a position, converted to the account currency when FX rate conversion applies
     * @param position Position to calculate P/L
     * @param market Market that this position corresponds to
     * @param force Calculate from streaming data even if streaming calculation is off
     * @return auxilary structure :{@link Common.PnLInfo PnLInfo}
     */
    public static PnLInfo calculatePnL(OpenPositionsAdapterDTO position, ApiMarketInformationDTO market, boolean force) {
        // Starts with Empty set, so a null position or market returns an empty result. With
        // streaming calculation off and force false, the server's P/L and its converted currency
        // code are used as they are. Otherwise P/L comes from PNLCalculations and, for CFD markets
        // with FX conversion enabled, is converted to the account currency when rates exist and
        // the currencies differ.
        PnLInfo result = new PnLInfo();
        if (position == null || market == null) {
            return result;
        }
        boolean calculateStreamingData = Controller.calculateStreamingData;
        boolean performFxConversion = Controller.getInstance().isEnableFXRateConversion() && isCFDMarket(market);
        int tCurrencyId;
        ApiConversionRateDTO[] conversions;
        // Conversion is dropped when the position already is in the account currency or Controller
        // returns no rates, so the currency chosen below falls back to the position's own.
        if (performFxConversion) {
            tCurrencyId = getCurrencyId(Controller.getInstance().getClientAccountCurrency());
            conversions = Controller.getInstance().getConversionRateInfo(position.getCurrencyId(), tCurrencyId);
            if (position.getCurrencyId() == tCurrencyId || conversions == null || conversions.length == 0) {
                performFxConversion = false;
            }
        } else {
            conversions = null;
            tCurrencyId = -1;
        }
        // A missing server P/L marks the result empty rather than showing zero.
        if (!calculateStreamingData && !force) {
            if (position.getProfitAndLoss() == null) {
                result.Empty = true;
                return result;
            }
            result.PnL = position.getProfitAndLoss();
        } else {
            // Streaming needs a quantity conversion factor and a current price above -1; the
            // negated comparison also rejects NaN, which fails every comparison.
            if (market.getQuantityConversionFactor() == null || !(position.getCurrentPrice() > -1)) {
                result.Empty = true;
                return result;
            }
            result.PnL = PNLCalculations.calculatePnLForPosition(position, market);
        }
        // The same mode test picks the currency: server mode takes the converted code from the
        // position, streaming mode the conversion target or the position's own currency.
        if (!calculateStreamingData && !force) {
            result.PnlCurrency = position.getOteConvertedCurrencyISOCode();
        } else {
            result.PnlCurrency = getCurrency(performFxConversion ? tCurrencyId : position.getCurrencyId());
            if (performFxConversion) {
                result.PnL = convertFX(conversions, result.PnL, position.getDirection(), position.getCurrencyId(), tCurrencyId);
            }
        }
        result.Empty = false;
        return result;
    }
    
    /**
     * With one rate, buy positions use the bid and all others, including a null direction, the
     * offer. If the rate's from currency equals fromCurrencyId the value is multiplied, else
     * divided: 100 at bid 1.25 gives 125, and 100 against a reversed rate with bid 0.8 also gives
     * 125. With two rates the value is converted into the intermediate currency, then onward.
     * Other lengths and null leave the value unchanged.
     */
    public static double convertFX(ApiConversionRateDTO[] conversions, double value, String direction, int fromCurrencyId, int toCurrencyId) {
		if (conversions != null) {
			if (conversions.length == 1) {
				double rate = 0.0;
				if (DIRECTION_BUY.equalsIgnoreCase(direction)) {
					rate = conversions[0].getBid();
				} else {
					rate = conversions[0].getOffer();
				}
				// A rate at or below EPS, such as 0, would blow up a division or zero a product,
				// so the value comes back unconverted.
				if (rate > EPS) {
					if (conversions[0].getFromCurrencyId() == fromCurrencyId) {
						value = value * rate;
					} else {
						value = value / rate;
					}
				} else {
					return value;
				}
			} else if (conversions.length == 2) {
				ApiConversionRateDTO c1 = conversions[0];
				ApiConversionRateDTO c2 = conversions[1];
				
				// The intermediate currency is whichever side of the first rate is not
				// fromCurrencyId.
				int c1ToCurrencyId = c1.getFromCurrencyId() == fromCurrencyId?c1.getToCurrencyId():c1.getFromCurrencyId();
				value = convertFX(new ApiConversionRateDTO[]{c1}, value, direction, fromCurrencyId, c1ToCurrencyId);
				value = convertFX(new ApiConversionRateDTO[]{c2}, value, direction, c1ToCurrencyId, toCurrencyId);
			}
		}
		return value;
	}

    /**
     * Computes the displayed spread from offer and bid. Prices become points through toPt, their
     * difference is divided by betPer (1 when unset), then split into whole points and a remainder
     * scaled by betPer. FX markets are shown in pips: 1.10012 against 1.10000 at five decimals
     * with factor 100 and betPer 1 gives 0.00012, over 0.0001 gives "1.2". Null market or price
     * gives "0.0".
     */
    public static String calculateSpread(ApiMarketInformationDTO marketInfo, PriceDTO dto) {
        double spread;
        if (marketInfo != null && dto != null) {
            // first step raw spread
            double betPer = marketInfo.getBetPer() != null ? marketInfo.getBetPer() : 1;
            int factor = marketInfo.getPointFactorDivisor();
            // Price decimals arrive as text; a non-numeric value throws NumberFormatException.
            int priceDecimalPlaces = Integer.valueOf(marketInfo.getPriceDecimalPlaces());
            double rawSpread = calculateSpreadPt(dto.getOffer(), dto.getBid(), betPer, 1, factor);
            // second: whole points plus the remainder scaled by bet per
            double pointSize = factor / (100.0 * betPer);
            // With factor 100 and betPer 1 the point size is 1, so whole points plus remainder
            // equal the raw spread; other factors or bet sizes rescale only the fractional
            // remainder.
            double wholePoints = (int) (rawSpread / pointSize);
            spread = wholePoints + (rawSpread - pointSize * wholePoints) * betPer;
            // The pip unit is 0.01 for two or three decimals, 0.0001 for four or five, and 10^(1 -
            // decimals) beyond that; fewer than two keeps 1. Spread in pips is rounded to one
            // decimal, and cut to a whole number when above 99.9 or for markets with fewer than
            // three decimals, so 123.4 shows as "123".
            if(Common.isFXMarket(marketInfo)) {
            	double tenth = 1;
            	if(priceDecimalPlaces >= 2 && priceDecimalPlaces < 4) {
            		tenth = 0.01;
            	} else if(priceDecimalPlaces >= 4 && priceDecimalPlaces < 6) {
            		tenth = 0.0001;
            	} else if(priceDecimalPlaces >= 6) {
            		tenth = Math.pow(10, 1 - priceDecimalPlaces);
            	}
            	spread = Math.round(spread / tenth * 10.0) / 10.0;
            	if(spread > 99.9 || priceDecimalPlaces < 3) {
            		return String.valueOf((int)spread);
            	}
            } else {
            	// Non-FX markets round to the price decimals: at two decimals 0.499999 becomes
            	// 0.5.
            	spread = Math.round(spread * Math.pow(10, priceDecimalPlaces)) / Math.pow(10, priceDecimalPlaces);
	        }
	    } else {
	        spread = 0.0;
	    }
        return String.valueOf(spread);
    }
    
	/**
	 * Converts a price to points: the integer part is scaled by factor / 100 and the fraction is
	 * kept as is, so toPt(1.5, 10000) = 100 + 0.5 = 100.5.
	 */
	private static double toPt(double price, int factor) {
        int p = (int)price;
        return p * factor / 100.0 + (price - p);
    }
    
    /**
     * Point difference per unit of betPer times quantityConversionFactor; calculateSpread passes 1
     * for the latter.
     */
    private static double calculateSpreadPt(double offer, double bid, double betPer, double quantityConversionFactor, int factor) {
        return (toPt(offer, factor) - toPt(bid, factor)) / (betPer * quantityConversionFactor);
    }

    public static Integer[] toArray(int[] ints) {
        Integer[] integers = new Integer[ints.length];
        for (int i = 0; i < ints.length; i++) {
            integers[i] = ints[i];
        }
        return integers;
    }

    /**
     * A null element throws NullPointerException on unboxing.
     */
    public static int[] toArray(Integer[] integers) {
        int ints[] = new int[integers.length];
        for (int i = 0; i < integers.length; i++) {
            ints[i] = integers[i];
        }
        return ints;
    }

    /**
     * The collection's iteration order sets the array order; null elements throw on unboxing.
     */
    public static int[] toArray(Collection<Integer> iCol) {
        int ints[] = new int[iCol.size()];
        int i = 0;
        for (int integer : iCol) {
            ints[i++] = integer;            
        }
        return ints;
    }

    /**
     * new BigDecimal(double) takes the exact binary value, HALF_UP rounding to one decimal (CFD)
     * or two trims the noise, stripTrailingZeros drops zeros, and toPlainString avoids exponent
     * form: 1000 prints as "1000", not "1E+3", and 0.1 as "0.1".
     */
    public static String getQuantityLowThresholdAsString(ApiMarketInformationDTO marketInfo) {
        final BigDecimal number = new BigDecimal(getQuantityLowThreshold(marketInfo))
                .setScale(Common.isCFDMarket(marketInfo)
                        ? MAX_CFD_QUANTITY_DECIMAL_PLACES
                        : MAX_SPREAD_QUANTITY_DECIMAL_PLACES, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        return number.toPlainString();
    }

    /**
     * Prefixes the minimum with the ≥ sign through GREAT_OR_EQUAL.
     */
    public static String formatQuantityLowThreshold(ApiMarketInformationDTO marketInfo) {
        return String.format(GREAT_OR_EQUAL, getQuantityLowThresholdAsString(marketInfo));
    }

    /**
     * Same rounding and plain text as the low threshold, applied to the direction's maximum.
     */
    public static String getQuantityHighThresholdAsString(String direction, ApiMarketInformationDTO marketInfo) {
        return new BigDecimal(getQuantityHighThreshold(direction, marketInfo))
                .setScale(Common.isCFDMarket(marketInfo)
                        ? MAX_CFD_QUANTITY_DECIMAL_PLACES
                        : MAX_SPREAD_QUANTITY_DECIMAL_PLACES, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal text, so 0.1 stays 0.1. Values of 1 or
     * more get scale 0 on CFD markets and 2 elsewhere, rounded HALF_UP: 2.5 becomes 3 on CFD and
     * 2.50 otherwise. Values below 1 keep their own scale, so 0.5 stays 0.5 on any market.
     */
    public static BigDecimal formatQuantityLowThresholdPure(ApiMarketInformationDTO marketInfo) {
        BigDecimal bigDecimalValue = BigDecimal.valueOf(getQuantityLowThreshold(marketInfo));

        int quantityScale = Common.isCFDMarket(marketInfo) ? 0 : 2;

        quantityScale = bigDecimalValue.compareTo(BigDecimal.ONE) < 0 ? bigDecimalValue.scale() : quantityScale;

        bigDecimalValue = bigDecimalValue
                .setScale(quantityScale, RoundingMode.HALF_UP);

        return bigDecimalValue;
    }

    /**
     * Same scaling rules as formatQuantityLowThresholdPure, applied to the direction's maximum.
     */
    public static BigDecimal formatQuantityHighThresholdPure(String direction, ApiMarketInformationDTO marketInfo) {
        BigDecimal bigDecimalValue = BigDecimal.valueOf(getQuantityHighThreshold(direction, marketInfo));

        int quantityScale = Common.isCFDMarket(marketInfo) ? 0 : 2;

        quantityScale = bigDecimalValue.compareTo(BigDecimal.ONE) < 0 ? bigDecimalValue.scale() : quantityScale;

        bigDecimalValue = bigDecimalValue
                .setScale(quantityScale, RoundingMode.HALF_UP);

        return bigDecimalValue;
    }

    /**
     * Prefixes the maximum with the ≤ sign through LESS_OR_EQUAL.
     */
    public static String formatQuantityHighThreshold(String direction, ApiMarketInformationDTO marketInfo) {
        return String.format(LESS_OR_EQUAL, getQuantityHighThresholdAsString(direction, marketInfo));
    }

    /**
     * A null market gives 0; otherwise the web minimum size.
     */
    public static double getQuantityLowThreshold(ApiMarketInformationDTO marketInfo) {
        return marketInfo == null ? 0 : marketInfo.getWebMinSize();
    }

    /**
     * Uses the overall maximum when both directional maxima are near zero or both equal it within
     * EPS; otherwise buy, in any case, gets the long maximum and every other direction, null
     * included, the short one. Example: max 100, long 100, short 50 gives 100 for buy and 50 for
     * sell. marketInfo must not be null here, unlike the low threshold.
     */
    public static double getQuantityHighThreshold(String direction, ApiMarketInformationDTO marketInfo) {
        if ((marketInfo.getMaxLongSize() < Common.EPS && marketInfo.getMaxShortSize() < Common.EPS)
                || (Math.abs(marketInfo.getMaxSize() - marketInfo.getMaxLongSize()) < Common.EPS
                && Math.abs(marketInfo.getMaxSize() - marketInfo.getMaxShortSize()) < Common.EPS)) {
            return marketInfo.getMaxSize();
        } else {
            return Common.DIRECTION_BUY.equalsIgnoreCase(direction)
                    ? marketInfo.getMaxLongSize()
                    : marketInfo.getMaxShortSize();
        }
    }

    /**
     * Picks the largest of 1000, 100, 10, 1 and 0.1 that does not exceed maxQuantity, falling back
     * to 0.01 below 0.1: 250.5 gives 100 and 0.05 gives 0.01.
     */
    public static BigDecimal calculateQuantityIncrementStep(BigDecimal maxQuantity) {
        BigDecimal result;

        if (maxQuantity.compareTo(BigDecimal.valueOf(1000)) >= 0) {
            result = new BigDecimal(1000);
        } else if (maxQuantity.compareTo(BigDecimal.valueOf(100)) >= 0) {
            result = BigDecimal.valueOf(100);
        } else if (maxQuantity.compareTo(BigDecimal.valueOf(10)) >= 0) {
            result = BigDecimal.valueOf(10);
        } else if (maxQuantity.compareTo(BigDecimal.valueOf(1)) >= 0) {
            result = BigDecimal.valueOf(1);
        } else if (maxQuantity.compareTo(BigDecimal.valueOf(0.1)) >= 0) {
            result = BigDecimal.valueOf(0.1);
        } else {
            result = BigDecimal.valueOf(0.01);
        }

        // The step takes maxQuantity's scale, so 250.5 yields 100.0. A scale too small for the
        // step rounds it HALF_DOWN: a maximum of 0 at scale 0 turns 0.01 into 0.
        result = result.setScale(maxQuantity.scale(), RoundingMode.HALF_DOWN);

        return result;
    }

    /**
     * Result holder for calculatePnL. Empty stays true until calculatePnL has filled PnL and
     * PnlCurrency, so readers check it before showing the values.
     */
    public static class PnLInfo {
        public double PnL;
        public String PnlCurrency;
        public boolean Empty = true;
        
        @Override
        public String toString(){
            // Empty is not part of the text.
            return PnLInfo.class.getSimpleName()+"@"+Integer.toHexString(hashCode())+":["
                +"PnL="+PnL
                +";Currency="+PnlCurrency
                +"]";
        }
    }
    
    /**
     * Resolves the currency for an id in the application's locale through Controller;
     * getCurrencyId below is the reverse lookup from an ISO code.
     */
    public static String getCurrency(int currencyId) {
		return Controller.getCurrency(currencyId, Controller.getInstance().getApplication().getApplicationLocale());
	}
	
	public static int getCurrencyId(String currencyISO) {
		return Controller.getCurrencyId(currencyISO, Controller.getInstance().getApplication().getApplicationLocale());
	}
	
	/**
	 * Only 1 maps to "Spread Betting"; 0 and every other id map to "CFD". Both texts are fixed
	 * English, not resources.
	 */
	public static String productTypeFromId(int productTypeId) {
		String productType;
		switch(productTypeId) {
		case 1:
			productType = "Spread Betting";
			break;
		case 0:
		default:
			productType = "CFD";
			break;
		}
		return productType;
	}
	
	/**
	 * Bounds of 6 by 24 dp are set here because a Drawable's bounds are empty until set, and it
	 * would then draw at no size.
	 */
	public static Drawable getErrorDrawable(Context context) {
		Drawable errorDrawable = context.getResources().getDrawable(R.drawable.indicator_input_error);
		errorDrawable.setBounds(new Rect (0, 0, 
				Common.dpToPx(6, context), Common.dpToPx(24, context)));
		return errorDrawable;
	}

	/**
	 * Reads entry 6 of the WhiteLabel styleable from the context's theme; recycle releases the
	 * TypedArray, so it comes after the read and the array is not touched afterwards.
	 */
	public static String getBrandName(Context context) {
		TypedArray brandArray = context.obtainStyledAttributes(R.styleable.WhiteLabel);
		String brand = brandArray.getString(6);
		brandArray.recycle();    
		return brand;
	}
	
	/**
	 * No price forces order mode. Option markets are never forced by status; other markets are
	 * whenever the status summary is not MARKET_STATUS_NORMAL.
	 */
	public static boolean needToOpenTradeInOrderMode(ApiMarketInformationDTO marketInfo, StreamingPriceDTO priceBean) {
		return priceBean == null
				|| !isOptionMarket(marketInfo) && priceBean.getStatusSummary() != Common.MARKET_STATUS_NORMAL;
	}

    /**
     * @param marketInfo Market to check
     * @param priceBean Price for this market
     * @return true - disable trader to manually change ticket between S & O, false - leave ticket as is
     */
    public static boolean needToDisableTradeTicketTypeChange(ApiMarketInformationDTO marketInfo, StreamingPriceDTO priceBean) {
    	// Dereferences priceBean, so unlike needToOpenTradeInOrderMode it needs a non-null price;
    	// requestTradeOrOrderActivity checks that before calling through.
    	return priceBean.getStatusSummary() != Common.MARKET_STATUS_NORMAL ||
    		   Common.isOptionMarket(marketInfo);
	}

	/**
	 * Opens the deal ticket for the market, in order mode when the price status requires it
	 * @param tradeEntryPoint Trade origin
	 */
    public static void requestTradeActivity(Context context, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint, StreamingPriceDTO priceBean) {
		// Both flags come from the same price; a null intent, from a null market or a blocked
		// direction, means nothing starts.
		Intent intent = requestTradeActivity(context, marketInfo, direction, quantityAmount, tradeEntryPoint, needToOpenTradeInOrderMode(marketInfo, priceBean), needToDisableTradeTicketTypeChange(marketInfo, priceBean));

        if (intent == null) return;
        startTradeActivity(context, intent);
	}

    /**
	 * Opens the deal ticket for the market
	 * @param tradeEntryPoint Trade origin
	 * @param orderMode Open the ticket in order mode
	 */
    public static void requestTradeActivity(Context context, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint, boolean orderMode) {
		// Ticket type change stays allowed here.
		Intent intent = requestTradeActivity(context, marketInfo, direction, quantityAmount, tradeEntryPoint, orderMode, false);

        if (intent == null) return;
        startTradeActivity(context, intent);
	}

    /**
     * Plain trade mode with neither flag set.
     */
    public static void requestTradeActivity(Context context, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint) {
		Intent intent = requestTradeActivity(context, marketInfo, direction, quantityAmount, tradeEntryPoint, false, false);

        if (intent == null) return;
		startTradeActivity(context, intent);
	}

    /**
     * The boolean is passed in the order-mode position of requestTradeActivity. The intent also
     * carries the signal and, when SignalsHelper finds an active order for it, that order; the
     * main order id is added only when that order has an OCO order.
     */
    public static void requestTradeActivityFromSignal(Context context, UISignal uiSignal, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint, boolean addRelevantIfDone) {
        Intent intent = requestTradeActivity(context, marketInfo, direction, quantityAmount, tradeEntryPoint, addRelevantIfDone, false);
        if (intent != null) {
			intent.putExtra(Common.EXTRA_FROM_SIGNAL, true);
			intent.putExtra(Common.EXTRA_SIGNAL, uiSignal);
			ApiStopLimitOrderDTO stopLimitOrderDTO = SignalsHelper.INSTANCE.getActiveOrderForSignal(uiSignal);
			if (stopLimitOrderDTO != null) {
				intent.putExtra(Common.EXTRA_ORDER_BEAN, stopLimitOrderDTO);
				if (stopLimitOrderDTO.getOcoOrder() != null) {
					intent.putExtra(Common.EXTRA_MAIN_ORDER_ID, stopLimitOrderDTO.getOrderId());
				}
			}
			startTradeActivity(context, intent);
		}
    }

    /**
     * Timing and the deal-ticket performance metric start before startActivity, so the measured
     * span includes launching the ticket.
     */
    private static void startTradeActivity(Context context, Intent intent) {
        AppAnalyzer.start(AppAnalyzer.KEY_TRADE_LOAD);
		Controller.getInstance().startPerformanceMeasuring(AppMetric.Type.DEAL_TICKET);
        context.startActivity(intent);
    }

	/**
	 * Adds each boolean extra only when true; a null from createTradeIntent passes straight
	 * through.
	 */
	public static Intent requestTradeActivity(Context context, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint, boolean openTradeInOrderMode, boolean disableTradeTicketTypeChange) {
		Intent intent = createTradeIntent(context, marketInfo, direction, quantityAmount, tradeEntryPoint);
		if (intent == null) {
			return null;
		}

		if (openTradeInOrderMode) {
			intent.putExtra(Common.DEAL_TICKET_OPEN_FROM_ORDER_DIALOG, true);
		}
		if(disableTradeTicketTypeChange) {
			intent.putExtra(Common.DEAL_TICKET_DISABLE_TICKET_CHANGE, true);
		}
		return intent;
	}

	/**
	 * The order-mode flag is always written here and is true only for the entry point "Order
	 * Activity", matched ignoring case.
	 */
	public static void requestOrderActivityForCurrentMarket(Context context, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint) {
		Intent intent = createTradeIntent(context, marketInfo, direction, quantityAmount, tradeEntryPoint);
		if (intent == null) {
			return;
		}
		intent.putExtra(Common.DEAL_TICKET_OPEN_FROM_ORDER_DIALOG, "Order Activity".equalsIgnoreCase(tradeEntryPoint));
		startTradeActivity(context, intent);
	}

	/**
	 * Knockout markets open KnockoutDealActivity, others DealTicketActivity. Sell returns null on
	 * limit-up or long-only markets, and buy on limit-down or close-only ones. A null direction
	 * becomes buy, while any text other than buy and sell leaves no direction extra.
	 */
	private static Intent createTradeIntent(Context context, ApiMarketInformationDTO marketInfo, String direction, double quantityAmount, String tradeEntryPoint) {
		if (marketInfo == null) {
			return null;
		}
		Intent intent = null;
		if(marketInfo.isKnockout()) {
			intent = new Intent(context, KnockoutDealActivity.class);
		} else {
			intent = new Intent(context, DealTicketActivity.class);
		}
		if (DIRECTION_SELL.equals(direction)) {
			if (marketInfo.getLimitUp() || marketInfo.getLongPositionOnly()) {
				return null;
			}
		    intent.putExtra(EXTRA_TRADE_DIRECTION, DIRECTION_SELL);
		}
		if (DIRECTION_BUY.equals(direction)) {
			if (marketInfo.getLimitDown() || marketInfo.getCloseOnly()) {
				return null;
			}
		    intent.putExtra(EXTRA_TRADE_DIRECTION, DIRECTION_BUY);
		}
		if (direction == null) {
			intent.putExtra(EXTRA_TRADE_DIRECTION, DIRECTION_BUY);
		}
		intent.putExtra(Common.EXTRA_MARKET_INFO, marketInfo);
		if (!TextUtils.isEmpty(tradeEntryPoint)) {
		    intent.putExtra(EXTRA_TRADE_ORIGIN, tradeEntryPoint);
		}
		// Quantities at or below EPS, including 0, are left out of the intent.
		if (quantityAmount > Common.EPS) {
		    intent.putExtra(EXTRA_QUANTITY_AMOUNT, quantityAmount);
		}
		intent.putExtra(FROM_SCREEN, LocalyticsUtils.getScreenNameForLocalytics(context));
		return intent;
	}

	/**
	 * Request order or trade dialog depends on market tradable status.
	 */
	public static void requestTradeOrOrderActivity(Context context, StreamingPriceDTO streamingPrice, ApiMarketInformationDTO marketInfo, String direction, String tradeEntryPoint) {
		// Both price and market are required; quantity 0 means no preset quantity extra.
		if (streamingPrice == null || marketInfo == null) {
			return;
		}
		requestTradeActivity(context, marketInfo, direction, 0, tradeEntryPoint, streamingPrice);
	}

	/**
	 * The decor view's window token hides the keyboard whichever view has focus; a null activity
	 * does nothing.
	 */
	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	/**
	 * Asks the input method to show the keyboard for this view, with no flags.
	 */
	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}
	
	/**
	 * Insufficient fund red card check
	 * @param bean simulate screen result
	 */
	public static boolean isInsufficientFundRedCardsStatusReason(ApiSimulateTradeOrderResponseDTO bean) {
		// Checks only the top-level orders of a simulation response against
		// INSUFFICIENT_FUND_RED_CARDS_CODES_ARRAY.
		if (bean.getOrders() != null && bean.getOrders().length != 0) { 
            for (int i = 0; i < bean.getOrders().length; i++) {
            	if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getStatusReason())) {
            		return true;
            	}
            }
        }
        return false;
	}
	
	/**
	 * Walks the same legs as orderErrorMessage: order, OCO, OCO if-dones, then the order's own
	 * if-dones; the quote is not checked. Returns at the first listed reason.
	 */
	public static boolean isInsufficientFundRedCardsStatusReason(ApiTradeOrderResponseDTO bean) {
		if (bean.getOrders() != null && bean.getOrders().length != 0) { 
            for (int i = 0; i < bean.getOrders().length; i++) {
            	if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getStatusReason())) {
            		return true;
            	}
            	if (bean.getOrders()[i].getOCO() != null) {
            		if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getOCO().getStatusReason())) {
                		return true;
                	}
                    if (bean.getOrders()[i].getOCO().getIfDone() != null) {
                        for (int j = 0; j < bean.getOrders()[i].getOCO().getIfDone().length; j++) {
                        	if (bean.getOrders()[i].getOCO().getIfDone()[j].getStop() != null) {
                        		if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getOCO().getIfDone()[j].getStop().getStatusReason())) {
                            		return true;
                            	}
                        	}
                        	if (bean.getOrders()[i].getOCO().getIfDone()[j].getLimit() != null) {
                        		if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getOCO().getIfDone()[j].getLimit().getStatusReason())) {
                            		return true;
                            	}
                        	}
                        }
                    }
                }
                if (bean.getOrders()[i].getIfDone() != null) {
                    for (int j = 0; j < bean.getOrders()[i].getIfDone().length; j++) {
                    	if (bean.getOrders()[i].getIfDone()[j].getStop() != null) {
                    		if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getIfDone()[j].getStop().getStatusReason())) {
                        		return true;
                        	}
                    	}
                    	if (bean.getOrders()[i].getIfDone()[j].getLimit() != null) {
                    		if (checkInsufficientRedCardStatusReason(bean.getOrders()[i].getIfDone()[j].getLimit().getStatusReason())) {
                        		return true;
                        	}
                    	}
                    }
                }
            }
        }
        return false;
	}
	
	/**
	 * Null text clears the field; otherwise the cursor is moved to the end. Input filters may have
	 * shortened the text, e.g. a LengthFilter of 8, and setSelection past the new end throws
	 * IndexOutOfBoundsException, which is caught and logged.
	 */
	public static void setText(EditText numberControl, String text) {
		if (numberControl != null) {
			if (text == null){
				numberControl.setText("");
			} else {
				numberControl.setText(text);
				try{
					numberControl.setSelection(text.length());
				}catch(Exception e){
					Log.w(TAG,e.toString());
				}
			}
		}
	}
	
	/**
	 * Linear membership test; the order of the codes does not matter.
	 */
	private static boolean checkInsufficientRedCardStatusReason(int statusReason) {
		for (int statusCode : INSUFFICIENT_FUND_RED_CARDS_CODES_ARRAY) {
			if (statusCode == statusReason) {
				return true;
			}
		}
		return false;
	}

	public static final int[] INSUFFICIENT_FUND_RED_CARDS_CODES_ARRAY = 
		{ 63, 87, 86, 85, 84, 81, 89 };
	
	/**
	 * Add one or multiple orders to existing linked orders collection
	 * @param bulkArray Create array from variable and existing linked orders to create one cumulative array of linked orders
	 * @return Linked orders array with at least one valid order bean
	 */
	public static ApiIfDoneDTO[] addIfDone(ApiIfDoneDTO[] bulkArray, ApiIfDoneDTO... orders) {
		// Merges each order in turn through the single-order addIfDone, so later orders can fill
		// free slots left by earlier ones. A null varargs array returns bulkArray unchanged.
		if (orders == null) {
			return bulkArray;
		}
		for (ApiIfDoneDTO order : orders) {
			bulkArray = addIfDone(bulkArray, order);
		}
		return bulkArray;
	}
	
	/**
	 * Add all valid stops and limits to existing linked orders collection
	 * @param bulkArray Create array from variable and existing linked orders to create one cumulative array of linked orders
	 * @return Linked orders array with at least one valid order bean
	 */
	public static ApiIfDoneDTO[] addIfDone(ApiIfDoneDTO[] bulkArray, ApiIfDoneDTO v) {
		// Null check
		if (v == null) {
			return bulkArray;
		}
		// Do not work with empties
		if (v.getLimit() == null && v.getStop() == null) {
			return bulkArray;
		}
		// A null or leg-less v has already returned bulkArray as is; a null bulkArray with a real
		// v starts a one-element array.
		if (bulkArray == null) {
			return new ApiIfDoneDTO[]{v};
		}
		int length = bulkArray.length;
		// A v with only one leg first tries to fill the matching empty leg of an existing element,
		// scanning in order; a v with both legs, or with no free slot, is appended as a new
		// element. Example: [{S1, -}] plus {-, L1} fills the limit to give [{S1, L1}]; adding {S2,
		// -} then appends: [{S1, L1}, {S2, -}].
		if (v.getLimit() == null || v.getStop() == null) {
			// Adding limit or stop to existing ifdone collection which collection has already single limit or single stop
			ApiIfDoneDTO[] rv = new ApiIfDoneDTO[length];
			// The copy is a new array holding the same element objects, so setStop and setLimit
			// below also change the caller's elements. A null element throws NullPointerException.
			System.arraycopy(bulkArray, 0, rv, 0, length);
			ApiIfDoneDTO n;
			for (int i = 0; i < length; i++) {
				n = rv[i];
				if (n.getStop() == null && v.getStop() != null) {// If empty stop and have stop to add
					n.setStop(v.getStop());
					return rv;
				} else if (n.getLimit() == null && v.getLimit() != null) {// If empty limit and have limit to add
					n.setLimit(v.getLimit());
					return rv;
				}
			}
		}
		// No free slot: append as a new linked order
		ApiIfDoneDTO[] rv = new ApiIfDoneDTO[length + 1];
		System.arraycopy(bulkArray, 0, rv, 0, length);
		rv[length] = v;
		return rv;
	}

    /**
     * A negative index returns the array unchanged; a null or leg-less v removes the element at
     * index. A null array becomes a one-element array, and an index at or past the end goes
     * through addIfDone, which may fill a free slot instead of appending. Otherwise the element at
     * index is replaced in the caller's own array, which is returned.
     */
    public static ApiIfDoneDTO[] modifyIfDone(ApiIfDoneDTO[] bulkArray, ApiIfDoneDTO v, int index) {
        // Bounds check
        if (index < 0) {
            return bulkArray;
        }
        // If directly adding one ifdone to another: linked orders collection preferred object
        if (v == null || v.getLimit() == null && v.getStop() == null) {
            return removeIfDone(bulkArray, index);
        } else if (bulkArray != null) {
            int length = bulkArray.length;
            if (index >= length) {
                return Common.addIfDone(bulkArray, v);
            }
            bulkArray[index] = v;
        } else {
            return new ApiIfDoneDTO[]{v};
        }

        return bulkArray;
    }

    /** <p>Deletes linked order from collection</p>
     * @param bulkArray - Array of orders previously received from server
     * @param index - Index of order to delete
     * @return New linked orders array*/
    public static ApiIfDoneDTO[] removeIfDone(ApiIfDoneDTO[] bulkArray, int index) {
		// Null and bounds check
		if (bulkArray == null || index < 0 || index >= bulkArray.length) {
			// An out-of-range index or null array returns the same array; otherwise a new one, one
			// shorter: [a, b, c] with index 1 gives [a, c].
			return bulkArray;
		}
		ApiIfDoneDTO[] rv = new ApiIfDoneDTO[bulkArray.length - 1];
		// Collecting new array
		int i = 0;
		for (; i < bulkArray.length && i < index; i++) {
			rv[i] = bulkArray[i];
		}
		// Skips the removed slot; the next loop shifts later elements down by one.
		i++;
		for (; i < bulkArray.length; i++) {
			rv[i - 1] = bulkArray[i];
		}
		return rv;
	}

	/**
	 * Resolves the theme attribute with references followed and returns the resource id; the
	 * boolean result of resolveAttribute is not checked.
	 */
	public static int obtainTypedResource(Context context, int attr) {
		TypedValue typed_value = new TypedValue();
		context.getTheme().resolveAttribute (attr, typed_value, true);
		return typed_value.resourceId;
	}

	/**
	 * Returns TypedValue.data after resolving: for a color attribute that is the ARGB value, while
	 * dimension values stay packed and need TypedValue's conversion helpers.
	 */
	public static int getAttributeValue(Context context, int attr) {
		TypedValue typed_value = new TypedValue();
		context.getTheme().resolveAttribute (attr, typed_value, true);
		return typed_value.data;
	}

	/**
	 * Reads the tag stored as a Serializable extra and swaps it for the equal tag in
	 * CommonController.tags, so callers get the instance from the current tag tree. The unchecked
	 * cast means a wrong T fails only where the result is used.
	 */
	public static <T extends ApiMarketTagDTO> T ensureTag(Intent intent, String intentKey) {
		return findTag((ApiMarketTagDTO) intent.getSerializableExtra(intentKey), CommonController.tags);
	}

	/**
	 * Searches the tag tree for a tag equal to the given one; a tag with {@link #NO_TAG_ID} is returned as is.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ApiMarketTagDTO> T findTag(ApiMarketTagDTO tag, ApiMarketTagDTO... tags) {
		// Depth-first search: each candidate is tested with equals, then a primary tag's children
		// are searched before the next sibling. A null tag or tag array gives null, and a null
		// candidate throws NullPointerException.
		if (tag == null || tags == null) {
			return null;
		}
		if (tag.getMarketTagId() == NO_TAG_ID) {
			return (T) tag;
		}
		for (ApiMarketTagDTO candidate : tags) {
			if (candidate.equals(tag)) {
				return (T) candidate;
			}
			if (candidate instanceof ApiPrimaryMarketTagDTO) {
				ApiMarketTagDTO child = findTag(tag, ((ApiPrimaryMarketTagDTO) candidate).getChildren());
				if (child != null) {
					return (T) child;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the text array at entry 15 of WhiteLabel through the theme; getTextArray gives null
	 * when the theme does not define it.
	 */
	public static CharSequence[] getIgnoredWatchlists(Context context) {
		TypedArray brandArray = context.getTheme().obtainStyledAttributes(R.styleable.WhiteLabel);
		CharSequence[] ignoredWatchlist = brandArray.getTextArray(15);
		brandArray.recycle();
		return ignoredWatchlist;
	}

	/**
	 * Based on the application's chosen locale, not the device's.
	 */
	public static boolean isRightToLeftLayout() {
		return TextUtilsCompat
				.getLayoutDirectionFromLocale(Controller.getInstance().getApplication().getApplicationLocale()) == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * True when the application's theme id equals the R.style field named by brand; an unknown
	 * name or any other failure gives false without logging.
	 */
	public static boolean isTargetBrand(String brand) {
		boolean isBrand = false;
		try {
			Field field = R.style.class.getField(brand);
			isBrand = Controller.getInstance().getApplication().getThemeId() == field.getInt(null);
		} catch (Exception e) {}
		return isBrand;
	}

    /**
     * Pairs stops and limits by index into if-done entries, padding the shorter list with null:
     * stops [S1, S2] and limits [L1] give [{S1, L1}, {S2, null}]. Both null or empty give null,
     * not an empty array.
     */
    public static ApiIfDoneDTO[] createIfDone(List<ApiStopLimitOrderDTO> stops, List<ApiStopLimitOrderDTO> limits) {
        final int size = Math.max(stops != null ? stops.size() : 0, limits != null ? limits.size() : 0);
        if (size > 0) {
            ApiIfDoneDTO[] result = new ApiIfDoneDTO[size];
            for (int i = 0; i < size; i++) {
                ApiIfDoneDTO dto = new ApiIfDoneDTO();
                dto.setStop(stops != null && stops.size() > i ? stops.get(i) : null);
                dto.setLimit(limits != null && limits.size() > i ? limits.get(i) : null);
                result[i] = dto;
            }
            return result;
        }
        return null;
    }

    /**
     * Only a price above zero builds a GTC order with the given price, quantity and direction;
     * zero, negative or null price gives null. quantity must be non-null when the price is
     * positive.
     */
    public static ApiStopLimitOrderDTO newStopOrLimit(BigDecimal price, BigDecimal quantity, String direction) {
		if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
			ApiStopLimitOrderDTO res = new ApiStopLimitOrderDTO();
			res.setApplicability(GTC_STR);
			res.setTriggerPrice(price.doubleValue());
			res.setDirection(direction);
			res.setQuantity(quantity.doubleValue());
			return res;
		}
    	return null;
    }

	/**
	 * Classifies by the country of the application's default locale, compared ignoring case: US,
	 * CA, JP, a Chinese-speaking group, a European group, or ANY for the rest, including an empty
	 * country.
	 */
	public static int getForexRegion() {
		Locale locale = Controller.getInstance().getApplication().getDefaultLocale();
		if ("US".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_US;
		} else if ("CA".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_CA;
		} else if ("JP".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_JP;
		} else if ("CN".equalsIgnoreCase(locale.getCountry()) || "HK".equalsIgnoreCase(locale.getCountry())
				|| "MO".equalsIgnoreCase(locale.getCountry()) || "TW".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_ZH;
		} else if ("AX".equalsIgnoreCase(locale.getCountry()) || "AL".equalsIgnoreCase(locale.getCountry())
				|| "AD".equalsIgnoreCase(locale.getCountry()) || "AM".equalsIgnoreCase(locale.getCountry())
				|| "AT".equalsIgnoreCase(locale.getCountry()) || "BY".equalsIgnoreCase(locale.getCountry())
				|| "BE".equalsIgnoreCase(locale.getCountry()) || "BA".equalsIgnoreCase(locale.getCountry())
				|| "BG".equalsIgnoreCase(locale.getCountry()) || "HR".equalsIgnoreCase(locale.getCountry())
				|| "CY".equalsIgnoreCase(locale.getCountry()) || "CZ".equalsIgnoreCase(locale.getCountry())
				|| "DK".equalsIgnoreCase(locale.getCountry()) || "EE".equalsIgnoreCase(locale.getCountry())
				|| "FO".equalsIgnoreCase(locale.getCountry()) || "FI".equalsIgnoreCase(locale.getCountry())
				|| "FR".equalsIgnoreCase(locale.getCountry()) || "GE".equalsIgnoreCase(locale.getCountry())
				|| "DE".equalsIgnoreCase(locale.getCountry()) || "GI".equalsIgnoreCase(locale.getCountry())
				|| "GR".equalsIgnoreCase(locale.getCountry()) || "GL".equalsIgnoreCase(locale.getCountry())
				|| "GG".equalsIgnoreCase(locale.getCountry()) || "HU".equalsIgnoreCase(locale.getCountry())
				|| "IS".equalsIgnoreCase(locale.getCountry()) || "IE".equalsIgnoreCase(locale.getCountry())
				|| "IM".equalsIgnoreCase(locale.getCountry()) || "IT".equalsIgnoreCase(locale.getCountry())
				|| "JE".equalsIgnoreCase(locale.getCountry()) || "XK".equalsIgnoreCase(locale.getCountry())
				|| "LV".equalsIgnoreCase(locale.getCountry()) || "LI".equalsIgnoreCase(locale.getCountry())
				|| "LT".equalsIgnoreCase(locale.getCountry()) || "LU".equalsIgnoreCase(locale.getCountry())
				|| "MK".equalsIgnoreCase(locale.getCountry()) || "MT".equalsIgnoreCase(locale.getCountry())
				|| "MD".equalsIgnoreCase(locale.getCountry()) || "MC".equalsIgnoreCase(locale.getCountry())
				|| "NL".equalsIgnoreCase(locale.getCountry()) || "NO".equalsIgnoreCase(locale.getCountry())
				|| "PL".equalsIgnoreCase(locale.getCountry()) || "PT".equalsIgnoreCase(locale.getCountry())
				|| "RO".equalsIgnoreCase(locale.getCountry()) || "RU".equalsIgnoreCase(locale.getCountry())
				|| "SM".equalsIgnoreCase(locale.getCountry()) || "RS".equalsIgnoreCase(locale.getCountry())
				|| "SK".equalsIgnoreCase(locale.getCountry()) || "SI".equalsIgnoreCase(locale.getCountry())
				|| "ES".equalsIgnoreCase(locale.getCountry()) || "SJ".equalsIgnoreCase(locale.getCountry())
				|| "SE".equalsIgnoreCase(locale.getCountry()) || "CH".equalsIgnoreCase(locale.getCountry())
				|| "TR".equalsIgnoreCase(locale.getCountry()) || "UA".equalsIgnoreCase(locale.getCountry())
				|| "BG".equalsIgnoreCase(locale.getCountry()) || "GB".equalsIgnoreCase(locale.getCountry())
				|| "VA".equalsIgnoreCase(locale.getCountry())) {
			return FOREX_REGION_EU;
		} else {
			return FOREX_REGION_ANY;
		}
	}

	/**
	 * Same approach for AU, SG and a listed group of countries, which is split by whether the
	 * language code starts with "ar"; everything else is ANY.
	 */
	public static int getCityIndexRegion() {
		Locale locale = Controller.getInstance().getApplication().getDefaultLocale();
		if ("AU".equalsIgnoreCase(locale.getCountry())) {
			return CITYINDEX_REGION_AU;
		} else if ("SG".equalsIgnoreCase(locale.getCountry())) {
			return CITYINDEX_REGION_SG;
		} else if ("AE".equalsIgnoreCase(locale.getCountry())
				|| "MA".equalsIgnoreCase(locale.getCountry()) || "TN".equalsIgnoreCase(locale.getCountry())
				|| "DZ".equalsIgnoreCase(locale.getCountry()) || "EG".equalsIgnoreCase(locale.getCountry())
				|| "PS".equalsIgnoreCase(locale.getCountry()) || "JO".equalsIgnoreCase(locale.getCountry())
				|| "SA".equalsIgnoreCase(locale.getCountry()) || "OM".equalsIgnoreCase(locale.getCountry())
				|| "BH".equalsIgnoreCase(locale.getCountry()) || "QA".equalsIgnoreCase(locale.getCountry())
				|| "KW".equalsIgnoreCase(locale.getCountry())) {
			return !TextUtils.isEmpty(locale.getLanguage()) && locale.getLanguage().startsWith("ar") ? CITYINDEX_REGION_AE_AR : CITYINDEX_REGION_AE_NON_AR;
		} else {
			return CITYINDEX_REGION_ANY;
		}
	}

	/**
	 * Parses a JSON file from the app's assets with CommonController's Gson. A Class argument
	 * selects Gson's Class overload and any other Type the generic one; Class is tested first
	 * because every Class is also a Type. Other arguments, a missing file or a parse error return
	 * null with the stack trace printed, and the reader is closed in every case.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T obtainValuesFromResources(Context context, String resourceName, Object clazzOrType) {
		InputStreamReader reader = null;
		try {
			Gson gson = CommonController.createGson();
			reader = new InputStreamReader(context.getAssets().open(resourceName));
			if(clazzOrType instanceof Class<?>) {
				return (T) gson.fromJson(reader, (Class) clazzOrType);
			} else if(clazzOrType instanceof Type) {
				return gson.fromJson(reader, (Type) clazzOrType);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Chooses a style name from the WhiteLabel attributes: entry 20 or 1 for the alternate scheme,
	 * 21 or 11 otherwise, by isJapanClientUsingForex, which returns false as written, so 1 and 11
	 * are the ones read. The name is resolved to an id by reflection on R.style; -1 means no name
	 * or no such style.
	 */
	public static int getCurrentColourSchemeId(Context context) {
		String colourScheme = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(Common.PREFERENCE_COLOUR_SCHEME_KEY, "");

		TypedArray brandArray = context.obtainStyledAttributes(R.styleable.WhiteLabel);
		String currentThemeName;
		if (Common.COLOUR_SCHEME_ALTERNATE.equalsIgnoreCase(colourScheme)) {
			if(isJapanClientUsingForex()) {
				currentThemeName = brandArray.getString(20);
			} else {
				currentThemeName = brandArray.getString(1);
			}
		} else {
			if(isJapanClientUsingForex()) {
				currentThemeName = brandArray.getString(21);
			} else {
				currentThemeName = brandArray.getString(11);
			}
		}
		brandArray.recycle();
		int currentColorThemeId = -1;
		if(!TextUtils.isEmpty(currentThemeName)) {
			try {
				Field field = R.style.class.getField(currentThemeName);
				currentColorThemeId = field.getInt(null);
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}

		return currentColorThemeId;
	}

	/**
	 * Both helper checks return false as written, so the result is false for every market.
	 */
	public static boolean isQuantityLotLabelEnable(ApiMarketInformationDTO marketInfo) {
		return marketInfo != null && MARKET_UNDERLYING_TYPE_ID_FX == marketInfo.getMarketUnderlyingTypeId() && (isJapanClientUsingForex() || isClientWithShowKOUsingCityIndex());
	}

	public static boolean isJapanClientUsingForex() {
		return false;
	}

	public static boolean isClientWithShowKOUsingCityIndex() {
		return false;
	}

	/**
	 * A scheme id of -1 counts as not dark. Otherwise the style's resource entry name is checked
	 * against one name prefix and one exact name, the latter ignoring case.
	 */
	public static boolean isDarkTheme(Context context) {
		int currentColourThemeID = Common.getCurrentColourSchemeId(context);
		if(currentColourThemeID == -1) {
			return false;
		} else {
			String themeName = context.getResources().getResourceEntryName(currentColourThemeID);
			return themeName.startsWith("theme_forexcom_alt") || themeName.equalsIgnoreCase("yellow_on_black");
		}
	}

	/**
	 * Order matters: watchlists are compared pairwise by index on description, id and display
	 * order, then on their items. Two null lists count as equal.
	 */
	public static boolean isWatchlistEquals(List<ApiClientAccountWatchlistDTO> wl1, List<ApiClientAccountWatchlistDTO> wl2) {
		if (wl1 == null && wl2 == null) {
			return true;
		} else if (wl1 == null || wl2 == null || wl1.size() != wl2.size()) {
			return false;
		}
		for (int i = 0; i < wl1.size(); i++) {
			ApiClientAccountWatchlistDTO a1 = wl1.get(i);
			ApiClientAccountWatchlistDTO a2 = wl2.get(i);
			if (!(isStringEquals(a1.getWatchlistDescription(), a2.getWatchlistDescription()) &&
					isStringEquals(a1.getWatchlistId(), a2.getWatchlistId()) &&
					a1.getDisplayOrder() == a2.getDisplayOrder())) {
				return false;
			}
			if (!isWLItemsEquals(a1.getItems(), a2.getItems())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Item arrays must match in length and pairwise by index.
	 */
	private static boolean isWLItemsEquals(ApiClientAccountWatchlistItemDTO[] w1, ApiClientAccountWatchlistItemDTO[] w2) {
		if (w1 == null && w2 == null) {
			return true;
		} else if (w1 == null || w2 == null || w1.length != w2.length) {
			return false;
		}
		for (int i = 0; i < w1.length; i++) {
			if (!isWLItemEquals(w1[i], w2[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Items are equal on display order, market id and watchlist id only; other fields are ignored.
	 */
	private static boolean isWLItemEquals(ApiClientAccountWatchlistItemDTO w1, ApiClientAccountWatchlistItemDTO w2) {
		if (w1 == null && w2 == null) {
			return true;
		} else if (w1 == null || w2 == null) {
			return false;
		}
		return w1.getDisplayOrder() == w2.getDisplayOrder()
				&& w1.getMarketId() == w2.getMarketId()
				&& isStringEquals(w1.getWatchlistId(), w2.getWatchlistId());
	}

	/**
	 * String equality that accepts nulls: two nulls are equal, one null against text is not.
	 */
	public static boolean isStringEquals(String s1, String s2) {
		if (s1 == null && s2 == null) {
			return true;
		} else if (s1 == null || s2 == null) {
			return false;
		}
		return s1.equals(s2);
	}

	/**
	 * Defaults to false when never stored.
	 */
	public static boolean isAutoResumeMode(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Common.PREFERENCE_AUTO_RESUME_LOGIN_KEY, false);
	}

	/**
	 * Null or empty input gives an empty string; otherwise Html.fromHtml drops tags and decodes
	 * entities, so "a &amp; b" becomes "a & b".
	 */
	public static String unescapeHtml(String s) {
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		return Html.fromHtml(s).toString();
	}

	/**
	 * Uses the smallest screen width, so rotating the device does not change the answer; 600 dp
	 * and above counts as tablet.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Java's array bounds checks apply; equal indexes leave the array unchanged.
	 */
	public static <T> void swap(T[] array, int index1, int index2) {
		T temp = array[index1];
		array[index1] = array[index2];
		array[index2] = temp;
	}


	/**
     * Create a new array with one more element in it.
     *
     * @param array integer array to copy
     * @param value value to append
     * @return new array with just added element
     */
    public static int[] add(int[] array, int value) {
        // Copies the whole array on each call; the input array is left as it was.
        int [] newArray = new int[array.length+1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        newArray[newArray.length-1] = value;
        return newArray;
    }
    
    /**
     * Check if some value is contains in the integer array
     * @param array target array of integer ids
     * @param value value to search
     * @return true iff array contains such value
     */
    public static boolean contains(int[] array, int value) {
    	return indexOf(array, value) != -1;
    }
    
    /**
     * Merges values from "from" array to "to" array.
     */
    public static int[] appendUnique(int[] to, int[] from) {
    	// Null on one side returns the other array itself, not a copy, and an empty to returns
    	// from as is, duplicates included. Otherwise each from value is appended only if absent
    	// from the growing result: to [2] and from [1, 1] gives [2, 1], while to [] and from [1,
    	// 1] gives [1, 1].
    	if(to == null || from == null) {
    		return to != null ? to : from;
    	}
    	if(to.length == 0) {
    		return from;
    	}
		for (int value : from) {
			if (!contains(to, value)) {
				to = add(to, value);
			}
		}
		return to;
    }

    /**
    * takes id from specified array if it exists in it
    * @param array - int array to parse
    * @param value - integer id to search
    * @return modified Array without found value
    */
    public static int[] remove(int[] array, int value) {
        // Removes only the first occurrence: [3, 5, 3] without 3 gives [5, 3]. A value not found
        // returns the same array object.
        int index = indexOf(array, value);
        if(index != -1) {
            int [] newArr = new int[array.length-1];
            System.arraycopy(array, 0, newArr, 0, index);
            System.arraycopy(array, index+1, newArr, index, array.length - index - 1);
            return newArr;
        }
        return array;
    }
    
    /**
     * Retrieve index of specified value from array or -1 if not found
     * @param array array to search
     * @param value value to search
     * @return index of value or -1 if value has not been found
     */
    public static int indexOf(int[] array, int value) {
        // A null array throws NullPointerException.
        int l = array.length;
        for( int i=0; i<l; i++ ) {
            if( array[i] == value ) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Retrieve index of specified value from array or -1 if not found
     * @param array array to search
     * @param value value to search
     * @return index of value or -1 if value has not been found
     */
    public static int indexOf(Object[] array, Object value) {
        // Null slots are skipped and each element's equals is called with value, so searching for
        // null returns -1.
        int l = array.length;
        for( int i=0; i<l; i++ ) {
            if( array[i] != null && array[i].equals(value) ) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Search in string array specified value
     * @param array strings array
     * @param value value to search
     * @param def - return value if array is null or empty
     * @return if array contains value
     */
    public static boolean contains(Object[] array, Object value, boolean def) {
    	// def answers for null or empty arrays; a null element throws NullPointerException.
    	if( array == null || array.length == 0 ){
    		return def;
    	}
    	for(Object s:array) {
    		if(s.equals(value)){
    			return true;
    		}
    	}
    	return false;
    } 
    
    /**
     * Search in CharSequence array specified value
     * @param array char sequence array
     * @param value value to search
     * @param ignoreCase is case ignoring enabled
     * @return if array contains value
     */
    public static boolean containsInStrings(CharSequence[] array, CharSequence value, boolean ignoreCase){
       // Empty entries are skipped. With ignoreCase both sides go through toString, so value must
       // not be null; without it CharSequence.equals is used, and a String entry never equals a
       // non-String value with the same characters.
       if( array == null || array.length == 0 ){
           return false; 
       }
       for(CharSequence s:array){
    	   if(TextUtils.isEmpty(s)) {
    		   continue;
    	   }
           if(ignoreCase && s.toString().equalsIgnoreCase(value.toString())){
               return true;
           }
           if(!ignoreCase && s.equals(value)){
               return true;
           }
       }
       return false;
    }

	/**
	 * True when the installed app was built debuggable, read from its application flags.
	 */
	public static boolean isDebug(Context context){
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    
    /**
     * Reads the stream to its end and decodes the bytes with the platform default charset. The
     * stream is closed only after a full read; any failure prints the stack trace and returns
     * null, leaving the stream open.
     */
    public static String sts(InputStream is){
    	try{
	    	ByteArrayOutputStream sb = new ByteArrayOutputStream();
	    	byte[] buffer = new byte[1024];
	    	int read;
	    	while((read = is.read(buffer))!=-1){
	    		sb.write(buffer, 0, read);
	    	}
	    	is.close();
	    	return sb.toString();
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    }

	/**
	 * Builds a red-card response with status reason STATUS_NETWORK_ERROR (-2), which
	 * orderErrorMessage returns straight as its text and which isTradeSuccessful rejects because
	 * the reason is not 1.
	 */
	public static ApiTradeOrderResponseDTO generateNetworkErrorResponse(int orderId) {
		ApiTradeOrderResponseDTO response = new ApiTradeOrderResponseDTO();
		response.setOrderId(orderId);
		response.setStatus(Common.STATUS_RED_CARD);
		response.setStatusReason(Common.STATUS_NETWORK_ERROR);
		response.setErrorMessage(Controller.getInstance().getApplication().getString(R.string.reason_status_connection_lost));
		return response;
	}

	/**
	 * Uses powers of 1024 picked by logarithm: 1536 gives group 1 and "1.5 kB", 1023 gives "1,023
	 * B" in a locale with comma grouping. Zero and negative sizes give "0". Sizes of 1024 to the
	 * fifth power or more would index past the five unit names and throw.
	 */
	public static String formatSize(long size){
		if(size <= 0){
			return "0";
		}
		final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
		int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

    /**
     * Exact file copying
     * @throws IOException 
     * */
    public static void copy(File f1, File f2) throws IOException {
        // Copies in 1024-byte chunks. The nested finally blocks close the output and then the
        // input even when writing fails, and if opening the output fails the input is still
        // closed.
        InputStream in = new FileInputStream(f1);
        try {
            OutputStream out = new FileOutputStream(f2);
            try {
                byte bytes[] = new byte[1024];
                int len;
                while ((len = in.read(bytes)) > 0){
                    out.write(bytes, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

	/**
	 * Reason codes that, with a yellow-card status on the first order, make isDmaTradeSuccessful
	 * report success.
	 */
	public static final int[] STATUS_REASON_DMA = { 177, 178, 179, 180 };

	private static boolean checkDmaStatusReason(int statusReason) {
		for (int statusCode : STATUS_REASON_DMA) {
			if (statusCode == statusReason) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects positions whose direction equals the given one, case-sensitively, as copies with
	 * P/L set explicitly, into a new amalgamated DTO. It iterates a copy of the list, so the
	 * source list is not modified here; no match returns null. Unparseable decimal places become
	 * -1, and the order id is BUY_AMALGAMATED_ORDER_ID for BUY and SELL_AMALGAMATED_ORDER_ID for
	 * any other direction.
	 */
	public static OpenPositionsAdapterAmalgamatedDTO getAmalgamatedBuySellPositions(OpenPositionsAdapterAmalgamatedDTO positions, String direction, String priceDecimalPlaces) {
        OpenPositionsAdapterAmalgamatedDTO orderBean = null;
        Iterator<OpenPositionsAdapterDTO> iter = new ArrayList<OpenPositionsAdapterDTO>(positions.getPositionsList()).iterator();
        while (iter.hasNext()) {
            OpenPositionsAdapterDTO positionBean = iter.next();
            if (positionBean.getDirection().equals(direction)) {
                OpenPositionsAdapterDTO tempPositionBean = new OpenPositionsAdapterDTO(positionBean);
                tempPositionBean.setProfitAndLoss(positionBean.getProfitAndLoss());
                if (orderBean == null) {
                    orderBean = new OpenPositionsAdapterAmalgamatedDTO(tempPositionBean);
                } else {
                    orderBean.addPosition(tempPositionBean);
                }
            }
        }
        if (orderBean != null) {
            int _priceDecimalPlaces = -1;
        	try{
        		_priceDecimalPlaces = Integer.valueOf(priceDecimalPlaces);
        	}catch (NumberFormatException e){
        	}
        	orderBean.setOteConvertedCurrencyISOCode(positions.getOteConvertedCurrencyISOCode());
            orderBean.setPriceDecimalPlaces(_priceDecimalPlaces);
            orderBean.setMarketStatusSummary(positions.getMarketStatusSummary());
            orderBean.setOrderId(direction.equals(Common.BUY) ? Common.BUY_AMALGAMATED_ORDER_ID : Common.SELL_AMALGAMATED_ORDER_ID);
        }
        return orderBean;
    }
	
	/**
	 * Returns the change in parentheses after a space, or an empty string when data is missing.
	 * Option markets show absolute implied volatility as a one-decimal percent. Non-option FX
	 * divides the change by betPer, by 100 for knockout JPY markets and by the trailing-stop
	 * factor on spot FX, then rounds to price decimals; other markets round the raw change. A null
	 * market takes the last branch with zero decimals.
	 */
	public static String calculateChange(StreamingPriceDTO priceBean, ApiMarketInformationDTO market) {
		int priceDecimalPlaces = 0;
		if (market != null)
			priceDecimalPlaces = Integer.valueOf(market.getPriceDecimalPlaces());
		String formattedPrice;
		if (isFXMarket(market) || isOptionMarket(market)) {
			if (isFXMarket(market) && isOptionMarket(market)) {
				if (priceBean.getImpliedVolatility() != null && priceBean.getDelta() != null) {
					double realVolatility = priceBean.getDelta() >= 0 ? priceBean.getImpliedVolatility() : -priceBean.getImpliedVolatility();
					formattedPrice = Common.formatPercents(Math.abs(realVolatility), 1, 1);
				} else {
					return "";
				}
			} else if (isFXMarket(market) && !isOptionMarket(market)){
				double spreadBetting = 1;
				if(market.getBetPer() != null) {
					spreadBetting = market.getBetPer();
				}
				// Example: change 0.0012, betPer 1, not knockout, not spot, five decimals gives
				// "0.00120" and so " (0.00120)".
				double change = priceBean.getChange() / spreadBetting
						/ (market.isKnockout() && KnockoutUtil.INSTANCE.isJPY(market) ? 100 : 1)
						/ (isSpotFxMarket(market) ? market.getTrailingStopConversionFactor() : 1.0);
				formattedPrice = Common.roundPrice(change, priceDecimalPlaces);
			}else if (!isFXMarket(market) && isOptionMarket(market)) {
				if (priceBean.getImpliedVolatility() != null && priceBean.getDelta() != null) {
					double realVolatility = priceBean.getDelta() >= 0 ? priceBean.getImpliedVolatility() : -priceBean.getImpliedVolatility();
					formattedPrice = Common.formatPercents(Math.abs(realVolatility), 1, 1);
				} else {
					return "";
				}
			} else {
				return "";
			}
		} else {
			formattedPrice = Common.roundPrice(priceBean.getChange(), priceDecimalPlaces);
		}
		return " (" + formattedPrice + ")";
		
	}
	
	/**
	 * Option markets show delta rounded to price decimals, or an empty string without a delta;
	 * other markets show change as a percent of the earlier price, price minus change.
	 */
	public static String calculatePercents(StreamingPriceDTO priceBean, ApiMarketInformationDTO market) {
		int priceDecimalPlaces = 0;
		if (market != null)
			priceDecimalPlaces = Integer.valueOf(market.getPriceDecimalPlaces());
		String formattedPrice;
		if (isFXMarket(market) || isOptionMarket(market)) {
			if (isFXMarket(market) && isOptionMarket(market)) {
				formattedPrice = priceBean.getDelta() != null ? Common.roundPrice(priceBean.getDelta(), priceDecimalPlaces) : "";
			} else if (isFXMarket(market) && !isOptionMarket(market)){
				// Example: change 2 and price 98 give 2 / 96 * 100 = "2.08%".
				double percents = priceBean.getChange() / (priceBean.getPrice() - priceBean.getChange()) * 100;
				formattedPrice = Common.formatPercents(percents, 2, 2);
			}else if (!isFXMarket(market) && isOptionMarket(market)) {
				formattedPrice = priceBean.getDelta() != null ? Common.roundPrice(priceBean.getDelta(), priceDecimalPlaces) : "";
			} else {
				formattedPrice = "";
			}
		} else {
			// If price equals change the divisor is zero and the double result is infinite, which
			// DecimalFormat prints as its infinity symbol followed by "%".
			double percents = priceBean.getChange() / (priceBean.getPrice() - priceBean.getChange()) * 100;
			formattedPrice = Common.formatPercents(percents, 2, 2);
		}
		return formattedPrice;
		
	}

	/**
	 * Clamps decimal places to the supported range
	 */
	private static int checkDecimalPlaces(int priceDecimalPlaces) {
		// Example: -1 becomes 0 and 10 becomes 8.
		if (priceDecimalPlaces < MIN_DECIMAL_PLACES) {
			priceDecimalPlaces = MIN_DECIMAL_PLACES;
		} else if (priceDecimalPlaces > MAX_FRACTIONAL_DIGITS) {
			priceDecimalPlaces = MAX_FRACTIONAL_DIGITS;
		}
		return priceDecimalPlaces;
	}

	/**
	 * Compares without subtracting, so extreme values cannot overflow: compare(Long.MIN_VALUE, 1)
	 * is -1, while the difference would wrap to a positive number.
	 */
	public static int compare(long value1, long value2) {
		return value1 > value2 ? 1 : value1 < value2 ? -1 : 0;
	}
    
    /**
     * Source-only IntDef: lint checks that values annotated with it are one of the listed region
     * constants, and nothing of it remains at run time.
     */
    @IntDef({Common.CITYINDEX_REGION_AE_AR, Common.CITYINDEX_REGION_AE_NON_AR,
    	Common.CITYINDEX_REGION_AU, Common.CITYINDEX_REGION_SG, Common.CITYINDEX_REGION_ANY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CityIndexRegion {}
    /**
     * Values returned by getCityIndexRegion.
     */
    public static final int CITYINDEX_REGION_ANY = 0;
    public static final int CITYINDEX_REGION_AU = 1;
    public static final int CITYINDEX_REGION_SG = 2;
    public static final int CITYINDEX_REGION_AE_AR = 3;
    public static final int CITYINDEX_REGION_AE_NON_AR = 4;
    
    /**
     * Same source-only check for the values getForexRegion returns.
     */
    @IntDef({Common.FOREX_REGION_ANY, Common.FOREX_REGION_US, Common.FOREX_REGION_JP, Common.FOREX_REGION_ZH, Common.FOREX_REGION_CA, Common.FOREX_REGION_EU})
    @Retention(RetentionPolicy.SOURCE)
	public @interface ForexRegion {}
    /**
     * Values returned by getForexRegion.
     */
    public static final int FOREX_REGION_ANY = 0;
    public static final int FOREX_REGION_US = 1;
	public static final int FOREX_REGION_JP = 2;
	public static final int FOREX_REGION_ZH = 3;
	public static final int FOREX_REGION_CA = 4;
	public static final int FOREX_REGION_EU = 5;
}
