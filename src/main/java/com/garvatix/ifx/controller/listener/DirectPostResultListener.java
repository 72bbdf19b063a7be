package com.garvatix.ifx.controller.listener;

/**
 * Receives the raw string answer of a direct post request.
 */
public interface DirectPostResultListener extends BaseListener {

	/**
	 * result of post
	 * @param answer
	 */
	public void RequestCompleted(final String answer);
}
