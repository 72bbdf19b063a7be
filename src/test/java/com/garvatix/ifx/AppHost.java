package com.garvatix.ifx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garvatix.ciapi.core.impl.ReutersNewsServiceImpl;
import com.garvatix.ifx.activity.CityIndexActivity;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.activity.LoggingInActivity;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.tour.activities.TourActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Runs the app against its replacement server under Robolectric: starts the server, waits on the main looper, follows started activities. */
public final class AppHost {

	private AppHost() {
	}

	/** The lines the server started last printed (echoed to stdout as "[server] ..."): what it sent users, e.g. 2FA codes. */
	public static final List<String> serverLines = new CopyOnWriteArrayList<>();

	/** Starts stubs/server/server.py with the given start options on 127.0.0.1:18765 and returns once it listens (waits for a busy port to free). */
	public static Process startServer(String... options) throws Exception {
		// a new server is a new world: the app's static caches of an earlier server's answers go, as in a new process
		setStatic(CommonController.class, "lastVersionCheckTime", -1L);
		setStatic(ReutersNewsServiceImpl.class, "token", null);
		serverLines.clear();
		List<String> command = new ArrayList<>(List.of("python3", new File("stubs/server/server.py").getAbsolutePath()));
		command.addAll(List.of(options));
		long deadline = System.currentTimeMillis() + 60_000;
		while (true) {
			Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
			CountDownLatch listening = new CountDownLatch(1);
			Thread out = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
					for (String line; (line = r.readLine()) != null; ) {
						System.out.println("[server] " + line);
						serverLines.add(line);
						if (line.contains("listening"))
							listening.countDown();
					}
				} catch (Exception ignored) {
				}
			}, "server output");
			out.setDaemon(true);
			out.start();
			while (!listening.await(100, TimeUnit.MILLISECONDS) && server.isAlive()) {
			}
			if (listening.getCount() == 0)
				return server;
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("the replacement server did not start");
			Thread.sleep(1000);
		}
	}

	public static void stopServer(Process server) throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor(5, TimeUnit.SECONDS);
		}
	}

	/** Runs the main looper for ms while the app's threads work. */
	public static void idle(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Runs the main looper until what returns a non-null, non-false value, or fails after timeoutMs. */
	public static <T> T waitFor(String what, long timeoutMs, Supplier<T> value) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T v = value.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits for the app to start an activity, then moves from (if any) to the background and brings the new one up. */
	public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from, long timeoutMs)
			throws InterruptedException {
		Intent next = waitFor("an activity to start", timeoutMs,
				() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		if (from != null)
			from.pause();
		ActivityController<? extends Activity> to;
		try {
			to = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (from != null) {
			from.stop();
			if (from.get().isFinishing())
				from.destroy();
		}
		screens.add(to);
		return to;
	}

	/** The screens follow brought up in this test (logOut pauses the one still in front). */
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	/**
	 * The simulated clock at the last logout. Robolectric starts each test's clock again near 0, while the app's
	 * singletons keep readings of earlier tests (the streaming reconnection counts attempts less than 3 s apart and
	 * waits 30 s after five); a device's clock never goes back, so each login starts past the last logout.
	 */
	private static long clockAtLogOut;

	/** Launcher to the login screen, the user and password typed in, Login pressed: the controller of LoggingInActivity. */
	public static ActivityController<? extends Activity> logIn(String user, String password) throws InterruptedException {
		long behind = clockAtLogOut + 5_000 - SystemClock.elapsedRealtime();
		if (behind > 0)
			ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
		ActivityController<? extends Activity> screen = follow(Robolectric.buildActivity(FakeStartupActivity.class).setup(), 10_000);
		Activity login = screen.get();
		if (!(login instanceof CityIndexActivity))
			throw new AssertionError("the launcher opened " + login.getClass().getName());
		((EditText) login.findViewById(R.id.UserNameEditText)).setText(user);
		((EditText) login.findViewById(R.id.PasswordEditText)).setText(password);
		login.findViewById(R.id.LoginButton).performClick();
		screen = follow(screen, 10_000);
		if (!(screen.get() instanceof LoggingInActivity))
			throw new AssertionError("Login opened " + screen.get().getClass().getName());
		return screen;
	}

	/** logIn, then past the intro tour a first login opens (Skip): the controller of the initial screen. */
	public static ActivityController<? extends Activity> logInToHome(String user, String password) throws InterruptedException {
		ActivityController<? extends Activity> screen = follow(follow(logIn(user, password), 60_000), 10_000);
		if (screen.get() instanceof TourActivity) {
			screen.get().findViewById(R.id.button_left).performClick();
			screen = follow(screen, 10_000);
		}
		return screen;
	}

	/** Opens a navigation drawer entry (its view id, R.id.menu_...) of the screen and follows to the activity it starts. */
	public static ActivityController<? extends Activity> openDrawerItem(ActivityController<? extends Activity> screen, int id)
			throws InterruptedException {
		View item = screen.get().findViewById(id);
		if (item == null)
			throw new AssertionError("the screen's drawer has no entry " + screen.get().getResources().getResourceEntryName(id));
		item.performClick();
		return follow(screen, 10_000);
	}

	/** For @After: the controller outlives each test's application, so log out, as the next test's launcher expects. */
	public static void logOut() throws InterruptedException {
		// the test's screen still in front pauses first, as when the app leaves the screen: one left resumed kept its
		// listeners on the controller, which lives on (a positions list asked for orders during a later test's login)
		for (ActivityController<? extends Activity> screen : screens)
			if (screen.get().getApplication() == RuntimeEnvironment.getApplication() && !screen.get().isDestroyed()
					&& androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen.get())
					== androidx.test.runner.lifecycle.Stage.RESUMED)
				screen.pause();
		screens.clear();
		// a logout with no one logged in would leave its session delete to end the next test's login
		if (Controller.getInstance().isAuthenticated())
			Controller.getInstance().logOut();
		waitFor("the logout", 10_000, () -> !Controller.getInstance().isAuthenticated());
		clockAtLogOut = SystemClock.elapsedRealtime();
	}

	/** Chooses an entry (R.id.menu_...) of the screen's options menu, as a tap on it or on it in the overflow or a submenu does. */
	public static void chooseMenuItem(ActivityController<? extends Activity> screen, int id) throws InterruptedException {
		Menu menu = ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
		MenuItem item = waitFor("the menu entry " + screen.get().getResources().getResourceEntryName(id), 10_000,
				() -> menu.findItem(id) != null && menu.findItem(id).isVisible() && menu.findItem(id).isEnabled() ? menu.findItem(id) : null);
		if (!menu.performIdentifierAction(id, 0))
			throw new AssertionError("the menu entry " + item.getTitle() + " did nothing");
	}

	/** The user is done with screen (it finished): back to the screen under it, which gets its result if it asked for one. */
	public static ActivityController<? extends Activity> returnTo(ActivityController<? extends Activity> screen,
			ActivityController<? extends Activity> under) throws InterruptedException {
		waitFor(screen.get().getClass().getSimpleName() + " to finish", 10_000, () -> screen.get().isFinishing());
		screen.pause();
		under.restart();
		ShadowActivity finished = shadowOf(screen.get());
		if (finished.getResultIntent() != null || finished.getResultCode() != Activity.RESULT_CANCELED)
			shadowOf(under.get()).receiveResult(screen.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
		under.resume();
		screen.stop();
		screen.destroy();
		return under;
	}

	/** Asks the replacement server as the logged-in user (the app's session) and returns its answer: a GET, or a POST of json when it is given. */
	public static String askServer(String path, String json) throws Exception {
		Controller c = Controller.getInstance();
		java.net.URL url = new java.net.URL("http://127.0.0.1:18765" + path + (path.contains("?") ? "&" : "?")
				+ "session=" + c.getSessionId() + "&UserName=" + c.getUserName());
		java.net.HttpURLConnection http = (java.net.HttpURLConnection) url.openConnection(java.net.Proxy.NO_PROXY);
		if (json != null) {
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json");
			http.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		try (java.io.InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The bid of the server's conversion rate from one currency id to another (market/conversionratefxmarkets), or 0. */
	public static double serverRate(int from, int to) throws Exception {
		org.json.JSONArray rates = new org.json.JSONObject(askServer("/TradingAPI/market/conversionratefxmarkets", null)).getJSONArray("ConversionRateFxMarkets");
		for (int i = 0; i < rates.length(); i++)
			if (rates.getJSONObject(i).getInt("FromCurrencyId") == from && rates.getJSONObject(i).getInt("ToCurrencyId") == to)
				return rates.getJSONObject(i).getDouble("Bid");
		return 0;
	}

	private static void setStatic(Class<?> owner, String field, Object value) throws ReflectiveOperationException {
		Field f = owner.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** The text a view shows: a TextView's or the app's ITextView's; "" for any other view. */
	public static String text(View view) {
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view instanceof ITextView ? ((ITextView) view).getText() : null;
		return text == null ? "" : text.toString();
	}

	/** The first shown view under root whose whole text matches regex, or null. */
	public static View shownText(View root, String regex) {
		if (root.isShown() && text(root).matches(regex))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = shownText(((ViewGroup) root).getChildAt(i), regex);
				if (found != null)
					return found;
			}
		return null;
	}
}
