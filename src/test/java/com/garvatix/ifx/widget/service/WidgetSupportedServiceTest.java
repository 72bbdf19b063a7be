package com.garvatix.ifx.widget.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.garvatix.ifx.widget.WidgetReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Widget support: the register request a widget provider enqueues makes the service register the
 * widget receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetSupportedServiceTest {

    @Test
    public void enqueuedRegisterWorkRegistersTheWidgetReceiver() {
        WidgetSupportedService service = Robolectric.buildService(WidgetSupportedService.class).create().get();

        service.onHandleWork(new Intent(WidgetSupportedService.RECEIVERS_REGISTER));

        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON))
                .contains(WidgetReceiver.getInstance()));
    }
}
