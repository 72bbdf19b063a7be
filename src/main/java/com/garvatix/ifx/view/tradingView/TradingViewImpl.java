/*
 * Shows a chart web page inside a WebView and talks to it in both directions. Setters only store
 * options; loadChart fills a URL template from them, and once the page reports through the
 * AndroidNative bridge that it has loaded, later updateChart calls push interval, chart type and
 * price type as script instead of reloading. Positions and orders are kept in local lists, turned
 * into script built from string resources, and run with evaluateJavascript; both lists are redrawn
 * when the page signals it has loaded. The other bridge calls are forwarded to the Listener.
 */
package com.garvatix.ifx.view.tradingView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.TradingViewChartHelper;
import com.garvatix.ifx.util.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SetJavaScriptEnabled") // TODO do we have other options?
public class TradingViewImpl extends WebView implements TradingView {

    private static final String THEME_DARK = "dark";
    private static final String THEME_LIGHT = "light";

    private static final String FOREX_JAPAN_DARK = "ForexJapanDark";
    private static final String FOREX_JAPAN_LIGHT = "ForexJapanLight";

    private String url;
    /**
     * Stays -1 until setMarketId is called; loadChart writes it into the URL as it stands.
     */
    private int marketId = -1;
    private String marketName;
    private String userName;
    private String sessionId;
    private boolean isDarkMode;
    private boolean isHideMarketName;
    private TimeZone timeZone;
    private Locale locale;
    private String interval;
    private String priceType;
    private String chartType;
    private boolean isClosingFifo;
    private boolean isCloseButtonVisible;
    public boolean isKnockoutMarket;

    /**
     * Serialized chart settings injected into each page as it starts loading; null or empty skips
     * the injection.
     */
    private String chartSettings;

    /**
     * Set only by the page's chartLoaded callback and never reset here, so updateChart keeps
     * reloading the whole URL until that callback arrives.
     */
    private boolean isChartLoaded;

    /**
     * Local copies of the last lists passed to showPositions and showOrders, kept so they can be
     * redrawn when the page finishes loading.
     */
    private ArrayList<ChartPosition> positions = new ArrayList<>();
    private ArrayList<ChartOrder> orders = new ArrayList<>();

    private Listener listener;

    public TradingViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TradingViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // A colour value of 0 is fully transparent, so whatever is behind the view shows until the
        // page draws.
        setBackgroundColor(0);

