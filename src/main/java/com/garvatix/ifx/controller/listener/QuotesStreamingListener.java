/*
 * Receives each QuoteDTO update individually, plus the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.QuoteDTO;

public interface QuotesStreamingListener extends BaseListener {

	public void quoteUpdated(final QuoteDTO updatedQuote);

}
