/*
 * Handles page loading inside an activity's web view: shows a loading indicator while a page
 * loads, hides it when done, injects a script so window.close calls Android.closeActivity, and
 * notifies the load listener, with registration listeners also told the URL. Load errors other
 * than ERROR_UNKNOWN open an error dialog, and SSL errors open a dialog whose continue button
 * proceeds while cancel or dismissal cancels the load and finishes the activity. Both navigation
 * overrides route tel: links to the dialer and URLs ending in pdf to an external PDF viewer,
 * falling back to an online viewer; everything else loads normally.
 */
package com.garvatix.ifx.activity.helper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralevan.investforex.R;
import com.garvatix.Log;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

/**
 * The Class AndroidWebViewClient.
 */
public class AndroidWebViewClient extends WebViewClient {

    /**
     * The activity.
     */
    private final ThemeLanguageAwareActivity activity;

    /**
     * The error code for which no error dialog is shown in onReceivedError.
     */
    private static final int ERROR_UNKNOWN = -1;

    /**
     * The listener.
     */
    private final WebViewHelper.OnWebViewLoadListener listener;

    /**
     * Matched as a plain prefix of the full URL string.
     */
    private static final String URI_PHONE_SCHEME = "tel:";

    /**
     * Instantiates a new android web view client.
     *
     * @param activity the activity
     * @param listener the listener
     */
    public AndroidWebViewClient(final ThemeLanguageAwareActivity activity,
                                final WebViewHelper.OnWebViewLoadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        // The indicator is optional; layouts without it simply get no progress display.
        View v = activity.findViewById(R.id.indicator);
        if (null != v) {
            v.setVisibility(View.VISIBLE);
        }

        Log.d(activity.TAG, "Loading URL: " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        View v = activity.findViewById(R.id.indicator);
        if (null != v) {
            v.setVisibility(View.GONE);
        }

        // Injected after every finished page, so each page's window.close is replaced; it works
        // only where the page can reach an Android object exposing closeActivity.
        view.loadUrl("javascript:window.close=function(){Android.closeActivity();}");

        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageLoadFinished();

            // Registration listeners get the loaded URL on top of the generic finish callback.
            if (listener instanceof WebViewHelper.OnRegistrationPageLoadListener) {
                ((WebViewHelper.OnRegistrationPageLoadListener) listener).onRegistrationPageLoaded(url);
            }
        }

    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // ERROR_UNKNOWN (-1) is passed to the superclass without any dialog.
        if (errorCode != ERROR_UNKNOWN) {
            WebViewHelper.showErrorDialog(description, this.activity);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // The handler gets exactly one decision per dialog: continue proceeds with the load, while
        // the cancel button and dismissing the dialog both cancel it and close the activity.
        new CustomAlertDialogBuilder(this.activity)
                .setLayout(com.garvatix.ifx.R.layout.section_alert_dialog_two_buttons)
                .setTitle(com.garvatix.ifx.R.string.error)
                .setMessage(com.garvatix.ifx.R.string.notification_error_ssl_cert_invalid)
                .setPositiveButton(R.id.dialogButtonOk, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.proceed();
                    }
                })
                .setPositiveButtonText(com.garvatix.ifx.R.string.continue_text)
                .setNegativeButton(R.id.dialogButtonCancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.cancel();
                        activity.finish();
                    }
                })
                .setNegativeButtonText(com.garvatix.ifx.R.string.cancel)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        handler.cancel();
                        activity.finish();
                    }
                }).show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // The tel: check comes first, so a phone link never reaches the PDF handling.
        if(isUrlManuallyHandled(Uri.parse(url))){
          return true;
        }

        // A case-sensitive suffix test, so ".../report.pdf" and "...?type=pdf" both match but
        // ".PDF" does not.
        if (url.endsWith("pdf")) {
            // When no installed app handles application/pdf, startActivity throws and the catch
            // opens the URL in an online viewer through the default browser instead.
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW) {{
                    setDataAndType(Uri.parse(url), "application/pdf");
                }});
            } catch (Exception ex) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW) {{
                    setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url));
                }});
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Request-based variant on newer platforms with the same routing; unhandled URLs go to the
     * string-based superclass method.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        if(isUrlManuallyHandled(request.getUrl())){
          return true;
        }

        if (url.endsWith("pdf")) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW) {{
                    setDataAndType(Uri.parse(url), "application/pdf");
                }});
            } catch (Exception ex) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW) {{
                    setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + url));
                }});
            }
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * ACTION_DIAL only fills the dialer with the number; the user still has to place the call.
     */
    private Boolean isUrlManuallyHandled(Uri uri){
        if(uri.toString().startsWith(URI_PHONE_SCHEME)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
