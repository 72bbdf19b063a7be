package com.garvatix.ifx.activity.helper;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/**
 * Lets a page shown in a WebView close the activity that hosts it.
 */
public class JavascriptClosingActivityInterface {

    private final Activity activity;

    public JavascriptClosingActivityInterface(Activity activity) {
        this.activity = activity;
    }

    /**
     * Called by the page on the WebView's bridge thread, so the activity is finished on the UI
     * thread.
     */
    @JavascriptInterface
    public void closeActivity() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
