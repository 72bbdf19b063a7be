/*
 * Keeps the shared widget broadcast receiver registered on the application context while any
 * widget providers exist. Register and unregister actions arrive either as direct starts through
 * onStartCommand on Oreo and later, or as enqueued JobIntentService work. Both paths lead to the
 * same two helpers. A null intent, delivered when the system restarts the sticky service, triggers
 * a refresh of all widgets instead.
 */
package com.garvatix.ifx.widget.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.garvatix.Log;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.WidgetReceiver;

/**
 * JobIntentService that is also started directly. Both onStartCommand and enqueued work handle
 * the register and unregister actions; a direct start asks to be restarted if killed.
 */
public class WidgetSupportedService extends JobIntentService {
    /**
     * Static, so the flag is shared by every instance of the service within one process.
     */
    private static boolean isReceiverRegistered = false;
    private final String TAG = getClass().getSimpleName();
    public static final String RECEIVERS_REGISTER = "action.receivers.register";
    public static final String RECEIVERS_UNREGISTER = "action.receivers.unregister";

    @Override
    public void onCreate() {
        Log.widget(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.widget(TAG, "onStartCommand " + " action " + (intent != null?intent.getAction():"null"));
        if (intent == null) {
            onServiceRestart();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below Oreo, JobIntentService queues the intent to onHandleWork itself and returns
            // its own restart mode in place of START_STICKY.
            return super.onStartCommand(intent, flags, startId);
        } else if (RECEIVERS_REGISTER.equals(intent.getAction())) {
            registerReceiver();
        } else if (RECEIVERS_UNREGISTER.equals(intent.getAction())) {
            unRegisterReceiver();
        }
        // START_STICKY makes the system recreate a killed service and call onStartCommand with a
        // null intent, which leads to onServiceRestart.
        return START_STICKY;
    }

    private void onServiceRestart() {
        WidgetController.getInstance().updateWidgets(getApplicationContext());
    }


    @Override
    public void onDestroy() {
        Log.widget(TAG, "onDestroy");

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    private void registerReceiver() {
        isReceiverRegistered = true;
        // Registered on the application context, so the registration does not end with this
        // service instance.
        getApplicationContext().registerReceiver(WidgetReceiver.getInstance(), WidgetReceiver.getWidgetFilters());
    }

    private void unRegisterReceiver() {
        // The receiver is unregistered and the service stopped only after it was registered
        // and no widget providers remain.
        if (isReceiverRegistered && WidgetController.getAppWidgetProviders(getApplicationContext()).size() == 0) {
            getApplicationContext().unregisterReceiver(WidgetReceiver.getInstance());
            isReceiverRegistered = false;
            stopSelf();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        onHandleIntent(intent);
    }


    public static void enqueueWork(Context context, Intent work) {
        // JobIntentService requires the same job id for every enqueue of the same service class.
        enqueueWork(context, WidgetSupportedService.class, 52, work);
    }


    private void onHandleIntent(Intent intent) {
        if (RECEIVERS_REGISTER.equals(intent.getAction())) {
            registerReceiver();
        } else if (RECEIVERS_UNREGISTER.equals(intent.getAction())) {
            unRegisterReceiver();
        }
    }
}
