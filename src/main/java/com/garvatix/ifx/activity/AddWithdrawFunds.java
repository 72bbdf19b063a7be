/*
 * Shows the funding page in a WebView with JavaScript enabled and an "Android" bridge object, and
 * stops the add-funds timing in AppAnalyzer once the page has finished loading. The toolbar home
 * button first steps back through the WebView's history and leaves the screen only when there is
 * nothing left to go back to. loadData prefers a URL stored under "Add Funds URL" in the
 * "preference_manual_kvps" preferences; otherwise it fills placeholders {0}, {1} and {2} in the
 * inherited url.
 */
package com.garvatix.ifx.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ifx.activity.helper.AppsFlayerJSInterface;
import com.garvatix.ifx.activity.helper.WebViewHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;

import java.net.URLEncoder;

/**
 * The Class AddWithdrawFunds.
 */
public class AddWithdrawFunds
        extends WebViewActivity {

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(AppAnalyzer.KEY_ADD_FUNDS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is handled as a back key press given to the WebView helper; only when that
        // reports it did nothing does normal back navigation run, and the event is consumed either
        // way.
        if (item.getItemId() == android.R.id.home) {
            if (!WebViewHelper.onKeyDown(KeyEvent.KEYCODE_BACK, getWebView())) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void initNavigationDrawer() {
        // Set before super runs so that the inherited drawer setup sees it and shows no drawer
        // toggle.
        shouldShowDrawerToggle = false;
        super.initNavigationDrawer();
    }

    /**
     * Loads the add/withdraw funds page, either from a manually configured URL or from the
     * URL template filled with session id, trading account code and user name.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadData(WebView webview) {

        final SharedPreferences preferences = getApplication().getApplicationContext()
                                                              .getSharedPreferences("preference_manual_kvps",
                                                                                    Context.MODE_PRIVATE);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new AppsFlayerJSInterface(this), "Android");

        // The check uses contains, so a stored empty string still wins over the template and is
        // loaded as it is.
        if (preferences.contains("Add Funds URL")) {
            url = preferences.getString("Add Funds URL", "");
            webview.loadUrl(url);
        } else if (!TextUtils.isEmpty(url)) {
            final Controller controller = Controller.getInstance();
            String tradingAccountCode = controller.getCurrentTradingAccountCode();
            // Falls back to the default trading account's code; if that is also missing, {1} is
            // replaced by an empty string.
            if (TextUtils.isEmpty(tradingAccountCode)) {
                final ApiTradingAccountDTO account = controller.getDefaultTradingAccout();
                if (account != null) {
                    tradingAccountCode = account.getTradingAccountCode();
                }
            }
            // Each value is URL-encoded before substitution, replace swaps every occurrence, and
            // placeholders missing from the template are ignored; for example "…?s={0}&a={1}" with
            // account code "AB 1" becomes "…?s=<session>&a=AB+1".
            final String result = url.replace("{0}", URLEncoder.encode(Controller.getInstance().getSessionId()))
                                     .replace("{1}", URLEncoder.encode(tradingAccountCode == null ? "" : tradingAccountCode))
                                     .replace("{2}", URLEncoder.encode(getSessionSettings().getUsername()));
            Log.controller(TAG, String.format("Try to add/withdraw funds using URL: %s", url));
            webview.loadUrl(result);
        }
    }
}
