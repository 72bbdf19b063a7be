/*
 * Shows market information for one market in a WebView, and in prelogin mode shows a login prompt
 * label in its place. The market id goes through the fragment arguments from constructFragment to
 * onCreate. onCreateView sets visibility from the prelogin state, onViewCreated configures the
 * WebView, and onResume builds the page URL from session and account data and loads it.
 * WebViewHelper is given this fragment as its load listener, and onPageLoadFinished hides the
 * loading indicator.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.helper.WebViewHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.TradingApplication;

import java.net.URLEncoder;

public class MarketInformationFragment extends Fragment implements WebViewHelper.OnWebViewLoadListener {
	public final String TAG = this.getClass().getSimpleName();
	private static final String MARKET_ID = "MARKET_ID";

	private WebView mWebView;
	private int marketId;
	private View indicator;
	

	public static MarketInformationFragment constructFragment(int marketId) {
		MarketInformationFragment fragment = new MarketInformationFragment();
		// pass arguments in
		Bundle args = new Bundle(1);
		// Keeping the id in the arguments bundle lets it survive when the system recreates the
		// fragment.
		args.putSerializable(MARKET_ID, marketId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Controller.getInstance().unsubscribeFromAllMarkets();

		// receive arguments
		Bundle args = getArguments();
		// The fragment must be made through constructFragment; without arguments, or without the
		// id, this line throws.
		marketId = (Integer) args.getSerializable(MARKET_ID);

	}

	@Override
	public void onResume() {
		super.onResume();
		// In prelogin mode nothing is loaded, and the views hidden in onCreateView stay hidden.
		if(!Controller.getInstance().isPreloginMode()){
			// get all views
			mWebView.setVisibility(View.VISIBLE);
			indicator.setVisibility(View.VISIBLE);
			// and load data
			loadData(mWebView);
			
		}
		
	}

	public void loadData(WebView webView) {

		Controller controller = Controller.getInstance();
		TradingApplication appContext = controller.getApplication();

		// get account code to got market info by
		ApiTradingAccountDTO tradingAccount = null;
		final String tradingAccountId = appContext.getSessionSettings().getCurrentAccountId();
		// An empty current account id falls back to the default account; otherwise the account is
		// looked up by id.
		if (TextUtils.isEmpty(tradingAccountId)) {
			tradingAccount = controller.getDefaultTradingAccout();
		} else {
			tradingAccount = controller.findTradingAccountById(tradingAccountId);
		}
		// If no account is found, the raw id is kept, so placeholder {3} receives the id instead
		// of an account code.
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
						URLEncoder.encode(((ThemeLanguageAwareActivity)getActivity()).getSessionSettings().getUsername()))
				.replace("{6}", ActivityHelper.getTheme(getActivity()));
		
		Log.controller(TAG, String.format("Load market info with URL: %s", template));

		webView.loadUrl(url);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_market_information_pure, container, false); 
		mWebView = (WebView) view.findViewById(R.id.webview);
		indicator =  view.findViewById(com.dralevan.investforex.R.id.indicator);
		TextView emptyLabel = (TextView) view.findViewById(R.id.emptyLabel);
		
		// In prelogin mode the label becomes the tap target that opens the login prompt.
		if(Controller.getInstance().isPreloginMode()){
			emptyLabel.setText(R.string.login_prompt_market_information);
			emptyLabel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity)getActivity());
					
				}
			});
			mWebView.setVisibility(View.GONE);
			indicator.setVisibility(View.GONE);
		 
			
		}
		else{
			emptyLabel.setVisibility(View.GONE);
		}
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A fully transparent background lets the layout behind the page show through.
		mWebView.setBackgroundColor(0x00000000);

		// Passing this registers the fragment as the OnWebViewLoadListener, which is how
		// onPageLoadFinished gets called.
		WebViewHelper.initWebView(mWebView, (ThemeLanguageAwareActivity) getActivity(), this);

		WebSettings settings = mWebView.getSettings();

		settings.setDomStorageEnabled(true);

		mWebView.getSettings().setBuiltInZoomControls(false);

	}

	@Override
	public void onPageLoadFinished() {
		// The check guards the case where the indicator has not yet been found in onCreateView.
		if (indicator != null) {
			indicator.setVisibility(View.GONE);
		}
		AppAnalyzer.stop(AppAnalyzer.KEY_MARKET_INFORMATION_LOAD);

	}

}
