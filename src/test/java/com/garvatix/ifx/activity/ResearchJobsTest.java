/*
 * Robolectric tests drive the app's research screens (price alerts, news, commentary, videos,
 * calendar, signals, analytics) the way a user would, then check the screens against what the
 * local test server reports through askServer. Each test logs in with logInToHome and opens a
 * drawer item. Each follow call takes the controller of the screen that started the next one, so
 * the screens are reached in the order the user taps through them. Some tests change server state
 * before the UI steps, and others query it afterwards to confirm what the UI stored. The private
 * helpers at the bottom walk view trees: they find list rows, tap them, find pager pages and close
 * result dialogs.
 */
package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.askServer;
import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.idle;
import static com.garvatix.ifx.AppHost.logInToHome;
import static com.garvatix.ifx.AppHost.openDrawerItem;
import static com.garvatix.ifx.AppHost.shownText;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.chasing_returns.ChasingReturnsActivity;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.view.FlatPriceView;
import com.garvatix.signals.ui.details.SignalDetailActivity;
import com.garvatix.signals.ui.info.ExplanatorySignalsActivity;
import com.garvatix.signals.ui.list.SignalsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Price alerts, news, market commentary, Reuters Insider, economic calendar, signals, performance analytics. */
@RunWith(RobolectricTestRunner.class)
public class ResearchJobsTest extends JobTestBase {

	/**
	 * The market id as it appears in the server's JSON. It is pasted into request bodies and into
	 * regexes without escaping, so it must stay digits only.
	 */
	private static final String EUR_USD = "400100001";
	/** 4.1: "Add price alert" in the list, EUR/USD found by search, a level typed on its alert tab: the list and the server hold it. */
	@Test
	public void alertAddedFromTheListShowsInItAndOnTheServer() throws Exception {
		ActivityController<? extends Activity> list = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_alerts);
		list.get().findViewById(R.id.add_alert_layout).performClick();
		// follow is given the list's controller because the add-alert row started the search
		// screen.
		ActivityController<? extends Activity> search = follow(list, 10_000);
		EditText query = search.get().findViewById(R.id.SearchText);
		query.setText("EUR/USD");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The result list is reached through the search field's grandparent, so this depends on
		// that layout nesting.
		View results = ((View) query.getParent().getParent()).findViewById(android.R.id.list);
		// The supplier yields the shown view whose text matches EUR/USD, or null while the results
		// are not there yet.
		View row = waitFor("EUR/USD in the results", 20_000, () -> shownText(results, "EUR/USD"));
		// click climbs to the row so that the list's item handler runs, not the text view's own
		// handler.
		click(row);
		ActivityController<? extends Activity> detail = follow(search, 10_000);
		// shown maps a hidden field to null, so the wait lasts until the alert tab's price field
		// is visible, not merely inflated.
		EditText level = waitFor("the alert tab", 10_000, () -> (EditText) shown(detail.get().findViewById(R.id.priceEditText)));
		level.setText("2.1234");
		View place = detail.get().findViewById(R.id.placeAlertButton);
		// The button may enable only after the typed level is taken in, so it is waited for rather
		// than asserted at once.
		waitFor("Place alert to enable with a price", 20_000, place::isEnabled);
		place.performClick();
		// closeDialog only accepts a showing dialog whose message equals this string exactly.
		closeDialog(detail.get().getString(R.string.alert_place_success));
		assertTrue(detail.get().isFinishing());
		// The detail screen is torn down in lifecycle order before its result is handed to the
		// search screen by hand.
		detail.pause().stop().destroy();
		// the detail view answers the search with RESULT_OK, and the search closes back to the list
		shadowOf(search.get()).receiveResult(detail.get().getIntent(), Activity.RESULT_OK, null);
		assertTrue(search.get().isFinishing());
		search.destroy();
		// restart then resume brings the list back to the foreground after the two screens above
		// it have closed.
		list.restart().resume();

