/*
 * Hosts one live-chat WebView that outlives activity recreation. The view is kept in a static soft
 * reference, detached from its parent on destroy, and re-attached to the new layout in
 * buildLayout. setWebView either creates and loads a fresh view or reuses the kept one by rebasing
 * its MutableContextWrapper onto the current activity, and onDestroy rebases it back to the
 * application context. The client installed by initLiveChatWebView toggles the loading indicator
 * and calls onPageLoadFinished when a session page finishes, which refreshes whether the end-chat
 * item is shown.
 */
package com.garvatix.ifx.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.JavascriptClosingActivityInterface;
import com.garvatix.ifx.activity.helper.WebViewHelper;

import java.lang.ref.SoftReference;

public class LiveChatWebActivity extends ThemeLanguageAwareActivity implements WebViewHelper.OnWebViewLoadListener {

    public static final String TITLE = "com.garvatix.ifx.activity.WebViewActivity.TITLE";
    public static final String URL = "com.garvatix.ifx.activity.WebViewActivity.URL";
    /**
     * Static, so every instance of this screen shares the same WebView and its chat session; soft,
     * so the system may reclaim it under memory pressure, after which getWebView returns null and
     * setWebView builds a new view.
     */
    private static SoftReference<WebView> mWebView;
    /**
     * Substring matched against page URLs to decide whether a chat session is active.
     */
    protected static final CharSequence SESSION_STARTED_URL = "https://www.livehelpnow.net/lhn/lc.aspx";

    private String url;
    private Menu mMenu;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // The layout must be in place before setWebView, which looks up the container and the
        // indicator in it.
        setContentView(R.layout.screen_chat_web_view);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String title = bundle.getString(TITLE);
            url = bundle.getString(URL);
            setTitle(title);
        }
        // Passes the kept view, or null when none exists or it was reclaimed, which selects the
        // create or reuse branch in setWebView.
        setWebView(getWebView());
        setActionSelected(R.id.menu_live_chat);
        // Replaces any title taken from the extras above.
        setTitle(getString(R.string.menu_chat));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActivityHelper.createLiveChatMenu(this, menu);
        // Kept so checkMenuVisibility can toggle the end-chat item later, when a page load
        // finishes.
        mMenu = menu;
        checkMenuVisibility();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webView = getWebView();
        if (webView == null) {
            return false;
        }
        if (item.getItemId() == R.id.action_end_chat) {
            // The page script closes the session before any navigation away from it.
            webView.loadUrl("javascript:CloseChatSession();");
            // With history, the screen stays open and steps back; otherwise the static reference
            // is cleared so the next launch creates a new view, and the screen closes.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                mWebView.clear();
                finish();
            }
            // Hidden at once; checkMenuVisibility shows it again when a later session page
            // finishes loading.
            item.setVisible(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setWebView(WebView webView) {
        // Detaches the view from any earlier parent first, because addView throws if the child
        // still has a parent.
        removeWebView(webView);

        if (webView == null) {
            // The MutableContextWrapper lets the base context be swapped between activities later
            // without rebuilding the view.
            webView = new WebView(new MutableContextWrapper(this));
            mWebView = new SoftReference<>(webView);
            webView.setWebChromeClient(new WebChromeClient());
            initLiveChatWebView(webView, this, this);
            webView.loadUrl(url);
        } else {
            // Points the kept view at this activity so its callbacks and dialogs use the live
            // instance.
            if (webView.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) webView.getContext()).setBaseContext(this);
            }
            initLiveChatWebView(webView, this, this);
            // A reused view starts no new load, so no page-finished callback will hide the
            // indicator; it is hidden here.
            findViewById(com.dralevan.investforex.R.id.indicator).setVisibility(View.GONE);
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.webviewlayout);
        // Index 0 puts the WebView ahead of the container's other children.
        layout.addView(webView, 0);

        // Layout params exist only after addView assigns them, which is why sizing comes after
        // insertion.
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(layoutParams);
        webView.setVisibility(View.VISIBLE);
    }

    private void removeWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        webView.setVisibility(View.GONE);
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Shows end-chat only when the current URL is non-empty and contains SESSION_STARTED_URL; a
     * null or empty URL, or no view at all, hides it.
     */
    private void checkMenuVisibility() {
        if (mMenu == null) {
            return;
        }
        WebView webView = getWebView();
        ActivityHelper.showMenuItem(R.id.action_end_chat, mMenu, webView != null
                && !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().contains(SESSION_STARTED_URL));
    }

    @Override
    public void onPageLoadFinished() {
        checkMenuVisibility();
        findViewById(com.dralevan.investforex.R.id.indicator).setVisibility(View.GONE);
    }

    /**
     * Null before any view was created or after the soft reference was cleared.
     */
    public WebView getWebView() {
        return mWebView == null ? null : mWebView.get();
    }

    @Override
    protected void onDestroy() {
        // Detaches the retained WebView so the next instance can add it to its own layout, and
        // drops its references to this activity.
        WebView webView = getWebView();
        removeWebView(webView);
        if (webView != null) {
            webView.setWebViewClient(new WebViewClient());
            webView.removeJavascriptInterface("Android");
            // Leaves the statically kept view on the application context instead of the destroyed
            // activity.
            if (webView.getContext() instanceof MutableContextWrapper) {
                ((MutableContextWrapper) webView.getContext()).setBaseContext(getApplicationContext());
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on every attach, so the client callbacks and the JavaScript interface always capture
     * the current activity; the "Android" name must match the one onDestroy removes.
     */
    @SuppressLint("JavascriptInterface")
    public void initLiveChatWebView(WebView webView, final ThemeLanguageAwareActivity activity, final WebViewHelper.OnWebViewLoadListener listener) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                activity.findViewById(com.dralevan.investforex.R.id.indicator).setVisibility(View.VISIBLE);
                Log.d(activity.TAG, "Loading URL: " + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only session pages notify the listener; every other page just hides the
                // indicator.
                if (url.contains(SESSION_STARTED_URL) && listener != null) {
                    listener.onPageLoadFinished();
                }
                activity.findViewById(com.dralevan.investforex.R.id.indicator).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebViewHelper.showErrorDialog(description, activity);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load is refused on any certificate error, and both OK and dismissing the
                // dialog finish the activity.
                handler.cancel();
                new CustomAlertDialogBuilder(activity)
                        .setLayout(R.layout.section_alert_dialog_ok)
                        .setTitle(R.string.error)
                        .setMessage(R.string.notification_error_ssl_cert_invalid)
                        .setPositiveButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                activity.finish();
                            }
                        })
                        .show();
            }

        });
        WebSettings webSettings = webView.getSettings();
        // No cache, so each load fetches the chat page afresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        webView.addJavascriptInterface(new JavascriptClosingActivityInterface(activity), "Android");
    }

    @Override
    public boolean isDoNothing() {
        return true;
    }

}