        // The page's script reaches the JavaScriptInterface methods under this name.
        addJavascriptInterface(new JavaScriptInterface(), "AndroidNative");

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs on every page start, including each reload triggered by loadChart, so
                // stored settings are reapplied each time.
                if (chartSettings == null || chartSettings.isEmpty()) {
                    return;
                }
                String jsChartSettings = getContext().getString(R.string.trading_view_chart_settings_js, chartSettings);
                TradingViewImpl.this.evaluateJavascript(jsChartSettings, null);
            }
        });
    }

    public String getInterval() {
        return interval;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setDarkMode(boolean isDarkMode) {
        this.isDarkMode = isDarkMode;
    }

    public void setHideMarketName(boolean isHideMarketName) {
        this.isHideMarketName = isHideMarketName;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setLocale(Locale locale) {
        // Hungarian and the legacy Hebrew code fall back to English; any other locale is stored
        // unchanged, and its language code later goes into the URL.
        if (locale.getLanguage().equalsIgnoreCase("hu") || locale.getLanguage().equalsIgnoreCase("iw")) {
            this.locale = Locale.ENGLISH;
        } else {
            this.locale = locale;
        }
    }

    public void setClosingFifo(boolean isClosingFifo) {
        this.isClosingFifo = isClosingFifo;
    }

    public void setCloseButtonVisible(boolean isCloseButtonVisible) {
        this.isCloseButtonVisible = isCloseButtonVisible;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public void setKnockout(boolean isKnockout) {
        this.isKnockoutMarket = isKnockout;
    }

    public void setChartSettings(String chartSettings) {
        this.chartSettings = chartSettings;
    }

    public void setTradingViewListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Before the page has called back as loaded this rebuilds and loads the full URL; afterwards
     * it only pushes the three parameters by script, so chartType and priceType must then hold
     * integer strings.
     */
    public void updateChart() {
        if (!isChartLoaded) {
            loadChart();
        } else {
            updateChartInterval();
            updateChartType();
            updatePriceType();
        }
    }

    /**
     * Each placeholder is a literal string replace, and {1} cannot match inside {10}, {11} or {12}
     * because its closing brace must follow the 1 directly. url, sessionId, userName, interval,
     * timeZone and locale must be set first, since a null among them makes String.replace or the
     * getter call throw. An empty chartType or priceType falls back to the value
     * TradingViewChartHelper derives from preferences.
     */
    public void loadChart() {
        String loadURL =
                url.replace("{1}", sessionId)
                        .replace("{2}", userName)
                        .replace("{3}", interval)
                        .replace("{4}", timeZone.getID())
                        .replace("{5}", Integer.toString(marketId))
                        .replace("{6}", locale.getLanguage())
                        .replace("{7}", getTheme())
                        .replace("{8}", String.valueOf(isCloseButtonVisible))
                        .replace("{9}", String.valueOf(isHideMarketName))
                        .replace("{10}",
                                !TextUtils.isEmpty(chartType) ?
                                        chartType :
                                        TradingViewChartHelper.INSTANCE.extractServerChartType(TradingViewChartHelper.INSTANCE.chartTypeFromPreference()))
                        .replace("{11}",
                                !TextUtils.isEmpty(priceType) ?
                                        priceType :
                                        TradingViewChartHelper.INSTANCE.extractServerPriceType(TradingViewChartHelper.INSTANCE.priceTypeFromPreference()))
                        .replace("{12}", String.valueOf(isClosingFifo));
        loadUrl(loadURL);
    }

    private void updateChartInterval() {
        updateChartParameter("interval", interval);
    }

    private void updateChartType() {
        // chartType is stored as text but sent as an integer, so a non-numeric value throws
        // NumberFormatException here.
        updateChartParameter("charttype", Integer.valueOf(chartType));
    }

    private void updatePriceType() {
        updateChartParameter("pricetype", Integer.valueOf(priceType));
    }

    /**
     * The parameter fragment is formatted first and then wrapped in the update-call template; the
     * String and Integer overloads differ only in the fragment resource they use.
     */
    private void updateChartParameter(String parameter, String value) {
        String parameterJS = getContext().getString(R.string.trading_view_chart_parameter_js, parameter, value);
        evaluateJavascript(getContext().getString(R.string.trading_view_update_chart_parameter_js, parameterJS), null);
    }

    private void updateChartParameter(String parameter, Integer value) {
        String parameterJS = getContext().getString(R.string.trading_view_chart_parameter_int_js, parameter, value);
        evaluateJavascript(getContext().getString(R.string.trading_view_update_chart_parameter_js, parameterJS), null);
    }

    public void showPositions(List<ChartPosition> positions) {
        // Copies the caller's items so later redraws, such as the one after the page loads, use
        // this snapshot even if the caller's list changes.
        this.positions.clear();
        this.positions.addAll(positions);
        drawPositions();
    }

    private void drawPositions() {
        // Knock-out markets use separate fragment and update templates that also carry each
        // position's knock-out level.
        if (isKnockoutMarket) {
            drawKOPositions();
        } else {
            drawSimplePositions();
        }
    }

    private void drawKOPositions() {
        String positionsJS = "";
        for (ChartPosition position : positions) {
            // A missing knock-out level is sent as 0 rather than left out.
            double koLevel = position.koLevel != null ? position.koLevel : 0;
            // Fragments are concatenated in list order; with no positions the update call receives
            // an empty string, the same as hidePositions sends.
            positionsJS += getContext().
                    getString(R.string.trading_view_knockout_positions_js, position.orderId, koLevel, marketName, Common.formatQuantity(position.quantity), position.direction,
                            Common.format(position.openPrice, 5), position.isCloseEnabled);
        }
        String updatePositionsJS = getContext().getString(R.string.trading_view_update_knockout_positions_js, positionsJS);
        evaluateJavascript(updatePositionsJS, null);
    }

    private void drawSimplePositions() {
        String positionsJS = "";
        for (ChartPosition position : positions) {
            positionsJS += getContext()
                    .getString(R.string.trading_view_position_js, position.orderId, marketName, Common.formatQuantity(position.quantity), position.direction,
                            Common.format(position.openPrice, 5), position.isCloseEnabled);
        }
        String updatePositionsJS = getContext().getString(R.string.trading_view_update_positions_js, positionsJS);
        evaluateJavascript(updatePositionsJS, null);
    }

    public void hidePositions() {
        if (isKnockoutMarket) {
            // Only the page's overlay is cleared; the stored list is kept, so a later chartLoaded
            // callback draws those positions again.
            String updatePositionsJS = getContext().getString(R.string.trading_view_update_knockout_positions_js, "");
            evaluateJavascript(updatePositionsJS, null);
        } else {
            String updatePositionsJS = getContext().getString(R.string.trading_view_update_positions_js, "");
            evaluateJavascript(updatePositionsJS, null);
        }

    }

    public void showOrders(List<ChartOrder> orders) {
        this.orders.clear();
        this.orders.addAll(orders);
        drawOrders();
    }

    private void drawOrders() {
        String ordersJS = "";
        for (ChartOrder order : orders) {
            // A missing parent order id is sent as an empty string.
            ordersJS += getContext().getString(R.string.trading_view_order_js,
                    order.orderId,
                    order.parentOrderId == null ? "" : order.parentOrderId,
                    marketName,
                    Common.formatQuantity(order.quantity),
                    order.direction,
                    Common.format(order.triggerPrice, 5), order.typeId);
        }
        String updateOrdersJS = getContext().getString(R.string.trading_view_update_orders_js, ordersJS);
        evaluateJavascript(updateOrdersJS, null);
    }

    public void hideOrders() {
        // Clears the page's order overlay but keeps the stored orders, which chartLoaded redraws.
        String updateOrdersJS = getContext().getString(R.string.trading_view_update_orders_js, "");
        evaluateJavascript(updateOrdersJS, null);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    private String getTheme() {
        // Dark or light follows isDarkMode, and each is swapped for its ForexJapan variant when
        // Common.isJapanClientUsingForex() returns true; for example dark mode with that flag
        // false gives "dark".
        return isDarkMode ? Common.isJapanClientUsingForex() ? FOREX_JAPAN_DARK : THEME_DARK : Common.isJapanClientUsingForex() ? FOREX_JAPAN_LIGHT : THEME_LIGHT;
    }

    /**
     * The page's script calls these methods on a WebView background thread rather than the UI
     * thread, and the listener callbacks run on that same thread.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public void cancelOrder(String orderId) {
            if (listener != null) {
                // Ids arrive as text; a value that is not a decimal integer makes Integer.parseInt
                // throw NumberFormatException.
                listener.onCancelOrderClick(Integer.parseInt(orderId));
            }
        }

        @JavascriptInterface
        public void closeTrade(String tradeId) {
            if (listener != null) {
                listener.onClosePositionClick(Integer.parseInt(tradeId));
            }
        }

        @JavascriptInterface
        public void chartLoaded(int n) {
            // Set before drawing so that from now on updateChart pushes script updates instead of
            // reloading.
            isChartLoaded = true;
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted to the UI thread because evaluateJavascript must run there; posting
                    // needs the view's context to be an Activity, or the cast throws
                    // ClassCastException.
                    drawPositions();
                    drawOrders();
                }
            });

            // Unlike the drawing above, onChartLoaded is called on the bridge thread, possibly
            // before the posted redraw has run.
            if (listener != null) {
                listener.onChartLoaded();
            }
        }

        @JavascriptInterface
        public void saveChartSettings(String savedChartSettings) {
            // The view does not keep these settings itself; they reach the page again only if the
            // listener passes them back through setChartSettings.
            if (listener != null) {
                listener.onChartSettingsChange(savedChartSettings);
            }
        }

        @JavascriptInterface
        public void intervalChanged(String interval) {
            if (listener != null) {
                listener.onIntervalChanged(interval);
            }
        }

        @JavascriptInterface
        public void priceTypeChanged(int priceType) {
            if (listener != null) {
                listener.onPriceTypeChanged(priceType);
            }
        }

        @JavascriptInterface
        public void chartStyleChanged(int chartStyle) {
            if (listener != null) {
                listener.onChartTypeChanged(chartStyle);
            }
        }

    }
}
