package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.garvatix.ciapi.jsonclient.ApiException;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.controller.listener.BaseListener;

/**
 * A reusable base Fragment for deal list views backed by a recycler adapter.
 *
 */
public abstract class BaseDealListFragment<DataType, AdapterType extends BaseRecyclerAdapter> extends ThemeLanguageAwareRecyclerFragment<DataType, AdapterType> implements BaseListener, FragmentStateSaver{
	@Override
	public android.os.Handler getHandler() {
		// The handler comes from the host activity, so the host must be attached.
		return getBaseActivity().getHandler();
	}


	/* 
	 * THIS FUNCTION NEEDS TO BE IMPLEMENTED BY THE SUB-CLASS
	 */
	public abstract void applyFilter(String accountId);

	//the base functionality. DO NOTHING FUNCTIONS
	public void tradingAccountSwitched(String message) {
		// DO NOTHING
	}

	public void clientAccountSwitched(String newAccountId) {
		// DO NOTHING
	}

	public void keyboardIsShown(boolean isShown){
		//do nothing
	}

	/**
	 * By default there is no state to restore; subclasses that save state override this.
	 */
	public void onRestoreFragment(Bundle state) {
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

	/**
	 * Errors and API exceptions are dropped silently here unless a subclass overrides these
	 * methods.
	 */
	@Override
	public void onError(Throwable exception) {
		// DO NOTHING
	}

	@Override
	public void handleException(ApiException exception, byte requestTypeID) {
		// DO NOTHING
	}

	/**
	 * Item clicks are ignored by default.
	 */
	@Override
	public void onItemClick(View v, DataType itemInfo, int id) {
		// DO NOTHING				
	}
}
