package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.idle;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.SsoJSInterface;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.tour.activities.TourActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Signing in and out (logging in itself is LoginJobTest), from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends JobTestBase {

	@After
	@Override
	public void logOut() throws Exception {
		super.logOut();
		// the controller outlives the test's app: a new start knows of no sign-in from the web
		Controller.getInstance().setSSOUser(false);
	}

	/** Remembered account only, a new start shows the login form filled in; with the password too, it resumes the session by itself. */
	@Test
	public void rememberedSessionResumesAtStart() throws Exception {
		ActivityController<? extends Activity> login = launch();
		type(login, "DEMO123", "password1");
		rememberMe(login, R.id.btnSaveLogin);
		// Settings (the login screen's menu): resume my session automatically
		assertTrue(shadowOf(login.get()).clickMenuItem(R.id.menu_settings));
		ActivityController<? extends Activity> settings = follow(login, 10_000);
		clickPreference(settings.get(), "preference_auto_resume_login");
		assertTrue(prefs().getBoolean("preference_auto_resume_login", false));
		close(settings);
		close(login);

		// without the password the app can't resume: the form is filled with the account
		login = launch();
		assertEquals("DEMO123", ((EditText) login.get().findViewById(R.id.UserNameEditText)).getText().toString());
		assertEquals("", ((EditText) login.get().findViewById(R.id.PasswordEditText)).getText().toString());
		idle(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		((EditText) login.get().findViewById(R.id.PasswordEditText)).setText("password1");
		login.get().findViewById(R.id.RememberMeCheckBox).performClick();   // off, then on again with the password
		rememberMe(login, R.id.btnSavePassword);
		close(login);

		ActivityController<? extends Activity> start = Robolectric.buildActivity(FakeStartupActivity.class).setup();
		ActivityController<? extends Activity> resumed = follow(start, 10_000);
		assertEquals(CityIndexActivity.class, resumed.get().getClass());
		ActivityController<? extends Activity> loggingIn = follow(resumed, 10_000);
		assertEquals(LoggingInActivity.class, loggingIn.get().getClass());
		Activity home = toHome(loggingIn).get();
		assertEquals(DashboardActivity.class, home.getClass());
		assertEquals("DEMO123", Controller.getInstance().getUserName());
	}

	/** View markets logs in with the brand's pre-login account; what needs an account asks the user to log in. */
	@Test
	public void viewMarketsWithoutAnAccount() throws Exception {
		ActivityController<? extends Activity> login = launch();
		login.get().findViewById(R.id.viewMarkets).performClick();
		ActivityController<? extends Activity> loggingIn = follow(login, 10_000);
		assertEquals(LoggingInActivity.class, loggingIn.get().getClass());
		ActivityController<? extends Activity> home = toHome(loggingIn);
		assertEquals(DashboardActivity.class, home.get().getClass());
		assertTrue(Controller.getInstance().isPreloginMode());
		assertEquals(View.GONE, home.get().findViewById(R.id.accountName).getVisibility());
		View list = home.get().findViewById(R.id.watchlist);
		waitFor("a priced watchlist row", 60_000, () -> {
			View v = list.findViewById(R.id.MarketsListRowDetailsLabelSell);
			return v != null && v.isShown() && ((ITextView) v).getText().matches(".*\\d.*");
		});

		// messages need an account: a prompt to log in, whose button opens the login screen
		home.get().findViewById(R.id.menu_messages).performClick();
		Dialog prompt = dialogSaying(home.get().getString(R.string.login_prompt_messages));
		prompt.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();
		assertEquals(CityIndexActivity.class, follow(home, 10_000).get().getClass());
	}

	/** A wrong code is refused; choosing the contact again sends a new code at once, and it logs in. One choice sends one code. */
	@Test
	public void twoFactorNewCodeAfterWrongOne() throws Exception {
		ActivityController<? extends Activity> loggingIn = AppHost.logIn("DEMO2FA", "password1");
		ActivityController<? extends Activity> twoFA = follow(loggingIn, 30_000);
		assertEquals(TwoFAAuthActivity.class, twoFA.get().getClass());

		String first = chooseContact(twoFA, 0);
		String wrong = String.format("%06d", (Integer.parseInt(first) + 1) % 1_000_000);
		submitCode(twoFA, wrong);
		AppHost.returnTo(twoFA, loggingIn);
		Dialog refused = dialogSaying(loggingIn.get().getString(R.string.auth_code_was_not_valid_message));
		refused.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();

		twoFA = follow(loggingIn, 10_000);
		assertEquals(TwoFAAuthActivity.class, twoFA.get().getClass());
		String second = chooseContact(twoFA, 1);
		submitCode(twoFA, second);
		AppHost.returnTo(twoFA, loggingIn);
		Activity home = follow(loggingIn, 60_000).get();
		assertEquals(DashboardActivity.class, home.getClass());
	}

	/** A user who must change the password does so at login (after a turn of the device and new passwords that don't match) and goes on in. */
	@Test
	public void forcedPasswordChangeAtLogin() throws Exception {
		ActivityController<? extends Activity> loggingIn = AppHost.logIn("PWCHANGE", "password1");
		ActivityController<? extends Activity> change = follow(loggingIn, 30_000);
		assertEquals(ChangePasswordActivity.class, change.get().getClass());
		change.recreate();
		Activity screen = change.get();
		assertNotNull("the title", AppHost.shownText(screen.getWindow().getDecorView(), Pattern.quote(screen.getString(R.string.change_password_title))));
		EditText old = screen.findViewById(R.id.oldPassword);
		EditText fresh = screen.findViewById(R.id.newPassword);
		EditText again = screen.findViewById(R.id.reenterPassword);
		old.setText("password1");
		fresh.setText("changed-pw1");
		again.setText("changed-pw2");
		again.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(screen.getString(R.string.change_password_do_not_match_failure),
				String.valueOf(inputLayout(screen.findViewById(R.id.reenterPasswordContainer)).getError()));
		assertFalse(screen.findViewById(R.id.submitButton).isEnabled());

		again.setText("changed-pw1");
		assertTrue(screen.findViewById(R.id.submitButton).isEnabled());
		screen.findViewById(R.id.submitButton).performClick();
		Dialog done = dialogSaying(screen.getString(R.string.change_password_success));
		done.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();
		AppHost.returnTo(change, loggingIn);
		Activity home = toHome(loggingIn).get();
		assertEquals(DashboardActivity.class, home.getClass());

		// the server keeps the new password: LogOn takes it and asks for no change
		String logOn = http("http://127.0.0.1:18765/TradingAPI/session", "application/json",
				"{\"UserName\":\"PWCHANGE\",\"Password\":\"changed-pw1\"}");
		assertTrue(logOn, logOn.contains("\"PasswordChangeRequired\": false") || logOn.contains("\"PasswordChangeRequired\":false"));
	}

	/** The forgotten-password link opens the portal's reset page, which sends a link for a known user and refuses an unknown one. */
	@Test
	public void forgottenPasswordSendsAResetLink() throws Exception {
		ActivityController<? extends Activity> login = launch();
		login.get().findViewById(R.id.forgottenPasswordLabel).performClick();
		ActivityController<? extends Activity> page = follow(login, 10_000);
		assertEquals(ForgottenPasswordActivity.class, page.get().getClass());
		String url = loadedUrl(page.get());
		assertTrue(url, url.startsWith("https://portal.example/forgottenpassword/resetpassword.aspx?"));

		assertTrue(text(http(url, null, null)).contains("Give your user name"));
		assertTrue(text(http(url, FORM, "username=NOBODY42")).contains("No user with the name NOBODY42 is known."));
		assertTrue(text(http(url, FORM, "username=DEMO2FA"))
				.contains("A link to reset the password of DEMO2FA has been sent to d***@example.com."));
	}

	/** Apply opens the brand's application form, which takes the application. */
	@Test
	public void applyForALiveAccount() throws Exception {
		ActivityController<? extends Activity> login = launch();
		login.get().findViewById(R.id.applyForAccount).performClick();
		ActivityController<? extends Activity> page = follow(login, 10_000);
		assertEquals(ApplyForAccountActivity.class, page.get().getClass());
		String url = loadedUrl(page.get());
		assertTrue(url, url.startsWith("http://127.0.0.1:18765/web/apply-for-account?appsflyerid="));

		assertTrue(text(http(url, null, null)).contains("Apply for a live account"));
		assertTrue(text(http(url, FORM, "name=Ada+Lovelace&email=ada%40example.com&country=GB"))
				.contains("Thank you, Ada Lovelace. Your application has been received."));
	}

	/** Open demo account opens the sign-up page (a short password is refused); the new demo user logs in. */
	@Test
	public void openADemoAccountAndLogIn() throws Exception {
		ActivityController<? extends Activity> login = launch();
		login.get().findViewById(R.id.openDemoAccount).performClick();
		ActivityController<? extends Activity> page = follow(login, 10_000);
		assertEquals(OpenDemoAccountActivity.class, page.get().getClass());
		String url = loadedUrl(page.get());
		assertTrue(url, url.startsWith("http://127.0.0.1:18765/web/open-demo-account?appsflyerid="));

		assertTrue(text(http(url, FORM, "name=Grace+Hopper&email=grace%40example.com&password=abc"))
				.contains("The password needs at least 6 characters."));
		String user = demoUser(http(url, FORM, "name=Grace+Hopper&email=grace%40example.com&password=cobol1959"));
		close(page);
		close(login);

		Activity home = AppHost.logInToHome(user, "cobol1959").get();
		assertEquals(DashboardActivity.class, home.getClass());
		assertEquals(user, ((TextView) home.findViewById(R.id.accountName)).getText().toString());
	}

	/** A web page of the app hands over a session (AndroidNative.loginWithSession): the app signs in with it, on the page it names. */
	@Test
	public void signInFromAWebSession() throws Exception {
		String signUp = http("http://127.0.0.1:18765/web/open-demo-account", FORM,
				"name=Alan+Turing&email=alan%40example.com&password=enigma1912");
		String user = demoUser(signUp);
		Matcher call = Pattern.compile("AndroidNative\\.loginWithSession\\(([^)]*)\\)").matcher(signUp);
		assertTrue(signUp, call.find());
		String session = new Gson().fromJson(call.group(1).replace("&quot;", "\"").replace("&#x27;", "'"), String.class);

		ActivityController<? extends Activity> login = launch();
		login.get().findViewById(R.id.applyForAccount).performClick();
		ActivityController<? extends Activity> page = follow(login, 10_000);
		SsoJSInterface web = (SsoJSInterface) shadowOf((WebView) page.get().findViewById(R.id.webview)).getJavascriptInterface("AndroidNative");
		web.loginWithSession(session);
		ActivityController<? extends Activity> relogin = follow(page, 10_000);
		assertEquals(CityIndexActivity.class, relogin.get().getClass());
		ActivityController<? extends Activity> loggingIn = follow(relogin, 10_000);
		assertEquals(LoggingInActivity.class, loggingIn.get().getClass());
		Activity home = toHome(loggingIn).get();
		assertEquals(DashboardActivity.class, home.getClass());
		assertEquals(user, ((TextView) home.findViewById(R.id.accountName)).getText().toString());
	}

	/** The hidden server chooser stays shut for ordinary credentials, even after the long press on the version label. */
	@Test
	public void serverChooserStaysShut() throws Exception {
		ActivityController<? extends Activity> login = launch();
		View chooser = login.get().findViewById(R.id.EnvironmentContainer);
		assertEquals(View.GONE, chooser.getVisibility());
		View version = login.get().findViewById(R.id.version_label_container);
		long down = SystemClock.uptimeMillis();
		version.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Thread.sleep(3_100);
		version.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));

		type(login, "DEMO123", "not-my-password");
		login.get().findViewById(R.id.LoginButton).performClick();
		ActivityController<? extends Activity> loggingIn = follow(login, 10_000);
		assertEquals(LoggingInActivity.class, loggingIn.get().getClass());
		Activity back = follow(loggingIn, 30_000).get();
		assertEquals(CityIndexActivity.class, back.getClass());
		dialogSaying(back.getString(R.string.login_failed));
		assertEquals(View.GONE, back.findViewById(R.id.EnvironmentContainer).getVisibility());
	}

	/** Logging out from the drawer ends the session on the server; with the shortest inactivity timeout the app logs out by itself. */
	@Test
	public void logOutAndInactivityTimeout() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("DEMO123", "password1");
		String session = Controller.getInstance().getSessionId();
		assertTrue(accountCall(session).contains("DEMO123"));
		ActivityController<? extends Activity> out = AppHost.openDrawerItem(home, R.id.menu_logout);
		assertEquals(LoggingOutActivity.class, out.get().getClass());
		ActivityController<? extends Activity> start = follow(out, 15_000);
		assertEquals(FakeStartupActivity.class, start.get().getClass());
		ActivityController<? extends Activity> login = follow(start, 10_000);
		assertEquals(CityIndexActivity.class, login.get().getClass());
		assertFalse(Controller.getInstance().isAuthenticated());
		assertTrue(accountCall(session).contains("401"));
		// the launcher finished in onCreate; Robolectric still resumed it, and its onResume started the login screen again
		close(login);
		close(out);

		// Settings' "log off after inactivity": 10 seconds
		prefs().edit().putString("preference_inactivity_timeout", "0").commit();
		home = follow(AppHost.logIn("DEMO123", "password1"), 60_000);   // the intro tour shows at the first login only
		assertEquals(DashboardActivity.class, home.get().getClass());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Activity timedOut = follow(home, 10_000).get();
		assertEquals(CityIndexActivity.class, timedOut.getClass());
		dialogSaying(timedOut.getString(R.string.you_have_exceeded_inactivity_period));
		waitFor("the logout", 10_000, () -> !Controller.getInstance().isAuthenticated());
	}

	/** The account selector switches to the other trading account, whose position the dashboard shows, and to the linked client account (a filter that matches nothing lists none). */
	@Test
	public void switchAccount() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("MULTI123", "password1");
		TextView accountNo = home.get().findViewById(R.id.accountNo);
		assertEquals("CFD400460", accountNo.getText().toString());
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder", "{\"MarketId\": 400100005, \"Direction\": \"buy\", \"Quantity\": 2468, \"TradingAccountId\": 400461}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));

		Dialog selector = openAccountSelector(home.get());
		EditText filter = selector.findViewById(R.id.account_filter);
		filter.setText("XYZ");
		assertEquals(0, ((ViewGroup) selector.findViewById(R.id.dialogList)).getChildCount());
		assertTrue(selector.findViewById(R.id.emptyLabel).isShown());
		selector.findViewById(R.id.account_text_clear).performClick();
		accountRow(selector, "CFD400461").performClick();
		waitFor("the second trading account", 20_000, () -> "CFD400461".equals(accountNo.getText().toString()));
		waitFor("its position on the dashboard", 20_000, () -> AppHost.shownText(home.get().getWindow().getDecorView(), "AUD/USD"));

		accountRow(openAccountSelector(home.get()), "CFD400462").performClick();
		waitFor("the linked client account", 30_000, () -> "CFD400462".equals(accountNo.getText().toString())
				&& Controller.getInstance().isAuthenticated());
		assertEquals("MULTI456", Controller.getInstance().getUserName());
		assertTrue(accountCall(Controller.getInstance().getSessionId(), "MULTI456").contains("CFD400462"));
	}

	// --- helpers -------------------------------------------------------------------------------------

	private static final String FORM = "application/x-www-form-urlencoded";

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The launcher, to the login screen. */
	private static ActivityController<? extends Activity> launch() throws InterruptedException {
		ActivityController<? extends Activity> login = follow(Robolectric.buildActivity(FakeStartupActivity.class).setup(), 10_000);
		assertEquals(CityIndexActivity.class, login.get().getClass());
		return login;
	}

	private static void type(ActivityController<? extends Activity> login, String user, String password) {
		((EditText) login.get().findViewById(R.id.UserNameEditText)).setText(user);
		((EditText) login.get().findViewById(R.id.PasswordEditText)).setText(password);
	}

	/** Ticks Remember me and answers its dialog with the given button (account only, or account and password). */
	private static void rememberMe(ActivityController<? extends Activity> login, int button) throws InterruptedException {
		login.get().findViewById(R.id.RememberMeCheckBox).performClick();
		Dialog dialog = waitFor("the remember-me dialog", 5_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(button) != null ? d : null;
		});
		dialog.findViewById(button).performClick();
		idle(200);
	}

	/** Clicks a preference of the settings screen's list, as a tap on its row does. */
	private static void clickPreference(Activity settings, String key) throws InterruptedException {
		ListView list = settings.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				idle(200);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/** Finishes a screen the test leaves behind (as Back would). */
	private static void close(ActivityController<? extends Activity> screen) {
		screen.get().finish();
		screen.pause().stop().destroy();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	/** From LoggingInActivity to the initial screen, past the intro tour a first login opens. */
	private static ActivityController<? extends Activity> toHome(ActivityController<? extends Activity> loggingIn)
			throws InterruptedException {
		ActivityController<? extends Activity> screen = follow(follow(loggingIn, 60_000), 10_000);
		if (screen.get() instanceof TourActivity) {
			screen.get().findViewById(R.id.button_left).performClick();
			screen = follow(screen, 10_000);
		}
		return screen;
	}

	private static Dialog dialogSaying(String message) throws InterruptedException {
		return waitFor("a dialog saying " + message, 20_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d == null || !d.isShowing())
				return null;
			TextView text = d.findViewById(R.id.dialogMessage);
			return text != null && message.equals(text.getText().toString()) ? d : null;
		});
	}

	private static TextInputLayout inputLayout(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++)
			if (container.getChildAt(i) instanceof TextInputLayout)
				return (TextInputLayout) container.getChildAt(i);
		throw new AssertionError("no TextInputLayout");
	}

	private static List<String> codes(String user) {
		String prefix = "2FA code for " + user + ": ";
		return AppHost.serverLines.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList());
	}

	/** Chooses the screen's first contact; the screen says a code was sent, and the server sent exactly one more (sent before): that code. */
	private static String chooseContact(ActivityController<? extends Activity> twoFA, int sentBefore) throws InterruptedException {
		Activity screen = twoFA.get();
		((Spinner) screen.findViewById(R.id.TargetSelectorControl)).setSelection(0);
		TextView message = screen.findViewById(R.id.TargetMessage);
		waitFor("the code-sent message", 10_000,
				() -> screen.getString(R.string.auth_code_send_successful).equals(message.getText().toString()));
		idle(500);
		List<String> codes = codes("DEMO2FA");
		assertEquals("codes sent for one choice", sentBefore + 1, codes.size());
		return codes.get(sentBefore);
	}

	private static void submitCode(ActivityController<? extends Activity> twoFA, String code) {
		((EditText) twoFA.get().findViewById(R.id.twoFACodeEdit)).setText(code);
		twoFA.get().findViewById(R.id.SendButton).performClick();
		assertTrue(twoFA.get().isFinishing());
	}


	private static Dialog openAccountSelector(Activity home) throws InterruptedException {
		home.findViewById(R.id.accountSelector).performClick();
		return waitFor("the account selector", 5_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.account_filter) != null ? d : null;
		});
	}

	private static View accountRow(Dialog selector, String code) {
		ViewGroup rows = selector.findViewById(R.id.dialogList);
		for (int i = 0; i < rows.getChildCount(); i++) {
			RadioButton radio = rows.getChildAt(i).findViewById(R.id.radio_button);
			if (code.equals(radio.getText().toString()))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no account " + code + " in the selector");
	}

	private static String loadedUrl(Activity webScreen) throws InterruptedException {
		WebView view = webScreen.findViewById(R.id.webview);
		return waitFor("the page to load", 10_000, () -> shadowOf(view).getLastLoadedUrl());
	}

	/** The demo sign-up page's answer names the new user. */
	private static String demoUser(String page) {
		Matcher m = Pattern.compile("user name <b>(\\w+)</b>").matcher(page);
		assertTrue(page, m.find());
		return m.group(1);
	}

	/** GET (body null) or POST a page or API call, as the WebView or the app would (through the run's proxy for outside hosts). */
	private static String http(String url, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The page's text without its markup. */
	private static String text(String page) {
		return page.replaceAll("<script.*?</script>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
	}

	private static String accountCall(String session) throws Exception {
		return accountCall(session, "DEMO123");
	}

	/** The server's answer to the account call with this session. */
	private static String accountCall(String session, String user) throws Exception {
		return http("http://127.0.0.1:18765/TradingAPI/useraccount/ClientAndTradingAccount?session="
				+ URLEncoder.encode(session, "UTF-8") + "&UserName=" + user, null, null);
	}
}
