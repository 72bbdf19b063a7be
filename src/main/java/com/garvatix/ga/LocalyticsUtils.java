/*
 * Wraps the Localytics analytics SDK in static helpers, so the rest of the app records user
 * actions and profile values with a fixed set of event names, attribute keys and attribute values.
 * Each tag method builds a string-to-string attribute map from its arguments and hands it to
 * Localytics.tagEvent under one event name. Booleans are turned into "yes"/"no" or "on"/"off"
 * along the way, and some methods use a flag to choose between a plain and a DMA event name. The
 * set methods write customer profile attributes instead, and the order, trade and position-closed
 * tags stamp a last-order or last-trade date on the profile before tagging. A separate lookup maps
 * the running Activity class, plus the Controller's current screen, to a screen-name string.
 */
package com.garvatix.ga;

import android.content.Context;

import androidx.annotation.StringDef;

import com.garvatix.ciapi.core.dto.AccountInformationResponseDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.MarketEventDto;
import com.garvatix.ifx.controller.Controller;
import com.localytics.androidx.Localytics;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so callers reach the helpers through the class name and never need an
 * instance.
 */
@SuppressWarnings({ "unused", "nls" })
public class LocalyticsUtils {

	// Source-retention string set that only lint checks, on parameters such as
	// tagContactUsEvent's; at runtime any String passes through unchanged.
	@Retention(RetentionPolicy.SOURCE)
	@StringDef ( { CONTACT_TYPE_FEEDBACK, CONTACT_TYPE_CHAT, CONTACT_TYPE_PHONE })
	private @interface ContactType {

	}

	// Lint-only set of the twelve screen names accepted by tagPageViewedEvent and
	// tagPageViewedSourceEvent. Other SCREEN_ constants, such as SCREEN_SETTINGS, are not in it,
	// so passing one draws a lint warning but the call still runs.
	@Retention(RetentionPolicy.SOURCE)
	@StringDef ( { SCREEN_ALERTS, SCREEN_DASHBOARD, SCREEN_DETAIL_VIEW, SCREEN_HISTORY, SCREEN_MARKET_BROWSE, SCREEN_MARKET_SEARCH, SCREEN_MESSAGES, SCREEN_NEWS, SCREEN_ORDERS, SCREEN_POPULAR_MARKETS,
			SCREEN_POSITIONS, SCREEN_WATCHLIST })
	public @interface Screen {

	}

	// Lint-only set of the three good-till labels, for callers to annotate their own values;
	// nothing enforces it at runtime.
	@Retention(RetentionPolicy.SOURCE)
	@StringDef ( { GOOD_TILL_CANCELLED, GOOD_DAY_END, GOOD_DATE_TIME })
	public @interface GoodTill {

	}

	// Lint-only pairing of the two direction labels below.
	@Retention(RetentionPolicy.SOURCE)
	@StringDef ( { DIRECTION_BUY, DIRECTION_SELL })
	public @interface Direction {

	}

	// Public source labels that callers can hand to the methods taking a source string. Each is
	// sent verbatim as an attribute value, so editing the text changes what the analytics side
	// records.
	public static final String ATTR_SOURSE_REGULATORY_BANNER = "Regulatory banner";
	public static final String ATTR_SOURSE_PII_BANNER = "PII banner";
	public static final String ATTR_SOURSE_CFO_BANNER = "CFO banner";
	public static final String ATTR_SOURSE_DASHBOARD_BANNER = "Dashboard banner";
	public static final String ATTR_SOURSE_RED_CARD = "Red Card Trade rejection";
	public static final String ATTR_SOURSE_ADD_FUNDS_DIRECT = "Add Funds - Direct link / side Android";
	public static final String ATTR_SOURSE_WITHDRAW_FUNDS_DIRECT = "Withdraw Funds - Direct link / side Android";

