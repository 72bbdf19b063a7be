/*
 * Receives calls from JavaScript in a WebView. Each @JavascriptInterface method takes a JSON
 * string, parses it with the Gson from CommonController.createGson into a small private holder,
 * and passes its fields to the SsoCallback given at construction. Input that fails to parse is
 * logged and no callback is made; a null or empty string also yields a null object with the same
 * result. These methods run on the WebView's background thread, not the main thread, so the
 * callback is invoked there.
 */
package com.garvatix.ifx.activity.helper;

import android.webkit.JavascriptInterface;

import com.garvatix.Log;
import com.garvatix.ifx.controller.CommonController;

public class SsoJSInterface {
    private final String TAG = SsoJSInterface.class.getSimpleName();

    public static final String JS_MODULE_ANDROID_NATIVE = "AndroidNative";

    /**
     * Set once in the constructor; a null callback would throw as soon as a call parses.
     */
    private SsoCallback callback;

    public interface SsoCallback {
        void loginWithSession(String sessionId, String userName, String pageKey);

        void navigateTo(String tradingAccountCode, String pageKey);

        void changeFrame(String frameTitle, boolean hideButton);
    }

    public SsoJSInterface(SsoCallback callback) {
        this.callback = callback;
    }

    /**
     * Field names here are the JSON keys expected from the page; missing keys leave null, or false
     * for hideButton.
     */
    private class LoginWithSessionObj {
        String sessionId;
        String username;
        String pageKey;
    }

    private class NavigateToObj {
        String tradingAccountCode;
        String pageKey;
    }

    private class ChangeFrameHeaderObj {
        String frameTitle;
        boolean hideButton;
    }

    @JavascriptInterface
    public void loginWithSession(String data) {
        // the payload carries a session id, so it is not written to the log
        Log.controller(TAG, "Received loginWithSession from JS");
        LoginWithSessionObj obj = null;
        try {
            obj = CommonController.createGson().fromJson(data, SsoJSInterface.LoginWithSessionObj.class);
        } catch (Exception e) {
            // Only the parser message is logged, not the payload.
            Log.controller(TAG, String.format("Can't parse JSON data from JS due reason: %s", e.getMessage()));
        }
        if (obj != null)
            callback.loginWithSession(obj.sessionId, obj.username, obj.pageKey);
    }

    @JavascriptInterface
    public void switchToTradingAccountAndNavigateTo(String data) {
        Log.controller(TAG, String.format("Received %s from JS", data));
        NavigateToObj obj = null;
        try {
            obj = CommonController.createGson().fromJson(data, SsoJSInterface.NavigateToObj.class);
        } catch (Exception e) {
            Log.controller(TAG, String.format("Can't parse JSON data from JS due reason: %s", e.getMessage()));
        }
        if (obj != null)
            callback.navigateTo(obj.tradingAccountCode, obj.pageKey);
    }

    @JavascriptInterface
    public void changeFrameHeader(String data) {
        Log.controller(TAG, String.format("Received %s from JS", data));
        ChangeFrameHeaderObj obj = null;
        try {
            obj = CommonController.createGson().fromJson(data, SsoJSInterface.ChangeFrameHeaderObj.class);
        } catch (Exception e) {
            Log.controller(TAG, String.format("Can't parse JSON data from JS due reason: %s", e.getMessage()));
        }
        if (obj != null)
            callback.changeFrame(obj.frameTitle, obj.hideButton);
    }
}
