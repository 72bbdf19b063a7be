package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.chooseMenuItem;
import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.idle;
import static com.garvatix.ifx.AppHost.openDrawerItem;
import static com.garvatix.ifx.AppHost.returnTo;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.view.FlatPriceView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Markets and prices, from the launcher, as DEMO123 against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MarketsJobsTest extends JobTestBase {

	private static final String USER = "DEMO123";
	private static final String PASSWORD = "password1";

	/**
	 * The dashboard shows the position the user holds (opened on the server before the login); its card
	 * opens the positions list, whose row draws the market name and the quantity in full.
	 */
	@Test
	public void dashboardShowsOwnPosition() throws Exception {
		server("POST", "order/newtradeorder", "{\"MarketId\":400100005,\"Direction\":\"buy\",\"Quantity\":3000}");
		ActivityController<? extends Activity> home = AppHost.logInToHome(USER, PASSWORD);
		assertEquals(DashboardActivity.class, home.get().getClass());
		TextView title = waitFor("the AUD/USD position on the dashboard", 20_000, () -> shown(home.get(), R.id.positionCellTitle, "AUD/USD"));
		assertEquals("3000", text(rowOf(title).findViewById(R.id.positionCellCount)).replace(",", ""));

		home.get().findViewById(R.id.openPositionsCard).performClick();
		ActivityController<? extends Activity> positions = follow(home, 10_000);
		assertEquals(DealsListsActivity.class, positions.get().getClass());
		TextView name = waitFor("the AUD/USD row", 20_000, () -> shown(positions.get(), R.id.positionCellTitle, "AUD/USD"));
		FlatPriceView quantity = rowOf(name).findViewById(R.id.positionCellCount);
		assertEquals("3000", quantity.getText().replace(",", ""));
		assertDrawnWhole(name, name.getText(), name.getTextSize());
		// a price view shrinks its text to fit, down to 8dp
		assertDrawnWhole(quantity, quantity.getText(), 8 * quantity.getResources().getDisplayMetrics().density);
	}

	/**
	 * The user picks My Watchlist: its tiles draw each market's name in full and the prices
	 * move; the list view shows the same markets.
	 */
	@Test
	public void watchlistShowsMarketsAndMovingPrices() throws Exception {
		ActivityController<? extends Activity> watch = openDrawerItem(AppHost.logInToHome(USER, PASSWORD), R.id.menu_watchlist);
		TabLayout tabs = watch.get().findViewById(com.dralevan.investforex.R.id.tabLayout);
		waitFor("the My Watchlist tab", 20_000, () -> tabIndex(tabs, "My Watchlist") > 0);
		tabs.getTabAt(tabIndex(tabs, "My Watchlist")).view.performClick();
		FlatPriceView sell = waitFor("EUR/USD's tile", 20_000, () -> inRow(watch.get(), R.id.label, "EUR/USD", R.id.MarketsListRowDetailsLabelSell));
		String before = waitFor("a sell price", 20_000, () -> sell.getText().matches(".*\\d.*") ? sell.getText() : null);
		waitFor("the sell price to move", 30_000, () -> !sell.getText().equals(before));
		// with prices and changes in, each tile has room for its market's name
		for (String market : new String[]{"EUR/USD", "GBP/USD", "USD/JPY", "UK 100"}) {
			TextView label = waitFor(market + "'s tile", 20_000, () -> shown(watch.get(), R.id.label, market));
			assertDrawnWhole(label, label.getText(), label.getTextSize());
		}

		watch.get().findViewById(R.id.actionBtn).performClick();
		waitFor("the list view's EUR/USD row", 10_000, () -> {
			TextView label = shown(watch.get(), R.id.label, "EUR/USD");
			return label != null && rowOf(label).findViewById(R.id.minichartview) == null;
		});
	}

	/**
	 * Add a market to a watchlist from search, then in the edit screen create a list,
	 * rename it (the pages settle on it), drag a market of another list down and delete the new list (it stays
	 * deleted).
	 */
	@Test
	public void manageWatchlists() throws Exception {
		ActivityController<? extends Activity> watch = openDrawerItem(AppHost.logInToHome(USER, PASSWORD), R.id.menu_watchlist);
		TabLayout watchTabs = watch.get().findViewById(com.dralevan.investforex.R.id.tabLayout);
		waitFor("the watchlists' tabs", 20_000, () -> tabIndex(watchTabs, "My Watchlist") > 0);
		watchTabs.getTabAt(tabIndex(watchTabs, "My Watchlist")).view.performClick();
		idle(200);

		// search adds EUR/GBP to My Watchlist
		chooseMenuItem(watch, R.id.menu_search);
		ActivityController<? extends Activity> search = follow(watch, 10_000);
		search(search, "EUR/GBP");
		View add = waitFor("the search result", 20_000, () -> inRow(search.get(), R.id.label, "EUR/GBP", R.id.actionButton));
		add.performClick();
		idle(500);
		chooseMenuItem(search, R.id.menu_done);
		watch = returnTo(search, watch);
		waitFor("EUR/GBP stored in My Watchlist", 10_000, () -> marketIds(watchlist("My Watchlist")).contains(400100004));

		// the edit screen: create "Majors"
		chooseMenuItem(watch, R.id.menu_edit_watchlist);
		ActivityController<? extends Activity> edit = follow(watch, 10_000);
		TabLayout tabs = edit.get().findViewById(com.dralevan.investforex.R.id.tabLayout);
		ViewPager pager = edit.get().findViewById(R.id.watchListPager);
		waitFor("the edit screen's lists", 20_000, () -> tabIndex(tabs, "Indices") >= 0);
		chooseMenuItem(edit, R.id.menu_create_watchlist);
		ActivityController<? extends Activity> name = follow(edit, 10_000);
		((EditText) name.get().findViewById(R.id.watchListName)).setText("Majors");
		name.get().findViewById(R.id.okButton).performClick();
		edit = returnTo(name, edit);
		waitFor("Majors on the server", 10_000, () -> watchlist("Majors"));
		waitFor("the Majors page", 10_000, () -> tabIndex(tabs, "Majors") >= 0 && pager.getCurrentItem() == tabIndex(tabs, "Majors"));

		// rename it "Majors Plus": the pages settle on the renamed list
		chooseMenuItem(edit, R.id.menu_rename_watchlist);
		name = follow(edit, 10_000);
		((EditText) name.get().findViewById(R.id.watchListName)).setText("Majors Plus");
		// the typed name outlasts a pause of the screen, as when the user switches to another app and back
		name.pause().resume();
		assertEquals("Majors Plus", ((EditText) name.get().findViewById(R.id.watchListName)).getText().toString());
		name.get().findViewById(R.id.okButton).performClick();
		AtomicInteger pageChanges = new AtomicInteger();
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (pageChanges.incrementAndGet() > 20)
					throw new AssertionError("the pages keep flipping");
			}
		});
		edit = returnTo(name, edit);
		waitFor("Majors Plus on the server", 10_000, () -> watchlist("Majors Plus"));
		idle(1_000);
		pageChanges.set(0);
		idle(1_000);
		assertEquals("page changes once settled", 0, pageChanges.get());
		assertEquals(tabIndex(tabs, "Majors Plus"), pager.getCurrentItem());

		// drag My Watchlist's first market below the second: the server keeps the new order
		tabs.getTabAt(tabIndex(tabs, "My Watchlist")).view.performClick();
		idle(500);
		List<Integer> before = marketIds(watchlist("My Watchlist"));
		Activity editScreen = edit.get();
		RecyclerView list = waitFor("My Watchlist's rows", 10_000, () -> shownEditList(editScreen, 2));
		drag(list, 0, 1);
		waitFor("the new order on the server", 10_000, () -> !marketIds(watchlist("My Watchlist")).equals(before));
		assertEquals(before.get(0), marketIds(watchlist("My Watchlist")).get(1));

		// delete Majors Plus: it is gone from the server and stays gone from the pages
		tabs.getTabAt(tabIndex(tabs, "Majors Plus")).view.performClick();
		idle(500);
		chooseMenuItem(edit, R.id.menu_delete_watchlist);
		Dialog confirm = waitFor("the delete question", 5_000, ShadowDialog::getLatestDialog);
		confirm.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();
		waitFor("Majors Plus deleted on the server", 10_000, () -> watchlist("Majors Plus") == null);
		idle(2_000);
		assertEquals(-1, tabIndex(tabs, "Majors Plus"));
	}

	/** A search finds the market typed; browsing Forex, GBP crosses lists EUR/GBP. */
	@Test
	public void searchAndBrowseMarkets() throws Exception {
		ActivityController<? extends Activity> search = openDrawerItem(AppHost.logInToHome(USER, PASSWORD), R.id.menu_search);
		assertEquals(MarketSearchActivity.class, search.get().getClass());
		search(search, "Germany");
		TextView found = waitFor("Germany 40 found", 20_000, () -> shown(search.get(), R.id.label, "Germany 40"));
		FlatPriceView sell = rowOf(found).findViewById(R.id.MarketsListRowDetailsLabelSell);
		waitFor("its sell price", 20_000, () -> sell.getText().matches(".*\\d.*"));

		TabLayout tabs = search.get().findViewById(com.dralevan.investforex.R.id.tabLayout);
		tapTab(tabs, MarketSearchActivity.MARKET_BROWSE);
		waitFor("the Forex tag", 20_000, () -> MarketsJobsTest.<View>inRow(search.get(), R.id.market_tag_row_title, "Forex", R.id.container)).performClick();
		waitFor("the GBP crosses tag", 20_000, () -> MarketsJobsTest.<View>inRow(search.get(), R.id.market_tag_row_title, "GBP crosses", R.id.container)).performClick();
		waitFor("EUR/GBP listed", 20_000, () -> shown(search.get(), R.id.label, "EUR/GBP"));
	}

	/** A "trade EUR/USD" link brings the app up with the market picker, and the pick opens its deal ticket. */
	@Test
	public void tradeLinkOpensTheTicket() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome(USER, PASSWORD);
		// the app's task is in the recent tasks, as on a device where the app runs
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.id = 1;
		task.baseIntent = home.get().getPackageManager().getLaunchIntentForPackage(home.get().getPackageName());
		ShadowActivityManager manager = shadowOf((ActivityManager) home.get().getSystemService(Context.ACTIVITY_SERVICE));
		manager.setRecentTasks(List.of(task));

		home.pause();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("investforex://open?trade=true&market=EUR/USD"));
		ActivityController<UrlAppLauncerActivity> launcher = Robolectric.buildActivity(UrlAppLauncerActivity.class, link).setup();
		assertTrue(launcher.get().isFinishing());
		home.resume();
		ActivityController<? extends Activity> overlay = follow(home, 10_000);
		assertEquals(MarketSearchOverlayActivity.class, overlay.get().getClass());
		ListView list = overlay.get().findViewById(android.R.id.list);
		TextView row = waitFor("EUR/USD offered", 20_000, () -> shown(overlay.get(), R.id.name, "EUR/USD"));
		int position = list.getPositionForView(row);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		ActivityController<? extends Activity> ticket = follow(overlay, 10_000);
		assertEquals(DealTicketActivity.class, ticket.get().getClass());
		assertNotNull("the ticket's title", shown(ticket.get().findViewById(R.id.toolbar), View.NO_ID, "EUR/USD"));
	}

	/** A search result opens the market's detail; an alert placed on its alert tab is stored on the server. */
	@Test
	public void marketDetailPlacesAnAlert() throws Exception {
		ActivityController<? extends Activity> search = openDrawerItem(AppHost.logInToHome(USER, PASSWORD), R.id.menu_search);
		search(search, "Germany");
		rowOf(waitFor("Germany 40 found", 20_000, () -> shown(search.get(), R.id.label, "Germany 40"))).performClick();
		ActivityController<? extends Activity> detail = follow(search, 10_000);
		assertEquals(DetailedViewActivity.class, detail.get().getClass());
		FlatPriceView buy = waitFor("the detail's buy price", 20_000, () -> {
			View v = shown(detail.get(), R.id.BuyPriceTextView, null);
			return v != null && ((FlatPriceView) v).getText().matches(".*\\d.*") ? (FlatPriceView) v : null;
		});

		TabLayout tabs = detail.get().findViewById(com.dralevan.investforex.R.id.tabLayout);
		tapTab(tabs, DetailedViewActivity.FRAGMENT_PRICE_ALERT);
		View form = waitFor("the alert form", 10_000, () -> shown(detail.get(), R.id.priceEditText, null));
		shown(detail.get(), R.id.RadioButtonBuy, null).performClick();
		String level = String.format(Locale.ROOT, "%.1f", Double.parseDouble(buy.getText()) + 100);
		((EditText) form).setText(level);
		View place = shown(detail.get(), R.id.placeAlertButton, null);
		waitFor("Place alert enabled", 10_000, place::isEnabled);
		place.performClick();
		Dialog done = waitFor("the alert's result", 10_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(com.dralevan.investforex.R.id.dialogButtonOk) != null ? d : null;
		});
		done.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();
		JSONArray alerts = new JSONObject(server("GET", "pricealert", null)).getJSONArray("PriceAlerts");
		boolean stored = false;
		for (int i = 0; i < alerts.length(); i++)
			stored |= alerts.getJSONObject(i).getInt("MarketId") == 400200003
					&& Math.abs(alerts.getJSONObject(i).getDouble("FillRate") - Double.parseDouble(level)) < 1e-6;
		assertTrue("the alert at " + level + " stored", stored);
		waitFor("back on the details tab", 5_000, () -> ((ViewPager) detail.get().findViewById(R.id.historyPager)).getCurrentItem() == DetailedViewActivity.FRAGMENT_DETAILED_VIEW);
	}

	/**
	 * Settings leads to the chart settings, where a choice made is kept; the detail's chart
	 * button opens the full-screen chart of the market, whose layout and interval chosen on the page are kept (the
	 * layout on the server).
	 */
	@Test
	public void fullScreenChartAndChartSettings() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome(USER, PASSWORD);
		ActivityController<? extends Activity> settings = openDrawerItem(home, R.id.menu_settings);
		clickPreference(settings, "Chart settings");
		ActivityController<? extends Activity> chartSettings = follow(settings, 10_000);
		assertEquals(ChartPreferencesActivity.class, chartSettings.get().getClass());
		CheckBoxPreference positions = (CheckBoxPreference) ((PreferenceActivity) chartSettings.get()).findPreference("chart_display_positions_preference");
		boolean shown = positions.isChecked();
		clickPreference(chartSettings, "Show positions");
		// the mini chart type after the one set: value n is entry n-1
		int next = Integer.parseInt(((ListPreference) ((PreferenceActivity) chartSettings.get()).findPreference("mini_chart_type_preference")).getValue()) % 4;
		clickPreference(chartSettings, "Mini chart type");
		ListView types = ((AlertDialog) waitFor("the mini chart types", 5_000, ShadowDialog::getLatestDialog)).getListView();
		types.performItemClick(types.getChildAt(next), next, next);
		chartSettings.get().onBackPressed();
		settings = returnTo(chartSettings, settings);
		assertEquals(String.valueOf(next + 1), PreferenceManager.getDefaultSharedPreferences(settings.get()).getString("mini_chart_type_preference", null));
		clickPreference(settings, "Chart settings");
		chartSettings = follow(settings, 10_000);
		assertEquals(!shown, ((CheckBoxPreference) ((PreferenceActivity) chartSettings.get()).findPreference("chart_display_positions_preference")).isChecked());
		chartSettings.get().onBackPressed();
		settings = returnTo(chartSettings, settings);
		settings.get().onBackPressed();
		home = returnTo(settings, home);

		ActivityController<? extends Activity> search = openDrawerItem(home, R.id.menu_search);
		search(search, "EUR/USD");
		rowOf(waitFor("EUR/USD found", 20_000, () -> shown(search.get(), R.id.label, "EUR/USD"))).performClick();
		ActivityController<? extends Activity> detail = follow(search, 10_000);
		String smallChart = waitFor("the detail's chart", 20_000, () -> {
			WebView small = detail.get().findViewById(R.id.trading_view);
			return small == null ? null : shadowOf(small).getLastLoadedUrl();
		});
		waitFor("the detail's prices", 20_000, () -> {
			FlatPriceView buy = shown(detail.get(), R.id.BuyPriceTextView, null);
			return buy != null && buy.getText().matches(".*\\d.*");
		});
		MarketsJobsTest.<View>shown(detail.get(), R.id.BtnDetailedChart, null).performClick();
		ActivityController<? extends Activity> chart = follow(detail, 10_000);
		assertEquals(TradingViewActivity.class, chart.get().getClass());
		WebView page = chart.get().findViewById(R.id.trading_view);
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		assertEquals("http://127.0.0.1:18765/tradingview/", url.getScheme() + "://" + url.getAuthority() + url.getPath());
		assertEquals("extended", url.getQueryParameter("mode"));
		assertEquals("400100001", url.getQueryParameter("market"));
		assertEquals(USER, url.getQueryParameter("user"));
		assertEquals("true", url.getQueryParameter("closebutton"));
		// it opens on the interval the detail's chart showed
		assertEquals(Uri.parse(smallChart).getQueryParameter("interval"), url.getQueryParameter("interval"));

		// the page reports the interval and the layout the user chose on it
		String layout = "{\\\"interval\\\":\\\"1D\\\",\\\"panes\\\":[]}";
		pageCalls(page, "intervalChanged", "1D");
		pageCalls(page, "saveChartSettings", layout);
		idle(200);
		assertEquals("1D", TradingViewChartHelper.INSTANCE.getExtendedSimpleInterval(400100001));
		chart.get().onBackPressed();
		returnTo(chart, detail);
		waitFor("the layout stored on the server", 10_000, () -> {
			try {
				JSONArray prefs = new JSONObject(server("POST", "clientpreference/getlist", "{\"Key\":[\"MOBILE_CHART_LAYOUT\"]}"))
						.getJSONArray("ClientPreferences");
				return prefs.length() == 1 && layout.equals(new JSONObject(prefs.getJSONObject(0).getString("Value")).getString("400100001"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	// --- the screens ------------------------------------------------------------------------------

	/** The view with that id and text (any text when text is null) on show in the screen, or null. */
	@SuppressWarnings("unchecked")
	private static <V extends View> V shown(Activity screen, int id, String text) {
		return (V) shown(screen.getWindow().getDecorView(), id, text);
	}

	private static View shown(View view, int id, String text) {
		if ((id == View.NO_ID || view.getId() == id) && view.isShown() && view.getGlobalVisibleRect(new Rect()) && (text == null || text.equals(text(view))))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = shown(((ViewGroup) view).getChildAt(i), id, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view targetId in the row of the view labelId showing text, once that row is on show. */
	private static <V extends View> V inRow(Activity screen, int labelId, String text, int targetId) {
		View label = shown(screen, labelId, text);
		return label == null ? null : rowOf(label).findViewById(targetId);
	}

	/** The row (its container) a view is in. */
	private static View rowOf(View view) {
		while (view.getId() != R.id.container && view.getId() != R.id.root)
			view = (View) view.getParent();
		return view;
	}

	/** The view has room to draw all of its text at that size (at least 0.6 em a character) and is on show. */
	private static void assertDrawnWhole(View view, CharSequence text, float textSize) {
		assertTrue(text + " on show", view.isShown() && view.getGlobalVisibleRect(new Rect()));
		int room = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
		assertTrue(text + " drawn in " + room + "px", room >= 0.6f * textSize * text.length());
	}

	private static void search(ActivityController<? extends Activity> search, String query) {
		EditText field = search.get().findViewById(R.id.SearchText);
		field.setText(query);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Taps a tab and lets its pager scroll to the page, drawing frames as a device does. */
	private static void tapTab(TabLayout tabs, int index) throws InterruptedException {
		tabs.getTabAt(index).view.performClick();
		View root = tabs.getRootView();
		Canvas frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			idle(50);
			root.draw(frame);
		}
	}

	/** The chart page calls the app's script interface (AndroidNative), as its script does. */
	private static void pageCalls(WebView page, String method, String argument) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("AndroidNative");
		Method call = bridge.getClass().getMethod(method, String.class);
		call.setAccessible(true);
		call.invoke(bridge, argument);
	}

	/** Taps the row of the settings screen's preference with that title. */
	private static void clickPreference(ActivityController<? extends Activity> screen, String title) throws InterruptedException {
		ListView list = screen.get().findViewById(android.R.id.list);
		int position = waitFor("the " + title + " entry", 10_000, () -> {
			for (int i = 0; i < list.getCount(); i++)
				if (list.getItemAtPosition(i) instanceof Preference && title.contentEquals(((Preference) list.getItemAtPosition(i)).getTitle()))
					return i;
			return null;
		});
		list.setSelection(position);
		idle(100);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(title + " on show", row != null && row.isShown());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	private static int tabIndex(TabLayout tabs, String text) {
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (tabs.getTabAt(i).getText() != null && text.contentEquals(tabs.getTabAt(i).getText()))
				return i;
		return -1;
	}

	/** The list of the edit screen's page on show, once it has at least rows rows. */
	private static RecyclerView shownEditList(Activity edit, int rows) {
		for (Fragment f : ((FragmentActivity) edit).getSupportFragmentManager().getFragments())
			if (f instanceof WatchListEditFragment && f.getUserVisibleHint() && f.getView() != null) {
				RecyclerView list = f.getView().findViewById(android.R.id.list);
				return list.getChildCount() >= rows ? list : null;
			}
		return null;
	}

	/** Presses row from's grip and drags it down over row to, then lets go. */
	private static void drag(RecyclerView list, int from, int to) throws InterruptedException {
		View row = list.getChildAt(from);
		View grip = row.findViewById(R.id.watchListEditCellGrip);
		int[] listAt = new int[2];
		int[] gripAt = new int[2];
		list.getLocationInWindow(listAt);
		grip.getLocationInWindow(gripAt);
		float x = gripAt[0] - listAt[0] + grip.getWidth() / 2f;
		float y = gripAt[1] - listAt[1] + grip.getHeight() / 2f;
		float distance = list.getChildAt(to).getBottom() - row.getBottom() + row.getHeight() / 4f;
		long down = SystemClock.uptimeMillis();
		touch(list, down, MotionEvent.ACTION_DOWN, x, y);
		for (int step = 1; step <= 10; step++) {
			touch(list, down, MotionEvent.ACTION_MOVE, x, y + distance * step / 10);
			idle(50);
		}
		touch(list, down, MotionEvent.ACTION_UP, x, y + distance);
		idle(1_000);
	}

	private static void touch(RecyclerView list, long down, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	// --- what the server stores -------------------------------------------------------------------

	/** The user's watchlist of that name as the server keeps it, or null. */
	private static JSONObject watchlist(String name) {
		try {
			JSONArray lists = new JSONObject(server("GET", "watchlists", null)).getJSONArray("ClientAccountWatchlists");
			for (int i = 0; i < lists.length(); i++)
				if (name.equals(lists.getJSONObject(i).getString("WatchlistDescription")))
					return lists.getJSONObject(i);
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static List<Integer> marketIds(JSONObject watchlist) {
		List<Integer> ids = new ArrayList<>();
		try {
			JSONArray items = watchlist.getJSONArray("Items");
			for (int i = 0; i < items.length(); i++)
				ids.add(items.getJSONObject(i).getInt("MarketId"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return ids;
	}

	/** A call to the replacement server's trading API in a session of its own. */
	private static String server(String method, String path, String body) throws Exception {
		String logOn = call("POST", "session", "{\"UserName\":\"" + USER + "\",\"Password\":\"" + PASSWORD + "\"}", null);
		return call(method, path, body, new JSONObject(logOn).getString("Session"));
	}

	private static String call(String method, String path, String body, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/TradingAPI/" + path).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (session != null) {
			c.setRequestProperty("Session", session);
			c.setRequestProperty("UserName", USER);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Browsing back to the top of the tags leaves no search behind: the browse page opened again shows the tags. */
	@Test
	public void browseBackToTheTopStaysThere() throws Exception {
		ActivityController<? extends Activity> search = openDrawerItem(AppHost.logInToHome(USER, PASSWORD), R.id.menu_search);
		TabLayout tabs = search.get().findViewById(com.dralevan.investforex.R.id.tabLayout);
		tapTab(tabs, MarketSearchActivity.MARKET_BROWSE);
		waitFor("the Forex tag", 20_000, () -> MarketsJobsTest.<View>inRow(search.get(), R.id.market_tag_row_title, "Forex", R.id.container)).performClick();
		waitFor("the GBP crosses tag", 20_000, () -> MarketsJobsTest.<View>inRow(search.get(), R.id.market_tag_row_title, "GBP crosses", R.id.container)).performClick();
		waitFor("EUR/GBP listed", 20_000, () -> shown(search.get(), R.id.label, "EUR/GBP"));
		MarketsJobsTest.<View>shown(search.get(), R.id.tag_selector, null).performClick();
		waitFor("the Forex tag again", 10_000, () -> shown(search.get(), R.id.market_tag_row_title, "Forex"));

		ActivityController<? extends Activity> home = openDrawerItem(search, R.id.menu_dashboard);
		ActivityController<? extends Activity> browse = openDrawerItem(home, R.id.menu_browse);
		assertEquals(MarketSearchActivity.class, browse.get().getClass());
		waitFor("the tags on the browse page", 20_000, () -> shown(browse.get(), R.id.market_tag_row_title, "Forex"));
	}
}
