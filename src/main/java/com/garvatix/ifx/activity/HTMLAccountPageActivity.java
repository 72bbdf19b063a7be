/*
 * Hosts one of three account web pages, chosen by the "page" extra that makeIntent sets.
 * buildLayout reads that extra to set the title and drawer behaviour. loadData then fills the
 * controller's URL template placeholders {1} to {7} with account, session, culture, theme, user
 * and page values and loads it. Cookie syncing runs between onResume and onPause. The page is
 * reloaded when an account switch is relevant to the current account mode, and the matching
 * load-timing key is stopped when the page finishes.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.AppsFlayerJSInterface;
import com.garvatix.ifx.activity.helper.CustomAlertDialogBuilder;
import com.garvatix.ifx.activity.helper.WebViewHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.TradingApplication;

import java.net.URLEncoder;

public class HTMLAccountPageActivity extends WebViewActivity {
	public static final String PARAM_PAGE                 = "page";
	public static final String PAGE_ACCOUNT_FUNDING       = "funding";
	public static final String PAGE_VIEW_STATEMENTS       = "statements";
	public static final String PAGE_UPDATE_DETAILS        = "personal_details";

	public static final String TAG = "HTMLAccountPageActivity";

	private String mPage;

	/**
	 * CLEAR_TOP reuses an existing instance lower in the stack instead of opening another on top.
	 */
	public static Intent makeIntent(Context context, String page) {
		Intent intent = new Intent(context, HTMLAccountPageActivity.class);
		intent.putExtra(PARAM_PAGE, page);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before onResume, which uses getInstance to start syncing.
		CookieSyncManager.createInstance(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With the drawer toggle hidden, Up first steps back through web history, and leaves the
		// screen only when there is none.
		if (item.getItemId() == android.R.id.home && !shouldShowDrawerToggle) {
			if (!WebViewHelper.onKeyDown(KeyEvent.KEYCODE_BACK,  getWebView())) {
				onBackPressed();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		// Read before super.buildLayout so mPage is already set for anything the base class does
		// there.
		mPage = getIntent().getStringExtra(HTMLAccountPageActivity.PARAM_PAGE);

		super.buildLayout(savedInstanceState);

		int titleId;
		switch(mPage) {
			case HTMLAccountPageActivity.PAGE_ACCOUNT_FUNDING:
				titleId = R.string.account_funding;
				// The funding page hides the drawer toggle, which routes Up through the
				// web-history handling in onOptionsItemSelected.
				shouldShowDrawerToggle = false;
				break;
			case HTMLAccountPageActivity.PAGE_UPDATE_DETAILS:
				titleId = R.string.menu_update_details;
				break;
			// Any value other than funding or personal details, including "statements", gets the
			// statements title and tagging.
			default:
				titleId =  R.string.menu_view_statements;
				setActionSelected(R.id.menu_view_statements);
				LocalyticsUtils.tagPageViewedEvent("Statements");
				break;
		}
		setTitle(titleId);
	}

	@Override
	protected void prepareOptionsMenu(Menu menu) {
		super.prepareOptionsMenu(menu);

		ActivityHelper.showMenuItem(R.id.menu_email, menu, getController().isSupportEmailSet());
	}

	@Override
	protected boolean isCutMenu() {
		return false;
	}

	@Override
	public void loadData(WebView wv) {
		WebSettings sets = wv.getSettings();
		sets.setJavaScriptEnabled(true);
		wv.addJavascriptInterface(new AppsFlayerJSInterface(this), "Android");

		Controller controller = Controller.getInstance();
		TradingApplication app = controller.getApplication();

		String accountId = controller.getCurrentTradingAccountCode();

		// With no current account code, the default trading account is used; if that is missing
		// too, {1} becomes empty.
		if (TextUtils.isEmpty(accountId)) {
			ApiTradingAccountDTO account = controller.getDefaultTradingAccout();

			if (account != null) {
				accountId = account.getTradingAccountCode();
			}
		}

		String link = controller.getHtmlAccountPageLink();

		// A malformed template or a missing page shows an error dialog and loads nothing.
		if (!URLUtil.isValidUrl(link) || TextUtils.isEmpty(mPage)) {
			new CustomAlertDialogBuilder(this)
					.setLayout(R.layout.section_alert_dialog_ok)
					.setTitle(R.string.error)
					.setMessage(R.string.url_is_not_valid)
					.setNeutralButton(com.dralevan.investforex.R.id.dialogButtonOk, new View.OnClickListener() {
						@Override public void onClick(View v) {}
					})
					.show();
		} else {
			// {4}, {6} and {7} go in unencoded. For example, template "...?a={1}&p={7}" with
			// account "AB 1" and page "statements" gives "...?a=AB+1&p=statements&isMobile=true".
			link = link.replace("{1}", URLEncoder.encode(accountId == null ? "" : accountId))
					.replace("{2}", URLEncoder.encode(controller.getSessionId()))
					.replace("{3}", URLEncoder.encode(Controller.getCultureIdForLanguage(app.getApplicationLocale().getLanguage())))
					.replace("{4}", ActivityHelper.getTheme(this))
					.replace("{5}", URLEncoder.encode(controller.getClientAccountUserName()))
					.replace("{6}", "false")
					.replace("{7}", mPage)
					.concat("&isMobile=true");

			Log.controller(TAG, String.format("Load account page: %s", mPage));

			wv.loadUrl(link);
		}
	}

	@Override
	public void tradingAccountSwitched(String accountId) {
		super.tradingAccountSwitched(accountId);

		// A trading-account switch reloads the page only in multiple-account mode; client-account
		// switches below reload only in the other mode.
		if (getController().isMultipleAccount()) {
			loadData(getWebView());
		}
	}

	@Override
	public void clientAccountSwitched(String clientAccountName) {
		super.clientAccountSwitched(clientAccountName);

		if (!getController().isMultipleAccount()) {
			loadData(getWebView());
		}
	}

	/**
	 * Returns null for any page value outside the three known constants.
	 */
	public AppAnalyzer.GroupKey getAnalyzeKey() {
		AppAnalyzer.GroupKey key = null;
		String page = getIntent().getStringExtra(HTMLAccountPageActivity.PARAM_PAGE);
		switch (page) {
			case PAGE_ACCOUNT_FUNDING:
				key = AppAnalyzer.KEY_ACCOUNT_FOUNDING;
				break;
			case PAGE_UPDATE_DETAILS:
				key = AppAnalyzer.KEY_UPDATE_DETAILS;
				break;
			case PAGE_VIEW_STATEMENTS:
				key = AppAnalyzer.KEY_VIEW_STATEMENT;
				break;
		}
		return key;
	}

	@Override
	public void onPageLoadFinished() {
		super.onPageLoadFinished();
		AppAnalyzer.stop(getAnalyzeKey());
	}

}
