/*
 * Hosts the account application form in a WebView and records how far through its steps the user
 * got. loadData chooses the start URL from a manual override in preferences, a per-region URL for
 * the "forexcom" or "cityindex" brand, or the WhiteLabel style attributes, then appends the
 * AppsFlyer UID as an "appsflyerid" query parameter. onRegistrationPageLoaded raises a flag as
 * URLs of later steps appear, and onStop reports the four flags through LocalyticsUtils. While
 * this screen is shown the inactivity timer, up button and drawer are off, and the back key walks
 * the WebView history first.
 */
package com.garvatix.ifx.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.appsflyer.AppsFlyerLib;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.AppsFlayerJSInterface;
import com.garvatix.ifx.activity.helper.WebViewHelper;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class ApplyForAccountActivity extends WebViewActivity implements WebViewHelper.OnRegistrationPageLoadListener {
    private boolean isAccountInfoAdded;
    private boolean isAddressInfoAdded;
    private boolean isTradingExperienceAdded;
    private boolean isSignatureSubmitted;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_apply_for_account);
        super.buildLayout(savedInstanceState);
        setTitle(R.string.create_an_account);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebView(WebView webview, Bundle savedInstanceState) {
        super.setWebView(webview, savedInstanceState);
        // Page script can reach AppsFlayerJSInterface through the name "Android", the same bridge
        // name that AddWithdrawFunds registers.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.addJavascriptInterface(new AppsFlayerJSInterface(this), "Android");
    }

    /**
     * Loads the account application page for the current brand and region.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadData(WebView webview) {

        final SharedPreferences preferences = getApplication().getApplicationContext()
                                                              .getSharedPreferences("preference_manual_kvps",
                                                                                    Context.MODE_PRIVATE);

        // If a brand matches but its region falls through to default, this stays empty and the
        // loaded URL carries only the appsflyerid query.
        String applicationUrl = "";
        // The check uses contains, so even an empty stored value overrides every brand URL.
        if (preferences.contains("Create Account URL")) {
            applicationUrl = preferences.getString("Create Account URL", "");
        } else if (Common.isTargetBrand("forexcom")) {
            final int forexRegion = Common.getForexRegion();
            switch (forexRegion) {
                case 0:
                    applicationUrl = "https://application.brand-one.example/en/step/1?isAppUser=true";
                    break;
                case 1:
                    applicationUrl = "https://application.brand-one.example/en-us/step/1?isAppUser=true";
                    break;
                case 2:
                    applicationUrl = "https://application.brand-one.example/jp/step/1?isAppUser=true";
                    break;
                case 3:
                    applicationUrl = "https://application.brand-one-cn.example/cn/step/1?isAppUser=true";
                    break;
                case 4:
                    applicationUrl = "https://application.brand-one.example/en-ca/step/1?isAppUser=true";
                    break;
                case 5:
                    applicationUrl = "https://application.brand-one.example/en-uk/step/1?isAppUser=true";
                    break;
                default:
                    break;
            }
        } else if (Common.isTargetBrand("cityindex")) {
            final int cityIndexRegion = Common.getCityIndexRegion();
            switch (cityIndexRegion) {
                case 0:
                    applicationUrl = "https://application.brand-two-uk.example/ci-en-uk/step/1?isAppUser=true";
                    break;
                case 1:
                    applicationUrl = "https://application.brand-two-au.example/ci-en-au/step/1?isAppUser=true";
                    break;
                case 2:
                    applicationUrl = "https://application.brand-two-sg.example/ci-en-sg/step/1?isAppUser=true";
                    break;
                case 3:
                    applicationUrl = "https://apply.brand-two-ae.example/ar-AE/live/Step1.aspx?isAppUser=true";
                    break;
                case 4:
                    applicationUrl = "https://apply.brand-two-ae.example/en-AE/live/Step1.aspx?isAppUser=true";
                    break;
                default:
                    break;
            }
        } else {
            final TypedArray styledAttributes = this.obtainStyledAttributes(R.styleable.WhiteLabel);
            // Any other brand reads its URL from the WhiteLabel styleable of the current theme,
            // and the TypedArray is recycled straight after the read.
            applicationUrl = styledAttributes.getString(30);
            styledAttributes.recycle();
        }

        // apply AppsFlyer ID to url
        final Uri uri = Uri.parse(applicationUrl);
        // buildUpon keeps the existing query, so the parameter is appended and encoded after it;
        // for example "…/step/1?isAppUser=true" becomes
        // "…/step/1?isAppUser=true&appsflyerid=<uid>".
        final String appsFlyerId = AppsFlyerLib.getInstance()
                                               .getAppsFlyerUID(this);
        final Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("appsflyerid", appsFlyerId);

        webview.loadUrl(builder.build()
                               .toString());
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Replaces the menu with the login menu; returning true makes it show.
        ActivityHelper.createLoginMenu(this, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer is stopped on both resume and pause, so it does not run while this screen is
        // in front.
        stopInactivityTimer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        // Locking the drawer closed goes together with hiding the up button above, leaving no way
        // to open navigation from here.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopInactivityTimer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys that the WebView history consumes, such as back when there is a page to return to,
        // stop here; all others go to the normal handling.
        return WebViewHelper.onKeyDown(keyCode, getWebView()) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();
        AppAnalyzer.stop(AppAnalyzer.KEY_CREATE_ACCOUNT_LOAD);
    }

    @Override
    public void onRegistrationPageLoaded(String url) {
        // Flags are only ever set to true, so they record every step reached during this
        // activity's life even if the user goes back; both URL spellings of each step are matched
        // as substrings, for example ".../step/3?x" sets isAddressInfoAdded.
        if (url.contains("/step/2") || url.contains("/step2")) {
            isAccountInfoAdded = true;
        } else if (url.contains("/step/3") || url.contains("/step3")) {
            isAddressInfoAdded = true;
        } else if (url.contains("/step/4") || url.contains("/step4")) {
            isTradingExperienceAdded = true;
        } else if (url.contains("/ThankYou") || url.contains("/thank-you")) {
            isSignatureSubmitted = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop can run more than once in one activity's life, and each run reports the flags as
        // they stand at that moment.
        LocalyticsUtils.tagRegistrationStartedEvent(isAccountInfoAdded, isAddressInfoAdded, isTradingExperienceAdded, isSignatureSubmitted);
    }
}