	// Screen values
	public static final String SCREEN_CFO_EXPAND = "CFO expand viewed";
	// Screen names are sent verbatim as the Screen Name attribute. Several of them, such as
	// SCREEN_INACTIVITY_TIMEOUT and SCREEN_MINI_CHART_TYPE, share their text with a private event
	// name below, but they are separate constants, so changing one leaves the other as it was.
	public static final String SCREEN_TRY_OUR_APP = "Try our App";
	public static final String SCREEN_TAKE_TOUR_PG_ONE = "Take a tour pg 1";
	public static final String SCREEN_TAKE_TOUR_PG_TWO = "Take a tour pg 2";
	public static final String SCREEN_TAKE_TOUR_PG_THREE = "Take a tour pg 3";
	public static final String SCREEN_TAKE_TOUR_PG_FOUR = "Take a tour pg 4";
	public static final String SCREEN_LOGIN_AUTHENTICATION = "Login Authentication";
	public static final String SCREEN_POPULAR_MARKETS = "Popular Markets";
	public static final String SCREEN_MARKET_SEARCH = "Market Search";
	public static final String SCREEN_MARKET_BROWSE = "Market Browse";
	public static final String SCREEN_WATCHLIST = "Watchlist";
	public static final String SCREEN_POSITIONS = "Positions";
	public static final String SCREEN_ORDERS = "Orders";
	public static final String SCREEN_HISTORY = "History";
	public static final String SCREEN_ALERTS = "Alerts";
	public static final String SCREEN_SETTINGS = "Settings";
	public static final String SCREEN_DETAIL_VIEW = "Detail View";
	public static final String SCREEN_TRADE_TICKET = "Trade ticket";
	public static final String SCREEN_ORDER_TICKET = "Order ticket";
	public static final String SCREEN_DEEPLINK = "Deep Link";
	public static final String SCREEN_DASHBOARD = "Dashboard";
	public static final String SCREEN_WATCHLIST_LIST_VIEW = "Watchlist (list view)";
	public static final String SCREEN_WATCHLIST_GRID_VIEW = "Watchlist (grid view)";
	public static final String SCREEN_POPULAR_MARKETS_LIST_VIEW = "Popular Markets (list view)";
	public static final String SCREEN_POPULAR_MARKETS_GRID_VIEW = "Popular Markets (grid view)";
	public static final String SCREEN_INACTIVITY_TIMEOUT = "Inactivity Timeout";
	public static final String SCREEN_INITIAL_SCREEN = "Initial Screen";
	public static final String SCREEN_MINI_CHART_TYPE = "Mini Chart Type";
	public static final String SCREEN_MINI_CHART_TIME_FRAME = "Mini chart time frame";
	public static final String SCREEN_TIME_ZONE_USED = "Time Zone used";
	public static final String SCREEN_CREATE_WATCHLIST = "Create Watchlist";
	public static final String SCREEN_EDIT_WATCHLIST = "Edit Watchlist";
	public static final String SCREEN_PRICE_ALERTS_LIST = "Price Alerts list";
	public static final String SCREEN_EDIT_PRICE_ALERT = "Edit Price Alert";
	public static final String SCREEN_NEWS = "News";
	public static final String SCREEN_STATEMENTS = "Statements";
	public static final String SCREEN_TRADE_HISTORY = "Trade History";
	public static final String SCREEN_TRADE_HISTORY_DETAIL = "Trade History detail";
	public static final String SCREEN_ORDER_HISTORY = "Order History";
	public static final String SCREEN_ORDER_HISTORY_DETAIL = "Order History detail";
	public static final String SCREEN_CHART = "Chart";
	public static final String SCREEN_CHANGE_PASSWORD = "Change Password";
	public static final String SCREEN_CONTACT_PREFERENCES = "Contact Preferences";
	public static final String SCREEN_UPDATE_DETAILS = "Update Details";
	public static final String SCREEN_MESSAGES = "Messages";
	public static final String SCREEN_SINGLE_POSITION_DETAIL = "Single Position detail screen";
	public static final String SCREEN_AMALGAMATED_POSITION_DETAIL = "Amalgamated Positions detail screen";
	public static final String SCREEN_ORDER_DETAIL = "Order Detail screen";

	// The three values allowed by ContactType; they are sent as the Contact Type attribute.
	public static final String CONTACT_TYPE_FEEDBACK = "Feedback";
	public static final String CONTACT_TYPE_CHAT = "Chat";
	public static final String CONTACT_TYPE_PHONE = "Phone";

	// Capitalised direction labels for the Direction lint set; they are passed through as plain
	// text wherever a caller supplies them.
	public static final String DIRECTION_SELL = "Sell";
	public static final String DIRECTION_BUY = "Buy";

	// Good-till labels for the GoodTill lint set.
	public static final String GOOD_TILL_CANCELLED = "Cancelled";
	public static final String GOOD_DAY_END = "Day End";
	public static final String GOOD_DATE_TIME = "Date/Time";

	// Event values

