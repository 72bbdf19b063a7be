package com.garvatix.ifx.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;
import com.garvatix.ifx.activity.UrlAppLauncerActivity;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.Common;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push messages and tokens from Firebase. A message's data names its action, text, market and order
 * under the keys of Common.PUSH_NOTIFICATION_*. With the app in front, a position, trade history or signal
 * push goes to the screen in front as the PUSH_NOTIFICATION_RECEIVED broadcast, the only actions its
 * receiver acts on; otherwise it is posted as a notification whose tap opens UrlAppLauncerActivity with
 * them. A new token goes to the app's device registration.
 */
public class PushMessagingService extends FirebaseMessagingService {

	private static final String CHANNEL_ID = "push";

	@Override
	public void onNewToken(String token) {
		Controller.getInstance().registerGCMDevice(token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();
		String action = data.get(Common.PUSH_NOTIFICATION_ACTION);
		String message = data.get(Common.PUSH_NOTIFICATION_MESSAGE);
		int marketId = id(data, Common.PUSH_NOTIFICATION_MARKET_ID_KEY, Common.PUSH_NOTIFICATION_DEFAULT_MARKET_ID);
		int orderId = id(data, Common.PUSH_NOTIFICATION_ORDER_ID_KEY, Common.PUSH_NOTIFICATION_DEFAULT_ORDER_ID);

		if (!Controller.getInstance().isApplicationOnPause() && (Common.PUSH_NOTIFICATION_ACTION_SHOW_POSITION.equals(action)
				|| Common.PUSH_NOTIFICATION_ACTION_TRADE_HISTORY.equals(action) || Common.PUSH_NOTIFICATION_ACTION_SIGNAL.equals(action))) {
			Intent received = new Intent(ThemeLanguageAwareActivity.PUSH_NOTIFICATION_RECEIVED);
			received.putExtra(Common.PUSH_NOTIFICATION_ACTION, action);
			received.putExtra(Common.PUSH_NOTIFICATION_MESSAGE, message);
			received.putExtra(Common.PUSH_NOTIFICATION_ORDER_ID_KEY, orderId);
			LocalBroadcastManager.getInstance(this).sendBroadcast(received);
			return;
		}

		int notificationId = (int) System.currentTimeMillis();
		Intent open = new Intent(this, UrlAppLauncerActivity.class);
		open.setAction(action);
		open.putExtra(Common.PUSH_NOTIFICATION_MARKET_ID_KEY, marketId);
		open.putExtra(Common.PUSH_NOTIFICATION_ORDER_ID_KEY, orderId);
		open.putExtra(Common.PUSH_NOTIFICATION_NOTIFICATION_ID, notificationId);
		open.putExtra(Common.EXTRA_NOTIFICATION_RECEIVED, true);
		PendingIntent tap = PendingIntent.getActivity(this, notificationId, open,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// title and text split at the first '-', as the push dialog splits them (ActivityHelper.onOrderExecutedPushReceived)
		String title = message == null ? "" : message.split("-")[0];
		String text = message == null ? "" : message.substring(message.indexOf("-") + 1);
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification),
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(notificationId, new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_alert_notification_icon)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(tap)
				.setAutoCancel(true)
				.build());
	}

	private static int id(Map<String, String> data, String key, int none) {
		String value = data.get(key);
		return TextUtils.isEmpty(value) ? none : Integer.parseInt(value);
	}
}
