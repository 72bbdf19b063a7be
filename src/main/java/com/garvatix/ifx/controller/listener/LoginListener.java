/*
 * Receives a user name with Additional2FAMethodsDTO options, and a no-argument updateLoginScreen
 * call.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;

public interface LoginListener extends BaseListener {

	public void _2FAuthRequired(final String userName, final Additional2FAMethodsDTO[] methods);
	
	public void updateLoginScreen();

}
