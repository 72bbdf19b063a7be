/*
 * Routes app log messages to android.util.Log under a shared tag prefix, and gates six category
 * channels behind boolean switches. setContext reads each switch from the default shared
 * preferences, falls back to a boolean resource, and builds the prefix from a string resource. The
 * setters then override single switches in memory until setContext runs again. Category methods
 * write at debug level only when their switch is on, while d, w and e always write. All methods
 * share this static state, so setContext should run before the first message.
 */
package com.garvatix;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvatix.ifx.R;

@SuppressWarnings("unused")
public class Log {
    /**
     * Kept so shouldLog can resolve default resources; it holds whatever Context was last passed
     * to setContext.
     */
    private static Context context;

    private static boolean logStreaming = false;
    private static boolean logHttp = false;
    private static boolean logChart = false;
    private static boolean logController = false;
    private static boolean logPing = false;
    private static boolean logWidget = false;

    private static String strTag;

    private Log() {
    }

    public static void setLogChart(boolean logChart) {
        Log.logChart = logChart;
    }

    public static void setLogController(boolean logController) {
        Log.logController = logController;
    }

    public static void setLogHttp(boolean logHttp) {
        Log.logHttp = logHttp;
    }

    public static void setLogStreaming(boolean logStreaming) {
        Log.logStreaming = logStreaming;
    }

    public static void setLogPing(boolean logPing) {
        Log.logPing = logPing;
    }

    public static void setLogWidget(boolean logWidget) {
        Log.logWidget = logWidget;
    }

    public static void setContext(Context context) {
        // Must be assigned before the shouldLog calls below, because shouldLog reads this field to
        // look up default resources.
        Log.context = context;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        logStreaming = shouldLog("preference_log_streaming", R.bool.default_log_streaming, sp);
        logHttp = shouldLog("preference_log_http", R.bool.default_log_http, sp);
        logChart = shouldLog("preference_log_chart", R.bool.default_log_chart, sp);
        logController = shouldLog("preference_log_controller", R.bool.default_log_controller, sp);
        logPing = shouldLog("preference_log_ping", R.bool.default_log_ping, sp);
        logWidget = shouldLog("preference_log_widget", R.bool.default_log_widget, sp);

        // Until this runs strTag is null, and string concatenation would prefix every tag with the
        // text "null".
        strTag = context.getResources().getString(R.string.whitelabel) + ".";
    }

    /**
     * Each category method checks its flag at call time, so a setter takes effect from the next
     * message.
     */
    public static void streaming(String tag, String msg) {
        if (logStreaming) android.util.Log.d(strTag + tag, msg);
    }

    public static void http(String tag, String msg) {
        if (logHttp) android.util.Log.d(strTag + tag, msg);
    }

    public static void chart(String tag, String msg) {
        if (logChart) android.util.Log.d(strTag + tag, msg);
    }

    public static void controller(String tag, String msg) {
        if (logController) android.util.Log.d(strTag + tag, msg);
    }

    public static void ping(String tag, String msg) {
        if (logPing) android.util.Log.d(strTag + tag, msg);
    }

    public static void widget(String tag, String msg) {
        if (logWidget) android.util.Log.d(strTag + tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(strTag + tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        android.util.Log.d(strTag + tag, msg, throwable);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(strTag + tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(strTag + tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        android.util.Log.e(strTag + tag, msg, throwable);
    }

    public static String getStackTraceString(Throwable throwable) {
        return android.util.Log.getStackTraceString(throwable);
    }

    /**
     * A stored preference value wins; when the key is absent, the boolean resource supplies the
     * default.
     */
    private static boolean shouldLog(String key, int defaultResource, SharedPreferences sp) {
        return sp.getBoolean(key, context.getResources().getBoolean(defaultResource));
    }
}
