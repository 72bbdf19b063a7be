/*
 * Callback receiving a ClientAccountMarginDTO for an account summary, plus the shared BaseListener
 * callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;

public interface AccountSummaryListener extends BaseListener {
	
	public void updateAccountSummary(final ClientAccountMarginDTO clientAccountMargin);
	
}
