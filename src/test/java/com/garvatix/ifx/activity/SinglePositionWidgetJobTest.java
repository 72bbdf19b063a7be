package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.shownText;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dralevan.investforex.WidgetSinglePositionProvider;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Job 6.3: a single-position widget added to the home screen: its configure screen lists the open positions, the
 * chosen one is what the widget then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.Host.class, WidgetHost.HostList.class, WidgetHost.HostListView.class, WidgetHost.JobWork.class})
public class SinglePositionWidgetJobTest extends JobTestBase {

	@After
	@Override
	public void logOut() throws Exception {
		super.logOut();
		WidgetHost.stopServices();
	}

	@Test
	public void chosenPositionShowsOnWidget() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("DEMO123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder",
				"{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 3210}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		// the user goes to the home screen and adds the widget, which opens its configure screen
		WidgetHost.pressHome(home);
		int widget = WidgetHost.addWidget(WidgetSinglePositionProvider.class);
		ActivityController<? extends Activity> chooser = AppHost.follow(null, 10_000);
		assertEquals(WidgetChoosePositionsActivity.class, chooser.get().getClass());

		AbsListView rows = chooser.get().findViewById(android.R.id.list);
		View row = waitFor("the position in the chooser", 20_000, () -> {
			for (int i = 0; i < rows.getChildCount(); i++)
				if (shownText(rows.getChildAt(i), "EUR/USD") != null && shownText(rows.getChildAt(i), "3,?210") != null)
					return rows.getChildAt(i);
			return null;
		});
		row.findViewById(R.id.positionCellChooseButton).performClick();
		assertTrue(chooser.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser.get()).getResultCode());
		assertEquals(widget, shadowOf(chooser.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		chooser.pause().stop().destroy();

		View shown = waitFor("the position on the widget", 20_000, () -> WidgetHost.listRow(widget, "EUR/USD", "3,?210"));
		assertEquals("EUR/USD", text(shown.findViewById(R.id.positionCellTitle)));
		assertTrue(text(shown.findViewById(R.id.positionCellCount)).matches("3,?210"));
		assertEquals(1, ((ListView) WidgetHost.widgetView(widget).findViewById(R.id.list)).getCount());
	}
}
