package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static com.garvatix.ifx.WidgetHost.listRow;
import static com.garvatix.ifx.WidgetHost.shownText;
import static com.garvatix.ifx.WidgetHost.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;

import com.dralevan.investforex.WidgetNewsProvider;
import com.dralevan.investforex.WidgetPositionProvider;
import com.dralevan.investforex.WidgetSinglePositionProvider;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The positions, single-position and news widgets on a home screen (the test as its host and as the
 * system that runs the app's services, WidgetHost), and a lost connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.Host.class, WidgetHost.HostList.class, WidgetHost.HostListView.class, WidgetHost.JobWork.class})
public class WidgetJobsTest extends JobTestBase {

	private static final String MARKET = "EUR/USD";

	@After
	@Override
	public void logOut() throws Exception {
		super.logOut();
		WidgetHost.stopServices();
	}

	/**
	 * Logged out, the positions widget asks the user to log in and its button opens the app; logged in (a user
	 * with two trading accounts), it lists the user's own position, whose row opens the positions list, and its account
	 * button chooses the account it lists (the other account's position).
	 */
	@Test
	public void positionsWidgetAsksForLoginThenListsOwnPositions() throws Exception {
		int widget = WidgetHost.addWidget(WidgetPositionProvider.class);
		waitFor("the widget's login prompt", 10_000, () -> shownText(widgetView(widget), "Log in to see your account"));
		shownText(widgetView(widget), "Log in").performClick();
		Intent tapped = waitFor("the tap to open a screen", 10_000, () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(FakeStartupActivity.class.getName(), tapped.getComponent().getClassName());

		ActivityController<? extends Activity> screen = AppHost.logInToHome("MULTI123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 4321}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 2468, \"TradingAccountId\": 400461}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		View row = waitFor("the position in the widget", 30_000, () -> listRow(widget, MARKET, "4,?321"));
		ListView list = widgetView(widget).findViewById(R.id.list);
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals(DealsListsActivity.class, follow(screen, 10_000).get().getClass());

		waitFor("the account button", 10_000, () -> shownText(widgetView(widget), "CFD400460")).performClick();
		String chooser = RuntimeEnvironment.getApplication().getString(R.string.please_select_account);
		waitFor("the account chooser", 10_000, () -> shownText(widgetView(widget), chooser));
		shownText(widgetView(widget), "CFD400461").performClick();
		waitFor("the other account's position", 10_000, () -> shownText(widgetView(widget), chooser) == null
				&& shownText(widgetView(widget), "CFD400461") != null && listRow(widget, MARKET, "2,?468") != null);
	}

	/**
	 * Placing the widget starts the app's widget support, whose receiver has the widgets drawn again when the
	 * screen comes on: the user left the app and the system stopped its services, so the widget's prices stand still
	 * (with the receiver not registered, they stay so); with the screen on they move again.
	 */
	@Test
	public void screenOnRefreshesTheWidgetAfterTheSystemStoppedTheApp() throws Exception {
		ActivityController<? extends Activity> screen = AppHost.logInToHome("DEMO123", "password1");
		AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 1357}");
		int widget = WidgetHost.addWidget(WidgetPositionProvider.class);
		waitFor("the position in the widget", 30_000, () -> listRow(widget, MARKET, "1,?357"));
		// the user goes to the home screen; the widget reloads, and a minute later the system stops the app's services
		WidgetHost.pressHome(screen);
		waitFor("the widget's reload", 10_000, () -> listRow(widget, MARKET, "1,?357") != null
				&& widgetView(widget).findViewById(R.id.indicator).getVisibility() == View.GONE);
		WidgetHost.stopServices();
		String stopped = price(widget);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor("the widget's price to move again", 30_000, () -> price(widget) != null && !stopped.equals(price(widget)));
	}

	/** The network goes: the app shows it is disconnected; it comes back: connected again. */
	@Test
	public void lostConnectionShowsUntilItIsBack() throws Exception {
		Activity home = AppHost.logInToHome("DEMO123", "password1").get();
		View state = home.findViewById(R.id.navi_connection_state_text);
		MenuItem offline = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_connection_status);
		waitFor("the app connected", 10_000, () -> text(state).equals(home.getString(R.string.connected)) && !offline.isVisible());

		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo off = ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED);
		shadowOf(network).setActiveNetworkInfo(off);
		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		app.sendBroadcast(lost);
		// a request sent before the loss that ends after it tells the app it is connected again (any success does, and the
		// test's server is still there), so the test, as the system, tells it of the loss again
		waitFor("the app disconnected", 10_000, () -> {
			if (text(state).equals(home.getString(R.string.connected)))
				app.sendBroadcast(lost);
			return text(state).equals(home.getString(R.string.disconnected)) && offline.isVisible();
		});

		NetworkInfo on = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED);
		shadowOf(network).setActiveNetworkInfo(on);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, on));
		waitFor("the app connected again", 10_000, () -> text(state).equals(home.getString(R.string.connected)));
	}

	/** The current price the widget's row of the 6.5 position shows, or null. */
	private static String price(int widget) {
		View row = listRow(widget, MARKET, "1,?357");
		return row == null ? null : text(row.findViewById(R.id.positionCellCurrentPrice));
	}

	/**
	 * A single-position widget added to the home screen: its configure screen lists the open positions, the
	 * chosen one is what the widget then shows.
	 */
	@Test
	@Config(qualifiers = "w320dp")
	public void chosenPositionShowsOnWidget() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("DEMO123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder",
				"{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 3210}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		// the user goes to the home screen and adds the widget, which opens its configure screen
		WidgetHost.pressHome(home);
		int widget = WidgetHost.addWidget(WidgetSinglePositionProvider.class);
		ActivityController<? extends Activity> chooser = AppHost.follow(null, 10_000);
		View row = choosePosition(chooser, "3,?210");
		assertEquals(Activity.RESULT_OK, shadowOf(chooser.get()).getResultCode());
		assertEquals(widget, shadowOf(chooser.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		View shown = waitFor("the position on the widget", 20_000, () -> WidgetHost.listRow(widget, "EUR/USD", "3,?210"));
		assertEquals("EUR/USD", text(shown.findViewById(R.id.positionCellTitle)));
		assertTrue(text(shown.findViewById(R.id.positionCellCount)).matches("3,?210"));
		assertEquals(1, ((ListView) WidgetHost.widgetView(widget).findViewById(R.id.list)).getCount());
		// at 320 dp the configure screen's row had room for the market name, no less than for the P/L beside it
		assertTrue(row.findViewById(R.id.positionCellTitle).getWidth() >= row.findViewById(R.id.positionCellProfitLoss).getWidth());
		// the widget's P/L stands readable on the theme's band for prices, an opaque colour
		TextView pl = shown.findViewById(R.id.positionCellProfitLoss);
		int band = ((ColorDrawable) pl.getBackground()).getColor();
		assertTrue(Integer.toHexString(band), Color.alpha(band) == 255 && ColorUtils.calculateContrast(pl.getCurrentTextColor(), band) >= 3);
	}

	/**
	 * Two single-position widgets, each with a position of another trading account (the second chosen after the
	 * configure screen's account menu switched to it): the second account's positions closed, a refresh empties its
	 * widget only, the other widget still shows its own.
	 */
	@Test
	public void closedPositionEmptiesOnlyTheWidgetOfItsAccount() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("MULTI123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 3579}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 2591, \"TradingAccountId\": 400461}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		WidgetHost.pressHome(home);
		int first = WidgetHost.addWidget(WidgetSinglePositionProvider.class);
		choosePosition(AppHost.follow(null, 10_000), "3,?579");
		int second = WidgetHost.addWidget(WidgetSinglePositionProvider.class);
		ActivityController<? extends Activity> chooser = AppHost.follow(null, 10_000);
		AppHost.chooseMenuItem(chooser, R.id.menu_account);
		ViewGroup accounts = waitFor("the account selector", 5_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.account_filter) != null ? (ViewGroup) d.findViewById(R.id.dialogList) : null;
		});
		for (int i = 0; i < accounts.getChildCount(); i++)
			if ("CFD400461".equals(((RadioButton) accounts.getChildAt(i).findViewById(R.id.radio_button)).getText().toString()))
				accounts.getChildAt(i).performClick();
		choosePosition(chooser, "2,?591");
		waitFor("each position on its widget", 20_000, () -> shownRow(first, "3,?579") != null && shownRow(second, "2,?591") != null);

		// the second account's positions all closed (with the one of an earlier test, if any)
		JSONArray left = new JSONObject(AppHost.askServer("/TradingAPI/order/activeorders", "{\"TradingAccountId\": 400461}")).getJSONArray("ActiveOrders");
		for (int i = 0; i < left.length(); i++) {
			JSONObject trade = left.getJSONObject(i).optJSONObject("TradeOrder");
			if (trade == null)
				continue;
			String closed = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": " + trade.getInt("MarketId") + ", \"Direction\": \""
					+ ("buy".equals(trade.getString("Direction")) ? "sell" : "buy") + "\", \"Quantity\": " + trade.getDouble("Quantity")
					+ ", \"TradingAccountId\": 400461, \"Close\": [" + trade.getInt("OrderId") + "]}");
			assertTrue(closed, closed.startsWith("{\"Status\":1,"));
		}
		waitFor("the refresh button", 10_000, () -> {
			View refresh = widgetView(second).findViewById(R.id.WidgetRefreshButton);
			return refresh.getVisibility() == View.VISIBLE ? refresh : null;
		}).performClick();
		waitFor("the closed position gone from its widget", 20_000, () -> shownRow(second, "2,?591") == null);
		assertNotNull("the other account's position still on its widget", shownRow(first, "3,?579"));
	}

	/** The widget's row of the position of this quantity (a regex) while its list shows, or null. */
	private static View shownRow(int widget, String quantity) {
		View row = listRow(widget, MARKET, quantity);
		return row != null && widgetView(widget).findViewById(R.id.list).getVisibility() == View.VISIBLE ? row : null;
	}

	/**
	 * On the single-position widget's configure screen, the user chooses the position of this quantity (a regex);
	 * the screen finishes and is closed. Gives the chosen row.
	 */
	private static View choosePosition(ActivityController<? extends Activity> chooser, String quantity) throws InterruptedException {
		assertEquals(WidgetChoosePositionsActivity.class, chooser.get().getClass());
		AbsListView rows = chooser.get().findViewById(android.R.id.list);
		View row = waitFor("the position in the chooser", 20_000, () -> {
			for (int i = 0; i < rows.getChildCount(); i++)
				if (AppHost.shownText(rows.getChildAt(i), MARKET) != null && AppHost.shownText(rows.getChildAt(i), quantity) != null)
					return rows.getChildAt(i);
			return null;
		});
		row.findViewById(R.id.positionCellChooseButton).performClick();
		assertTrue(chooser.get().isFinishing());
		chooser.pause().stop().destroy();
		return row;
	}

	/**
	 * The news widget lists the account's news region (the server's NewsRegion, UK); its region button offers
	 * the regions, and the one chosen (AUS) names the button and brings its headlines: the server's Australian stories,
	 * all of AUD/USD, of which the UK has none.
	 */
	@Test
	public void regionChosenOnTheWidgetListsItsHeadlines() throws Exception {
		WidgetHost.pressHome(AppHost.logInToHome("DEMO123", "password1"));
		int widget = WidgetHost.addWidget(WidgetNewsProvider.class);
		List<String> uk = waitFor("the UK headlines", 30_000,
				() -> region(widget).equals("UK") && !headlines(widget).isEmpty() ? headlines(widget) : null);
		assertTrue(uk.toString(), uk.stream().noneMatch(h -> h.startsWith("AUD/USD ")));

		widgetView(widget).findViewById(R.id.regionButton).performClick();
		waitFor("the region dialog", 10_000, () -> shownText(widgetView(widget), "AUS")).performClick();
		waitFor("the AUS headlines", 30_000, () -> {
			List<String> shown = headlines(widget);
			return region(widget).equals("AUS") && !shown.isEmpty() && shown.stream().allMatch(h -> h.startsWith("AUD/USD "));
		});
		assertNull("the dialog is still open", shownText(widgetView(widget), "EQ"));

		// a tap on a headline opens it
		ListView list = widgetView(widget).findViewById(R.id.list);
		View row = list.getChildAt(1);
		String headline = text(row.findViewById(R.id.news_cell_title));
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		Activity story = AppHost.follow(null, 10_000).get();
		assertEquals(NewsBrowserActivity.class, story.getClass());
		assertNotNull(headline, AppHost.shownText(story.getWindow().getDecorView(), Pattern.quote(headline)));
		// the widget's title shows on its background
		View header = widgetView(widget).findViewById(R.id.navigationContainer);
		Drawable back = ((View) header.getParent()).getBackground();
		assertTrue(back instanceof ColorDrawable && ColorUtils.calculateContrast(((TextView) shownText(header, "News")).getCurrentTextColor(), ((ColorDrawable) back).getColor()) >= 4.5);
	}

	/** The region the widget's region button names. */
	private static String region(int widget) {
		return text(widgetView(widget).findViewById(R.id.regionButton));
	}

	/** The headlines of all rows of the widget's list. */
	private static List<String> headlines(int widget) {
		ListView list = widgetView(widget).findViewById(R.id.list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.news_cell_title)));
		return shown;
	}

	/**
	 * The positions widget's account chooser is drawn again when a new position comes in: it stays one fade screen and
	 * one dialog.
	 */
	@Test
	public void accountChooserStaysOneOverlayWhenTheWidgetUpdates() throws Exception {
		AppHost.logInToHome("MULTI123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 4321}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		int widget = WidgetHost.addWidget(WidgetPositionProvider.class);
		waitFor("the position in the widget", 30_000, () -> listRow(widget, MARKET, "4,?321"));

		waitFor("the account button", 10_000, () -> shownText(widgetView(widget), "CFD400460")).performClick();
		String chooser = RuntimeEnvironment.getApplication().getString(R.string.please_select_account);
		waitFor("the account chooser", 10_000, () -> shownText(widgetView(widget), chooser));
		opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 1234}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		waitFor("the new position in the widget", 30_000, () -> listRow(widget, MARKET, "1,?234"));
		assertEquals(2, ((ViewGroup) widgetView(widget).findViewById(R.id.altScreen)).getChildCount());
	}
}
