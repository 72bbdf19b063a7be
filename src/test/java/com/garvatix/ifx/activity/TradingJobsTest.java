package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.openDrawerItem;
import static com.garvatix.ifx.AppHost.shownText;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.CommonController;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Trading as the demo user (and the DMA client DMA123) from the launcher, through the
 * watchlist's deal ticket, the positions and orders lists, the position screen and the history, against the
 * replacement server.
 * Each test trades its own quantities on a fresh server, so what it finds in a list is what it typed.
 */
@RunWith(RobolectricTestRunner.class)
public class TradingJobsTest {

	private static final String MARKET = "EUR/USD";
	private static final String DMA_MARKET = "EUR/USD DMA";
	private Process server;
	/** The screen in front, left as a user leaves the app at the end of a test. */
	private ActivityController<? extends Activity> screen;

	/** A fresh server for each test: positions of one market show as one amalgamated row. */
	@Before
	public void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@After
	public void logOutAndStopServer() throws Exception {
		try {
			if (screen != null)
				screen.pause().stop().destroy();
			AppHost.logOut();
		} finally {
			AppHost.stopServer(server);
		}
	}

	/**
	 * A quantity typed in the deal ticket shows its pip value (a pip of EUR/USD is 0.0001 USD, in GBP at the
	 * GBP/USD rate the server gives), is traded, confirmed and listed among the open positions.
	 */
	@Test
	public void tradeFromDealTicketShowsInPositions() throws Exception {
		screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		Activity ticket = screen.get();
		((TextView) ticket.findViewById(R.id.quantityEditText)).setText("2345");
		View pipValue = ticket.findViewById(R.id.pip_value);
		waitFor("the pip value", 10_000, () -> pipValue.isShown() && text(pipValue).matches(".*\\d.*"));
		double gbpUsd = AppHost.serverRate(1, 2);
		assertEquals(2345 * 0.0001 / gbpUsd, Double.parseDouble(text(pipValue).replaceAll("[^\\d.]", "")), 0.01);
		waitFor("the required margin", 10_000, () -> text(ticket.findViewById(R.id.margin_req)).matches(".*\\d.*"));
		assertEquals("Required margin:", text(ticket.findViewById(R.id.req_margin_label)));
		View placeholder = shownText(ticket.getWindow().getDecorView(), "(?s).*%(\\d\\$)?[sd].*");
		assertEquals("a format placeholder on the ticket", "", placeholder == null ? "" : text(placeholder));
		Dialog confirmation = trade(ticket, "2345");
		assertEquals(MARKET, text(confirmation.findViewById(R.id.trade_confirmation_market_name)));
		assertEquals("2345", text(confirmation.findViewById(R.id.trade_confirmation_quantity)));
		confirmation.findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity positions = screen.get();
		assertEquals(DealsListsActivity.class, positions.getClass());
		assertNotNull(waitFor("the traded position in the list", 20_000, () -> row(positions, MARKET, "2345")));
	}

	/**
	 * For a DMA client: DMA market orders from the deal ticket are filled and listed among the open positions; the
	 * second, from the fresh ticket the first's OK opens, left and come back to first, is confirmed once.
	 */
	@Test
	public void dmaOrderFromDealTicketShowsInPositions() throws Exception {
		screen = openDrawerItem(AppHost.logInToHome("DMA123", "password1"), R.id.menu_watchlist);
		selectTab(screen.get(), "DMA");
		screen = openTicket(screen, DMA_MARKET);
		trade(screen.get(), "1000").findViewById(R.id.dialogButtonOk).performClick();
		screen = follow(screen, 10_000);
		screen.pause().resume();
		int before = ShadowDialog.getShownDialogs().size();
		Dialog confirmation = trade(screen.get(), "2000");
		AppHost.idle(1000);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		assertEquals("confirmations of the order", 1,
				shown.subList(before, shown.size()).stream().filter(d -> d.findViewById(R.id.viewOpenPositions) != null).count());
		confirmation.findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity positions = screen.get();
		assertEquals(DealsListsActivity.class, positions.getClass());
		assertNotNull(waitFor("the DMA position in the list", 20_000, () -> row(positions, DMA_MARKET, "3000")));
	}

