/*
 * Loads a demo-account sign-up page into the WebView that RestoreWebActivity manages. setWebView
 * turns on JavaScript and exposes an AppsFlayerJSInterface to the page under the name "Android".
 * loadData chooses the URL in order: a stored preference, then a per-brand region table, then a
 * theme attribute. It then appends the AppsFlyer id as a query parameter and loads the page. The
 * inactivity timer is stopped on both resume and pause, and the load timing ends when the page
 * finishes.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.AppsFlayerJSInterface;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class OpenDemoAccountActivity extends RestoreWebActivity {
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_open_demo_account);

        super.buildLayout(savedInstanceState);

        setTitle(R.string.open_demo_account);
    }

    @Override
    public void setWebView(WebView wv, Bundle savedInstanceState) {
        super.setWebView(wv, savedInstanceState);

        wv.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the interface as window.Android.
        wv.addJavascriptInterface(new AppsFlayerJSInterface(this), "Android");
    }

    @Override
    public void loadData(WebView wv) {
        // Render URL fetched from app shared preference otherwise render default URL
        SharedPreferences prefs = getApplication().getApplicationContext().getSharedPreferences(
                "preference_manual_kvps", 0);
        String url = "";
        // The stored override counts only when the key exists and holds non-empty text; otherwise
        // the brand checks decide.
        if (prefs.contains("Demo Account URL") && !TextUtils.isEmpty(prefs.getString("Demo Account URL", ""))) {
            url = prefs.getString("Demo Account URL", "");
        } else if (Common.isTargetBrand("forexcom")) {
           // Each region code maps to one page; codes 0 and 5 share a URL, and any unlisted code
           // leaves url empty.
           switch (Common.getForexRegion()) {
                case 4:
                   url = "https://www.fxbroker.example/en-ca/open-mobile-app-demo";
                   break;
                case 2:
                    url = "https://www.fxbroker.example/jp/open-suite-demo-account";
                    break;
                case 3:
                    url = "https://www.fxbroker.example/uk/cns/faq_account.html#5";
                    break;
                case 1:
                    url = "https://www.fxbroker.example/en-us/open-mobile-app-demo";
                    break;
                case 5:
                    url = "https://www.fxbroker.example/en-uk/open-mobile-app-demo-uk";
                    break;
                case 0:
                    url = "https://www.fxbroker.example/en-uk/open-mobile-app-demo-uk";
                    break;
                default:
                    break;
                }
        } else if (Common.isTargetBrand("cityindex")) {
            // Same scheme for the second brand; an unlisted region code leaves url empty.
            switch (Common.getCityIndexRegion()) {
                case 1:
                    url = "https://au.cfdbroker.example/demo-account/mobile/";
                    break;
                case 2:
                    url = "https://sg.cfdbroker.example/demo-account/mobile/";
                    break;
                case 3:
                    url = "https://ae.cfdbroker.example/ar/education/demo-account/";
                    break;
                case 4:
                    url = "https://ae.cfdbroker.example/en/education/demo-account/";
                    break;
                case 0:
                    url = "https://uk.cfdbroker.example/demo-account/mobile/";
                    break;
                default:
                    break;
            }

        } else {
            // Any other brand reads the URL from the WhiteLabel theme attributes, and the
            // TypedArray is recycled right after the read.
            TypedArray ta = this.obtainStyledAttributes(R.styleable.WhiteLabel);
            url = ta.getString(24);
            ta.recycle();
        }

        // add parameter appsflyerid required for analytics
        Uri.Builder builder = Uri.parse(url).buildUpon();
        // appendQueryParameter keeps any query already in the chosen URL and adds the AppsFlyer
        // UID after it.
        builder.appendQueryParameter("appsflyerid", AppsFlyerLib.getInstance().getAppsFlyerUID(this));
        url = builder.build().toString();
        wv.loadUrl(url);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows the login menu and returns true so the menu is displayed.
        ActivityHelper.createLoginMenu(this, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stopping the inactivity timer on both resume and pause keeps it from running while this
        // screen is shown.
        stopInactivityTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopInactivityTimer();
    }

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        // Ends the open-demo-account load timing once the page has loaded.
        AppAnalyzer.stop(AppAnalyzer.KEY_OPEN_DEMO_ACCOUNT_LOAD);
    }
}
