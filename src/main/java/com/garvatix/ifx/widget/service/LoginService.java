/*
 * Widget service for the login screen. It inflates the login layout through the inherited
 * inflater, makes the launch area open FakeStartupActivity, and on each update shows either a
 * progress indicator or the login content depending on the controller's connection state.
 * getWidgetsIds supplies the ids of the news, position and single-position widgets as one array.
 * enqueueWork passes this class and a fixed job id to the inherited enqueueWork.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dralevan.investforex.WidgetNewsProvider;
import com.dralevan.investforex.WidgetPositionProvider;
import com.dralevan.investforex.WidgetSinglePositionProvider;
import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.FakeStartupActivity;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

import java.util.Arrays;

public class LoginService extends ThemeAwareService {

    @Override
    RemoteViews getDefaultView(int widgetId) {

        RemoteViews rView = getInflater().inflate(getLayoutId());
        Intent fakeLaunch = new Intent(getApplicationContext(), FakeStartupActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context such as a service.
        fakeLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // The widget id is the request code, so each widget gets its own PendingIntent instead of
        // sharing one whose extras FLAG_UPDATE_CURRENT would overwrite.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, fakeLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        rView.setOnClickPendingIntent(R.id.widgetLaunchApp, pendingIntent);

        return rView;
    }

    @Override
    protected RemoteViews onWidgetViewUpdate(int widgetId, RemoteViews updateView) {
        // The inherited update runs first, and the visibility toggling is layered on top of it.
        super.onWidgetViewUpdate(widgetId, updateView);

        // The indicator shows only while logging in outside prelogin mode. In every other state
        // the login content shows, so exactly one of the two views is visible.
        if (Controller.getInstance().getCurrConnectionState() == CommonController.STATE_CONNECTION_LOGGING_IN && !Controller.getInstance().isPreloginMode()) {
            updateView.setViewVisibility(com.dralevan.investforex.R.id.indicator, View.VISIBLE);
            updateView.setViewVisibility(R.id.widgetLoginContent, View.GONE);
        } else {
            updateView.setViewVisibility(R.id.widgetLoginContent, View.VISIBLE);
            updateView.setViewVisibility(com.dralevan.investforex.R.id.indicator, View.GONE);
        }

        return updateView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_login;
    }

    @Override
    public int getServiceMode() {
        return 2;
    }

    @Override
    protected int[] getWidgetsIds() {
        // News widget ids come first, followed by position and single position widget ids; the
        // result is empty when no provider has widgets.
        int[] newsWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(getApplication(), WidgetNewsProvider.class));
        int[] positionWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(getApplication(), WidgetPositionProvider.class));
        int[] singlePositionWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(getApplication(), WidgetSinglePositionProvider.class));

        // Sized to hold all three arrays. For example, 2 news, 1 position and 0 single-position
        // ids give a length of 3, with copies starting at offsets 0, 2 and 3.
        int[] allWidgetIds = new int[newsWidgetIds.length + positionWidgetIds.length + singlePositionWidgetIds.length];

        System.arraycopy(newsWidgetIds, 0, allWidgetIds, 0, newsWidgetIds.length);
        System.arraycopy(positionWidgetIds, 0, allWidgetIds, newsWidgetIds.length, positionWidgetIds.length);
        System.arraycopy(singlePositionWidgetIds, 0, allWidgetIds, newsWidgetIds.length + positionWidgetIds.length, singlePositionWidgetIds.length);

        Log.d(TAG, "Widget ids to update " + Arrays.toString(allWidgetIds));

        return allWidgetIds;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    private void onHandleIntent(Intent intent) {}

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoginService.class, 50, work);
    }
}
