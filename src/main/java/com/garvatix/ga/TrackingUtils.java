/*
 * Turns app activity (screen views, logins, login-screen buttons, trades, and order creation,
 * update and deletion) into analytics calls on GtmUtils. initialize must run first: it loads three
 * lookup maps from XML resources, and sendScreen depends on those maps to turn class names into
 * screen names. sendScreen also stores the name it sends in lastScreen, and most later events
 * carry that value as their screen. Trade and order events build yes/no flags, a stop type, a
 * good-till label and a trade type from the order's if-done legs and the server response. Deleting
 * an order takes two calls: sendOrderOnDeleteEvent stores the order, and sendOrderDeletedEvent
 * reports it once the response arrives.
 */
package com.garvatix.ga;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.garvatix.ciapi.core.dto.ApiIfDoneDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiOrderActionResponseDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.NewStopLimitOrderRequestDTO;
import com.garvatix.ciapi.core.dto.NewTradeOrderRequestDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.GtmUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TrackingUtils {
	public static final String TAG = "TrackingUtils";

	/**
	 * Category values passed by this class's own event methods; sendRememberMeEvent uses
	 * CATEGORY_APPLICATION.
	 */
	public static final String CATEGORY_APPLICATION = "CATEGORY_APPLICATION";
	public static final String CATEGORY_TRADE = "CATEGORY_TRADE";

	public static final String TIMER_NAME_LOGIN_PROCESS = "login_process_timer";
	public static final String TIMER_NAME_LOGOFF_PROCESS = "logoff_process_timer";

	public static final String SAVE_REMEMBER_ME_OPTION_NOTHING = "Do not remember";
	public static final String SAVE_REMEMBER_ME_OPTION_ACCOUNT = "Remember account only";
	public static final String SAVE_REMEMBER_ME_OPTION_BOTH = "Remember both account and password";

	public static final String PRICE_ALERT_NOTIFICATION_RECEIVED = "Price alert received";
	public static final String APP_OPEN_VIA_NOTIFICATION = "Open app via push notification";
	public static final String OPEN_APP_VIA_PUSH_TRADES = "Open app via push notification and trades";
	public static final String OPEN_APP_VIA_PUSH_TRADES_MARKET = "Open app via push notification and trades on that market";

	public static final String ACTION_LOG_IN = "action_log_in";
	public static final String ACTION_LOG_OFF = "action_log_off";

	public static final String ACTION_EXIT_YES = "action_logoff_promotion_yes";
	public static final String ACTION_EXIT_NO = "action_logoff_promotion_no";

	public static final String ACTION_CLOSE_ALL_POSITIONS = "action_close_all_positions";
	public static final String ACTION_DETAILED_VIEW_OPENED = "action_detailed_view_opened";
	public static final String ACTION_DELETE_ALL_ORDERS = "action_delete_all_orders";
	public static final String ACTION_SAVE_REMEMBER_ME_OPTION = "action_save_remeber_me_option";
	public static final String ACTION_PRICE_ALERT_NOTIFICATION = "action_price_alert_notification";
	public static final String ACTION_ORDER_CREATED = "action_order_created";
	public static final String ACTION_ORDER_CANCELLED = "action_order_cancelled";
	public static final String ACTION_ORDER_UPDATED = "action_order_updated";
	public static final String ACTION_POSITION_OPENED = "action_position_opened";
	public static final String ACTION_POSITION_CLOSED = "action_position_closed";
	public static final String ACTION_DEMO_EXPIRATION_DIALOG_DISPLAYED = "action_demo_expiration_dialog_displayed";
	public static final String ACTION_DEMO_EXPIRATION_DIALOG_BUTTON_LATER_PRESSED = "action_demo_expiration_dialog_button_later_pressed";
	public static final String ACTION_DEMO_EXPIRATION_DIALOG_BUTTON_APPLY_PRESSED = "action_demo_expiration_dialog_button_apply_pressed";
	public static final String ACTION_APP_OPEN = "action_app_open";
	public static final String ACTION_SEND_EMAIL = "action_send_email";

	/**
	 * Element and attribute names read from the XML resources: screen entries look like
	 * <screenName name="key">value</screenName> and status entries like <status
	 * code="key">value</status>.
	 */
	private static final String PARAM_SCREEN = "screenName";
	private static final String PARAM_NAME = "name";
	private static final String PARAM_CODE = "code";
	private static final String PARAM_STATUS = "status";
	/**
	 * Maps a target's canonical class name to the screen name reported in logged-in mode;
	 * mPreLoginScreenMap plays the same role in pre-login mode. All three maps stay empty until
	 * initialize fills them.
	 */
	private static Map<String, String> mScreenMap;
	private static Map<String, String> mPreLoginScreenMap;
	/**
	 * Keyed by a status code converted to a string, filled from the status-codes XML resource.
	 */
	private static Map<String, String> mResponseCodesMap;

	/**
	 * Starts empty, so events sent before the first sendScreen call report "" as their screen.
	 */
	private static String lastScreen;
	static {
		mScreenMap = new HashMap<String, String>();
		mPreLoginScreenMap = new HashMap<String, String>();
		mResponseCodesMap = new HashMap<String, String>();

		lastScreen = "";
	}

	private static final String OPEN = "OPEN";
	private static final String CLOSED = "CLOSED";
	/**
	 * Outcome values for trade and order events, chosen by Common.isTradeSuccessful on the
	 * response.
	 */
	private static final String EXECUTED = "EXECUTED";
	private static final String FAILED = "FAILED";

	private static final String ERROR = "Error";
	private static final String PENDING = "PENDING";
	/**
	 * Labels returned by getInstructionResponseStatus for response status codes 2, 4 and 5.
	 */
	private static final String RED_CARD = "RED CARD";
	private static final String YELLOW_CARD = "YELLOW CARD";
	private static final String REJECTED = "REJECTED";
	private static final String CANCELED = "CANCELED";
	private static final String SUSPENDED = "SUSPENDED";
	private static final String TRIGGERED = "TRIGGERED";
	private static final String ACCEPTED = "ACCEPTED";
	
	/**
	 * GtmUtils is initialized before the maps are loaded. If this is never called, sendScreen
	 * finds no mapping and reports raw canonical class names.
	 */
	public static void initialize(Application app) {
		GtmUtils.initialize(app);
		readStatusMap(mResponseCodesMap, app.getResources(),
				R.xml.analytics_order_response_staus_codes);
		readScreenMap(mScreenMap, app.getResources(), R.xml.analytics_screen);
		readScreenMap(mPreLoginScreenMap, app.getResources(),
				R.xml.analytics_screen_pre);
	}

	/**
	 * Reads pull events until END_DOCUMENT and stores the name attribute of each screenName
	 * element (matched ignoring case) against its text. Duplicate names keep the last value,
	 * because HashMap.put overwrites. A parse or I/O error stops reading but keeps the entries
	 * already stored, and the finally block closes the parser on every path.
	 */
	private static void readScreenMap(Map map, Resources res, int resid) {
		XmlResourceParser xpp = null;
		try {
			xpp = res.getXml(resid);
			while (true) {
				switch (xpp.next()) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase(PARAM_SCREEN)) {
						// nextText reads the element's text and moves the parser to its end tag,
						// so the loop resumes after this element.
						map.put(xpp.getAttributeValue(null, PARAM_NAME),
								xpp.nextText());
					}

				// A START_TAG falls through to this break, so both kinds of tag simply continue
				// the loop. Text and other event types match no case and are skipped.
				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (xpp != null) {
				xpp.close();
			}
		}
	}

	/**
	 * Same loop as readScreenMap, but it collects status elements and keys them by their code
	 * attribute.
	 */
	private static void readStatusMap(Map map, Resources res, int resid) {
		XmlResourceParser xpp = null;
		try {
			xpp = res.getXml(resid);
			while (true) {
				switch (xpp.next()) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name.equalsIgnoreCase(PARAM_STATUS)) {
						map.put(xpp.getAttributeValue(null, PARAM_CODE),
								xpp.nextText());
					}

				case XmlPullParser.END_TAG:

					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (xpp != null) {
				xpp.close();
			}
		}
	}

	/**
	 * The map is chosen from the controller's pre-login flag at the moment of the call. An empty
	 * or missing mapping leaves the canonical class name in place. For example, a class mapped to
	 * "Login Screen" is sent as "Login Screen", while an unmapped class is sent under its full
	 * canonical name.
	 */
	public static void sendScreen(Object target) {
		String className = target.getClass().getCanonicalName();
		String screenId = null;
		Map<String, String> map = Controller.getInstance().isPreloginMode() ? mPreLoginScreenMap
				: mScreenMap;

		screenId = map.get(className);
		if (!TextUtils.isEmpty(screenId)) {
			className = screenId;
		}

		// lastScreen is updated before sending, so every later event is attributed to this screen.
		lastScreen = className;
		GtmUtils.sendScreen(className);
	}

	public static void sendOnLoginEvent(String userId, boolean isSuccessful,
			String accountType, String accountOperator) {
		GtmUtils.sendOnLoginEvent(userId, isSuccessful, accountType,
				accountOperator);
	}

	/**
	 * Adds lastScreen as the screen, unlike the login-screen helpers below, which always pass the
	 * fixed "Login Screen".
	 */
	public static void sendUserEvent(String category, String action,
			String label, String userId) {
		GtmUtils.sendEvent(category, action, label, userId, lastScreen);
	}

	public static void sendApplyForAccountEvent(String userId) {
		GtmUtils.sendEvent("Login Screen", "Apply for Account", "Live", userId,
				"Login Screen");
	}

	/**
	 * The chosen option becomes the event label, and the user id is always "0".
	 */
	public static void sendRememberMeEvent(String action) {
		GtmUtils.sendEvent(TrackingUtils.CATEGORY_APPLICATION,
				ACTION_SAVE_REMEMBER_ME_OPTION, action, "0", "Login Screen");
	}

	public static void sendOpenDemoAccountEvent(String userId) {
		GtmUtils.sendEvent("Login Screen", "Open a demo account", "Demo",
				userId, "Login Screen");
	}

	public static void sendTryOurAppEvent(String userId) {
		GtmUtils.sendEvent("Login Screen", "App Demo", "Try Our App", userId,
				"Login Screen");
	}

	/**
	 * Labels returned by getMarketType for underlying type ids 1 to 12.
	 */
	private static final String BINARY 			 = "Binary";
	private static final String INDEX 			 = "Indices";
	private static final String BOND 			 = "Bonds";
	private static final String EQUITY			 = "Equities";
	private static final String EQUITY_ADS 		 = "Equities ADS";
	private static final String EQUITY_COMMON_STOCK = "Equities Common Stock";
	private static final String COMMODITY		 = "Commodities";
	private static final String INTEREST_RATE    = "Interest rates";
	private static final String SECTORS 		 = "Sectors";
	private static final String FX 				 = "FX";
	private static final String FX_HEDGE 		 = "FX Hedges";
	private static final String METALS			 = "Metals";

	/**
	 * Builds the "Trades" event for a market trade. Each if-done leg can set the limit and stop
	 * flags, and a leg counts as partial when its quantity is below the order's. For example, with
	 * an order of 10, a limit leg of 5 and a guaranteed stop of 10, the flags are limit
	 * Yes/partial Yes and stop Yes/partial No, with order type "Guaranteed". The good-till label
	 * comes from the last leg read, and a stop overrides a limit in the same leg.
	 */
	public static void sendTradeEvent(ApiMarketInformationDTO marketInfo,
			NewTradeOrderRequestDTO order, String login,
			ApiTradeOrderResponseDTO apiTradeOrderResponse) {
		String ticketGoodTill = "";
		String ticketOrderType = "None";
		String ticketStopOrder = "No";
		String ticketLimitOrder = "No";
		String ticketStopPartial = "No";
		String ticketLimitPartial = "No";
		ApiIfDoneDTO[] ifDone = order.getIfDone();

		if (ifDone != null && ifDone.length > 0) {
			for (int i = 0; i < ifDone.length; i++) {
				if (ifDone[i].getLimit() != null) {
					ApiStopLimitOrderDTO limit = ifDone[i].getLimit();
					if (limit.getQuantity() < order.getQuantity()) {
						ticketLimitPartial = "Yes";
					}
					ticketGoodTill = getGoodTill(limit.getApplicability());
					ticketLimitOrder = "Yes";
				}

				if (ifDone[i].getStop() != null) {
					ApiStopLimitOrderDTO stop = ifDone[i].getStop();
					ticketGoodTill = getGoodTill(stop.getApplicability());
					if (stop.getQuantity() < order.getQuantity()) {
						ticketStopPartial = "Yes";
					}
					if (stop.isGuaranteed()) {
						// Types add up across legs: two guaranteed stops produce "Guaranteed,
						// Guaranteed".
						if (ticketOrderType.equals("None")) {
							ticketOrderType = "Guaranteed";
						} else {
							ticketOrderType = ticketOrderType + ", "
									+ "Guaranteed";
						}
					} else if (stop.getTrailingDistance() > 0) {
						if (ticketOrderType.equals("None")) {
							ticketOrderType = "Trailing";
						} else {
							ticketOrderType = ticketOrderType + ", "
									+ "Trailing";
						}
					}

					ticketStopOrder = "Yes";
				}
			}

		}

		boolean isSuccessTrade = Common.isTradeSuccessful(apiTradeOrderResponse);
		String tradeType = "";
		// Close entries take precedence and give "Closing". Otherwise the response actions are
		// named by getActionType, and only a request with neither is "Opening".
		if (order.getClose() != null && order.getClose().length != 0) {
			tradeType = "Closing";
		} else if (apiTradeOrderResponse.getActions() != null && apiTradeOrderResponse.getActions().length > 0){
			tradeType = getActionType(apiTradeOrderResponse.getActions());
		} else {
			tradeType = "Opening";
		}

		// An id outside 1 to 12 gives "", so the combined label below then starts with "-".
		String simpleMarketType = getMarketType(marketInfo.getMarketUnderlyingTypeId());
		// The combined label is "<market type>-<mobile short name>-<settings type>". The failure
		// reason is looked up in English and only when the trade failed. The three counters mark
		// one attempt, then success as "1"/"0" and failure as "0"/"1". The last field is the
		// summed profit and loss of the response actions.
		GtmUtils.sendTradeOrderEvent(login, lastScreen,
				"Trades", isSuccessTrade ? EXECUTED : FAILED, tradeType,
				"0", simpleMarketType, marketInfo.getName(),
				marketInfo.getMarketSettingsType(), simpleMarketType + "-"
						+ marketInfo.getMobileShortName() + "-"
						+ marketInfo.getMarketSettingsType(), order
						.getDirection(), String.valueOf(order.getQuantity()),
				ticketStopOrder, ticketLimitOrder, "Market", ticketGoodTill,
				ticketOrderType, ticketStopPartial, ticketLimitPartial,
				isSuccessTrade ? "" : CommonController.getInstructionStatusReason(apiTradeOrderResponse.getStatusReason(), Locale.ENGLISH.getLanguage()), 
				"1", isSuccessTrade ? "1" : "0", isSuccessTrade ? "0" : "1",
				apiTradeOrderResponse == null ? "0" : getProfitAndLoss(apiTradeOrderResponse.getActions()));
	}

	/**
	 * An active order is reported as "OCO" when it carries a linked order and as "Entry"
	 * otherwise. Its quantity is boxed to a Double for the shared overload.
	 */
	public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
			ActiveOrdersAdapterDTO order, String login,
			ApiTradeOrderResponseDTO apiTradeOrderResponse) {
		String ticketOrderType = order.getOcoOrder() != null ? "OCO" : "Entry";
		String ticketGoodTill = getGoodTill(order.getApplicability());
		sendOrderEvent(marketInfo, order.getIfDone(), order.getDirection(),
				ticketGoodTill, Double.valueOf(order.getQuantity()),
				ticketOrderType, login, apiTradeOrderResponse);
	}

	/**
	 * Reported with type "Open" through the eight-argument overload.
	 */
	public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
			NewStopLimitOrderRequestDTO order, String login,
			ApiTradeOrderResponseDTO apiTradeOrderResponse) {
		String ticketOrderType = getTicketOrderType(order);
		String ticketGoodTill = getGoodTill(order.getApplicability());
		sendOrderEvent(marketInfo, order.getIfDone(), order.getDirection(),
				ticketGoodTill, Double.valueOf(order.getQuantity()),
				ticketOrderType, login, apiTradeOrderResponse);
	}

	/**
	 * Same fields as a new order, but with type "Update", which becomes the trade type when the
	 * response has no actions and status 1 or 3.
	 */
	public static void sendUpdateOrderEvent(ApiMarketInformationDTO marketInfo,
			NewStopLimitOrderRequestDTO order, String login,
			ApiTradeOrderResponseDTO apiTradeOrderResponse) {
		String ticketOrderType = getTicketOrderType(order);
		String ticketGoodTill = getGoodTill(order.getApplicability());
		sendOrderEvent(marketInfo, order.getIfDone(), order.getDirection(),
				ticketGoodTill, Double.valueOf(order.getQuantity()),
				ticketOrderType, login, apiTradeOrderResponse, "Update");
	}

	/**
	 * Sends only if sendOrderOnDeleteEvent stored this order id earlier. The entry is removed
	 * afterwards, so a second response for the same id sends nothing.
	 */
	public static void sendOrderDeletedEvent(
			ApiTradeOrderResponseDTO apiTradeOrderResponse, String login) {
		Container container = ordersForDelete.get(apiTradeOrderResponse
				.getOrderId());
		if (container != null) {
			ApiStopLimitOrderDTO order = container.getOrder();
			String ticketOrderType = order.getOcoOrder() != null ? "OCO"
					: "Entry";
			String ticketGoodTill = getGoodTill(order.getApplicability());
			sendOrderEvent(container.getMarketInfo(), order.getIfDone(),
					order.getDirection(), ticketGoodTill,
					Double.valueOf(order.getQuantity()), ticketOrderType,
					login, apiTradeOrderResponse, "Delete");
			ordersForDelete.remove(apiTradeOrderResponse.getOrderId());
		}
	}

	/**
	 * Defaults the type to "Open".
	 */
	public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
			ApiIfDoneDTO[] ifDone, String direction, String ticketGoodTill,
			Double quantity, String ticketOrderType, String login,
			ApiTradeOrderResponseDTO apiTradeOrderResponse) {
		sendOrderEvent(marketInfo, ifDone, direction, ticketGoodTill, quantity,
				ticketOrderType, login, apiTradeOrderResponse, "Open");
	}

	/**
	 * Builds the "Orders" event. Unlike sendTradeEvent, it takes the good-till label and the order
	 * type from the caller and reports the stop kind separately. Leg quantities are compared with
	 * the unboxed order quantity. The trade type is "Failed" when the order is unsuccessful, the
	 * action names when it succeeds with actions, and otherwise the mapped response status: status
	 * 1 with type "Delete" gives "Delete", and status 2 gives "RED CARD".
	 */
	public static void sendOrderEvent(ApiMarketInformationDTO marketInfo,
			ApiIfDoneDTO[] ifDone, String direction, String ticketGoodTill,
			Double quantity, String ticketOrderType, String login,
			ApiTradeOrderResponseDTO apiTradeOrderResponse, String type) {

		String ticketStopOrder = "No";
		String ticketLimitOrder = "No";
		String ticketStopPartial = "No";
		String ticketLimitPartial = "No";
		String ticketStopType = "None";

		if (ifDone != null && ifDone.length > 0) {
			for (int i = 0; i < ifDone.length; i++) {
				if (ifDone[i].getLimit() != null) {
					if (ifDone[i].getLimit().getQuantity() < quantity) {
						ticketLimitPartial = "Yes";
					}
					ticketLimitOrder = "Yes";
				}

				if (ifDone[i].getStop() != null) {
					ApiStopLimitOrderDTO stop = ifDone[i].getStop();
					if (stop.getQuantity() < quantity) {
						ticketStopPartial = "Yes";
					}
					if (stop.isGuaranteed()) {
						if (ticketStopType.equals("None")) {
							ticketStopType = "Guaranteed";
						} else {
							ticketStopType = ticketStopType + ", "
									+ "Guaranteed";
						}
					} else if (stop.getTrailingDistance() > 0) {
						if (ticketStopType.equals("None")) {
							ticketStopType = "Trailing";
						} else {
							ticketStopType = ticketStopType + ", "
									+ "Trailing";
						}
					}

					ticketStopOrder = "Yes";
				}
			}

		}

		boolean isSuccessTrade = Common.isTradeSuccessful(apiTradeOrderResponse);
		// Any exception thrown from here on is caught and ignored, so in that case no event is
		// sent.
		try {
		String tradeType = ""; 
		if(isSuccessTrade){
			if(apiTradeOrderResponse.getActions() != null && apiTradeOrderResponse.getActions().length > 0)
				tradeType = getActionType(apiTradeOrderResponse.getActions());
			else {
				tradeType = getInstructionResponseStatus(apiTradeOrderResponse.getStatus(), type);
			}
		} else {
			tradeType = "Failed";
		}
		
		String simpleMarketType = getMarketType(marketInfo.getMarketUnderlyingTypeId());
		GtmUtils.sendTradeOrderEvent(login, lastScreen,
				"Orders",
				isSuccessTrade ? EXECUTED: FAILED,
				tradeType, "0", simpleMarketType,
				marketInfo.getName(),
				marketInfo.getMarketSettingsType(),
				simpleMarketType + "-"
						+ marketInfo.getMobileShortName() + "-"
						+ marketInfo.getMarketSettingsType(), direction,
				String.valueOf(quantity), ticketStopOrder, ticketLimitOrder,
				ticketOrderType, ticketGoodTill, ticketStopType,
				ticketStopPartial, ticketLimitPartial,
				isSuccessTrade ? "" : CommonController.getInstructionStatusReason(apiTradeOrderResponse.getStatusReason(), Locale.ENGLISH.getLanguage()), "1",
				isSuccessTrade ? "1" : "0", isSuccessTrade ? "0" : "1",
				apiTradeOrderResponse == null ? "0" : getProfitAndLoss(apiTradeOrderResponse.getActions()));
		} catch (Exception e) {

		}
	}

	/**
	 * Whole milliseconds, truncated toward zero: 2,500,000,000 ns gives 2500. A result above
	 * Integer.MAX_VALUE (about 24.8 days) does not fit an int, and the cast keeps only its low 32
	 * bits.
	 */
	public static int millisFromNanoTime(long nanoTime) {
		return (int) (nanoTime / 1000000);
	}

	/**
	 * Sums the profit and loss of all actions. A null or empty array gives "0.0", because
	 * String.valueOf formats a double.
	 */
	private static String getProfitAndLoss(ApiOrderActionResponseDTO[] actions) {
		double amount = 0;
		if (actions != null && actions.length > 0) {
			for (int i = 0; i < actions.length; i++) {
				amount = amount + actions[i].getProfitAndLoss();
			}
		}
		return String.valueOf(amount);
	}

	private static final String OPENING_ORDER = "Opening Order";
	private static final String FULL_CLOSE = "Full Close";
	private static final String PART_CLOSE = "Part Close";
	private static final String QUANTITY_DECREASE = "Quantity Decrease";
	private static final String QUANTITY_INCREASE = "Quantity Increase";
	private static final String ADD_ORDER = "Add Order";
	private static final String ROLLED_ORDER = "Rolled Order";
	private static final String CANCELED_ORDER = "Cancelled Order";

	/**
	 * Joins the names of action type ids 1 to 8 with ", ". For example, ids [1, 3] give "Opening
	 * Order, Part Close". A null or empty array gives "".
	 */
	private static String getActionType(ApiOrderActionResponseDTO[] actions) {
		StringBuilder builder = new StringBuilder();
		String result = "";
		if (actions != null && actions.length > 0) {

			for (int i = 0; i < actions.length; i++) {
				if (builder.length() > 0) {
					builder.append(", ");
				}

				switch (actions[i].getOrderActionTypeId()) {
				case 1:
					builder.append(OPENING_ORDER);
					break;
				case 2:
					builder.append(FULL_CLOSE);
					break;
				case 3:
					builder.append(PART_CLOSE);
					break;
				case 4:
					builder.append(QUANTITY_DECREASE);
					break;
				case 5:
					builder.append(QUANTITY_INCREASE);
					break;
				case 6:
					builder.append(ADD_ORDER);
					break;
				case 7:
					builder.append(ROLLED_ORDER);
					break;
				case 8:
					builder.append(CANCELED_ORDER);
					break;
				}
			}
			result = builder.toString();
		}
		return result;
	}

	private static String getFailureReason(ApiTradeOrderResponseDTO response) {
		String status = "";
		if (response != null && response.getOrders() != null
				&& response.getOrders().length != 0) {
			for (int i = 0; i < response.getOrders().length; i++) {
				status = mResponseCodesMap.get(String.valueOf(response
						.getOrders()[i].getStatusReason()));
				if (response.getOrders()[i].getOCO() != null) {
					status = status
							+ mResponseCodesMap.get(String.valueOf(response
									.getOrders()[i].getOCO().getStatusReason()));
					if (response.getOrders()[i].getOCO().getIfDone() != null) {
						for (int j = 0; j < response.getOrders()[i].getOCO()
								.getIfDone().length; j++) {
							if (response.getOrders()[i].getOCO().getIfDone()[j]
									.getStop() != null) {
								status = status
										+ mResponseCodesMap.get(String
												.valueOf(response.getOrders()[i]
														.getOCO().getIfDone()[j]
														.getStop()
														.getStatusReason()));
							}
							if (response.getOrders()[i].getOCO().getIfDone()[j]
									.getLimit() != null) {
								status = status
										+ mResponseCodesMap.get(String
												.valueOf(response.getOrders()[i]
														.getOCO().getIfDone()[j]
														.getLimit()
														.getStatusReason()));
							}
						}
					}
				}
				if (response.getOrders()[i].getIfDone() != null) {
					for (int j = 0; j < response.getOrders()[i].getIfDone().length; j++) {
						if (response.getOrders()[i].getIfDone()[j].getStop() != null) {
							status = status
									+ mResponseCodesMap.get(String
											.valueOf(response.getOrders()[i]
													.getIfDone()[j].getStop()
													.getStatusReason()));
						}
						if (response.getOrders()[i].getIfDone()[j].getLimit() != null) {
							status = status
									+ mResponseCodesMap.get(String
											.valueOf(response.getOrders()[i]
													.getIfDone()[j].getLimit()
													.getStatusReason()));
						}
					}
				}
			}
		}
		return status;
	}

	/**
	 * "GTD" maps to "Time" and "GTC" to "Cancelled". Any other value, including null, maps to "End
	 * of Day"; calling equals on the literal means a null never throws.
	 */
	private static String getGoodTill(String applicability) {
		if ("GTD".equals(applicability)) {
			return "Time";
		} else if ("GTC".equals(applicability)) {
			return "Cancelled";
		} else {
			return "End of Day";
		}
	}

	// Orders awaiting delete confirmation, keyed by order id.
	static HashMap<Integer, Container> ordersForDelete = new HashMap<Integer, Container>();

	/**
	 * Pairs the market info with the order so the delete event can be built later, when the
	 * response supplies only the order id.
	 */
	static class Container {
		public Container(ApiMarketInformationDTO marketInfo,
				ApiStopLimitOrderDTO order) {
			this.mMarketInfo = marketInfo;
			this.mOrder = order;
		}

		public ApiStopLimitOrderDTO getOrder() {
			return mOrder;
		}

		public void setOrder(ApiStopLimitOrderDTO mOrder) {
			this.mOrder = mOrder;
		}

		public ApiMarketInformationDTO getMarketInfo() {
			return mMarketInfo;
		}

		public void setMarketInfo(ApiMarketInformationDTO mMarketInfo) {
			this.mMarketInfo = mMarketInfo;
		}

		private ApiMarketInformationDTO mMarketInfo;
		private ApiStopLimitOrderDTO mOrder;
	}

	/**
	 * Only stores the pair and sends nothing. Storing the same order id again replaces the earlier
	 * entry.
	 */
	public static void sendOrderOnDeleteEvent(ApiMarketInformationDTO marketInfo,
			ApiStopLimitOrderDTO order) {
		ordersForDelete.put(order.getOrderId(), new Container(marketInfo, order));
	}

	private static String getTicketOrderType(NewStopLimitOrderRequestDTO order) {
		return order.getOcoOrder() != null ? "OCO" : "Entry";
	}

	/**
	 * Codes 1 and 3 echo the caller's type, 2 gives "RED CARD", 4 gives "Error", 5 gives
	 * "PENDING", and any other code gives "".
	 */
	private static String getInstructionResponseStatus(int intStatus, String type) {
		String status = "";
		switch(intStatus) {
		case 1:
			status = type;
			break;
		case 2:
			status = RED_CARD;
			break;
		case 3:
			status = type;
			break;
		case 4:
			status = ERROR;
			break;
		case 5:
			status = PENDING;
		}
		return status;
	}
	
	/**
	 * Maps underlying type ids 1 to 12 to market labels. For example, 4 gives "FX" and 10 gives
	 * "Binary"; any other id gives "".
	 */
	private static String getMarketType (int typeID) {
		String marketType = "";
		switch(typeID) {
		case 1:
			marketType = EQUITY;
			break;
		case 2:
			marketType = INDEX;
			break;
		case 3:
			marketType = BOND;
			break;
		case 4:
			marketType = FX;
			break;
		case 5:
			marketType = COMMODITY;
			break;
		case 6:
			marketType = INTEREST_RATE;
			break;
		case 7:
			marketType = METALS;
			break;
		case 8:
			marketType = EQUITY_COMMON_STOCK;
			break;
		case 9:
			marketType = EQUITY_ADS;
			break;
		case 10:
			marketType = BINARY;
			break;
		case 11:
			marketType = SECTORS;
			break;
		case 12:
			marketType = FX_HEDGE;
			break;
		}
		return marketType;
	}
}
