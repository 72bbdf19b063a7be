/*
 * Four callbacks, each delivering one lookup as a String: currency, instruction status reason,
 * order status reason and quantity status reason.
 */
package com.garvatix.ifx.controller.listener;

public interface LookupListener extends BaseListener {

	public void currencyLookupReceived(final String lookup);

	public void instructionStatusReasonLookupReceived(String lookup);

	public void orderStatusReasonLookupReceived(String lookup);

	public void quantityStatusReasonLookupReceived(String lookup);
}
