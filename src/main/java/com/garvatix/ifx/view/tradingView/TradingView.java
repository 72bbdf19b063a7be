/*
 * Describes a chart view driven by setters that collect market, user, display and chart options,
 * after which loadChart or updateChart applies them. Positions and orders can be drawn onto the
 * chart or removed, and a Listener reports actions and setting changes that come back from the
 * chart.
 */
package com.garvatix.ifx.view.tradingView;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface TradingView {

    /**
     * Receives order ids for cancel and close requests, and the new interval, price type, chart
     * type or serialized settings when the user changes them in the chart.
     */
    interface Listener {
        void onCancelOrderClick(int orderId);

        void onClosePositionClick(int orderId);

        void onChartLoaded();

        void onIntervalChanged(String interval);

        void onPriceTypeChanged(int priceType);

        void onChartTypeChanged(Integer chartType);

        void onChartSettingsChange(String savedChartSettings);
    }

    String getInterval();

    void setUrl(String url);

    void setMarketId(int marketId);

    void setMarketName(String marketName);

    void setUserName(String userName);

    void setSessionId(String sessionId);

    void setDarkMode(boolean isDarkMode);

    void setHideMarketName(boolean isHideMarketName);

    void setTimeZone(TimeZone timeZone);

    void setLocale(Locale locale);

    void setClosingFifo(boolean isClosingFifo);

    void setCloseButtonVisible(boolean isCloseButtonVisible);

    void setInterval(String interval);

    void setPriceType(String priceType);

    void setChartType(String chartType);

    void setKnockout(boolean isKnockout);

    void setTradingViewListener(Listener listener);

    void setChartSettings(String chartSettings);

    void loadChart();

    void updateChart();

    void showPositions(List<ChartPosition> positions);

    void hidePositions();

    void showOrders(List<ChartOrder> orders);

    void hideOrders();

    void hide();
}
