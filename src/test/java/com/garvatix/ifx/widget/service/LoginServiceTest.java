/*
 * Runs under Robolectric with a plain Application. It checks that a LoginService, built with no
 * other setup, reports as its widget ids exactly those bound in the shadow AppWidgetManager to the
 * news, position and single-position providers.
 */
package com.garvatix.ifx.widget.service;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.dralevan.investforex.WidgetNewsProvider;
import com.dralevan.investforex.WidgetPositionProvider;
import com.dralevan.investforex.WidgetSinglePositionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Logged-out widgets: the login screen goes to the widgets of all three providers the app
 * declares.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginServiceTest {

    @Test
    public void loginScreenCoversNewsPositionAndSinglePositionWidgets() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Each provider gets a distinct id, so a provider that is left out drops its id from the
        // result. assertArrayEquals also fixes the order as 3, 5, 8.
        shadowOf(manager).bindAppWidgetId(3, new ComponentName(app, WidgetNewsProvider.class));
        shadowOf(manager).bindAppWidgetId(5, new ComponentName(app, WidgetPositionProvider.class));
        shadowOf(manager).bindAppWidgetId(8, new ComponentName(app, WidgetSinglePositionProvider.class));

        // get() returns the controller's instance without calling onCreate, so getWidgetsIds has
        // to work on a service that was never created.
        LoginService service = Robolectric.buildService(LoginService.class).get();

        assertArrayEquals(new int[]{3, 5, 8}, service.getWidgetsIds());
    }
}
