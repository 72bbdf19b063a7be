/*
 * Stores one boolean for each pair of tooltip key and user name in a private preferences file.
 * alreadyShown() reads it, false until setShown() writes true. The same tooltip is tracked
 * separately for each user.
 */
package com.garvatix.ifx.tooltip;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers, per screen and per user name, which tooltips the user has confirmed, so each is shown
 * until the user dismisses it once.
 */
public class TooltipPreferenceHelper {

    private static final String PREFERENCES_NAME = "tooltips";

    private static TooltipPreferenceHelper instance;

    private final SharedPreferences preferences;

    private TooltipPreferenceHelper(Context context) {
        // The application context is kept, so the singleton holds on to no activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized TooltipPreferenceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TooltipPreferenceHelper(context);
        }
        return instance;
    }

    public boolean alreadyShown(String tooltipKey, String userName) {
        return preferences.getBoolean(key(tooltipKey, userName), false);
    }

    public void setShown(String tooltipKey, String userName) {
        preferences.edit().putBoolean(key(tooltipKey, userName), true).apply();
    }

    private static String key(String tooltipKey, String userName) {
        // Example: tooltipKey "search" and userName "u1" give "search_u1"; a null user name
        // becomes the text "null".
        return tooltipKey + "_" + userName;
    }
}
