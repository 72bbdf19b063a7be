/*
 * Base for history list fragments that manage a list view and a loading indicator. A subclass
 * passes its inflated layout to buildLayout, which stores both views and attaches the empty view.
 * In prelogin mode, buildLayout also makes the empty label open the login prompt.
 * setLoadingIndicatorVisible then shows either the list or the indicator. The listener callbacks
 * do nothing, and the handler comes from the hosting activity.
 */
package com.garvatix.ifx.activity;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralevan.investforex.R;
import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BaseListener;

/**
 * A reusable code which can be used across all listviews, which are proper implementation of the HistoryFragment.
 *
 */
public abstract class BaseHistoryFragment extends Fragment  implements BaseListener{

	protected View loadingIndicator;

	protected void setLoadingIndicatorVisible(final boolean visible) {
		// Does nothing until buildLayout has found both views.
		if (loadingIndicator == null || mList == null) {
			return;
		}
		// Exactly one of the list and the indicator is shown at a time.
		mList.setVisibility(visible ? View.GONE : View.VISIBLE);
		loadingIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	protected View buildLayout(View inflate) {
		loadingIndicator = inflate.findViewById(R.id.indicator);
		// The view with android.R.id.list must be an AbsListView, or this cast throws.
		mList = (AbsListView)inflate.findViewById(android.R.id.list);
		View emptyView = inflate.findViewById(android.R.id.empty);
		if (emptyView != null) {
			if (Controller.getInstance().isPreloginMode()) {
				TextView _emptyLabelTV = (TextView) emptyView.findViewById(com.garvatix.ifx.R.id.emptyLabel);
				_emptyLabelTV.setText(com.garvatix.ifx.R.string.login_prompt_trading_activity);
				// Only in prelogin mode does tapping the empty label open the login prompt.
				_emptyLabelTV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityHelper.showLoginPrompt((ThemeLanguageAwareActivity) getActivity());
					}
				});
			}
			// The empty view is attached in both modes.
			mList.setEmptyView(emptyView);
		}

		return inflate;
	}

	@Override
	public void onError(Throwable exception) {
		// DO NOTHING
	}

	public void applyFilter(String accountId) {
		// DO NOTHING
	}

	protected AbsListView mList;



	//the base functionality. DO NOTHING FUNCTIONS

	@Override
	public void handleException(ApiException exception, byte requestTypeID) {
		// DO NOTHING
	}

	@Override
	public void logIn(int statusCode, String sessionKey) {
		// DO NOTHING
	}

	@Override
	public void showLatencyWarning() {
		// DO NOTHING
	}

	@Override
	public Handler getHandler() {
		// The host activity must be a ThemeLanguageAwareActivity.
		return ((ThemeLanguageAwareActivity) getActivity()).getHandler();
	}

	/**
	 * @return the mList
	 */
	public AbsListView getListView() {
		return mList;
	}
}
