/*
 * A single no-argument callback, loggedOut, alongside the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

public interface LogoutListener extends BaseListener {

	public void loggedOut();
}
