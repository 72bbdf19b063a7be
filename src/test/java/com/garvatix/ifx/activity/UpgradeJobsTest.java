/*
 * Launches the app from its startup screen to the login screen against a local test server started
 * with version flags, then checks which upgrade prompt appears and how it behaves. Each test
 * starts its own server and keeps it in a field so the After method can stop it. The shared
 * helpers run in order: launch follows startup to the login activity, and prompt finds the dialog
 * fragment by its tag and waits until its dialog is showing.
 */
package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.R;
import com.garvatix.ifx.dialogs.BlockingUpgradeDialog;
import com.garvatix.ifx.dialogs.UpdateDialogCreator;
import com.garvatix.ifx.dialogs.UpgradeDialog;
import com.garvatix.ifx.util.Common;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The upgrade prompt on the login screen, from the version the server reports (app version 2.21.28). */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {

	/**
	 * Each test assigns this before launching, and stopServer reads it after every test, whether
	 * the test passed or failed.
	 */
	private Process server;

	@After
	public void stopServer() throws Exception {
		AppHost.stopServer(server);
	}

	/** A newer version than the app's: the login screen recommends the upgrade; Not now closes it and the login form stays usable. */
	@Test
	public void newerVersionIsRecommended() throws Exception {
		server = AppHost.startServer("--latest-version", "2.21.30");
		ActivityController<? extends Activity> login = launch();
		DialogFragment prompt = prompt(login.get());
		assertEquals(UpgradeDialog.class, prompt.getClass());
		Dialog dialog = prompt.getDialog();
		assertEquals(login.get().getString(R.string.not_now), ((TextView) dialog.findViewById(R.id.close_button)).getText().toString());

		dialog.findViewById(R.id.close_button).performClick();
		// Idling lets the dismissal run on the main looper before the test checks that the dialog
		// is gone.
		AppHost.idle(200);
		assertFalse(dialog.isShowing());
		assertTrue(login.get().findViewById(R.id.LoginButton).isShown());
	}

	/** A minimum version above the app's: the prompt can't be closed, and its one button opens the server's upgrade page. */
	@Test
	public void versionBelowTheMinimumMustUpgrade() throws Exception {
		server = AppHost.startServer("--latest-version", "2.21.30", "--min-version", "2.21.30");
		ActivityController<? extends Activity> login = launch();
		DialogFragment prompt = prompt(login.get());
		assertEquals(BlockingUpgradeDialog.class, prompt.getClass());
		Dialog dialog = prompt.getDialog();
		// A hidden close button plus a non-cancelable fragment leaves the upgrade button as the
		// only way forward.
		assertEquals(View.GONE, dialog.findViewById(R.id.close_button).getVisibility());
		assertFalse(prompt.isCancelable());

		dialog.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// This is the test server's own address; a minimum of 2.21.30 is above the app's 2.21.28,
		// which is why the blocking dialog appears.
		assertEquals("http://127.0.0.1:18765/pages/upgrade", store.getDataString());
		// Opening the upgrade page does not dismiss the blocking prompt.
		assertTrue(dialog.isShowing());
	}

	private static ActivityController<? extends Activity> launch() throws InterruptedException {
		// follow waits up to 10 seconds for the next started activity, because startup hands over
		// to the login screen asynchronously.
		ActivityController<? extends Activity> login = follow(Robolectric.buildActivity(FakeStartupActivity.class).setup(), 10_000);
		assertEquals(CityIndexActivity.class, login.get().getClass());
		return login;
	}

	private static DialogFragment prompt(Activity login) throws InterruptedException {
		// The supplier returns null until the fragment is added, so waitFor keeps polling for up
		// to 15 seconds.
		DialogFragment prompt = waitFor("the upgrade prompt", 15_000, () -> (DialogFragment) ((FragmentActivity) login)
				.getSupportFragmentManager().findFragmentByTag(UpdateDialogCreator.DIALOG_TAG));
		// The fragment can be found before its dialog exists or shows, so a second wait is needed.
		waitFor("the prompt to show", 5_000, () -> prompt.getDialog() != null && prompt.getDialog().isShowing());
		return prompt;
	}

	/** A minimum version above the app's: turning the device while the prompt shows doesn't quit the app. */
	@Test
	public void blockingPromptOutlivesARotation() throws Exception {
		server = AppHost.startServer("--latest-version", "2.21.30", "--min-version", "2.21.30");
		ActivityController<? extends Activity> login = launch();
		assertEquals(BlockingUpgradeDialog.class, prompt(login.get()).getClass());

		// Recreating the activity stands in for a rotation while the blocking prompt is up.
		login.recreate();
		AppHost.idle(200);
		// This drains every started intent; any intent carrying the kill extra means the app asked
		// to quit.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			assertFalse("the app quit", next.hasExtra(Common.EXTRA_KILL_APP));
	}
}
