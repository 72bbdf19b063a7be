/*
 * Shows the password-reset web page inside the app and keeps the inactivity timer off while it is
 * on screen. The page address is built from three parts: a base URL picked from the saved server
 * preference, a brand theme and a region culture. A custom login menu replaces the usual options,
 * and the page-load timing for this screen is stopped once loading finishes.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;

public class ForgottenPasswordActivity extends RestoreWebActivity {
	
	private String liveForgotPasswordUrl = "https://portal.example/forgottenpassword/resetpassword.aspx";
	private String qatForgotPasswordUrl = "https://portal-qat.example/forgottenpassword/resetpassword.aspx";
	private String ppeForgotPasswordUrl = "https://portal-ppe.example/forgottenpassword/resetpassword.aspx";
	
	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		setContentView(R.layout.screen_forgotten_password);
		super.buildLayout(savedInstanceState);
		setTitle(R.string.forgotten_password_title);
	}
	
	/**
	 * Left empty so that touches on this screen skip the base class's interaction handling.
	 */
	@Override
	public void onUserInteraction() {
		
	}

	@Override
	public void loadData(WebView wv) {
		String url = getUrl();
		wv.loadUrl(url);
		Log.controller(TAG, String.format("Load forgotten password url: %s", url));
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		ActivityHelper.createLoginMenu(this, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Stopped after super.onResume and super.onPause, so this screen leaves no inactivity
		// timer running.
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
		AppAnalyzer.stop(AppAnalyzer.KEY_FORGOTTEN_PASSWORD_LOAD);
	}
	
	private String getUrl() {
		
		// For example, with the live base, theme "ci" and culture "en": live
		// URL?theme=ci&inapp=true&cu=en.
		String url = getForgotPasswordBaseUrl() +
				"?theme="	 + getThemeLabel() +
				"&inapp=true" +
				"&cu="		 + getCultureLabel();
		return url;
	}
	
	private String getForgotPasswordBaseUrl() {
		String builtInServer = this.getString(R.string.prod_server);
		String preprodServer = this.getString(R.string.preprod_server);
		String selectedServer = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preference_server", "");
		
		// Comparisons ignore case. An empty or production server gives the live URL and preprod
		// gives ppe; any other saved server falls through to qat.
		if (TextUtils.isEmpty(selectedServer) || builtInServer.equalsIgnoreCase(selectedServer)) {
			return liveForgotPasswordUrl;
		} else if (preprodServer.equalsIgnoreCase(selectedServer)) {
			return ppeForgotPasswordUrl;
		}
		return qatForgotPasswordUrl;
	}
	
	private String getThemeLabel() {
		String theme = "ci";
		// Either brand switches the theme to "forex"; all other brands keep "ci".
		if (Common.isTargetBrand("forexcom") || Common.isTargetBrand("ally")) {
			theme = "forex";
		}
		return theme;
	}
	
	private String getCultureLabel() {
		String cultureName = "en";
		int region = Common.getForexRegion();
		// Region 3 maps to "zh-CHS" and 2 to "ja-JP"; any other region stays "en".
		if(region == 3) {
			cultureName = "zh-CHS";
		} else if(region == 2) {
			cultureName = "ja-JP";
		}
		return cultureName;	
	}
	
	

}
