/*
 * Shared setup for screens that show a WebView: an error dialog that closes the screen, client and
 * JavaScript configuration, and back-key handling through page history.
 */
package com.garvatix.ifx.activity.helper;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dralevan.investforex.R;
import com.garvatix.ifx.activity.ThemeLanguageAwareActivity;

public class WebViewHelper {

    public interface OnWebViewLoadListener {
        public void onPageLoadFinished();     
    }
    
    public interface OnRegistrationPageLoadListener {
        public void onRegistrationPageLoaded(String url);		
	}
    
	private static final String TAG = WebViewHelper.class.getSimpleName();


	/**
	 * Both the OK button and cancelling finish the activity, so dismissing the error always leaves
	 * the screen.
	 */
	public static void showErrorDialog(String errorMessage, final ThemeLanguageAwareActivity activity) {
		new CustomAlertDialogBuilder(activity).setLayout(com.garvatix.ifx.R.layout.section_alert_dialog_ok).setTitle(com.garvatix.ifx.R.string.error).setMessage(errorMessage)
			.setNeutralButton(R.id.dialogButtonOk, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			}).show();
	}

	/**
	 * JavaScript is enabled so page scripts can reach the object registered under the name
	 * "Android"; the load listener is handed to the client.
	 */
	public static void initWebView(WebView webView, ThemeLanguageAwareActivity activity, OnWebViewLoadListener listener) {
		webView.setWebViewClient(new AndroidWebViewClient(activity, listener));
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webView.addJavascriptInterface(new JavascriptClosingActivityInterface(activity), "Android");
	}    

	/**
	 * Returns true when the key was used to go back in page history, and false otherwise so the
	 * caller can handle the key itself.
	 */
	public static boolean onKeyDown(int keyCode, WebView webView) {
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	    	webView.goBack();
						
	        return true;
	    }
	    return false;
	}

}
