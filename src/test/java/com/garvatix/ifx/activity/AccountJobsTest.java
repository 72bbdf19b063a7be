package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.logInToHome;
import static com.garvatix.ifx.AppHost.openDrawerItem;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.dialogs.FeedbackDialog;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.tour.activities.TourActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Account, settings and support, from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTestBase {

	/** Add funds and statements open the account's pages with its session; the server serves them for this account. */
	@Test
	public void fundsAndStatementsOpenTheAccountsPages() throws Exception {
		ActivityController<? extends Activity> screen = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_add_funds);
		assertEquals(AddWithdrawFunds.class, screen.get().getClass());
		String funding = page(loadedUrl(screen.get()));
		assertTrue(funding, funding.contains("<h1>Add funds") && funding.contains("CFD400456"));

		screen = openDrawerItem(screen, R.id.menu_view_statements);
		assertEquals(HTMLAccountPageActivity.class, screen.get().getClass());
		String statements = page(loadedUrl(screen.get()));
		assertTrue(statements, statements.contains("(statements)") && statements.contains("CFD400456"));

		// two statements downloaded, then the page is left: nothing is still waiting for the downloads on its behalf
		DownloadListener download = ((ShadowWebView) Shadow.extract(find(screen.get().getWindow().getDecorView(), WebView.class))).getDownloadListener();
		download.onDownloadStart(loadedUrl(screen.get()), "", "", "application/pdf", 0);
		download.onDownloadStart(loadedUrl(screen.get()), "", "", "application/pdf", 0);
		screen.get().onBackPressed();
		screen.pause().stop().destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
	}

	/** Accepting a client message removes it from the list, and the server no longer sends it. */
	@Test
	public void acceptedClientMessageIsGone() throws Exception {
		Activity messages = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_messages).get();
		assertEquals(ClientMessagesActivity.class, messages.getClass());
		AbsListView list = ((ClientMessagesActivity) messages).getListView();
		View row = waitFor("the welcome message", 10_000, () -> list.getChildCount() > 0 ? list.getChildAt(0) : null);
		assertEquals("Welcome", ((TextView) row.findViewById(R.id.messageHeader)).getText().toString());

		((CheckBox) row.findViewById(R.id.messageAction)).performClick();
		waitFor("the message to leave the list", 10_000, () -> list.getAdapter().getCount() == 0);
		assertEquals(0, serverCall("GET", "message/ClientCommunicationMessages", null)
				.getJSONArray("ClientCommunicationMessages").length());
	}

	/** Switching on e-mail price alerts in Settings saves Alerts_Email on the server. */
	@Test
	public void emailAlertsSettingIsSavedOnTheServer() throws Exception {
		ActivityController<? extends Activity> screen = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) screen.get();
		assertEquals("Off", serverPreference("Alerts_Email"));
		Preference email = settings.findPreference("preference_price_alerts_email");
		clickPreference(settings, email);
		waitFor("Alerts_Email on the server", 10_000, () -> "on".equalsIgnoreCase(serverPreference("Alerts_Email")));
	}

	/** From the deal ticket's menu, trade settings show the hedge switch to a user allowed to hedge; switching it on saves HEDGE_PREFERENCE on the server. */
	@Test
	public void hedgeSwitchSavesTheHedgePreference() throws Exception {
		ActivityController<? extends Activity> screen = openDrawerItem(logInToHome("HEDGE123", "password1"), R.id.menu_watchlist);
		Activity watchlist = screen.get();
		// a market tile's buy button, once it shows a price
		View buy = waitFor("a priced market tile", 30_000, () -> {
			View v = watchlist.findViewById(R.id.buy_button);
			ITextView price = v == null ? null : (ITextView) v.findViewById(R.id.MarketsListRowDetailsLabelBuy);
			return price != null && v.isShown() && price.getText().toString().matches(".*\\d.*") ? v : null;
		});
		buy.performClick();
		screen = follow(screen, 10_000);
		assertEquals(DealTicketActivity.class, screen.get().getClass());
		Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
		assertTrue(waitFor("the ticket's menu", 5_000, () -> menu.findItem(R.id.tradeSettings)).isVisible());
		menu.performIdentifierAction(R.id.tradeSettings, 0);
		screen = follow(screen, 10_000);
		assertEquals(TradeSettingsActivity.class, screen.get().getClass());

		assertTrue(screen.get().findViewById(R.id.hedge_section).isShown());
		SwitchCompat hedge = screen.get().findViewById(R.id.hedge);
		assertFalse(hedge.isChecked());
		assertEquals("Off", serverPreference("HEDGE_PREFERENCE"));
		hedge.performClick();
		waitFor("HEDGE_PREFERENCE on the server", 10_000, () -> "on".equalsIgnoreCase(serverPreference("HEDGE_PREFERENCE")));
		Activity settings = screen.get();
		waitFor("the confirmed hedge setting", 10_000, () -> PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("preference_default_hedge_settings", false));
	}

	/** Feedback with no comment is refused by the form; with a comment it is sent, the dialog says so and the server keeps it. */
	@Test
	public void feedbackIsSentOnceItHasAComment() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("DEMO123", "password1");
		View form = openFeedbackForm(screen);
		AppHost.idle(200);
		// no comment yet: Submit stays disabled and a tap on it marks the missing comment
		assertFalse(form.findViewById(R.id.SubmitBtn).isEnabled());
		form.findViewById(R.id.SubmitBtnStubView).performClick();
		assertNotNull(((TextView) form.findViewById(R.id.commentLabel)).getError());

		String comment = "The account summary could show the date too.";
		((EditText) form.findViewById(R.id.comments)).setText(comment);
		assertTrue(form.findViewById(R.id.SubmitBtn).isEnabled());
		form.findViewById(R.id.SubmitBtn).performClick();
		waitFor("the thank-you message", 10_000, () -> form.findViewById(R.id.compliteMessage).getVisibility() == View.VISIBLE);
		assertEquals(getString(R.string.ok), ((TextView) form.findViewById(R.id.CancelBtn)).getText().toString());
		// the server prints the feedback it stored
		String stored = "Feedback from DEMO123 (" + ((Spinner) form.findViewById(R.id.spinner)).getSelectedItem() + "): " + comment;
		waitFor(stored, 5_000, () -> AppHost.serverLines.contains(stored));
	}

	/** Help and live chat open the server's pages, with the user's logon name and e-mail in the chat link; e-mail goes to support. */
	@Test
	public void helpChatAndEmailReachSupport() throws Exception {
		ActivityController<? extends Activity> screen = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_help);
		assertEquals(HelpActivity.class, screen.get().getClass());
		assertTrue(page(loadedUrl(screen.get())).contains("<h1>Help</h1>"));

		screen = openDrawerItem(screen, R.id.menu_live_chat);
		assertEquals(LiveChatWebActivity.class, screen.get().getClass());
		String chat = loadedUrl(screen.get());
		assertTrue(chat, chat.contains("user=DEMO123") && chat.contains("email=demo123@example.com"));

		screen = openDrawerItem(screen, R.id.menu_search);
		Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
		MenuItem emailItem = waitFor("the e-mail menu item", 5_000, () -> menu.findItem(R.id.menu_email));
		assertTrue(emailItem.isVisible());
		menu.performIdentifierAction(R.id.menu_email, 0);
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	/** The getting-started tour from the drawer pages on with Next and ends on the initial screen. */
	@Test
	public void gettingStartedTourEndsOnTheInitialScreen() throws Exception {
		ActivityController<? extends Activity> screen = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_getting_started);
		assertEquals(TourActivity.class, screen.get().getClass());
		ViewPager pager = screen.get().findViewById(R.id.pager);
		int pages = pager.getAdapter().getCount();
		assertTrue(pages > 1);
		for (int page = 0; page < pages; page++) {
			assertEquals(page, pager.getCurrentItem());
			tourButton(screen.get(), pager, R.id.button_right).performClick();
			AppHost.idle(100);
		}
		assertEquals(DashboardActivity.class, follow(screen, 10_000).get().getClass());
	}

	/** In a debuggable build, Settings lead to the KVP overrides; an overridden help link is used after the relogin the screen asks for; the menu offers the app information. */
	@Test
	public void developerKvpOverrideAppliesAfterRelogin() throws Exception {
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ActivityController<? extends Activity> screen = openDrawerItem(logInToHome("DEMO123", "password1"), R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) screen.get();
		clickPreference(settings, settings.findPreference("kvp_manual_change"));
		screen = follow(screen, 10_000);
		assertEquals(KVPChangeDeveloperPreferenceActivity.class, screen.get().getClass());

		ListView kvps = screen.get().findViewById(R.id.kvplist);
		int position = -1;
		for (int i = 0; i < kvps.getAdapter().getCount() && position < 0; i++)
			if ("androidPhone_HelpURL".equals(((KVPChangeDeveloperPreferenceActivity.KVPData) kvps.getAdapter().getItem(i)).getKVPName()))
				position = i;
		kvps.setSelection(position);
		View row = waitFor("the help link's row", 5_000, () -> {
			for (int i = 0; i < kvps.getChildCount(); i++)
				if ("androidPhone_HelpURL".equals(((TextView) kvps.getChildAt(i).findViewById(R.id.kvp_name)).getText().toString()))
					return kvps.getChildAt(i);
			return null;
		});
		String override = "http://127.0.0.1:18765/pages/details?from=override";
		// an unchecked row can't be edited
		Dialog before = ShadowDialog.getLatestDialog();
		row.findViewById(R.id.kvp_root).performClick();
		assertTrue(ShadowDialog.getLatestDialog() == before);
		((CheckBox) row.findViewById(R.id.kvp_checkbox)).performClick();
		row.findViewById(R.id.kvp_root).performClick();
		AlertDialog edit = (AlertDialog) waitFor("the value dialog", 5_000, ShadowDialog::getLatestDialog);
		EditText value = find(edit.getWindow().getDecorView(), EditText.class);
		value.setText(override);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// at a user's pace: the order refresh this screen asked for (after 1 s) goes out before the relogin ends the session
		AppHost.idle(1_100);
		screen.get().findViewById(R.id.kvpPrefSaveButton).performClick();
		AlertDialog relogin = (AlertDialog) waitFor("the relogin dialog", 5_000,
				() -> ShadowDialog.getLatestDialog() != edit ? ShadowDialog.getLatestDialog() : null);
		relogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		screen = follow(screen, 10_000);
		assertEquals(CityIndexActivity.class, screen.get().getClass());
		((EditText) screen.get().findViewById(R.id.UserNameEditText)).setText("DEMO123");
		((EditText) screen.get().findViewById(R.id.PasswordEditText)).setText("password1");
		screen.get().findViewById(R.id.LoginButton).performClick();
		screen = follow(follow(screen, 10_000), 60_000);
		screen = openDrawerItem(screen, R.id.menu_help);
		assertEquals(HelpActivity.class, screen.get().getClass());
		assertEquals(override, loadedUrl(screen.get()));

		// the debuggable build's menu also offers the app information
		Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
		assertTrue(waitFor("the info menu item", 5_000, () -> menu.findItem(R.id.menu_info)).isVisible());
		menu.performIdentifierAction(R.id.menu_info, 0);
		screen = follow(screen, 10_000);
		assertEquals(InfoActivity.class, screen.get().getClass());
		String info = texts(screen.get().findViewById(R.id.info_table));
		assertTrue(info, info.contains("2.21.28") && info.contains("http://127.0.0.1:18765/TradingAPI"));
	}

	/** The header's account summary opens the summary dialog with the account's figures; its funding link opens the funding page. */
	@Test
	public void headerOpensTheAccountSummary() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("DEMO123", "password1");
		View header = screen.get().findViewById(R.id.cash_margin_stats_box_parent);
		assertTrue(header.isShown());
		header.findViewById(R.id.hideDialogBtn).performClick();
		Dialog summary = waitFor("the account summary", 10_000, ShadowDialog::getLatestDialog);
		assertTrue(summary.isShowing());
		String cash = String.format("%,.2f", serverCall("GET", "margin/ClientAccountMargin", null).getDouble("Cash"));
		waitFor("the cash figure in the summary", 20_000, () -> texts(summary.getWindow().getDecorView()).contains(cash));

		summary.findViewById(R.id.fund_tv).performClick();
		screen = follow(screen, 10_000);
		assertEquals(HTMLAccountPageActivity.class, screen.get().getClass());
		assertTrue(page(loadedUrl(screen.get())).contains("(funding)"));
	}

	/** A client without personal details given sees the PII reminder on the dashboard; it opens the personal-details page and goes away. */
	@Test
	public void piiReminderOpensPersonalDetails() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("PII123", "password1");
		assertEquals(DashboardActivity.class, screen.get().getClass());
		View reminder = screen.get().findViewById(R.id.pii_warning);
		waitFor("the PII reminder", 10_000, reminder::isShown);
		assertTrue(((TextView) screen.get().findViewById(R.id.pii_warning_message)).getText().length() > 0);
		reminder.performClick();
		assertFalse(reminder.isShown());
		screen = follow(screen, 10_000);
		assertEquals(WebViewActivity.class, screen.get().getClass());
		String url = loadedUrl(screen.get());
		assertTrue(url, url.contains("user=PII123"));
		assertTrue(page(url).contains("<h1>Personal details</h1>"));
	}

	/** A demo account that ends within the server's DemoAccountExpiryDays shows the expiry dialog after the login; its button opens the apply page. */
	@Test
	public void demoExpiryDialogOpensTheApplyPage() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("EXPIRY123", "password1");
		Dialog dialog = waitFor("the demo-expiry dialog", 10_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.dialogTitle) != null ? d : null;
		});
		assertEquals("Your demo account is ending", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		assertEquals("Your demo account ends in 5 days. Open a live account to keep trading.",
				((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
		TextView apply = dialog.findViewById(R.id.dialogButtonOk);
		assertEquals("Open live account", apply.getText().toString());
		apply.performClick();
		screen = follow(screen, 10_000);
		assertEquals(WebViewActivity.class, screen.get().getClass());
		assertTrue(page(loadedUrl(screen.get())).contains("<h1>Open a live account</h1>"));
	}

	// --- helpers --------------------------------------------------------------------------------

	private static String getString(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static View tourButton(Activity tour, ViewPager pager, int id) throws InterruptedException {
		return waitFor("the tour page's button", 5_000, () -> {
			View page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
			return page == null ? null : page.findViewById(id);
		});
	}

	/** The first view of the type under view. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks a preference's row in a preference screen, as a tap on it does. */
	private static void clickPreference(PreferenceActivity settings, Preference preference) {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row for " + preference.getKey());
	}

	/** All texts under a view, one a line. */
	static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.isShown())
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** The URL the screen's web view was last told to load. */
	static String loadedUrl(Activity screen) throws InterruptedException {
		ShadowWebView shadow = Shadow.extract(find(screen.getWindow().getDecorView(), WebView.class));
		return waitFor("the page to load", 10_000, shadow::getLastLoadedUrl);
	}

	/** The page the server serves at url (what the web view shows). */
	static String page(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A trading API call with the app's own session: the server's answer as JSON. */
	static JSONObject serverCall(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/TradingAPI/" + path).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		c.setRequestProperty("Session", Controller.getInstance().getSessionId());
		c.setRequestProperty("UserName", Controller.getInstance().getUserName());
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The server's value of a client preference (clientpreference/getlist), or null. */
	static String serverPreference(String key) {
		try {
			JSONArray prefs = serverCall("POST", "clientpreference/getlist", "{\"Key\":[\"" + key + "\"]}").getJSONArray("ClientPreferences");
			return prefs.length() == 0 ? null : prefs.getJSONObject(0).getString("Value");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Opens the feedback dialog from the menu and picks the third kind of feedback; returns its form. */
	private static View openFeedbackForm(ActivityController<? extends Activity> screen) throws Exception {
		screen.get().findViewById(R.id.menu_feedback).performClick();
		FeedbackDialog feedback = waitFor("the feedback dialog", 10_000, () -> (FeedbackDialog) ((FragmentActivity) screen.get())
				.getSupportFragmentManager().findFragmentByTag(FeedbackDialog.TAG));
		View form = waitFor("the feedback form", 10_000, feedback::getView);
		((Spinner) form.findViewById(R.id.spinner)).setSelection(2);
		return form;
	}

	/** The device turned as the feedback dialog opens: the dialog comes back on the turned screen. */
	@Test
	public void feedbackDialogOutlivesARotation() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("DEMO123", "password1");
		screen.get().findViewById(R.id.menu_feedback).performClick();
		((FragmentActivity) screen.get()).getSupportFragmentManager().executePendingTransactions();
		screen.recreate();
		AppHost.idle(200);
		FeedbackDialog feedback = (FeedbackDialog) ((FragmentActivity) screen.get()).getSupportFragmentManager().findFragmentByTag(FeedbackDialog.TAG);
		assertTrue(feedback.getDialog().isShowing());
	}

	/** Feedback sent just before the user leaves the app for a moment: back in the app, the dialog says it was sent. */
	@Test
	public void feedbackAnsweredWhileAwayIsShownOnReturn() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("DEMO123", "password1");
		View form = openFeedbackForm(screen);
		String comment = "Sent on the way out.";
		((EditText) form.findViewById(R.id.comments)).setText(comment);
		AppHost.idle(200);
		form.findViewById(R.id.SubmitBtn).performClick();
		screen.pause();
		String stored = "Feedback from DEMO123 (" + ((Spinner) form.findViewById(R.id.spinner)).getSelectedItem() + "): " + comment;
		waitFor(stored, 5_000, () -> AppHost.serverLines.contains(stored));
		AppHost.idle(500);
		screen.resume();
		waitFor("the thank-you message", 10_000, () -> form.findViewById(R.id.compliteMessage).getVisibility() == View.VISIBLE);
	}

	/** The account summary's bottom panel shows its first figure under that figure's caption. */
	@Test
	public void accountSummaryPanelShowsEachFigureUnderItsCaption() throws Exception {
		ActivityController<? extends Activity> screen = logInToHome("DEMO123", "password1");
		screen.get().findViewById(R.id.cash_margin_stats_box_parent).findViewById(R.id.hideDialogBtn).performClick();
		Dialog summary = waitFor("the account summary", 10_000, ShadowDialog::getLatestDialog);
		String caption = ActivityHelper.getCaption(summary.getContext(), Controller.getInstance().getApplication().getSessionSettings().getCFOField(0));
		View first = summary.findViewById(R.id.first_param);
		TextView value = first.findViewById(R.id.stats_value);
		waitFor("a figure in the panel", 20_000, () -> value.getText().toString().matches(".*\\d.*") || ((TextView) first.findViewById(R.id.stats_caption)).getText().toString().matches(".*\\d.*"));
		assertEquals(caption, ((TextView) first.findViewById(R.id.stats_caption)).getText().toString());
		assertTrue(value.getText().toString(), value.getText().toString().matches(".*\\d.*"));
	}
}
