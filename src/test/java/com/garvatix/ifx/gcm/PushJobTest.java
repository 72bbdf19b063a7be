package com.garvatix.ifx.gcm;

import static com.garvatix.ifx.AppHost.follow;
import static com.garvatix.ifx.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import com.garvatix.ifx.AppHost;
import com.garvatix.ifx.JobTestBase;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DetailedViewActivity;
import com.garvatix.ifx.activity.TradeHistoryActivity;
import com.garvatix.ifx.activity.UrlAppLauncerActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Push notifications. Firebase's cloud is not here: its part, handing the app's messaging service a message
 * or a new token, is the test's. With the app in front a message shows its dialog; in the background it is a
 * notification whose tap leads to the screen it names; a new token reaches the server's device registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushJobTest.PlayServicesHost.class)
public class PushJobTest extends JobTestBase {

	private static PushMessagingService service() {
		return Robolectric.buildService(PushMessagingService.class).create().get();
	}

	/**
	 * The app in front: an order-executed push shows its dialog, whose button opens the trade history; a market push,
	 * which the screen in front does not show, is a notification whose tap opens its market.
	 */
	@Test
	public void inFrontAPushShowsItsDialogOrItsNotification() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("DEMO123", "password1");
		service().onMessageReceived(new RemoteMessage.Builder("push-job").addData("actionName", "actionTradeHistory")
				.addData("notificaitonMessage", "Order filled-Bought 3 Germany 40 at 17801.2").build());
		Dialog dialog = waitFor("the push dialog", 10_000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.dialogTitle) != null ? d : null;
		});
		assertEquals("Order filled", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
		assertEquals("Bought 3 Germany 40 at 17801.2", ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString());
		dialog.findViewById(com.dralevan.investforex.R.id.dialogButtonOk).performClick();
		ActivityController<? extends Activity> history = follow(home, 10_000);
		assertEquals(TradeHistoryActivity.class, history.get().getClass());

		service().onMessageReceived(new RemoteMessage.Builder("push-job").addData("actionName", "actionViewMarket")
				.addData("notificaitonMarketId", "400200003").addData("notificaitonMessage", "Germany 40-Up 2% today").build());
		tapOpensGermany40(history, true);
	}

	/** The app in the background: a push is a notification, and its tap brings the app back to the market it names. */
	@Test
	public void inBackgroundATapOnTheNotificationOpensItsMarket() throws Exception {
		ActivityController<? extends Activity> home = AppHost.logInToHome("DEMO123", "password1");
		home.pause();
		home.stop();
		service().onMessageReceived(new RemoteMessage.Builder("push-job").addData("actionName", "actionViewMarket")
				.addData("notificaitonMarketId", "400200003").addData("notificaitonMessage", "Germany 40-Up 2% today").build());
		tapOpensGermany40(home, false);
	}

	/**
	 * The one notification posted, its title and text the push's message split at '-', tapped: UrlAppLauncerActivity
	 * moves the app's task (top: its top screen) to the front, and top opens the market the push names.
	 */
	private static void tapOpensGermany40(ActivityController<? extends Activity> top, boolean inFront) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Germany 40", shadowOf(posted.get(0)).getContentTitle().toString());
		assertEquals("Up 2% today", shadowOf(posted.get(0)).getContentText().toString());

		// the device keeps the app's task among its recent ones, which UrlAppLauncerActivity moves to the front
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.id = 1;
		task.baseIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(task));
		posted.get(0).contentIntent.send();
		ActivityController<? extends Activity> launcher = follow(inFront ? top : null, 10_000);
		assertEquals(UrlAppLauncerActivity.class, launcher.get().getClass());
		// the task's top screen comes back in front
		top.restart();
		top.resume();
		ActivityController<? extends Activity> detail = follow(top, 20_000);
		assertEquals(DetailedViewActivity.class, detail.get().getClass());
		assertNotNull(waitFor("the market's name", 20_000,
				() -> AppHost.shownText(detail.get().getWindow().getDecorView(), "Germany 40.*")));
	}

	/** A new token goes into the app's device registration: the server then knows it (unregistering it succeeds). */
	@Test
	public void aNewTokenReachesTheDeviceRegistration() throws Exception {
		AppHost.logInToHome("DEMO123", "password1");
		// the build's Firebase configuration, which the device's app has
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
				.setApplicationId("1:1:android:1").setApiKey("push-job").setProjectId("push-job").build());
		try {
			service().onNewToken("push-job-token");
			waitFor("the token at the server", 10_000, () -> {
				try {
					return AppHost.askServer("/push/Recipient/UnRegister", "{\"RegistrationKey\":\"push-job-token\"}").contains("true");
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			FirebaseApp.getInstance().delete();
		}
	}

	/** The device's Google Play services, which Robolectric's device lacks. */
	@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
	public static class PlayServicesHost {
		@Implementation
		public int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}
}
