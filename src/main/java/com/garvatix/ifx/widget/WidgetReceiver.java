package com.garvatix.ifx.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvatix.Log;

/**
 * Refreshes every widget of the app when the screen comes on. That broadcast reaches only
 * receivers registered at run time, so WidgetSupportedService registers this single instance while
 * widgets exist. No sticky broadcast is listened to: each widget update registers the receiver
 * again, and a sticky one would be delivered again on every registration.
 */
public class WidgetReceiver extends BroadcastReceiver {

    private static final String TAG = "WidgetReceiver";

    private static WidgetReceiver instance;

    private WidgetReceiver() {
    }

    public static synchronized WidgetReceiver getInstance() {
        if (instance == null) {
            instance = new WidgetReceiver();
        }
        return instance;
    }

    public static IntentFilter getWidgetFilters() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.widget(TAG, "onReceive action " + intent.getAction());
        WidgetController.getInstance().updateWidgets(context);
    }
}
