/*
 * Shows the controller's help URL in a web view and marks the help menu entry as selected. Help
 * page-load timing stops when loading finishes.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.AppAnalyzer;

public class HelpActivity extends WebViewActivity {

	@Override
	protected void buildLayout(Bundle savedInstanceState) {
		super.buildLayout(savedInstanceState);
		setTitle(R.string.menu_help);

		setActionSelected(R.id.menu_help);
	}

	@Override
	protected boolean isCutMenu() {
		return false;
	}

	@Override
	public void loadData(WebView wv) {
		wv.loadUrl(getController().getHelpUrl());
	}

	@Override
	public void onPageLoadFinished() {	
		super.onPageLoadFinished();
		AppAnalyzer.stop(AppAnalyzer.KEY_HELP);
	}
}
