package com.garvatix.ifx.activity.knockout;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.idle;
import static com.garvatix.ifx.AppHost.shownText;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.view.ITextView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Pattern;

/** A knock-out market found by search, its ticket, a knock-out trade placed. */
@RunWith(RobolectricTestRunner.class)
public class KnockoutJobTest extends JobTestBase {

	@Test
	public void knockoutTradeShowsInPositions() throws Exception {
		// a EUR market (the account is GBP); DOWN, as the app keeps a traded market's quantity and the UP ticket is opened empty below
		ActivityController<? extends Activity> screen = openTicket("Germany 40 knock-out", "Germany 40 Knock-out DOWN");
		Activity ticket = screen.get();
		((EditText) ticket.findViewById(R.id.quantityEditText)).setText("6");
		// the third knock-out level the ticket offers
		ticket.findViewById(R.id.koLevelEditText).performClick();
		ListView levels = ((AlertDialog) waitFor("the knock-out levels", 5_000, ShadowDialog::getLatestDialog)).getListView();
		String level = levels.getAdapter().getItem(2).toString();
		levels.performItemClick(levels.getChildAt(2), 2, 2);
		assertEquals(level, ((TextView) ticket.findViewById(R.id.koLevelEditText)).getText().toString());
		// the required premium, shown in the market's EUR and the account's GBP, is the server's for this order (in GBP) and
		// stays so after a price move (the server, asked a moment later, is within 3 points a unit of it)
		TextView premium = waitFor("the required premium", 10_000, () -> ticket.findViewById(R.id.margin_req).isShown() ? ticket.findViewById(R.id.margin_req) : null);
		String price = AppHost.text(ticket.findViewById(R.id.openPriceTextView));
		waitFor("a price move", 30_000, () -> !AppHost.text(ticket.findViewById(R.id.openPriceTextView)).equals(price));
		JSONObject simulated = new JSONObject(AppHost.askServer("/TradingAPI/order/simulate/newtradeorder", "{\"MarketId\": 400300004, \"Direction\": \"sell\", "
				+ "\"Quantity\": 6, \"IfDone\": [{\"Stop\": {\"TriggerLevelCalculationTypeId\": 5, \"TriggerLevelCalculationValue\": " + level.replaceAll("[^\\d.]", "") + "}}]}"));
		double eurGbp = AppHost.serverRate(3, 1);
		double serverGbp = simulated.getDouble("SimulatedTotalMarginRequirement") - simulated.getDouble("ActualTotalMarginRequirement");
		String[] shown = premium.getText().toString().split("/");
		assertEquals(serverGbp, Double.parseDouble(shown[1].replaceAll("[^\\d.]", "")), 6 * 3.0 * eurGbp);
		assertEquals(serverGbp / eurGbp, Double.parseDouble(shown[0].replaceAll("[^\\d.]", "")), 6 * 3.0);

		waitFor("Place trade enabled", 10_000, () -> ticket.findViewById(R.id.DoTradeButton).isEnabled());
		ticket.findViewById(R.id.DoTradeButton).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		Dialog confirmation = waitFor("the trade's confirmation", 10_000,
				() -> ShadowDialog.getLatestDialog() != progress ? ShadowDialog.getLatestDialog() : null);
		assertEquals(level, ((TextView) confirmation.findViewById(R.id.trade_confirmation_ko_level)).getText().toString());

		confirmation.findViewById(R.id.viewOpenPositions).performClick();
		Activity positions = follow(screen, 10_000).get();
		View title = waitFor("the knock-out position", 10_000,
				() -> shownText(positions.getWindow().getDecorView(), "\\s*" + Pattern.quote("Germany 40 Knock-out DOWN " + level) + "\\s*"));
		ITextView quantity = (ITextView) ((View) title.getParent()).findViewById(R.id.positionCellCount);
		assertEquals("6", quantity.getText().toString());
	}

	/** Leaving the quantity field empty does not check it; a tap of the disabled Place trade does, as the field's own tap does. */
	@Test
	public void placeTradeAndQuantityTapsCheckIt() throws Exception {
		Activity ticket = openTicket("Germany 40 knock-out", "Germany 40 Knock-out UP").get();
		TextInputLayout quantityLayout = ticket.findViewById(R.id.input_layout_trade_quantity);
		EditText quantity = ticket.findViewById(R.id.quantityEditText);

		quantity.requestFocus();
		ticket.findViewById(R.id.koLevelEditText).requestFocus();
		assertNull(quantityLayout.getError());
		View place = ticket.findViewById(R.id.DoTradeButton);
		long now = SystemClock.uptimeMillis();
		place.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		place.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(500);
		assertEquals(ticket.getString(R.string.min_quantity_error, "1"), String.valueOf(quantityLayout.getError()));

		quantity.performClick();
		idle(500);
		assertEquals(ticket.getString(R.string.min_quantity_error, "1"), String.valueOf(quantityLayout.getError()));
	}

	/** Launcher, login, drawer Search, the query searched, Buy on the market's row: the ticket's controller. */
	private static ActivityController<? extends Activity> openTicket(String query, String market) throws Exception {
		ActivityController<? extends Activity> screen = AppHost.openDrawerItem(AppHost.logInToHome("DEMO123", "password1"), R.id.menu_search);
		Activity search = screen.get();
		EditText text = search.findViewById(R.id.SearchText);
		text.setText(query);
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View row = waitFor("a priced row of " + market, 20_000, () -> {
			View label = shownText(search.getWindow().getDecorView(), "\\s*" + Pattern.quote(market) + "\\s*");
			if (label == null)
				return null;
			View r = (View) label.getParent().getParent();
			return ((ITextView) r.findViewById(R.id.MarketsListRowDetailsLabelBuy)).getText().toString().matches(".*\\d.*") ? r : null;
		});
		row.findViewById(R.id.buy_button).performClick();
		screen = follow(screen, 10_000);
		assertEquals(KnockoutDealActivity.class, screen.get().getClass());
		return screen;
	}
}
