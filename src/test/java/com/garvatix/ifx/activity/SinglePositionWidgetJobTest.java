package com.garvatix.ifx.activity;

import static com.garvatix.ifx.AppHost.shownText;
import static com.garvatix.ifx.AppHost.text;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.R;
import com.garvatix.ifx.widget.service.SinglePositionProxyService;
import com.garvatix.ifx.widget.service.SinglePositionService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;
import org.xmlpull.v1.XmlPullParser;

/**
 * Job 6.3: a single-position widget added to the home screen: its configure screen lists the open positions, the
 * chosen one is what the widget then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SinglePositionWidgetJobTest.DeviceRemoteViewsAdapter.class)
public class SinglePositionWidgetJobTest {

	/**
	 * A widget list's adapter as on a device, where the loading row is a view type of its own: Robolectric's stand-in
	 * hands on the factory's count alone, 0 while the factory has no data, which a ListView refuses.
	 */
	@Implements(value = RemoteViewsAdapter.class, isInAndroidSdk = false)
	public static class DeviceRemoteViewsAdapter extends ShadowRemoteViewsAdapter {
		@Implementation
		@Override
		protected int getViewTypeCount() {
			return super.getViewTypeCount() + 1;
		}
	}

	private static Process server;
	private ActivityController<? extends Activity> chooser;
	private ServiceController<SinglePositionService> service;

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
		if (chooser != null)
			chooser.pause().stop().destroy();
		if (service != null)
			service.destroy();
		AppHost.logOut();
	}

	@Test
	public void chosenPositionShowsOnWidget() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("DEMO123", "password1");
		String opened = AppHost.askServer("/TradingAPI/order/newtradeorder",
				"{\"MarketId\": 400100001, \"Direction\": \"buy\", \"Quantity\": 3210}");
		assertTrue(opened, opened.startsWith("{\"Status\":1,"));
		// the user goes to the home screen and adds the widget: the host binds an id to the provider the manifest
		// declares and opens the configure activity its provider info names
		home.pause().stop();
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		provider.provider = new ComponentName(app, "com.dralevan.investforex.WidgetSinglePositionProvider");
		int info = app.getPackageManager().getReceiverInfo(provider.provider, PackageManager.GET_META_DATA)
				.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		XmlResourceParser xml = app.getResources().getXml(info);
		while (xml.next() != XmlPullParser.START_TAG) {
		}
		provider.configure = new ComponentName(app, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		shadowOf(widgets).addInstalledProvider(provider);
		int widgetId = 5;
		shadowOf(widgets).bindAppWidgetId(widgetId, provider.provider);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setComponent(provider.configure)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		chooser = Robolectric.buildActivity(Class.forName(provider.configure.getClassName()).asSubclass(Activity.class), configure).setup();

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
		assertEquals(widgetId, shadowOf(chooser.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// the system runs the service as the app started it (the widget's updates, then the choice); the host shows
		// the widget's list through the proxy service its views name, binding it and asking for its data as on a device
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
			if (started.getComponent().getClassName().equals(SinglePositionService.class.getName())) {
				if (service == null)
					service = Robolectric.buildService(SinglePositionService.class, started).create();
				service.withIntent(started).startCommand(0, 1);
			}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinglePositionService.class),
				service.get().onBind(new Intent(app, SinglePositionService.class)));
		View widget = shadowOf(widgets).getViewFor(widgetId);
		Intent list = ((RemoteViewsAdapter) ((AbsListView) widget.findViewById(R.id.list)).getAdapter()).getRemoteViewsServiceIntent();
		assertEquals(SinglePositionProxyService.class.getName(), list.getComponent().getClassName());
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(SinglePositionProxyService.class, list)
				.create().get().onGetViewFactory(list);
		factory.onCreate();
		factory.onDataSetChanged();
		ViewGroup host = new FrameLayout(app);
		View shown = waitFor("the position on the widget", 20_000, () -> {
			View v = factory.getCount() == 1 ? factory.getViewAt(0).apply(app, host) : null;
			return v != null && text(v.findViewById(R.id.positionCellTitle)).equals("EUR/USD") ? v : null;
		});
		assertTrue(text(shown.findViewById(R.id.positionCellCount)).matches("3,?210"));
	}
}
