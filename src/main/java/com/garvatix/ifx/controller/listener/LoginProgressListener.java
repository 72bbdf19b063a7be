/*
 * Receives a single float progress value, plus BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

public interface LoginProgressListener extends BaseListener {
    
	public void updateLoginProgress(final float mod);
}
