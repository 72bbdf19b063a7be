/*
 * Lets JavaScript in a WebView report page events, which are forwarded to the AppsFlyer SDK as
 * in-app events. Every event name and value key is read from string resources through the stored
 * context. The demo, live and page-step methods send a bare event with no values. The purchase
 * method parses a JSON payload into a small holder and sends its revenue and currency. Parse
 * failures are logged and swallowed, so nothing is thrown back to the page.
 */
package com.garvatix.ifx.activity.helper;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.appsflyer.AppsFlyerLib;
import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.CommonController;

import java.util.HashMap;
import java.util.Map;

public class AppsFlayerJSInterface {

    public static final String JS_MODULE_NAME = "Android";

    private final String TAG = AppsFlayerJSInterface.class.getSimpleName();

    private Context mContext;

    public AppsFlayerJSInterface(Context context) {
        mContext = context;
    }

    /**
     * Only methods carrying this annotation can be reached from JavaScript; this one accepts the
     * call and sends nothing.
     */
    @JavascriptInterface
    public void af_complete_registration() {
    }

    @JavascriptInterface
    public void af_complete_registration_demo() {
        String name = mContext.getResources().getString(R.string.appsflyer_complete_registration_demo);
        AppsFlyerLib.getInstance().trackEvent(mContext, name, null);
    }

    @JavascriptInterface
    public void af_complete_registration_live() {
        String name = mContext.getResources().getString(R.string.appsflyer_complete_registration_live);
        AppsFlyerLib.getInstance().trackEvent(mContext, name, null);
    }

    @JavascriptInterface
    public void af_complete_Pg1application() {
        String name = mContext.getResources().getString(R.string.appsflyer_complete_first_page_application);
        AppsFlyerLib.getInstance().trackEvent(mContext, name, null);
    }

    @JavascriptInterface
    public void af_complete_Pg2application() {
        String name = mContext.getResources().getString(R.string.appsflyer_complete_second_page_application);
        AppsFlyerLib.getInstance().trackEvent(mContext, name, null);
    }

    @JavascriptInterface
    public void af_complete_Pg3application() {
        String name = mContext.getResources().getString(R.string.appsflyer_complete_third_page_application);
        AppsFlyerLib.getInstance().trackEvent(mContext, name, null);
    }

    @JavascriptInterface
    public void af_purchase(String data) {
        try {
            // Any failure here lands in the catch below, including malformed JSON or a payload
            // that yields no object and makes the field reads throw.
            Af_Purchase af_purchase = CommonController.createGson().fromJson(data, Af_Purchase.class);
            // Capacity 2 matches the two values put below; revenue is passed on as the unconverted
            // string the page sent.
            Map<String, Object> eventValue = new HashMap<String, Object>(2);
            eventValue.put(mContext.getResources().getString(R.string.appsflyer_revenue), af_purchase.af_revenue);
            eventValue.put(mContext.getResources().getString(R.string.appsflyer_currency), af_purchase.af_currency);
            AppsFlyerLib.getInstance().trackEvent(mContext, mContext.getResources().getString(R.string.appsflyer_purchase), eventValue);
        } catch (Exception ex) {
            Log.controller(TAG, String.format("Can't parse JSON data from JS due reason: %s", ex.getMessage()));
        }
    }

    /**
     * Holder filled by field name from the JSON keys af_currency and af_revenue; a key that is
     * absent leaves its field null.
     */
    private class Af_Purchase {

        String af_currency;
        String af_revenue;
    }

}