	private static final String EVENT_REGISTRATION_STARTED = "Registration Started";
	// Event names and attribute keys are private, so outside code can only emit the events the
	// helper methods below define; each string goes to Localytics exactly as written.
	private static final String EVENT_PAGE_VIEWED = "Page Viewed";
	private static final String EVENT_SEARCH_MARKETS = "Search Markets";
	private static final String EVENT_ECONOMIC_CALENDAR = "Economic Calendar";
	private static final String EVENT_BROWSE_MARKETS = "Browse Markets";
	private static final String EVENT_MARKET_VIEWED = "Market Viewed";
	private static final String EVENT_MARKET_ADDED_TO_WATCHLIST = "Market added to watchlist";
	private static final String EVENT_MARKET_DELETED_FROM_WATCHLIST = "Market deleted from watchlist";
	private static final String EVENT_WATCHLIST_CREATED = "Watchlist Created";
	private static final String EVENT_WATCHLIST_RENAMED = "Watchlist Renamed";
	private static final String EVENT_WATCHLIST_DELETED = "Watchlist Deleted";
	private static final String EVENT_ORDER_PLACED = "Order Placed";
	private static final String EVENT_DMA_TRADE_PLACED = "DMA Trade Placed";
	private static final String EVENT_TRADE_PLACED = "Trade Placed";
	private static final String EVENT_POSITION_CLOSED = "Position closed / partial Closed";
	private static final String EVENT_DMA_ALERT_CREATED = "DMA Alert Placed";
	private static final String EVENT_ALERT_CREATED = "Alert Placed";
	private static final String EVENT_CUSTOMER_REGISTERED = "Customer Registered";
	private static final String EVENT_CUSTOMER_LOGGED_IN = "Customer Logged In";
	// Outputs of booleanToString. Every yes/no event attribute and the four notification profile
	// attributes use these lower-case words.
	private static final String NO = "no";
	private static final String YES = "yes";
	private static final String ATTR_AVL_TO_TRADE = "AVL to Trade";
	private static final String ATTR_TOTAL_MARGIN = "Total Margin";
	private static final String ATTR_NET_EQUITY = "Net Equity";
	private static final String ATTR_SOURCE = "Source";
	private static final String ATTR_MARKET_TAG = "Market Tag";
	private static final String ATTR_ALERT = "Alert";
	private static final String ATTR_TRADE = "Trade";
	private static final String ATTR_ORDER = "Order";
	private static final String ATTR_GOOD_TILL = "Good Till";
	private static final String ATTR_OCO_ADDED = "OCO Added";
	private static final String ATTR_ACTIVE_ORDERS = "Number of Active Orders";
	private static final String ATTR_ORDER_TYPE = "Order Type";
	private static final String ATTR_DIRECTION = "Direction";
	// These three keys repeat, inside the login event, the values that tagCustomerLoggedIn also
	// sets through the customer id, email and full-name setters.
	private static final String ATTR_FULL_NAME = "fullName";
	private static final String ATTR_CUSTOMER_ID = "customerId";
	private static final String ATTR_EMAIL_ADDRESS = "emailAddress";
	private static final String ATTR_ARTICLE_ID = "Article ID";
	private static final String ATTR_ARTICLE_NAME = "Article Name";
	private static final String ATTR_CONTACT_TYPE = "Contact Type";
	private static final String ATTR_ITEM = "Item";
	private static final String ATTR_VALUE = "Value";
	private static final String ATTR_MARKET_NAME = "Market Name";
	// Outputs of booleanToOnOff, used by the settings-toggle events.
	private static final String ON = "on";
	private static final String OFF = "off";
	private static final String ATTR_SCREEN_NAME = "Screen Name";
	private static final String ATTR_REALISED_PL = "Realised P&L";
	private static final String ATTR_WATCHLIST_NAME = "Watchlist name";
	private static final String ATTR_ASSET_CLASS = "Asset Class";
	private static final String ATTR_LAST_TRADE_DATE = "Last Trade Date";
	private static final String ATTR_LAST_ORDER_DATE = "Last Order Date";
	private static final String ATTR_OPEN_POSITIONS = "Number of Open Positions";
	private static final String ATTR_WATCHLIST = "Watchlist";
	private static final String EVENT_INACTIVITY_TIMEOUT = "Inactivity Timeout";
	private static final String EVENT_INITIAL_SCREEN = "Initial Screen";
	private static final String EVENT_DEFAULT_HEDGE_SETTINGS = "Default Hedge Settings";
	private static final String EVENT_ADVANCED_ORDERS = "Advanced Orders";
	private static final String EVENT_ENABLE_CLOSE_ALL_POSITIONS = "Enable Close All Positions";
	private static final String EVENT_MINI_CHART_TYPE = "Mini Chart Type";
	private static final String EVENT_MINI_CHART_TIME_FRAME = "Mini Chart Time Frame";
	private static final String EVENT_TIME_ZONE_USED = "Time Zone Used";
	private static final String EVENT_PRICE_ALERTS = "Price Alerts";
	private static final String EVENT_ORDERS_EXECUTED = "Orders Executed";
	private static final String EVENT_EMAIL_PRICE_ALERT = "Email Price Alert";
	private static final String EVENT_AUTO_RESUME_LOGIN = "Auto Resume Login";
	private static final String EVENT_ARTICLE_READ = "Article Read";
	private static final String EVENT_CONTACT_US = "Contact Us";
	private static final String EVENT_CFO_VISIBLE_ITEMS = "CFO Visible Items";
	private static final String EVENT_CFO_HIDDEN_ITEMS = "CFO Hidden Items";
	private static final String ATTR_SEARCH_TERM = "Search Term";
	private static final String ATTR_RESULTS = "Number of Results";
	private static final String ATTR_PRICE_ALERT_NOTIFICATION = "Price Alert Notification";
	private static final String ATTR_EMAIL_PRICE_ALERTS = "Email Price Alerts";
	private static final String ATTR_ORDER_EXECUTED_NOTIFICATION = "Order Executed Notification";
	private static final String ATTR_ENABLE_CLOSE_ALL = "Enable Close all Positions";
	private static final String ATTR_IS_ACCOUNT_INFO_ADDED = "Account Info Added";
	private static final String ATTR_IS_ADDRESS_INFO_ADDED = "Address Info Added";
	private static final String ATTR_IS_TRADING_EXP_ADDED = "Trading Experience Added";
	private static final String ATTR_IS_SIGNATURE_SUBMITTED = "Signature Submitted";
	private static final String ATTR_MARKET_INFO_VIEWED = "Market Info Viewed";
	private static final String ATTR_ALERT_VIEWED = "Alert Viewed";
	private static final String ATTR_NEWS_VIEWED = "News Viewed";
	private static final String ATTR_ACCOUNT_OPERATOR = "accountOperator";
	private static final String EVENT_MY_ACCOUNT_ROUTES = "My Account Routes";
	private static final String EVENT_DMA_MARKET_VIEWED = "DMA Market Viewed";
	private static final String EVENT_ORDER_DELETED = "Order deleted";
	private static final String EVENT_DMA_ORDER_DELETED = "DMA order deleted";

