/*
 * Shared callbacks for the extending listeners: Throwable errors, an ApiException with a byte, a
 * level-and-text call, a latency warning and a Handler getter.
 */
package com.garvatix.ifx.controller.listener;

import android.os.Handler;

import com.garvatix.ciapi.jsonclient.ApiException;

public interface BaseListener {

	public void onError(final Throwable e);
	
	public void logIn(final int level, final String value);
	
	public void handleException(final ApiException e, final byte exceptionLine);

	public void showLatencyWarning();
	
	public Handler getHandler();
}
