/*
 * Two Robolectric tests log in from the launcher through AppHost.logIn and step along each
 * activity the app starts with follow, given a limit in milliseconds. The demo login passes the
 * dashboard and the intro tour, then waitFor polls the watchlist until its first row shows prices
 * and again until they change. A wrong password must keep the login screen up with the
 * failed-login dialog.
 */
package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.view.ITextView;
import com.garvatix.tour.activities.TourActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** From the launcher, log in with the demo user against the replacement server and watch prices move. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends JobTestBase {

	@Test
	public void demoUserSeesPricesMove() throws Exception {
		ActivityController<? extends Activity> screen = follow(AppHost.logIn("DEMO123", "password1"), 60_000);
		assertEquals(DashboardActivity.class, screen.get().getClass());
		// a first login opens the intro tour over the dashboard; Skip goes back to the initial screen
		screen = follow(screen, 10_000);
		assertEquals(TourActivity.class, screen.get().getClass());
		screen.get().findViewById(R.id.button_left).performClick();
		Activity home = follow(screen, 10_000).get();
		assertEquals(DashboardActivity.class, home.getClass());

		View list = home.findViewById(R.id.watchlist);
		// the first market row's sell and buy prices
		ITextView sell = waitFor("a priced watchlist row", 30_000, () -> {
			View v = list.findViewById(R.id.MarketsListRowDetailsLabelSell);
			// A label counts as priced only once its text holds a digit, so a blank or placeholder
			// row is not taken.
			return v != null && v.isShown() && ((ITextView) v).getText().matches(".*\\d.*") ? (ITextView) v : null;
		});
		ITextView buy = (ITextView) list.findViewById(R.id.MarketsListRowDetailsLabelBuy);
		// Both prices share one string, so a move in either counts; for example "1.0812 / 1.0814"
		// becoming "1.0812 / 1.0815".
		String before = sell.getText() + " / " + buy.getText();
		String after = waitFor("the row's prices to change", 30_000, () -> {
			String now = sell.getText() + " / " + buy.getText();
			// Returning null keeps waitFor polling until the text differs or 30 seconds pass.
			return now.equals(before) ? null : now;
		});
		assertNotEquals(before, after);
	}

	@Test
	public void wrongPasswordShowsLoginFailed() throws Exception {
		Activity login = follow(AppHost.logIn("DEMO123", "wrong-password"), 30_000).get();
		assertEquals(CityIndexActivity.class, login.getClass());
		// getLatestDialog yields null until a dialog has been shown, so waitFor keeps polling.
		Dialog dialog = waitFor("the error dialog", 10_000, ShadowDialog::getLatestDialog);
		assertTrue(dialog.isShowing());
		TextView message = dialog.findViewById(R.id.dialogMessage);
		assertEquals(login.getString(R.string.login_failed), message.getText().toString());
	}
}
