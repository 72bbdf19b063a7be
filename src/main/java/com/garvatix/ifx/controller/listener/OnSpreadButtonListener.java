package com.garvatix.ifx.controller.listener;

import android.view.View;

/**
 * interface for callback
 * handle when User clicked on Buy, Sell, Trade button in SpreadScreen
 * */
public interface OnSpreadButtonListener {
	/**
	 * Plain view callback that does not extend BaseListener; position identifies the clicked row.
	 */
	public void onBuyClick(final View view, final int position);
	public void onSellClick(final View view, final int position);
	public void onTradeClick(final View view, final int position);
}
