/*
 * Shows a web page in a WebView whose URL, title and back-button mode come from intent extras. The
 * page can call back through a JavaScript bridge named "AndroidNative". Its callbacks can open
 * another screen chosen by page key, change the title, or hand a web session to CityIndexActivity
 * for login. The back key and the home button first step back through web history before leaving
 * the screen.
 */
package com.garvatix.ifx.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.SsoJSInterface;
import com.garvatix.ifx.activity.helper.WebViewHelper;

public class WebViewActivity extends RestoreWebActivity implements SsoJSInterface.SsoCallback
{
    /**
     * Intent extra keys: ACTION is read as an int, TITLE and URL as strings, USE_HTML_TITLE and
     * SHOW_BACK_BUTTON as booleans.
     */
    public static final String ACTION = "com.garvatix.ifx.activity.WebViewActivity.ACTION";

    public static final String TITLE = "com.garvatix.ifx.activity.WebViewActivity.TITLE";

    public static final String URL = "com.garvatix.ifx.activity.WebViewActivity.URL";

    public static final String USE_HTML_TITLE = "com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE";

    public static final String SHOW_BACK_BUTTON = "com.garvatix.ifx.activity.WebViewActivity.SHOW_BACK_BUTTON";

    /**
     * Taken from the URL extra; stays null when the intent has no extras, and loadData passes it
     * straight to loadUrl.
     */
    protected String url;

    protected boolean shouldShowBackButton = false;

    public WebViewActivity()
    {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void buildLayout(final Bundle savedInstanceState)
    {
        setContentView(R.layout.screen_web_view);

        final Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            final String title = extras.getString(TITLE);
            url = extras.getString(URL);
            setTitle(title);
        }

        // url and the title are read before this call, so they are already set when the
        // superclass's setup runs.
        super.buildLayout(savedInstanceState);

        if (getIntent().hasExtra(ACTION))
        {
            setActionSelected(getIntent().getIntExtra(ACTION, 0));
        }
        if (getIntent().hasExtra(SHOW_BACK_BUTTON))
        {
            // A true extra hides the drawer toggle and enables back mode, false does the reverse;
            // without the extra, shouldShowDrawerToggle keeps its inherited value.
            shouldShowDrawerToggle = !getIntent().getBooleanExtra(SHOW_BACK_BUTTON, false);
            shouldShowBackButton = getIntent().getBooleanExtra(SHOW_BACK_BUTTON, false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            // With the drawer toggle hidden, home acts as back: it steps back in web history if
            // WebViewHelper handles it, otherwise it leaves the screen; either way the event is
            // consumed.
            if (!shouldShowDrawerToggle)
            {
                if (!WebViewHelper.onKeyDown(KeyEvent.KEYCODE_BACK, getWebView()))
                {
                    onBackPressed();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected WebChromeClient getChromeClient()
    {
        final Intent intent = getIntent();
        // The page's own title replaces the screen title only when USE_HTML_TITLE is true.
        if (intent != null
                && intent.getBooleanExtra(USE_HTML_TITLE, false))
        {
            return new TitleWebChromeClient();
        }
        else
        {
            return super.getChromeClient();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Short-circuit: the superclass sees the key only when WebViewHelper does not handle it.
        return WebViewHelper.onKeyDown(keyCode, getWebView()) ||
                super.onKeyDown(keyCode, event);
    }

    @Override
    public void loadData(final WebView webView)
    {
        webView.loadUrl(url);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // isCutMenu returns true here, so this class always shows the login menu unless a subclass
        // overrides it.
        if (isCutMenu())
        {
            ActivityHelper.createLoginMenu(WebViewActivity.this, menu);
            return true;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setWebView(final WebView webView, final Bundle savedInstanceState)
    {
        super.setWebView(webView, savedInstanceState);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        // JavaScript is enabled so the page can reach the bridge registered below; its callbacks
        // are the three SsoCallback methods in this class.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new SsoJSInterface(this), "AndroidNative");
    }

    @Override
    public void navigateTo(String retrievedTradingAccountCode, String retrievedPageKey)
    {
        // Opens the screen for the page key, adding the trading account code only when it is
        // non-empty, then closes this web screen.
        final Intent intent = ActivityHelper.getIntentByPageKey(this, retrievedPageKey);

        if (!TextUtils.isEmpty(retrievedTradingAccountCode))
        {
            intent.putExtra("extra_navigate_to_trading_account_code", retrievedTradingAccountCode);
        }

        startActivity(intent);

        finish();
    }

    @Override
    public void changeFrame(final String frameTitle, boolean hideButton)
    {
        // Bridge methods are called off the UI thread, so the title change is posted to the UI
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setTitle(frameTitle);
            }
        });
    }

    @Override
    public void loginWithSession(String retrievedSession, String retrievedUsernameOrTradingAccount, String retrievedPageKey)
    {
        final Intent intent = new Intent(this, CityIndexActivity.class);
        // CLEAR_TOP: if CityIndexActivity is already on the back stack, the activities above it
        // are removed and that instance receives the login extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("extra_login_from_web_session", retrievedSession);
        intent.putExtra("extra_login_from_web_username", retrievedUsernameOrTradingAccount);
        intent.putExtra("extra_login_from_web_page_key", retrievedPageKey);

        startActivity(intent);

        finish();
    }

    protected boolean isCutMenu() {
        return true;
    }

    protected class TitleWebChromeClient extends CustomWebChromeClient
    {
        protected TitleWebChromeClient()
        {
        }

        @Override
        public void onReceivedTitle(final WebView view,
                                    final String title)
        {
            super.onReceivedTitle(view, title);

            if (!TextUtils.isEmpty(title))
            {
                // Null or empty page titles are skipped so the current title stays.
                setTitle(title);
            }
        }
    }
}
