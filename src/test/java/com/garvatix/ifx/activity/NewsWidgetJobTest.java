package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static com.garvatix.ifx.WidgetHost.shownText;
import static com.garvatix.ifx.WidgetHost.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.dralevan.investforex.WidgetNewsProvider;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Job 6.4: the news widget on the home screen, its region chosen on the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.Host.class, WidgetHost.HostList.class, WidgetHost.HostListView.class, WidgetHost.JobWork.class})
public class NewsWidgetJobTest extends JobTestBase {

	@After
	@Override
	public void logOut() throws Exception {
		super.logOut();
		WidgetHost.stopServices();
	}

	/**
	 * The widget lists the account's news region (the server's NewsRegion, UK); its region button offers the regions,
	 * and the one chosen (AUS) names the button and brings its headlines: the server's Australian stories, all of
	 * AUD/USD, of which the UK has none.
	 */
	@Test
	public void regionChosenOnTheWidgetListsItsHeadlines() throws Exception {
		WidgetHost.pressHome(AppHost.logInToHome("DEMO123", "password1"));
		int widget = WidgetHost.addWidget(WidgetNewsProvider.class);
		List<String> uk = waitFor("the UK headlines", 30_000,
				() -> region(widget).equals("UK") && !headlines(widget).isEmpty() ? headlines(widget) : null);
		assertTrue(uk.toString(), uk.stream().noneMatch(h -> h.startsWith("AUD/USD ")));

		widgetView(widget).findViewById(R.id.regionButton).performClick();
		waitFor("the region dialog", 10_000, () -> shownText(widgetView(widget), "AUS")).performClick();
		waitFor("the AUS headlines", 30_000, () -> {
			List<String> shown = headlines(widget);
			return region(widget).equals("AUS") && !shown.isEmpty() && shown.stream().allMatch(h -> h.startsWith("AUD/USD "));
		});
		assertNull("the dialog is still open", shownText(widgetView(widget), "EQ"));

		// a tap on a headline opens it
		ListView list = widgetView(widget).findViewById(R.id.list);
		View row = list.getChildAt(1);
		String headline = text(row.findViewById(R.id.news_cell_title));
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		Activity story = AppHost.follow(null, 10_000).get();
		assertEquals(NewsBrowserActivity.class, story.getClass());
		assertNotNull(headline, AppHost.shownText(story.getWindow().getDecorView(), Pattern.quote(headline)));
	}

	/** The region the widget's region button names. */
	private static String region(int widget) {
		return text(widgetView(widget).findViewById(R.id.regionButton));
	}

	/** The headlines of all rows of the widget's list. */
	private static List<String> headlines(int widget) {
		ListView list = widgetView(widget).findViewById(R.id.list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(text(list.getAdapter().getView(i, null, list).findViewById(R.id.news_cell_title)));
		return shown;
	}
}