	/** A limit entry order with an OCO stop from the ticket's Order tab; both legs are listed as active orders. */
	@Test
	public void entryOrderWithOcoShowsInOrders() throws Exception {
		screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		Dialog confirmation = placeOrder(screen.get(), "3456", "1.05000", "4567", "1.02000");
		confirmation.findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity orders = screen.get();
		assertEquals(DealsListsActivity.class, orders.getClass());
		assertNotNull(waitFor("the order in the list", 20_000, () -> row(orders, MARKET, "3456", "1.05000")));
		assertNotNull(waitFor("its OCO partner in the list", 20_000, () -> row(orders, MARKET, "4567", "1.02000")));
	}

	/** The drawer's positions and orders lists show what was traded, and a tap on a position row opens it. */
	@Test
	public void positionsAndOrdersListsOpenThePosition() throws Exception {
		screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		trade(screen.get(), "1357").findViewById(R.id.dialogButtonOk).performClick();
		screen = follow(screen, 10_000);
		placeOrder(screen.get(), "2468", "1.04000", null, null).findViewById(R.id.dialogButtonOk).performClick();
		screen = openDrawerItem(follow(screen, 10_000), R.id.menu_orders);
		Activity orders = screen.get();
		assertNotNull(waitFor("the order in the orders list", 20_000, () -> row(orders, MARKET, "2468", "1.04000")));

		screen = openDrawerItem(screen, R.id.menu_positions);
		Activity positions = screen.get();
		View position = waitFor("the position in the positions list", 20_000, () -> row(positions, MARKET, "1357"));
		position.performClick();
		screen = follow(screen, 10_000);
		assertEquals(PositionActivity.class, screen.get().getClass());
		assertEquals("1357", text(screen.get().findViewById(R.id.positionCellCount)));
	}

	/** On the position screen, a partial close, a stop and a price alert, each as the server then holds it. */
	@Test
	public void managePositionCloseStopAndAlert() throws Exception {
		screen = openPosition("5000");
		Activity position = screen.get();

		Dialog close = clickFor(position.findViewById(R.id.positionCloseButton), R.id.close_trade_quantity_picker);
		type(close.findViewById(R.id.close_trade_quantity_picker), "2000");
		Dialog closed = clickFor(close.findViewById(R.id.dialogButtonOk), R.id.trade_confirmation_ref_number);
		// the title must hold for a close of part or of all of a position
		assertEquals("Close confirmed", text(closed.findViewById(R.id.dialog_title)));
		// the closing trade of a bought position is a sell
		assertEquals(position.getString(R.string.sell), text(closed.findViewById(R.id.trade_confirmation_direction)));
		waitFor("the position to keep 3000", 20_000, () -> "3000".equals(text(position.findViewById(R.id.positionCellCount))));

		Dialog stops = clickFor(position.findViewById(R.id.add_closing_order_click_area), R.id.sl_section);
		type(stops.findViewById(R.id.StopPriceInputLayout).findViewById(R.id.price_edit_text_layout), "1.01000");
		View set = waitFor("Set stop/limit to enable", 10_000, () -> stops.findViewById(R.id.dialogButtonOk).isEnabled() ? stops.findViewById(R.id.dialogButtonOk) : null);
		set.performClick();
		waitFor("the stop in the position's stops and limits", 20_000, () -> row(position.findViewById(R.id.SLOrdersList), "1.01000"));

		Dialog alert = clickFor(position.findViewById(R.id.action_add_alert), R.id.pricePicker);
		type(alert.findViewById(R.id.pricePicker), "1.23456");
		waitFor("Place alert to enable", 10_000, () -> alert.findViewById(R.id.dialogButtonOk).isEnabled());
		alert.findViewById(R.id.dialogButtonOk).performClick();
		AppHost.idle(1000);
		screen = openDrawerItem(screen, R.id.menu_alerts);
		Activity alerts = screen.get();
		assertNotNull(waitFor("the alert in the alerts list", 20_000, () -> row(alerts, MARKET, "1.23456")));
	}

