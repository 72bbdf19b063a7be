package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.idle;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Jobs 1.1 and 1.3–1.12 (1.2 is LoginJobTest): signing in and out, from the launcher, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	private static Process server;
	private static PrintStream stdout;
	/** The lines the server printed (AppHost echoes them to stdout as "[server] ..."): the 2FA codes it sends. */
	private static final List<String> serverLines = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		stdout = System.out;
		System.setOut(new PrintStream(stdout, true) {
			@Override
			public void println(String line) {
				if (line != null && line.startsWith("[server] "))
					serverLines.add(line.substring(9));
				super.println(line);
			}
		});
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		AppHost.stopServer(server);
		System.setOut(stdout);
	}

	@After
	public void logOut() throws Exception {
		AppHost.logOut();
	}

	/** Job 1.4: a wrong code is refused; choosing the contact again sends a new code at once, and it logs in. One choice sends one code. */
	@Test
	public void twoFactorNewCodeAfterWrongOne() throws Exception {
		ActivityController<? extends Activity> loggingIn = AppHost.logIn("DEMO2FA", "password1");
		ActivityController<? extends Activity> twoFA = follow(loggingIn, 30_000);
		assertEquals(TwoFAAuthActivity.class, twoFA.get().getClass());

		String first = chooseContact(twoFA, 0);
		String wrong = String.format("%06d", (Integer.parseInt(first) + 1) % 1_000_000);
		submitCode(twoFA, wrong);
		returnResult(twoFA, loggingIn);
		Dialog refused = waitFor("the invalid-code dialog", 20_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() ? d : null;
		});
		assertEquals(loggingIn.get().getString(R.string.auth_code_was_not_valid_message),
				((TextView) refused.findViewById(R.id.dialogMessage)).getText().toString());
		refused.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();

		twoFA = follow(loggingIn, 10_000);
		assertEquals(TwoFAAuthActivity.class, twoFA.get().getClass());
		String second = chooseContact(twoFA, 1);
		submitCode(twoFA, second);
		returnResult(twoFA, loggingIn);
		Activity home = follow(loggingIn, 60_000).get();
		assertEquals(DashboardActivity.class, home.getClass());
	}

	private static List<String> codes(String user) {
		String prefix = "2FA code for " + user + ": ";
		return serverLines.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList());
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

	/** The finished screen on top hands its result to the screen it was started from, which comes back to the front. */
	private static void returnResult(ActivityController<? extends Activity> top, ActivityController<? extends Activity> under) {
		ShadowActivity finished = shadowOf(top.get());
		top.pause();
		under.restart();
		shadowOf(under.get()).receiveResult(top.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
		under.resume();
		top.stop().destroy();
	}
}
