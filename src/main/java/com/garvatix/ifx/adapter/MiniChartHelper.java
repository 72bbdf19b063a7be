/*
 * Keeps one mini candlestick chart per market id, builds each from theme colours on first request,
 * and feeds it historical bars and streaming prices. Every access goes through getChart, which
 * creates a missing chart with the helper's current type and background flag, so an update for an
 * unseen market also creates its chart. changeChartType updates both the stored type and every
 * cached chart. recycleChart and recycleCharts recycle charts and drop them from the map, so a
 * later request for the same market builds a new chart.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.chart.Market;
import com.garvatix.chart.MarketDetail;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

public class MiniChartHelper {

    /**
     * Scales the display density passed to each chart; for example, density 2.0 gives a chart
     * scale of 1.0.
     */
    protected static final float DENSITY_RATE = 0.5f;

    protected final Context context;

    /**
     * Type given to charts created later; changeChartType keeps it in step with the cached charts.
     */
    protected int chartType = 1;

    protected boolean transparentBackground = false;

    /**
     * Keyed by market id; a chart stays here until it is recycled.
     */
    protected final SparseArray<ChartCandleStickMini> chartMap = new SparseArray<ChartCandleStickMini>();

    public MiniChartHelper(Context context, int type, boolean transparentBackground) {
        super();
        this.context = context;
        this.chartType = type;
        this.transparentBackground = transparentBackground;
    }

    public MiniChartHelper(Context context, int type) {
        this(context, type, false);
    }

    public MiniChartHelper(Context context) {
        // Takes the type from the Controller singleton and uses an opaque background.
        this(context, Controller.getInstance().getMiniChartType());
    }

    /**
     * call it on activity destroy to release charts holding bitmaps
     *
     */
    public void recycleCharts() {
        for (int i = 0; i < chartMap.size(); i++) {
            ChartCandleStickMini chart = chartMap.valueAt(i);
            if (chart != null) {
                chart.recycle();
            }
        }
        // Cleared after the loop so the map never hands out a recycled chart.
        chartMap.clear();
    }

    /**
     *
     * end of view's lifecycle
     * @param market
     */
    public void recycleChart(int market) {
        ChartCandleStickMini chart = chartMap.get(market);
        if (chart != null) {
            chart.recycle();
        }
        // Removing the entry makes the next getChart for this market create a fresh chart instead
        // of returning the recycled one.
        chartMap.remove(market);
    }

    public ChartCandleStickMini getChart(int market) {
        // Tests for the key rather than a null value, so a chart is created only for a market with
        // no entry.
        if (chartMap.indexOfKey(market) < 0) {
            chartMap.put(market, createChart(context, chartType, transparentBackground));
        }
        return chartMap.get(market);
    }

    public static ChartCandleStickMini createChart(Context context, int type, boolean transparentBackground) {
        ChartCandleStickMini chart = new ChartCandleStickMini(context, context.getResources()
                .getDisplayMetrics().density * DENSITY_RATE, type);

        TypedArray typedArray = context.obtainStyledAttributes(R.styleable.Background);
        int color = typedArray.getColor(1, Color.BLACK);
        // Each TypedArray is recycled before the next is obtained.
        typedArray.recycle();

        typedArray = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
        int undefinedColor = typedArray.getColor(26, Color.WHITE);
        typedArray.recycle();
        // With the transparent flag the background is colour 0, which is fully transparent ARGB;
        // otherwise it is the theme colour, or black if the theme does not set one.
        chart.setBackGroundColor(transparentBackground ? 0 : color);
        chart.setLineColor(undefinedColor);
        typedArray = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
        // The literal colours apply only when the theme lacks the matching attribute.
        chart.setCandleNegativeColor(typedArray.getColor(0, Color.RED));
        chart.setCandlePositiveColor(typedArray.getColor(2, Color.GREEN));
        chart.setCandleNeutralColor(typedArray.getColor(1, Color.argb(255, 0, 162, 229)));
        typedArray.recycle();
        return chart;
    }

    public void changeChartType(int type) {
        chartType = type;
        // Applies the new type to each chart already in the map; charts created afterwards get it
        // from chartType.
        for (int i = 0; i < chartMap.size(); i++) {
            ChartCandleStickMini chart = chartMap.valueAt(i);
            chart.changeType(type);
        }
    }

    public static ChartCandleStickMini createChart(Context context, int type) {
        return createChart(context, type, false);
    }

    /**
     * passes a streaming price update to the chart of its market
     * @param dto
     */
    public void marketUpdated(StreamingPriceDTO dto) {
        if (dto != null) {
            // A price for a market with no chart yet creates one here.
            ChartCandleStickMini chart = getChart(dto.getMarketId());
            if (chart != null) {
                chart.setCurrentPrice(dto);
            }
        }
    }

    /**
     * updates the chart of the market with historical price bars
     * 
     * @param result
     * @param current
     * @param marketId
     * @param interval
     */
    public void updateHistoricalPrices(PriceBarDTO[] result, PriceBarDTO current, int marketId,
            PriceBarsInterval interval) {
        ChartCandleStickMini chart = getChart(marketId);
        setMarket(chart, result, current, marketId, interval);
    }

    /**
     *
     * @param chart
     * @param result
     * @param currentBar
     * @param marketId
     * @param interval
     */
    protected void setMarket(final ChartCandleStickMini chart, final PriceBarDTO[] result,
            PriceBarDTO currentBar, final int marketId, PriceBarsInterval interval) {
        // With null bars nothing changes, and the current bar is ignored as well.
        if (result != null) {
            Market market = new Market();
            market.setMarketId(marketId);
            market.setNumNonEmptyCandles(result.length);
            // Each bar's double prices are narrowed to float.
            for (PriceBarDTO priceBar : result) {
                MarketDetail detail = new MarketDetail();
                detail.setTimeStamp(priceBar.getBarDate());
                detail.setClose((float) priceBar.getClose());
                detail.setHigh((float) priceBar.getHigh());
                detail.setLow((float) priceBar.getLow());
                detail.setOpen((float) priceBar.getOpen());
                market.getPriceList().add(detail);
            }
            market.setPeriod(interval);
            chart.setMarket(market);
            if (currentBar != null) {
                MarketDetail detail = new MarketDetail();
                detail.setTimeStamp(currentBar.getBarDate());
                detail.setClose((float) currentBar.getClose());
                detail.setHigh((float) currentBar.getHigh());
                detail.setLow((float) currentBar.getLow());
                detail.setOpen((float) currentBar.getOpen());
                market.getPriceList().add(detail);
                // Counts the current bar too; for example, 20 historical bars plus a current bar
                // give 21.
                market.setNumNonEmptyCandles(result.length + 1);
                chart.setCurrentPrice(currentBar.getClose());
            }
        }
    }
}
