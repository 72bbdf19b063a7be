/*
 * Entry point for the custom URL scheme and notification taps, which never stays on screen.
 * onCreate copies the trade and market query parameters and the notification extras into the
 * application's SessionSettings and cancels that notification. It then either brings the app's
 * existing task to the front or starts the app through its package launch intent. onResume only
 * logs recent and running tasks, then finishes.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.util.TradingApplication;

import java.util.List;
import java.util.Set;

/**
 * Application launch from URL
 * This Class handle the Custom URL scheme
 *
 */
public class UrlAppLauncerActivity extends Activity {

    public final String TAG = getClass().getSimpleName();

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        Bundle extras = getIntent()
                .getExtras();

        if (extras != null) {
            // Notification taps mark the next indirect trade as the first after a notification.
            if (extras.getBoolean("notificationReceived", false)) {
                ((TradingApplication) getApplication()).getSessionSettings().setFirstIndirectTradeAfterNotification(true);
            }
        }

        if (uri != null) {
            Set<String> paramName = uri.getQueryParameterNames();

            // Only URIs with exactly two distinct query names, one of them "trade", are handled.
            // For "?trade=true&market=EURUSD" this calls setTradeMarketSearchParam(uri, "trade",
            // "market").
            if (paramName != null && paramName.size() == 2) {
                if (paramName.contains("trade")) {
                    // Whichever position "trade" holds in the set, the other name is passed as the
                    // market argument.
                    String firstParamName = paramName.toArray(new String[2])[0];
                    if ("trade".equals(firstParamName)) {
                        setTradeMarketSearchParam(uri, firstParamName, paramName.toArray(new String[2])[1]);
                    } else {
                        setTradeMarketSearchParam(uri, paramName.toArray(new String[2])[1], firstParamName);
                    }
                }
            }
        }

        // Add the data obtained from the notification to the settings
        setPushNotificationParam(intent.getAction(),
                                intent.getIntExtra("notificaitonMarketId", -1),
                                intent.getIntExtra("notificaitonOrderId", -1),
                                intent.getIntExtra("notificaitonId", 0));

        // Runs after the settings are written, so the launched or resumed app can read them.
        launchFromRecent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> recent = am.getRecentTasks(10,1);

        Log.d(TAG,"<!-- Recent\n ");
        for (int i=0;i<recent.size();i++) {
            if (recent.get(i) != null) {
                Log.d(TAG,"Task base intent:"+recent.get(i).baseIntent);
                Log.d(TAG,"Task original activity:"+recent.get(i).origActivity);
            }
        }
        Log.d(TAG,"--->\n");
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks( 10 );

        Log.d(TAG,"<!-- Run\n ");
        for( int i = 0; i < tasks.size(); ++i ) {
            if ( tasks.get( i ) != null){
                Log.d(TAG, "Task all/running - " + tasks.get(i).numActivities + ":" + tasks.get(i).numRunning);
                Log.d(TAG, "Task base/top activity:" + tasks.get(i).baseActivity + "/" + tasks.get(i).topActivity);
            }
        }
        Log.d(TAG,"--->\n");

        // Finishing here closes this activity once it has launched or resumed the app, after the
        // task logging.
        finish();
    }

    public void launchFromRecent() {
        // find if the app already launched and make it as a main activity
        ActivityManager.RecentTaskInfo existing = lookigForRecentApplicationTask();

        // No matching task in recents, so the app is started fresh.
        if (existing == null) {
            launchApplication();
            Log.d(TAG, "Application started with intent: " + getAppLaunchIntent());
        } else {
            launchFromHistory(existing);
            Log.d(TAG, "Application launch from history with base intent: " + existing.baseIntent);
        }
    }

    private void launchFromHistory( ActivityManager.RecentTaskInfo existing ) {
        ActivityManager am = (ActivityManager) getSystemService( Activity.ACTIVITY_SERVICE );
        // A non-negative id means the task is still running and is moved to the front; otherwise
        // its base intent is relaunched, flagged as coming from history.
        if( existing.id >= 0 ) {
            am.moveTaskToFront( existing.id, ActivityManager.MOVE_TASK_WITH_HOME );
        } else if(existing.baseIntent != null) {
            existing.baseIntent.addFlags( Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                    | Intent.FLAG_ACTIVITY_TASK_ON_HOME );
            try {
                startActivity( existing.baseIntent );
            } catch(ActivityNotFoundException e) {
                // A missing activity is only logged; nothing is rethrown.
                Log.w( "Recent", "Unable to launch recent task", e );
            }
        }
    }

    /**
     * Start the application with its launch intent
     */
    public void launchApplication() {
        startActivity(getAppLaunchIntent());
    }

    public ActivityManager.RecentTaskInfo lookigForRecentApplicationTask() {
        ActivityManager manager = (ActivityManager) getSystemService( Activity.ACTIVITY_SERVICE );
        // Scans up to 30 recent tasks, including ones excluded from recents, and returns the first
        // whose base component matches the app's launch component.
        List<ActivityManager.RecentTaskInfo> recent = manager.getRecentTasks( 30, ActivityManager.RECENT_WITH_EXCLUDED );

        for ( int i = 0; i < recent.size(); ++i ) {
            ActivityManager.RecentTaskInfo info = recent.get( i );
            if(  info.baseIntent.getComponent().equals( getAppLaunchIntent().getComponent() ) )
                return info;
        }

        return null;
    }

    public Intent getAppLaunchIntent() {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());

        Log.d(TAG, "Launch intent:" + intent);
        return intent;
    }

    private void setTradeMarketSearchParam(Uri uri, String tradeStr, String marketStr) {
        String s = uri.getQueryParameter(tradeStr);
        // The trade value enables the search when it is empty or "true" in any case; "trade=false"
        // leaves the settings untouched.
        if (TextUtils.isEmpty(s) || "true".equalsIgnoreCase(s)) {
            SessionSettings setting = ((TradingApplication) getApplication()).getSessionSettings();
            // When the other name is "market", its value is stored, e.g. "EURUSD", or the literal
            // "market" if that value is empty. Any other name is stored as the name itself:
            // "?trade=&GBPUSD=x" stores "GBPUSD".
            if ("market".equals(marketStr)) {
                String uriM = uri.getQueryParameter(marketStr);
                if (!TextUtils.isEmpty(uriM)) {
                    setting.setTradeMarketSearchParam(uriM);
                } else {
                    setting.setTradeMarketSearchParam(marketStr);
                }
            } else {
                setting.setTradeMarketSearchParam(marketStr);
            }
        }
    }

    /**
     * Called on every launch, so missing extras write their defaults (-1 for market and order) and
     * a null action when the intent has none.
     */
    private void setPushNotificationParam(String action, int marketId, int orderId, int notificationId) {
        SessionSettings setting = ((TradingApplication) getApplication()).getSessionSettings();
        setting.setPushNotificationAction(action);
        setting.setPushNotificationMarketId(marketId);
        setting.setPushNotificationOrderId(orderId);

        // Clear the notification
        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // When no notification id extra is present, the id is 0, so cancel(0) is issued.
        notificationManager.cancel(notificationId);
    }

}