	/**
	 * Managing a position goes on to the stops' editor, which the position screen opens for a position with more than one stop: a tap on
	 * one stop opens it, that stop is moved there, and the position screen and the server then hold the new level for
	 * that stop only. The app's tickets give a trade one stop (advanced stops and limits only add its quantity), so the
	 * trade with two stops is opened on the server, as another platform of the account would open it.
	 */
	@Test
	public void moveOneOfTwoStopsOfAPosition() throws Exception {
		screen = AppHost.logInToHome("DEMO123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", "
				+ "\"Quantity\": 4000, \"IfDone\": [{\"Stop\": {\"TriggerPrice\": 1.06, \"Quantity\": 1500}}, "
				+ "{\"Stop\": {\"TriggerPrice\": 1.05, \"Quantity\": 2500}}]}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		screen = openDrawerItem(screen, R.id.menu_positions);
		Activity positions = screen.get();
		waitFor("the position in the list", 20_000, () -> row(positions, MARKET, "4000")).performClick();
		ActivityController<? extends Activity> position = screen = follow(screen, 10_000);
		View stops = position.get().findViewById(R.id.SLOrdersList);
		View stop = waitFor("the first stop on the position screen", 20_000, () -> row(stops, "1.06000"));
		assertNotNull(row(stops, "1.05000"));

		clickable(shownText(stop, Pattern.quote("1.06000"))).performClick();
		ActivityController<? extends Activity> editor = screen = follow(position, 10_000);
		assertEquals(ModifyStopOrLimitOrderActivity.class, editor.get().getClass());
		View section = waitFor("the position's stops in the editor", 20_000, () -> {
			View v = editor.get().findViewById(R.id.advanced_stop_section);
			return v.isShown() && shownText(v, Pattern.quote("1.05000")) != null ? v : null;
		});
		((TextView) shownText(section, Pattern.quote("1.06000"))).setText("1.05500");
		View update = editor.get().findViewById(R.id.update_orders_button);
		waitFor("Update orders to enable", 10_000, update::isEnabled);
		Dialog saved = clickFor(update, R.id.dialogButtonOk);
		saved.findViewById(R.id.dialogButtonOk).performClick();
		assertTrue(editor.get().isFinishing());
		editor.pause().stop().destroy();
		screen = position.restart().resume();

		waitFor("the moved stop on the position screen", 20_000, () -> row(stops, "1.05500") != null && row(stops, "1.06000") == null);
		assertNotNull(row(stops, "1.05000"));
		String orders = AppHost.askServer("/TradingAPI/order/activeorders", "{}");
		assertTrue(orders, orders.matches(".*\"Quantity\":1500(\\.0)?,[^{}]*\"TriggerPrice\":1\\.055,.*"));
		assertTrue(orders, orders.matches(".*\"Quantity\":2500(\\.0)?,[^{}]*\"TriggerPrice\":1\\.05,.*"));
	}

	/**
	 * An entry order with an OCO partner amended from the orders list to a new price (the confirmation names
	 * the amended order), then cancelled with the row's delete button.
	 */
	@Test
	public void amendAndCancelEntryOrder() throws Exception {
		screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		Dialog placed = placeOrder(screen.get(), "1111", "1.03000", "2222", "1.01000");
		String reference = text(placed.findViewById(R.id.trade_confirmation_ref_number));
		placed.findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity orders = screen.get();
		waitFor("the order in the list", 20_000, () -> row(orders, MARKET, "1111", "1.03000")).performClick();
		screen = follow(screen, 10_000);
		Activity ticket = screen.get();
		assertEquals(DealTicketActivity.class, ticket.getClass());
		// the ticket opens on the tapped order's own page, with its OCO partner on the page after it
		View page = orderPage(ticket, false).getView();
		assertEquals(1111, quantity(page), 0);
		assertEquals(2222, quantity(orderPage(ticket, true).getView()), 0);
		type(page.findViewById(R.id.PriceEditText), "1.03500");
		View update = waitFor("Update order to enable", 10_000, () -> page.findViewById(R.id.PlaceOrderButton).isEnabled() ? page.findViewById(R.id.PlaceOrderButton) : null);
		Dialog amended = clickFor(update, R.id.trade_confirmation_ref_number);
		assertEquals(reference, text(amended.findViewById(R.id.trade_confirmation_ref_number)));
		amended.findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity list = screen.get();
		View row = waitFor("the amended order in the list", 20_000, () -> row(list, MARKET, "1111", "1.03500"));

		clickFor(deleteButton(row), R.id.dialogButtonOk).findViewById(R.id.dialogButtonOk).performClick();
		waitFor("the cancelled order to leave the list", 20_000, () -> row(list, MARKET, "1111") == null);
	}

	/**
	 * With "close all positions" switched on in the ticket settings the positions list offers it, and it
	 * closes every position; the orders list offers cancelling all orders without a setting.
	 */
	@Test
	public void closeAllPositionsAndCancelAllOrders() throws Exception {
		screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		placeOrder(screen.get(), "7777", "1.01500", null, null).findViewById(R.id.dialogButtonOk).performClick();
		screen = follow(screen, 10_000);
		trade(screen.get(), "8888").findViewById(R.id.dialogButtonOk).performClick();
		screen = follow(screen, 10_000);
		screen.get().findViewById(R.id.tradeSettings).performClick();
		screen = follow(screen, 10_000);
		SwitchCompat closeAll = screen.get().findViewById(R.id.close_all_positions);
		assertFalse(closeAll.isChecked());
		closeAll.performClick();

		screen = openDrawerItem(screen, R.id.menu_positions);
		Activity positions = screen.get();
		waitFor("the position in the list", 20_000, () -> row(positions, MARKET, "8888"));
		View footer = waitFor("the close-all footer", 10_000, () -> shownText(positions.getWindow().getDecorView(), Pattern.quote(positions.getString(R.string.close_all_positions))));
		clickFor(clickable(footer), R.id.dialogButtonOk).findViewById(R.id.dialogButtonOk).performClick();
		waitFor("every position to close", 30_000, () -> row(page(positions, PositionsListFragment.class), MARKET) == null);

		screen = openDrawerItem(screen, R.id.menu_orders);
		Activity orders = screen.get();
		waitFor("the order in the list", 20_000, () -> row(orders, MARKET, "7777"));
		View cancelAll = waitFor("the cancel-all footer", 10_000, () -> shownText(orders.getWindow().getDecorView(), Pattern.quote(orders.getString(R.string.delete_all_orders))));
		clickFor(clickable(cancelAll), R.id.dialogButtonOk).findViewById(R.id.dialogButtonOk).performClick();
		waitFor("every order to be cancelled", 30_000, () -> row(page(orders, OrderListFragment.class), MARKET) == null);
	}

	/** The history's trades tab lists a trade just made, and its orders tab an order just cancelled. */
	@Test
	public void tradeAndOrderHistory() throws Exception {
		screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		trade(screen.get(), "6789").findViewById(R.id.dialogButtonOk).performClick();
		screen = follow(screen, 10_000);
		placeOrder(screen.get(), "9876", "1.00500", null, null).findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity orders = screen.get();
		View order = waitFor("the order in the list", 20_000, () -> row(orders, MARKET, "9876"));
		clickFor(deleteButton(order), R.id.dialogButtonOk).findViewById(R.id.dialogButtonOk).performClick();
		waitFor("the cancelled order to leave the list", 20_000, () -> row(orders, MARKET, "9876") == null);

		screen = openDrawerItem(screen, R.id.menu_history);
		Activity history = screen.get();
		assertEquals(TradeHistoryActivity.class, history.getClass());
		assertNotNull(waitFor("the trade in the trade history", 20_000, () -> row(history, MARKET, "6789")));
		((TabLayout) history.findViewById(com.dralevan.investforex.R.id.tabLayout)).getTabAt(1).select();
		View cancelled = waitFor("the cancelled order in the order history", 20_000, () -> row(history, MARKET, "9876"));

		// the row is held down while the connection comes back and the history, now with a newer cancelled order
		// on top, arrives: the list stays as it is, and the tap opens the order tapped
		View held = cancelled.findViewById(R.id.container);
		held.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		int marketId = new JSONObject(AppHost.askServer("/TradingAPI/order/stoplimitorderhistory", null))
				.getJSONArray("StopLimitOrderHistory").getJSONObject(0).getInt("MarketId");
		String newer = AppHost.askServer("/TradingAPI/order/newstoplimitorder",
				"{\"MarketId\":" + marketId + ",\"Direction\":\"buy\",\"Quantity\":5432,\"TriggerPrice\":1.005}");
		AppHost.askServer("/TradingAPI/order/cancel", "{\"OrderId\":" + new JSONObject(newer).getInt("OrderId") + "}");
		for (Fragment f : ((FragmentActivity) history).getSupportFragmentManager().getFragments())
			if (f instanceof OrderHistoryFragment)
				((OrderHistoryFragment) f).connectionStatusChanged(CommonController.STATE_CONNECTION_WAITING_FOR_NETWORK,
						CommonController.STATE_CONNECTION_LOGGED_IN);
		AppHost.idle(2_000);
		held.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		AppHost.idle(200);
		Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Object[] opened = (Object[]) browse.getSerializableExtra("com.garvatix.ifx.intent_extra.history_items");
		int position = browse.getIntExtra("com.garvatix.ifx.intent_extra.order_history_position", -1);
		assertEquals(9876, ((ApiStopLimitOrderHistoryDTO) opened[position]).getOriginalQuantity(), 0);
	}

	// ---------------------------------------------------------------------------------------------

	/** From the initial screen: the drawer's watchlists, then Buy on the market's row. */
	private static ActivityController<? extends Activity> openTicket(ActivityController<? extends Activity> home) throws InterruptedException {
		return openTicket(openDrawerItem(home, R.id.menu_watchlist), MARKET);
	}

	/** On the watchlists: Buy on the market's row, once it is priced. */
	private static ActivityController<? extends Activity> openTicket(ActivityController<? extends Activity> screen, String market)
			throws InterruptedException {
		Activity watchlists = screen.get();
		View row = waitFor("a priced " + market + " row", 30_000, () -> {
			View r = row(watchlists, market);
			return r != null && text(r.findViewById(R.id.MarketsListRowDetailsLabelBuy)).matches(".*\\d.*") ? r : null;
		});
		row.findViewById(R.id.buy_button).performClick();
		screen = follow(screen, 10_000);
		assertEquals(DealTicketActivity.class, screen.get().getClass());
		return screen;
	}

	private static void selectTab(Activity screen, String title) throws InterruptedException {
		TabLayout tabs = screen.findViewById(R.id.tabLayout);
		waitFor("the tab " + title, 10_000, () -> {
			for (int i = 0; i < tabs.getTabCount(); i++)
				if (title.contentEquals(tabs.getTabAt(i).getText()))
					return tabs.getTabAt(i);
			return null;
		}).select();
	}

	/** Types the quantity on the ticket's Trade tab and trades: the confirmation dialog. */
	private static Dialog trade(Activity ticket, String quantity) throws InterruptedException {
		((TextView) ticket.findViewById(R.id.quantityEditText)).setText(quantity);
		waitFor("Trade to enable", 10_000, () -> ticket.findViewById(R.id.DoTradeButton).isEnabled());
		return clickFor(ticket.findViewById(R.id.DoTradeButton), R.id.viewOpenPositions);
	}

	/** On the ticket's Order tab: quantity and price, and with ocoQuantity an OCO partner; places it: the confirmation dialog. */
	private static Dialog placeOrder(Activity ticket, String quantity, String price, String ocoQuantity, String ocoPrice)
			throws InterruptedException {
		selectTab(ticket, ticket.getString(R.string.order));
		AppHost.idle(300);
		View order = orderPage(ticket, false).getView();
		type(order.findViewById(R.id.QuantityEditText), quantity);
		type(order.findViewById(R.id.PriceEditText), price);
		View place = order;
		if (ocoQuantity != null) {
			waitFor("Create OCO to enable", 10_000, () -> order.findViewById(R.id.OCOOrderButton).isEnabled());
			order.findViewById(R.id.OCOOrderButton).performClick();
			AppHost.idle(300);
			View oco = orderPage(ticket, true).getView();
			type(oco.findViewById(R.id.QuantityEditText), ocoQuantity);
			type(oco.findViewById(R.id.PriceEditText), ocoPrice);
			place = oco;
		}
		View button = place.findViewById(R.id.PlaceOrderButton);
		waitFor("Place order to enable", 10_000, button::isEnabled);
		return clickFor(button, R.id.trade_confirmation_ref_number);
	}

	/** Trades the quantity, then opens its row in the positions list: the position screen. */
	private static ActivityController<? extends Activity> openPosition(String quantity) throws InterruptedException {
		ActivityController<? extends Activity> screen = openTicket(AppHost.logInToHome("DEMO123", "password1"));
		trade(screen.get(), quantity).findViewById(R.id.viewOpenPositions).performClick();
		screen = follow(screen, 10_000);
		Activity positions = screen.get();
		waitFor("the position in the list", 20_000, () -> row(positions, MARKET, quantity)).performClick();
		screen = follow(screen, 10_000);
		assertEquals(PositionActivity.class, screen.get().getClass());
		return screen;
	}

	/** An order row's delete button, its one clickable image (the row's holder gives it an id of its own). */
	private static View deleteButton(View v) {
		if (v instanceof ImageView && v.hasOnClickListeners())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = deleteButton(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view of the screen's fragment of this class (a page of its pager). */
	private static View page(Activity screen, Class<? extends Fragment> type) {
		for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return f.getView();
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The quantity an order page of the ticket shows. */
	private static double quantity(View page) {
		return Double.parseDouble(text(page.findViewById(R.id.QuantityEditText).findViewById(R.id.text_input_edit_text)).replace(",", ""));
	}

	private static Fragment orderPage(Activity ticket, boolean oco) {
		for (Fragment f : ((FragmentActivity) ticket).getSupportFragmentManager().getFragments())
			if (f instanceof OrderDealFragment && f.getView() != null
					&& f.getArguments().getBoolean("extra_state_oco", false) == oco)
				return f;
		throw new AssertionError("no " + (oco ? "OCO " : "") + "order page");
	}

	/** Types into the text field inside a field layout (EditTextLayout, value picker, price input). */
	private static void type(View field, String value) {
		View edit = field.findViewById(R.id.text_input_edit_text);
		((TextView) (edit != null ? edit : field)).setText(value);
	}

	/** Clicks the view and waits for a dialog shown after the click that holds the view id. */
	private static Dialog clickFor(View view, int id) throws InterruptedException {
		int before = ShadowDialog.getShownDialogs().size();
		view.performClick();
		return waitFor("a dialog with " + view.getResources().getResourceEntryName(id), 20_000, () -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int i = shown.size() - 1; i >= before; i--)
				if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
					return shown.get(i);
			return null;
		});
	}

	/** The shown row of a list on the screen whose texts include all of texts, or null. */
	private static View row(Activity screen, String... texts) {
		return row(screen.getWindow().getDecorView(), texts);
	}

	private static View row(View root, String... texts) {
		if (root instanceof RecyclerView || root instanceof AbsListView || root instanceof com.garvatix.ifx.view.LinearListView) {
			ViewGroup list = (ViewGroup) root;
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				if (child.isShown() && holdsAll(child, texts))
					return child;
			}
		}
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = row(((ViewGroup) root).getChildAt(i), texts);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean holdsAll(View v, String... texts) {
		List<String> all = new ArrayList<>();
		collect(v, all);
		for (String t : texts)
			if (!all.contains(t))
				return false;
		return true;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		out.add(text(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	private static View clickable(View v) {
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}
}
