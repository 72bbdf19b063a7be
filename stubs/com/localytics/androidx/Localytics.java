// Stand-in for the Localytics analytics SDK: only the members this app calls; nothing is sent anywhere.
package com.localytics.androidx;

import android.app.Application;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Accepts the app's analytics calls and writes them to the debug log only.
 */
public final class Localytics {
    private static final String TAG = "Localytics";

    private Localytics() {
    }

    /**
     * Only logs the package name here; the real Localytics call hooks into the app's lifecycle to
     * open, close and upload sessions.
     */
    public static void autoIntegrate(Application application) {
        Log.d(TAG, "autoIntegrate " + application.getPackageName());
    }

    public static void setMessagingListener(MessagingListenerV2Adapter listener) {
        Log.d(TAG, "setMessagingListener " + listener);
    }

    /**
     * The registration id is dropped, not even logged, whereas the real SDK keeps it so that
     * pushes can reach this device.
     */
    public static void setPushRegistrationId(String registrationId) {
        Log.d(TAG, "setPushRegistrationId");
    }

    public static void tagEvent(String eventName) {
        Log.d(TAG, "tagEvent " + eventName);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + eventName + " " + attributes);
    }

    public static void tagCustomerLoggedOut(Map<String, String> attributes) {
        Log.d(TAG, "tagCustomerLoggedOut " + attributes);
    }

    public static void setCustomerId(String customerId) {
        Log.d(TAG, "setCustomerId");
    }

    public static void setCustomerEmail(String email) {
        Log.d(TAG, "setCustomerEmail");
    }

    public static void setCustomerFullName(String fullName) {
        Log.d(TAG, "setCustomerFullName");
    }

    public static void setProfileAttribute(String attribute, long value) {
        Log.d(TAG, "setProfileAttribute " + attribute + "=" + value);
    }

    public static void setProfileAttribute(String attribute, String value) {
        Log.d(TAG, "setProfileAttribute " + attribute + "=" + value);
    }

    public static void setProfileAttribute(String attribute, String[] values) {
        Log.d(TAG, "setProfileAttribute " + attribute + "=" + Arrays.toString(values));
    }

    public static void setProfileAttribute(String attribute, Date value) {
        Log.d(TAG, "setProfileAttribute " + attribute + "=" + value);
    }
}