	// Records how far registration got, with each of the four steps sent as "yes" or "no". For
	// example, account and address done but no trading experience or signature gives yes, yes, no,
	// no.
	public static void tagRegistrationStartedEvent(final boolean isAccountInfoAdded, final boolean isAddressInfoAdded, final boolean isTradingExperienceAdded, final boolean isSignatureSubmitted) {

		// Anonymous HashMap subclass filled in its instance initializer. Because the method is
		// static, no outer instance is captured, only the final parameters.
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_IS_ACCOUNT_INFO_ADDED, booleanToString(isAccountInfoAdded));
				put(ATTR_IS_ADDRESS_INFO_ADDED, booleanToString(isAddressInfoAdded));
				put(ATTR_IS_TRADING_EXP_ADDED, booleanToString(isTradingExperienceAdded));
				put(ATTR_IS_SIGNATURE_SUBMITTED, booleanToString(isSignatureSubmitted));
			}
		};

		Localytics.tagEvent(EVENT_REGISTRATION_STARTED, attributes);
	}

	// Identifies the customer to Localytics, then tags the login event with the same identity
	// values; a null account throws NullPointerException before anything is sent.
	public static void tagCustomerLoggedIn(final AccountInformationResponseDTO account) {

		// Uses the first account holder's name, falling back to the logon user name when the
		// holder array is null or empty. For example, holders [A, B] yield A's name, and no
		// holders yield the logon name.
		final String name = (account.getAccountHolders() == null || account.getAccountHolders().length <= 0) ? account.getLogonUserName() : account.getAccountHolders()[0].getName();

		// The int account id becomes the customer id string, for example 12345 becomes "12345".
		// The three identity setters all run before the event is tagged.
		Localytics.setCustomerId(Integer.toString(account.getClientAccountId()));
		Localytics.setCustomerEmail(account.getPersonalEmailAddress());
		Localytics.setCustomerFullName(name);

		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_CUSTOMER_ID, Integer.toString(account.getClientAccountId()));
				put(ATTR_FULL_NAME, name);
				put(ATTR_EMAIL_ADDRESS, account.getPersonalEmailAddress());
				// The account operator id is sent only as an event attribute, never through a
				// customer setter.
				put(ATTR_ACCOUNT_OPERATOR, account.getAccountOperatorId());
			}
		};

		Localytics.tagEvent(EVENT_CUSTOMER_LOGGED_IN, attributes);

	}

	// Passes an empty attribute map, so the logout carries no extra attributes.
	public static void tagCustomerLoggedOut() {
		Localytics.tagCustomerLoggedOut(new HashMap<String, String>());
	}

	// tag a page view event without source
	public static void tagPageViewedEvent(final @Screen String screenName) {
		// Tags the same Page Viewed event as tagPageViewedSourceEvent, but with only the Screen
		// Name attribute.
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SCREEN_NAME, screenName);
			}
		};

		Localytics.tagEvent(EVENT_PAGE_VIEWED, attributes);
	}

	// Both page-view methods share one event name and differ only by this added Source key.
	public static void tagPageViewedSourceEvent(final @Screen String screenName, final String source) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SCREEN_NAME, screenName);
				put(ATTR_SOURCE, source);
			}
		};

		Localytics.tagEvent(EVENT_PAGE_VIEWED, attributes);
	}

	// The result count is sent as decimal text, so a search with no hits is still tagged, with
	// "0".
	public static void tagSearchMarketsEvent(final String searchTerm, final int results) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SEARCH_TERM, searchTerm);
				put(ATTR_RESULTS, Integer.toString(results));
			}
		};

		Localytics.tagEvent(EVENT_SEARCH_MARKETS, attributes);
	}

	// The market's underlying type is recorded under Asset Class. Add and delete use the same four
	// keys, so the two events can be compared attribute by attribute.
	public static void tagMarketAddedToWatchlist(final String marketName, final String source, final String watchlistName, final String marketUnderlyingType) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_MARKET_NAME, marketName);
				put(ATTR_SOURCE, source);
				put(ATTR_WATCHLIST_NAME, watchlistName);
				put(ATTR_ASSET_CLASS, marketUnderlyingType);
			}
		};

		Localytics.tagEvent(EVENT_MARKET_ADDED_TO_WATCHLIST, attributes);
	}

	// Mirror of tagMarketAddedToWatchlist; only the event name differs.
	public static void tagMarketDeletedFromWatchlist(final String marketName, final String source, final String watchlistName, final String marketUnderlyingType) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_MARKET_NAME, marketName);
				put(ATTR_SOURCE, source);
				put(ATTR_WATCHLIST_NAME, watchlistName);
				put(ATTR_ASSET_CLASS, marketUnderlyingType);
			}
		};

		Localytics.tagEvent(EVENT_MARKET_DELETED_FROM_WATCHLIST, attributes);
	}

	// Uses the single-argument tagEvent, so the event carries no attributes.
	public static void tagEconomicCalendarEvent() {
		Localytics.tagEvent(EVENT_ECONOMIC_CALENDAR);
	}

	// The type argument is sent under the Market Tag key.
	public static void tagBrowseMarketsEvent(final String type) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_MARKET_TAG, type);
			}
		};

		Localytics.tagEvent(EVENT_BROWSE_MARKETS, attributes);
	}

	// The three view flags become yes/no. isDma only picks the event name, so DMA and plain views
	// carry identical attributes.
	public static void tagMarketViewedEvent(final String marketName, final boolean isAlertViewed, final boolean isNewsViewed, final boolean isMarketInfoViewed, final String marketUnderlyingType, final boolean isDma) {

		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_MARKET_NAME, marketName);
				put(ATTR_ALERT_VIEWED, booleanToString(isAlertViewed));
				put(ATTR_NEWS_VIEWED, booleanToString(isNewsViewed));
				put(ATTR_MARKET_INFO_VIEWED, booleanToString(isMarketInfoViewed));
				put(ATTR_ASSET_CLASS, marketUnderlyingType);
			}
		};
		Localytics.tagEvent(isDma ? EVENT_DMA_MARKET_VIEWED : EVENT_MARKET_VIEWED, attributes);
	}

	// Create, rename and delete each send just the name under the same key; only the event name
	// tells the three apart.
	public static void tagWatchlistCreated(final String watchListName) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_WATCHLIST_NAME, watchListName);
			}
		};

		Localytics.tagEvent(EVENT_WATCHLIST_CREATED, attributes);
	}

	public static void tagWatchlistRename(final String watchListName) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_WATCHLIST_NAME, watchListName);
			}
		};

		Localytics.tagEvent(EVENT_WATCHLIST_RENAMED, attributes);
	}

	public static void tagWatchlistDeleted(final String watchListName) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_WATCHLIST_NAME, watchListName);
			}
		};

		Localytics.tagEvent(EVENT_WATCHLIST_DELETED, attributes);
	}

	// The profile date is set first, from the current time at the moment of the call, not from any
	// time in eventDto.
	public static void tagOrderPlacedEvent(final MarketEventDto eventDto) {
		setLastOrderDate(Calendar.getInstance().getTime());

		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SOURCE, eventDto.getSource());
				// The Market Name attribute is filled from getType, and the direction goes under
				// the Order key. The same DTO getters feed the trade, position and alert events
				// under different keys.
				put(ATTR_MARKET_NAME, eventDto.getType());
				put(ATTR_ORDER, eventDto.getDirection());
				// Only isOcoAdded is converted to yes/no; the other getter results are put into
				// the map as they come, null included.
				put(ATTR_OCO_ADDED, booleanToString(eventDto.isOcoAdded()));
				put(ATTR_GOOD_TILL, eventDto.getGoodTill());
				put(ATTR_ASSET_CLASS, eventDto.getMarketUnderlyingType());
				put(ATTR_ORDER_TYPE, eventDto.getOrderType());
			}
		};

		Localytics.tagEvent(EVENT_ORDER_PLACED, attributes);
	}

	// Sets Last Trade Date to now, then tags either the DMA or the plain trade event with
	// identical attributes. Unlike orders, no OCO or good-till value is sent.
	public static void tagTradePlacedEvent(final MarketEventDto eventDto, final boolean isDma) {
		setLastTradeDate(Calendar.getInstance().getTime());

		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SOURCE, eventDto.getSource());
				put(ATTR_MARKET_NAME, eventDto.getType());
				put(ATTR_TRADE, eventDto.getDirection());
				put(ATTR_ASSET_CLASS, eventDto.getMarketUnderlyingType());
				put(ATTR_ORDER_TYPE, eventDto.getOrderType());
			}
		};
		Localytics.tagEvent(isDma ? EVENT_DMA_TRADE_PLACED : EVENT_TRADE_PLACED, attributes);
	}

	// Closing a position updates the same Last Trade Date attribute as tagTradePlacedEvent.
	// Realised P&L is sent as whatever string the DTO returns.
	public static void tagPositionClosedEvent(final MarketEventDto eventDto) {
		setLastTradeDate(Calendar.getInstance().getTime());

		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SOURCE, eventDto.getSource());
				put(ATTR_MARKET_NAME, eventDto.getType());
				put(ATTR_DIRECTION, eventDto.getDirection());
				put(ATTR_REALISED_PL, eventDto.getRealisedPL());
				put(ATTR_ASSET_CLASS, eventDto.getMarketUnderlyingType());
			}
		};

		Localytics.tagEvent(EVENT_POSITION_CLOSED, attributes);
	}

	// Alerts set no profile date; isDma only chooses between the two alert event names.
	public static void tagAlertCreatedEvent(final MarketEventDto eventDto, final boolean isDma) {

		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_SOURCE, eventDto.getSource());
				put(ATTR_MARKET_NAME, eventDto.getType());
				put(ATTR_ALERT, eventDto.getDirection());
				put(ATTR_GOOD_TILL, eventDto.getGoodTill());
				put(ATTR_ASSET_CLASS, eventDto.getMarketUnderlyingType());
			}
		};
		Localytics.tagEvent(isDma ? EVENT_DMA_ALERT_CREATED : EVENT_ALERT_CREATED, attributes);
	}

	// Sends the article's id and name as two separate attributes under the Article Read event.
	public static void tagArticleReadEvent(final String articleId, final String articleName) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_ARTICLE_ID, articleId);
				put(ATTR_ARTICLE_NAME, articleName);
			}
		};

		Localytics.tagEvent(EVENT_ARTICLE_READ, attributes);
	}

	// The contact type goes out unchanged; only lint restricts it to Feedback, Chat or Phone.
	public static void tagContactUsEvent(final @ContactType String contactType) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_CONTACT_TYPE, contactType);
			}
		};

		Localytics.tagEvent(EVENT_CONTACT_US, attributes);

	}

	// Visible and hidden items use the same Item key; the event name carries the visible or hidden
	// state.
	public static void tagCFOVisibleEvent(final String item) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_ITEM, item);
			}
		};

		Localytics.tagEvent(EVENT_CFO_VISIBLE_ITEMS, attributes);
	}

	public static void tagCFOHiddenEvent(final String item) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_ITEM, item);
			}
		};

		Localytics.tagEvent(EVENT_CFO_HIDDEN_ITEMS, attributes);
	}

	// The inactivity, initial-screen, mini-chart and time-zone events send the caller's setting as
	// free text under the shared Value key.
	public static void tagInactivityTimeoutEvent(final String value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, value);
			}
		};

		Localytics.tagEvent(EVENT_INACTIVITY_TIMEOUT, attributes);
	}

	public static void tagInitialScreenEvent(final String value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, value);
			}
		};

		Localytics.tagEvent(EVENT_INITIAL_SCREEN, attributes);
	}

	// The Boolean is unboxed when passed to booleanToOnOff, so a null argument throws
	// NullPointerException. True sends "on" and false sends "off".
	public static void tagDefaultHedgeSettingsEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};

		Localytics.tagEvent(EVENT_DEFAULT_HEDGE_SETTINGS, attributes);
	}

	public static void tagAdvancedOrdersEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};

		Localytics.tagEvent(EVENT_ADVANCED_ORDERS, attributes);
	}

	public static void tagEnableCloseAllPositionsEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};

		Localytics.tagEvent(EVENT_ENABLE_CLOSE_ALL_POSITIONS, attributes);
	}

	public static void tagMiniChartTypeEvent(final String value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, value);
			}
		};

		Localytics.tagEvent(EVENT_MINI_CHART_TYPE, attributes);
	}

	public static void tagMiniChartTimeFrameEvent(final String value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, value);
			}
		};

		Localytics.tagEvent(EVENT_MINI_CHART_TIME_FRAME, attributes);
	}

	public static void tagTimeZoneUsedEvent(final String value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, value);
			}
		};

		Localytics.tagEvent(EVENT_TIME_ZONE_USED, attributes);
	}

	// Same on/off conversion and null unboxing rule as the hedge-settings event, under the Price
	// Alerts event name.
	public static void tagPriceAlertsEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};

		Localytics.tagEvent(EVENT_PRICE_ALERTS, attributes);
	}

	public static void tagOrdersExecutedEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};

		Localytics.tagEvent(EVENT_ORDERS_EXECUTED, attributes);
	}

	public static void tagEmailPriceAlertEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};

		Localytics.tagEvent(EVENT_EMAIL_PRICE_ALERT, attributes);
	}

	// Same on/off conversion as the other settings toggles, for the auto-resume login preference.
	public static void tagAutoResumeLoginEvent(final Boolean value) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{
				put(ATTR_VALUE, booleanToOnOff(value));
			}
		};
		Localytics.tagEvent(EVENT_AUTO_RESUME_LOGIN, attributes);

	}

	// CUSTOMER ATTRIBUTES
	public static void setNumberOfOpenPositions(int openPositions) {
		// Counts are stored as numeric profile attributes, unlike the notification settings
		// further down, which are stored as yes/no text.
		Localytics.setProfileAttribute(ATTR_OPEN_POSITIONS, openPositions);
	}

	public static void setNumberOfActiveOrders(int activeOrders) {
		Localytics.setProfileAttribute(ATTR_ACTIVE_ORDERS, activeOrders);
	}

	// Each margin figure is rounded to the nearest whole unit before it is stored, for example
	// 1234.5 becomes 1235 and 99.4 becomes 99. A null margin throws before any attribute is
	// written.
	public static void setCustomerMargin(ClientAccountMarginDTO margin) {
		Localytics.setProfileAttribute(ATTR_NET_EQUITY, Math.round(margin.getNetEquity()));
		Localytics.setProfileAttribute(ATTR_TOTAL_MARGIN, Math.round(margin.getMargin()));
		Localytics.setProfileAttribute(ATTR_AVL_TO_TRADE, Math.round(margin.getTradingResource()));
	}

	// Overwrites the Watchlist profile attribute with every market id found across all the given
	// watchlists, without duplicates.
	public static void setWatchlistMarkets(final ApiClientAccountWatchlistDTO[] watchlists) {

		Set<String> markets = new HashSet<String> ( ) {
			{

				// Runs inside the HashSet's instance initializer, so a null watchlists array, or a
				// watchlist whose items array is null, throws NullPointerException there and
				// nothing is stored.
				for (ApiClientAccountWatchlistDTO dto : watchlists) {

					ApiClientAccountWatchlistItemDTO[] items = dto.getItems();

					for (ApiClientAccountWatchlistItemDTO addDto : items) {
						// Ids are stored as strings and the set drops repeats. For example, lists
						// [400, 401] and [400] give {"400", "401"} in no defined order.
						add(Integer.toString(addDto.getMarketId()));
					}

				}
			}
		};
		// An empty input still makes the call, storing an empty string array.
		Localytics.setProfileAttribute(ATTR_WATCHLIST, markets.toArray(new String[markets.size()]));
	}

	// Private, so only the trade-placed and position-closed tags update this date.
	private static void setLastTradeDate(Date date) {
		Localytics.setProfileAttribute(ATTR_LAST_TRADE_DATE, date);
	}

	// Private, so only tagOrderPlacedEvent updates this date.
	private static void setLastOrderDate(Date date) {
		Localytics.setProfileAttribute(ATTR_LAST_ORDER_DATE, date);
	}

	// These four setting methods store their flag as "yes" or "no" text profile attributes.
	public static void setPriceAlertNotification(boolean isEnabled) {
		Localytics.setProfileAttribute(ATTR_PRICE_ALERT_NOTIFICATION, booleanToString(isEnabled));
	}

	public static void setEmailPriceAlerts(boolean isEnabled) {
		Localytics.setProfileAttribute(ATTR_EMAIL_PRICE_ALERTS, booleanToString(isEnabled));
	}

	public static void setOrderExecutedNotification(boolean isEnabled) {
		Localytics.setProfileAttribute(ATTR_ORDER_EXECUTED_NOTIFICATION, booleanToString(isEnabled));
	}

	public static void setEnableCloseAllPositions(boolean isEnabled) {
		Localytics.setProfileAttribute(ATTR_ENABLE_CLOSE_ALL, booleanToString(isEnabled));
	}

	// Order-deleted events carry no attributes; the DMA variant differs only in the event name.
	public static void orderDeleted() {
		Localytics.tagEvent(EVENT_ORDER_DELETED);
	}

	public static void dmaOrderDeleted() {
		Localytics.tagEvent(EVENT_DMA_ORDER_DELETED);
	}

	// Tags the account-routes event with the caller's source string as its only attribute.
	public static void myAccountRoutesEvent(final String source) {
		Map<String, String> attributes = new HashMap<String, String> ( ) {
			{

				put(ATTR_SOURCE, source);

			}
		};

		Localytics.tagEvent(EVENT_MY_ACCOUNT_ROUTES, attributes);
	}

	// Maps the Activity behind context to a screen name by its simple class name. Where one
	// Activity hosts several screens, it also checks the Controller's current-screen value. A null
	// context gives "IsNotAttachedToContext".
	public static String getScreenNameForLocalytics(Context context) {
		String name = "";
		if (context == null) {
			name = "IsNotAttachedToContext";
			return name;
		}
		// Matching is by the exact simple class name string, so a subclass or a renamed Activity
		// falls to the default case.
		String contextName = context.getClass().getSimpleName();
		switch (contextName) {
			case "DashboardActivity" :
				name = LocalyticsUtils.SCREEN_DASHBOARD;
				break;
			case "WatchListActivity" :
				// The literal is the receiver of equals, so a null current screen just fails the
				// test instead of throwing.
				if ("screenPopularMarket".equals(Controller.getInstance().getCurrentScreen())) {
					name = LocalyticsUtils.SCREEN_POPULAR_MARKETS;
					break;
				}
				// otherwise falls through to the watchlist screen
			case "WatchListEditActivity" :
				// Reached both by WatchListEditActivity and by WatchListActivity on any other
				// screen.
				name = LocalyticsUtils.SCREEN_WATCHLIST;
				break;
			case "PositionActivity" :
				name = LocalyticsUtils.SCREEN_POSITIONS;
				break;
			case "DealsListsActivity" :
				// Any current screen other than screenOrderList, null included, reports Positions.
				if ("screenOrderList".equals(Controller.getInstance().getCurrentScreen()))
					name = LocalyticsUtils.SCREEN_ORDERS;
				else
					name = LocalyticsUtils.SCREEN_POSITIONS;
				break;
			case "PriceAlertListActivity" :
				name = LocalyticsUtils.SCREEN_ALERTS;
				break;
			case "NewsListActivity" :
			// Both news activities share one screen name.
			case "NewsBrowserActivity" :
				name = LocalyticsUtils.SCREEN_NEWS;
				break;
			case "ClientMessagesActivity" :
				name = LocalyticsUtils.SCREEN_MESSAGES;
				break;
			case "TradingViewActivity" :
				name = LocalyticsUtils.SCREEN_CHART;
				break;
			case "DetailedViewActivity" :
				name = LocalyticsUtils.SCREEN_DETAIL_VIEW;
				break;
			case "MarketSearchActivity" :
				// screenMarketBrowse selects Market Browse; anything else, null included, selects
				// Market Search.
				if ("screenMarketBrowse".equals(Controller.getInstance().getCurrentScreen()))
					name = LocalyticsUtils.SCREEN_MARKET_BROWSE;
				else
					name = LocalyticsUtils.SCREEN_MARKET_SEARCH;
				break;
			case "TradeHistoryActivity" :
				name = LocalyticsUtils.SCREEN_HISTORY;
				break;
			// The overlay search activity is reported as the deep-link screen, not as Market
			// Search.
			case "MarketSearchOverlayActivity" :
				name = LocalyticsUtils.SCREEN_DEEPLINK;
				break;
			// Unlisted activities get the fixed label "Another" rather than their class name.
			default :
				name = "Another";
				break;
		}
		return name;
	}

	// Maps true to "yes" and false to "no" for the yes/no event and profile attributes.
	private static String booleanToString(boolean var) {
		return var ? YES : NO;
	}

	// Takes a primitive boolean, so the Boolean arguments of the settings events are unboxed at
	// the call site.
	private static String booleanToOnOff(boolean var) {
		return var ? ON : OFF;
	}
}
