/*
 * Keeps one mini candlestick chart per (market id, secondary id) pair and fills charts with price
 * bars. The constructor reads the line, background and candle colours from styled attributes once,
 * and createChart applies them, with the chart type and transparency flag, to every chart it
 * builds. getChart returns the cached chart for a key or creates and stores a new one, so repeated
 * calls for the same pair reuse one view. updateHistoricalPrices and applyMarket turn price bar
 * DTOs into a Market and hand it to that chart. recycle releases charts singly or all together.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.core.util.Pair;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.Controller;

import java.util.HashMap;

public class MiniChartsHolder {
    public static final float DENSITY_RATE = 0.5F;

    private final Context mContext;
    /**
     * Keys are Pair objects, so lookups rely on Pair equality; the long overloads box both ids, so
     * a (5, 0) pair built twice finds the same entry.
     */
    private final HashMap<Pair, ChartCandleStickMini> mCache = new HashMap<Pair, ChartCandleStickMini>();
    private final int mLineColor;
    private final int mBackgroundColor;
    private final int mCandleNeitralColor;
    private final int mCandlePositiveColor;
    private final int mCandleNegativeColor;

    /**
     * Read by createChart for new charts; changeChartType also pushes a new value to charts
     * already cached.
     */
    private int mChartType = 1;
    private boolean isBackgroundTransparent = false;

    public MiniChartsHolder(final Context context) {
        this(context, Controller.getInstance().getMiniChartType());
    }

    public MiniChartsHolder(final Context context, final int chartType) {
        this(context, chartType, false);
    }

    public MiniChartsHolder(final Context context, int chartType, boolean transparentBackground) {
        mContext = context;
        mChartType = chartType;
        isBackgroundTransparent = transparentBackground;

        TypedArray a = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        mLineColor = a.getColor(26,
                Color.WHITE);
        a.recycle();
        a = context.obtainStyledAttributes(R.styleable.Background);
        mBackgroundColor = a.getColor(1,
                Color.BLACK);
        a.recycle();
        a = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
        mCandleNeitralColor = a.getColor(1,
                Color.argb(255, 0, 162, 229));
        mCandlePositiveColor = a.getColor(2, Color.GREEN);
        mCandleNegativeColor = a.getColor(0, Color.RED);
        a.recycle();
    }

    public ChartCandleStickMini createChart() {
        // Chart density is half the screen density: on a 2.0 density display the chart gets 1.0.
        ChartCandleStickMini chart = new ChartCandleStickMini(mContext, DENSITY_RATE * mContext
                .getResources().getDisplayMetrics().density, mChartType);
        chart.setBackGroundColor(isBackgroundTransparent ? Color.TRANSPARENT : mBackgroundColor);
        chart.setLineColor(mLineColor);
        chart.setPaddingTop(10f);
        chart.setPaddingBottom(10f);
        chart.setCandleNeutralColor(mCandleNeitralColor);
        chart.setCandlePositiveColor(mCandlePositiveColor);
        chart.setCandleNegativeColor(mCandleNegativeColor);
        return chart;
    }

    public void recycle() {
        // Values are checked for null before recycling; the whole map is cleared afterwards, so
        // the next getChart for any key creates a fresh chart.
        for (ChartCandleStickMini chart : mCache.values()) {
            if (chart != null) {
                chart.recycle();
            }
        }
        mCache.clear();
    }

    public void recycle(final long marketId, final long secondaryId) {
        Pair p = Pair.create(marketId, secondaryId);
        recycle(p);
    }

    /**
     * Only recycles the chart; the entry stays in mCache, so getChart with the same key still
     * returns this instance.
     */
    public void recycle(final Pair p) {
        ChartCandleStickMini chart = mCache.get(p);
        if (chart != null) {
            chart.recycle();
        }
    }

    public ChartCandleStickMini getChart(final long marketId, final long secondaryId) {
        Pair p = Pair.create(marketId, secondaryId);
        return getChart(p);
    }

    public ChartCandleStickMini getChart(final Pair p) {
        ChartCandleStickMini chart = mCache.get(p);
        if (chart == null) {
            chart = createChart();
            mCache.put(p, chart);
        }
        return chart;
    }

    /**
     * Stores the type for charts created later and applies it at once to each cached chart.
     */
    public void changeChartType(int chartType) {
        mChartType = chartType;
        for (ChartCandleStickMini charts : mCache.values()) {
            charts.changeType(chartType);
        }
    }

    /**
     * The pair's first element is used as the market id, so it must be the market id used to build
     * the key.
     */
    public void updateHistoricalPrices(PriceBarDTO[] data, PriceBarDTO current, Pair<Long, Long> key, PriceBarsInterval interval) {
        applyMarket(getChart(key), data, current, key.first, interval);
    }

    public void applyMarket(final ChartCandleStickMini mini, final PriceBarDTO[] priceBars,
                            final PriceBarDTO currentPrice, final long marketId, final PriceBarsInterval period) {
        // A missing chart or missing bar array leaves the chart untouched.
        if (mini == null || priceBars == null) {
            return;
        }

        Market market = new Market();
        // The market id is narrowed from long to int here.
        market.setMarketId((int) marketId);
        // Starts as the number of historical bars; raised by one below when a current bar is
        // supplied.
        market.setNumNonEmptyCandles(priceBars.length);
        MarketDetail md;
        for (final PriceBarDTO priceBar : priceBars) {
            md = new MarketDetail();
            md.setTimeStamp(priceBar.getBarDate());
            md.setClose((float) priceBar.getClose());
            md.setHigh((float) priceBar.getHigh());
            md.setLow((float) priceBar.getLow());
            md.setOpen((float) priceBar.getOpen());
            market.getPriceList().add(md);
        }
        market.setPeriod(period);

        // The market is attached before the current bar is appended, so the chart holds the same
        // Market object that later receives that bar.
        mini.setMarket(market);

        // With 30 historical bars and a current bar, the price list ends with 31 entries and the
        // non-empty candle count is set to 31; the chart's current price is the current bar's
        // close.
        if (currentPrice != null) {
            md = new MarketDetail();
            md.setTimeStamp(currentPrice.getBarDate());
            md.setClose((float) currentPrice.getClose());
            md.setHigh((float) currentPrice.getHigh());
            md.setLow((float) currentPrice.getLow());
            md.setOpen((float) currentPrice.getOpen());
            market.getPriceList().add(md);
            market.setNumNonEmptyCandles(priceBars.length + 1); // include the partial bar
            mini.setCurrentPrice(currentPrice.getClose());
        }
    }
}
