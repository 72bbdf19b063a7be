/*
 * Contract for an interval picker tied to a chart view and market.
 */
package com.garvatix.ifx.view.tradingView;

public interface TradingViewIntervalSpinner {
    void setupWithTradingView(TradingView tradingView, Integer marketId);

    void hide();

    int getIntervalIndex();

    void setIntervalIndex(int index);
}
