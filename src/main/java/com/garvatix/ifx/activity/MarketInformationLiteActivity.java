/*
 * A full-screen version of the market information page: a RestoreWebActivity that takes the market
 * from an ApiMarketInformationDTO intent extra and loads the same templated URL that
 * MarketInformationFragment builds. buildLayout reads the extra and sets the layout before the
 * base class builds on it, and onResume reloads the page each time the extra was present.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.TradingApplication;

import java.net.URLEncoder;

public class MarketInformationLiteActivity extends RestoreWebActivity {

	private ApiMarketInformationDTO info;

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		// This is null when the intent lacks the extra, and in that case onResume skips loading.
		info = (ApiMarketInformationDTO) getIntent()
				.getSerializableExtra("com.garvatix.ifx.intent_extra.market_info");
		setContentView(R.layout.screen_market_information_lite);
		// setContentView comes before the base call, and getWebView is used only after the base
		// class has run.
		super.buildLayout(savedInstanceState);
		getWebView().setBackgroundColor(0x00000000);
		setTitle(R.string.market_information);
		enableAccountButton(false);

	}

	@Override
	public void loadData(WebView webview) {
		// Only the market id is taken from the DTO.
		int marketId = info.getMarketId();

		Controller controller = Controller.getInstance();
		TradingApplication appContext = controller.getApplication();

		// get account code to got market info by
		ApiTradingAccountDTO tradingAccount = null;
		final String tradingAccountId = appContext.getSessionSettings().getCurrentAccountId();
		if (TextUtils.isEmpty(tradingAccountId)) {
			tradingAccount = controller.getDefaultTradingAccout();
		} else {
			tradingAccount = controller.findTradingAccountById(tradingAccountId);
		}
		// With no matching account, the raw id stands in for the account code in {3}.
		String accountCode = tradingAccountId;
		if (tradingAccount != null) {
			accountCode = tradingAccount.getTradingAccountCode();
		}

		String template = controller.getMarketInfoUrl();
		// making sure link is valid
		if (!URLUtil.isValidUrl(template)) {
			// error
			return;
		}
		// building url
		String url = template.replace("{1}", "" + marketId)
				.replace("{2}", URLEncoder.encode(controller.getSessionId()))
				.replace("{3}", URLEncoder.encode(accountCode))
				.replace("{4}", URLEncoder.encode(Controller.getCultureIdForLanguage(appContext
						.getApplicationLocale().getLanguage())))
				.replace("{5}", 
						URLEncoder.encode(getSessionSettings().getUsername()))
				.replace("{6}", ActivityHelper.getTheme(this));
		Log.controller(TAG, String.format("Load market info with URL: %s", template));
		webview.loadUrl(url);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The guard is needed because loadData dereferences info.
		if (info != null) {
			// load data
			loadData(getWebView());
		}
	}

	@Override
	public void onPageLoadFinished() {
		// The base class runs first, then the market-information load key is passed to
		// AppAnalyzer.stop.
		super.onPageLoadFinished();
		AppAnalyzer.stop(AppAnalyzer.KEY_MARKET_INFORMATION_LOAD);
	}
}
