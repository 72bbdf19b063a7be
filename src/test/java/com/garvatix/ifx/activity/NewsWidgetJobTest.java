package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.shownText;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dralevan.investforex.WidgetNewsProvider;
import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetHostShadow;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Job 6.4: the news widget on the home screen, its region chosen on the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHostShadow.class, WidgetHostShadow.RemoteList.class})
public class NewsWidgetJobTest {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppHost.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		AppHost.stopServer(server);
	}

	@After
	public void logOut() throws Exception {
		AppHost.logOut();
	}

	/**
	 * The widget lists the account's news region (the server's NewsRegion, UK); its region button offers the regions,
	 * and the one chosen (AUS) names the button and brings its headlines: the server's Australian stories, all of
	 * AUD/USD, of which the UK has none.
	 */
	@Test
	public void regionChosenOnTheWidgetListsItsHeadlines() throws Exception {
		AppHost.pressHome(AppHost.logInToHome("DEMO123", "password1"));
		int id = AppHost.addWidget(WidgetNewsProvider.class);
		View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		View region = widget.findViewById(R.id.regionButton);
		ListView list = widget.findViewById(R.id.list);
		List<String> uk = waitFor("the UK headlines", 30_000,
				() -> text(region).equals("UK") && !headlines(list).isEmpty() ? headlines(list) : null);
		assertTrue(uk.toString(), uk.stream().noneMatch(h -> h.startsWith("AUD/USD ")));

		region.performClick();
		waitFor("the region dialog", 10_000, () -> {
			AppHost.runStartedServices();
			return visibleText(widget, "AUS");
		}).performClick();
		waitFor("the AUS headlines", 30_000, () -> {
			AppHost.runStartedServices();
			List<String> shown = headlines(list);
			return text(region).equals("AUS") && !shown.isEmpty() && shown.stream().allMatch(h -> h.startsWith("AUD/USD "));
		});
		assertNull("the dialog is still open", visibleText(widget, "EQ"));

		// the host draws the list; a tap on a headline opens it
		widget.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 1080, 1920);
		View row = list.getChildAt(1);
		String headline = text(row.findViewById(R.id.news_cell_title));
		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		Activity story = AppHost.follow(null, 10_000).get();
		assertEquals(NewsBrowserActivity.class, story.getClass());
		assertNotNull(headline, shownText(story.getWindow().getDecorView(), Pattern.quote(headline)));
	}

	/** The headlines the widget's list shows, its rows as the host's list makes them (none while the list changes). */
	private static List<String> headlines(ListView list) {
		List<String> shown = new ArrayList<>();
		try {
			ListAdapter rows = list.getAdapter();
			for (int i = 0; i < rows.getCount(); i++)
				shown.add(text(rows.getView(i, null, list).findViewById(R.id.news_cell_title)));
		} catch (RuntimeException changing) {
			shown.clear();
		}
		return shown;
	}

	/** The view under root showing text, with it and every view above it up to root visible (the widget has no window, so isShown can't tell). */
	private static View visibleText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (text.equals(text(root)))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = visibleText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
