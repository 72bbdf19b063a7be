/*
 * Implements every BaseListener method with an empty body and getHandler returning null, so
 * subclasses override only what they need; callers must cope with a null Handler.
 */
package com.garvatix.ifx.controller.listener;

import android.os.Handler;

import com.garvatix.ciapi.jsonclient.ApiException;

public abstract class EmptyBaseListener implements BaseListener {

	@Override
	public void onError(final Throwable e) {
	}

	@Override
	public void logIn(int level, String value) {
	}

	@Override
	public void handleException(final ApiException e, final byte exceptionLine) {
	}

	@Override
	public void showLatencyWarning() {
	}

	@Override
	public Handler getHandler() {
		return null;
	}
}
