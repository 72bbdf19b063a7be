package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static com.garvatix.ifx.WidgetHost.listRow;
import static com.garvatix.ifx.WidgetHost.shownText;
import static com.garvatix.ifx.WidgetHost.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.dralevan.investforex.WidgetPositionProvider;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Jobs 6.2, 6.5 and 6.6: the positions widget on a home screen (the test as its host and as the system that runs the
 * app's services, WidgetHost), and a lost connection.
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
	 * Job 6.2: logged out, the positions widget asks the user to log in and its button opens the app; logged in (a user
	 * with two trading accounts), it lists the user's own position, whose row opens the positions list, and its account
	 * button chooses the account it lists.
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
		View row = waitFor("the position in the widget", 30_000, () -> listRow(widget, MARKET, "4,?321"));
		ListView list = widgetView(widget).findViewById(R.id.list);
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals(DealsListsActivity.class, follow(screen, 10_000).get().getClass());

		waitFor("the account button", 10_000, () -> shownText(widgetView(widget), "CFD400460")).performClick();
		String chooser = RuntimeEnvironment.getApplication().getString(R.string.please_select_account);
		waitFor("the account chooser", 10_000, () -> shownText(widgetView(widget), chooser));
		shownText(widgetView(widget), "CFD400461").performClick();
		waitFor("the other account's positions", 10_000, () -> shownText(widgetView(widget), chooser) == null
				&& shownText(widgetView(widget), "CFD400461") != null && shownText(widgetView(widget), "No open positions") != null);
	}

	/**
	 * Job 6.5: placing the widget starts the app's widget support, whose receiver has the widgets drawn again when the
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

	/** Job 6.6: the network goes: the app shows it is disconnected; it comes back: connected again. */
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
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitFor("the app disconnected", 10_000, () -> text(state).equals(home.getString(R.string.disconnected)) && offline.isVisible());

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
}
