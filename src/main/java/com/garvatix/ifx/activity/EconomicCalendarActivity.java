/*
 * Economic calendar screen built on WebViewActivity: it sets its title and selected menu entry,
 * and configures the WebView for wide overview pages with multiple windows. It loads the calendar
 * URL from CommonController while tagging an analytics event, and stops the calendar load timer
 * when the page finishes.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.util.AppAnalyzer;

public class EconomicCalendarActivity extends WebViewActivity 
{

	@Override
	protected void buildLayout(Bundle savedInstanceState)
	{
		super.buildLayout(savedInstanceState);

		setTitle(CommonController.calendarTitle);
		setActionSelected(R.id.menu_economic_calendar);
	}
	
	@Override
	public void setWebView(WebView webView, Bundle savedInstanceState) {
		// Settings are applied before the parent receives the WebView; a null WebView is passed on
		// unchanged.
		if(webView != null) {
			WebSettings webSettings = webView.getSettings();
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setSupportMultipleWindows(true);
		}
		super.setWebView(webView, savedInstanceState);
	}
	
	@Override
	public void loadData(WebView webView)
	{
		LocalyticsUtils.tagEconomicCalendarEvent();
		webView.loadUrl(CommonController.calendarUrl);
	}

	@Override
	public void onPageLoadFinished()
	{
		super.onPageLoadFinished();

		// stop timing the economic calendar load
		AppAnalyzer.stop(AppAnalyzer.KEY_ECONOMIC_CALENDAR);
	}
	
	@Override
	protected void prepareOptionsMenu(Menu menu)
	{
		super.prepareOptionsMenu(menu);

		// The email menu item is hidden on this screen.
		ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
	}

	@Override
	protected boolean isCutMenu()
	{
		return false;
	}
}