		// The pattern is checked against the whole window, and the trailing .* lets the level be
		// followed by other text in the same view.
		View alertRow = waitFor("the alert in the list", 20_000, () -> shownText(list.get().getWindow().getDecorView(), "2\\.1234.*"));
		// row climbs from the matched level to its list row, so the market name is read from the
		// same alert.
		assertEquals("EUR/USD", ((TextView) row(alertRow).findViewById(R.id.alertCellMarketName)).getText().toString());
		String stored = askServer("/TradingAPI/pricealert", null);
		// [^}]* cannot cross a closing brace, so MarketId and FillRate must sit in one alert
		// object. [,}] after the level keeps a stored 2.12345 from passing.
		assertTrue(stored, stored.matches(".*\"MarketId\":" + EUR_USD + ",[^}]*\"FillRate\":2\\.1234[,}].*"));
	}

	/** 4.2: an alert opened from the list; a level equal to the price is refused, another one is stored; then it is deleted. */
	@Test
	public void alertEditedOnItsTicketIsStoredThenDeleted() throws Exception {
		ActivityController<? extends Activity> home = logInToHome("DEMO123", "password1");
		// The alert is created on the server before the list opens. The trimmed reply serves as
		// the alert id in the later checks.
		String id = askServer("/TradingAPI/pricealert", "{\"AlertId\": 0, \"MarketId\": " + EUR_USD
				+ ", \"Direction\": 1, \"Criterion\": 1, \"FillRate\": 1.95, \"Expiry\": 1}").trim();
		ActivityController<? extends Activity> list = openDrawerItem(home, R.id.menu_alerts);
		// The row is found by the 1.95 level the alert was created with.
		click(waitFor("the alert in the list", 20_000, () -> shownText(list.get().getWindow().getDecorView(), "1\\.95.*")));
		ActivityController<? extends Activity> ticket = follow(list, 10_000);
		assertEquals(PriceAlertDealTicketActivity.class, ticket.get().getClass());
		EditText level = ticket.get().findViewById(R.id.priceEditText);
		View update = ticket.get().findViewById(R.id.placeAlertButton);
		FlatPriceView buy = ticket.get().findViewById(R.id.BuyPriceTextView);
		// The buy price must be plain digits and dots before it is copied into the level field, so
		// an empty or placeholder text does not count.
		waitFor("the buy price", 20_000, () -> buy.getText() != null && buy.getText().matches("[\\d.]+"));
		assertFalse("nothing changed yet", update.isEnabled());

		// a level at the buy price itself can never trigger: the ticket marks it and keeps Update off
		String price = buy.getText();
		level.setText(price);
		// For a buy price of 1.0850, for example, the field's error reads "≠ 1.0850".
		assertEquals("\u2260 " + price, String.valueOf(level.getError()));
		assertFalse(update.isEnabled());

		// 1.9 differs from the stored 1.95 and from the price, so Update is expected on straight
		// away.
		level.setText("1.9");
		assertTrue(update.isEnabled());
		update.performClick();
		closeDialog(ticket.get().getString(R.string.alert_update_success));
		assertTrue(ticket.get().isFinishing());
		ticket.pause().stop().destroy();
		String stored = askServer("/TradingAPI/pricealert", null);
		// The alert must keep its id with the new level. [,}] stops the old 1.95 from matching
		// 1\.9, since its next character is 5.
		assertTrue(stored, stored.matches(".*\"AlertId\":" + id + ",[^}]*\"FillRate\":1\\.9[,}].*"));

		list.restart().resume();
		// The pattern accepts 1.9 however many trailing zeros the list formats it with, such as
		// 1.90.
		click(waitFor("the changed level in the list", 20_000, () -> shownText(list.get().getWindow().getDecorView(), "1\\.90*")));
		// A second ticket for the same alert is opened from the refreshed list, this time to
		// delete it.
		ticket = follow(list, 10_000);
		ticket.get().findViewById(R.id.deleteAlertButton).performClick();
		closeDialog(ticket.get().getString(R.string.alert_delete_success));
		assertTrue(ticket.get().isFinishing());
		ticket.pause().stop().destroy();
		// The id is checked together with its trailing comma, so a remaining alert 123 cannot hide
		// the deletion of alert 12.
		assertFalse(askServer("/TradingAPI/pricealert", null).contains("\"AlertId\":" + id + ","));
	}

	/** 4.3: a story pinned in the news list is kept with its text in the news database, is what pin mode lists, and opens. */
	@Test
	public void pinnedStoryStaysPinnedAndOpens() throws Exception {
		ActivityController<? extends Activity> news = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_news);
		ListView stories = news.get().findViewById(android.R.id.list);
		// More than one row is required before the first item is read.
		waitFor("headlines", 30_000, () -> stories.getAdapter().getCount() > 1);
		// The adapter's first item is taken as a NewsDTO. Its headline then locates its row, and
		// its story id locates its stored text.
		NewsDTO first = (NewsDTO) stories.getAdapter().getItem(0);
		// Pattern.quote keeps dots, brackets and similar characters in the headline literal.
		row(shownText(stories, Pattern.quote(first.getHeadline()))).findViewById(R.id.news_pin).performClick();
		assertEquals(news.get().getString(R.string.news_item_pinned), ShadowToast.getTextOfLatestToast());
		// Both null and empty text are mapped to null, so the wait continues until the database
		// holds real text for the story id.
		String text = waitFor("the pinned story's text", 20_000, () -> {
			String t = NewsDatabase.getInstance().getNewsTextFromPinned(first.getStoryId());
			return t == null || t.isEmpty() ? null : t;
		});
		// the headline ends with the price the story reports
		String[] words = first.getHeadline().split(" ");
		assertTrue(text, text.contains(words[words.length - 1]));

		// The menu item is fired directly on the activity, and idle gives the list time to switch
		// to pinned stories.
		shadowOf(news.get()).clickMenuItem(R.id.menu_news_pin_mode);
		idle(200);
		// Only the one story pinned above may be listed in pin mode.
		assertEquals(1, stories.getAdapter().getCount());
		// the row's own view (it takes its hash code as id) opens the story
		row(shownText(stories, Pattern.quote(first.getHeadline()))).performClick();
		ActivityController<? extends Activity> story = follow(news, 10_000);
		assertEquals(NewsBrowserActivity.class, story.get().getClass());
		assertTrue(shownText(story.get().getWindow().getDecorView(), Pattern.quote(first.getHeadline())) != null);
	}

	/** 4.4: the commentary screen shows its title; a research entry opens its page with the user's token. */
	@Test
	public void commentaryShowsItsTitleAndOpensResearch() throws Exception {
		ActivityController<? extends Activity> commentary = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_market_commentary);
		// The toolbar is looked up under the decor view by the appcompat action bar id.
		Toolbar bar = commentary.get().getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
		assertTrue("the screen has an action bar", bar != null && bar.isShown());
		assertEquals(commentary.get().getString(R.string.market_analysis), String.valueOf(bar.getTitle()));

		// The key contains a space, and clickPreference compares keys with equals, so it must
		// match exactly.
		clickPreference(commentary.get(), "preference_recognia_technical insight");
		Activity page = follow(commentary, 10_000).get();
		assertEquals(MarketCommentaryWebActivity.class, page.getClass());
		assertTrue(shownText(page.getWindow().getDecorView(), page.getString(R.string.trading_central_technical_insight)) != null);
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// The fixed prefix is 42 characters, so a total length above 60 means the token after tkn=
		// is longer than 18.
		assertTrue(url, url.startsWith("http://127.0.0.1:18765/pages/recognia?tkn=") && url.length() > 60);
		// The path from /pages/ onwards is fetched again from the server to check that it serves
		// the analysis page.
		assertTrue(askServer(url.substring(url.indexOf("/pages/")), null).contains("Technical analysis"));
	}

	/** 4.5: Reuters Insider lists the videos, plays the first, and a tap on another plays that one. */
	@Test
	public void insiderPlaysTheVideoTapped() throws Exception {
		ActivityController<? extends Activity> commentary = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_market_commentary);
		clickPreference(commentary.get(), "preference_reuters_insider");
		Activity insider = follow(commentary, 10_000).get();
		assertEquals(ReutersInsiderActivity.class, insider.getClass());
		RecyclerView videos = insider.findViewById(R.id.recyclerView);
		// At least two rows are needed, since the second one is tapped below.
		waitFor("the videos", 30_000, () -> videos.isShown() && videos.getChildCount() > 1);
		VideoView player = insider.findViewById(R.id.videoView);
		// The first video is already set on the player before any tap.
		String firstVideo = shadowOf(player).getVideoURIString();
		assertTrue(firstVideo, firstVideo.endsWith(".mp4"));

		// getChildAt(1) is the second laid-out row, which is adapter position 1 while the list
		// sits at its top.
		View second = videos.getChildAt(1);
		String title = ((TextView) second.findViewById(R.id.titleTextView)).getText().toString();
		second.performClick();
		String playing = shadowOf(player).getVideoURIString();
		assertNotEquals(firstVideo, playing);
		assertTrue(title.length() > 0);
		// The tapped row's title and the URL now playing must both belong to adapter item 1.
		assertEquals(title, ((com.garvatix.ifx.activity.recycle.ReutersInsiderAdapter) videos.getAdapter()).getListItems().get(1).getName());
		assertEquals(playing, ((com.garvatix.ifx.activity.recycle.ReutersInsiderAdapter) videos.getAdapter()).getListItems().get(1).getDataUrl());
	}

	/** 4.6: the economic calendar shows the page the server's calendar link names, under its title. */
	@Test
	public void calendarShowsTheServersCalendar() throws Exception {
		Activity calendar = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_economic_calendar).get();
		assertEquals(EconomicCalendarActivity.class, calendar.getClass());
		// The plain title works as a pattern because it has no regex characters.
		assertTrue(shownText(calendar.getWindow().getDecorView(), "Economic calendar") != null);
		String url = shadowOf((WebView) calendar.findViewById(R.id.webview)).getLastLoadedUrl();
		assertEquals("http://127.0.0.1:18765/pages/economic-calendar", url);
		assertTrue(askServer("/pages/economic-calendar", null).contains("<h1>Economic calendar</h1>"));
	}

	/**
	 * 4.7: after agreeing to the terms, a signal starred in All signals shows in My signals and on the server; its card reads
	 * "… of 2 hours" (not "of of"), and its study text tells the time its observations start.
	 */
	@Test
	public void signalStarredShowsInMySignals() throws Exception {
		ActivityController<? extends Activity> about = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_signals);
		assertEquals(ExplanatorySignalsActivity.class, about.get().getClass());
		// Agree is pressed twice: on the screen, and then on the latest dialog, which carries a
		// button with the same id.
		about.get().findViewById(R.id.dialogButtonAgree).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonAgree).performClick();
		ActivityController<? extends Activity> signals = follow(about, 10_000);
		assertEquals(SignalsActivity.class, signals.get().getClass());

		ViewPager pager = signals.get().findViewById(R.id.viewPager);
		// The supplier returns null until the first card has a market name view, so placeholder
		// rows do not end the wait.
		RecyclerView all = waitFor("a signal", 30_000, () -> {
			RecyclerView r = page(signals.get(), pager, 0).findViewById(R.id.recyclerView);
			return r.getChildCount() > 0 && r.getChildAt(0).findViewById(R.id.tv_market_name) != null ? r : null;
		});
		View card = all.getChildAt(0);
		String market = ((TextView) card.findViewById(R.id.tv_market_name)).getText().toString();
		// texts joins the card's shown texts with spaces, giving for example "01:23:45 of 2
		// hours". The pattern allows only one "of".
		String remaining = texts(card.findViewById(R.id.srv_remaining_time));
		assertTrue(remaining, remaining.matches("\\d\\d:\\d\\d:\\d\\d of \\d+ hours"));

		card.findViewById(R.id.ib_favourite).performClick();
		// The tab title counts the starred signals, so it reads 1 after the single star.
		waitFor("My signals (1)", 20_000, () -> shownText(signals.get().findViewById(R.id.tabLayout), "My signals \\(1\\)"));
		pager.setCurrentItem(1);
		// Switching pages and idling lets the second page's fragment be created before page looks
		// it up by tag.
		idle(300);
		View mine = waitFor("the starred signal in My signals", 20_000, () -> shownText(page(signals.get(), pager, 1), Pattern.quote(market)));
		String favourites = askServer("/TradingAPI/pm/signals/favourites", null);
		// The server must list the market's Name directly followed by MyFavourite set to true.
		assertTrue(favourites, favourites.contains("\"Name\":\"" + market + "\",\"MyFavourite\":true"));

		click(mine);
		Activity detail = follow(signals, 10_000).get();
		assertEquals(SignalDetailActivity.class, detail.getClass());
		TextView study = waitFor("the study text", 20_000, () -> {
			TextView t = detail.findViewById(R.id.firstStudyText);
			return t != null && t.isShown() && t.length() > 0 ? t : null;
		});
		// The date must be a two-digit day, three word characters, a four-digit year, an @ sign
		// and a two-digit hour and minute.
		Matcher since = Pattern.compile("since (\\d\\d \\w{3} \\d{4} @ \\d\\d:\\d\\d)").matcher(study.getText());
		assertTrue(study.getText().toString(), since.find());
	}

	/** 4.8: performance analytics asks for the terms, and once agreed shows the page of the token the server gave this account. */
	@Test
	public void analyticsOpensWithTheServersToken() throws Exception {
		ActivityController<? extends Activity> analytics = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_performance_analytics);
		assertEquals(ChasingReturnsActivity.class, analytics.get().getClass());
		// The terms dialog is taken as the latest dialog once it is showing.
		Dialog terms = waitFor("the terms", 20_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() ? d : null;
		});
		assertTrue(((TextView) terms.findViewById(R.id.dialogMessage)).getText().toString().startsWith("Performance analytics"));
		terms.findViewById(R.id.dialogButtonOk).performClick();
		WebView web = analytics.get().findViewById(R.id.webview);
		// The last loaded URL is null until a page loads, so it doubles as the wait condition.
		String url = waitFor("the analytics page", 20_000, () -> shadowOf(web).getLastLoadedUrl());
		assertTrue(url, url.startsWith("http://127.0.0.1:18765/pages/performance?client="));
		String page = askServer(url.substring(url.indexOf("/pages/")), null);
		assertTrue(page, page.contains("Closed trades"));
	}

	// --- what the user sees and taps ---------------------------------------------------------------

	private static View shown(View v) {
		// Null stands for "not yet" inside waits, so a hidden view is treated like a missing one.
		return v != null && v.isShown() ? v : null;
	}

	/** The shown texts under root, in order, separated by spaces. */
	private static String texts(View root) {
		StringBuilder all = new StringBuilder();
		// isShown also checks the ancestors, so views under a hidden group add no text.
		if (root.isShown() && !text(root).isEmpty())
			all.append(text(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				String inner = texts(((ViewGroup) root).getChildAt(i));
				// Empty subtrees are skipped so no double spaces appear. Children "01:23:45", ""
				// and "of 2 hours" give "01:23:45 of 2 hours".
				if (!inner.isEmpty())
					all.append(all.length() > 0 ? " " : "").append(inner);
			}
		return all.toString();
	}

	/** The list row that holds v. */
	private static View row(View v) {
		// v must lie inside a RecyclerView or an AbsListView: the loop climbs until the parent is
		// one of them.
		while (!(v.getParent() instanceof RecyclerView || v.getParent() instanceof AbsListView))
			v = (View) v.getParent();
		return v;
	}

	/** Taps the list row that holds v. */
	private static void click(View v) {
		v = row(v);
		// AbsListView rows go through performItemClick so the list's listener receives the
		// position and id. RecyclerView rows are clicked as views.
		if (v.getParent() instanceof AbsListView) {
			AbsListView list = (AbsListView) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else {
			v.performClick();
		}
	}

	/** The view of a page of the screen's pager (a FragmentPagerAdapter's page fragment). */
	private static View page(Activity screen, ViewPager pager, int position) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". The
		// page must already exist, or findFragmentByTag gives null.
		return ((androidx.fragment.app.FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
	}

	/** Taps a preference of a preference screen, as its row in the list. */
	private static void clickPreference(Activity screen, String key) {
		ListView list = ((PreferenceActivity) screen).getListView();
		// The adapter items are scanned for a Preference with the key, and items that are not
		// preferences are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				// A fresh row view is built with getView and passed with the position, so the
				// list's item click reaches the preference.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no entry " + key);
	}

	/** Waits for the result dialog with the message, and presses its OK. */
	private static void closeDialog(String message) throws InterruptedException {
		// Only the latest dialog is looked at, so an older dialog with the same message is not
		// found.
		Dialog dialog = waitFor("the dialog \"" + message + "\"", 20_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView m = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialogMessage);
			// contentEquals compares the message with the dialog's CharSequence text character by
			// character.
			return m != null && message.contentEquals(m.getText()) ? d : null;
		});
		dialog.findViewById(R.id.dialogButtonOk).performClick();
	}

	/**
	 * A user holding positions on the signals' markets, opened on the server with a reference in words, opens a
	 * signal's detail; it shows its study text.
	 */
	@Test
	public void signalOfAMarketHeldWithAWordedReferenceOpens() throws Exception {
		// A second account is used, and positions are opened for it on the server before the
		// signals screen loads.
		ActivityController<? extends Activity> home = logInToHome("HEDGE123", "password1");
		JSONArray listed = new JSONObject(AppHost.askServer("/TradingAPI/pm/signals", null)).getJSONArray("Signals");
		Set<Integer> held = new HashSet<>();
		for (int i = 0; i < listed.length(); i++) {
			// Only the first available market of each signal is traded.
			int market = listed.getJSONObject(i).getJSONArray("AvailableMarkets").getJSONObject(0).getInt("Id");
			// The set skips markets already seen, so each market is bought once even when several
			// signals share it.
			if (!held.add(market))
				continue;
			// The market's WebMinSize from the server's market information is used as the order
			// quantity.
			int minSize = new JSONObject(AppHost.askServer("/TradingAPI/market/information", "{\"MarketIds\":[" + market + "]}"))
					.getJSONArray("MarketInformation").getJSONObject(0).getInt("WebMinSize");
			String opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\":" + market
					+ ",\"Direction\":\"buy\",\"Quantity\":" + minSize + ",\"OrderReference\":\"Hedge\"}");
			// Each order must come back with StatusReason 1, and the reply is shown if it does
			// not.
			assertEquals(opened, 1, new JSONObject(opened).getInt("StatusReason"));
		}

		ActivityController<? extends Activity> about = openDrawerItem(home, R.id.menu_signals);
		about.get().findViewById(R.id.dialogButtonAgree).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonAgree).performClick();
		ActivityController<? extends Activity> signals = follow(about, 10_000);
		ViewPager pager = signals.get().findViewById(R.id.viewPager);
		// Here the supplier returns the market name view itself, and click climbs from it to its
		// row.
		View card = waitFor("a signal", 30_000, () -> {
			RecyclerView r = page(signals.get(), pager, 0).findViewById(R.id.recyclerView);
			return r.getChildCount() > 0 ? r.getChildAt(0).findViewById(R.id.tv_market_name) : null;
		});
		click(card);
		Activity detail = follow(signals, 10_000).get();
		assertEquals(SignalDetailActivity.class, detail.getClass());
		// The result is not kept: the wait only checks that the detail screen shows study text for
		// this account.
		waitFor("the study text", 20_000, () -> {
			TextView t = detail.findViewById(R.id.firstStudyText);
			return t != null && t.isShown() && t.length() > 0 ? t : null;
		});
	}
}
