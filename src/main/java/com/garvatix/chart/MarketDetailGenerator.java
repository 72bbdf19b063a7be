/*
 * Builds a separate Market of placeholder candles that continue one period at a time after the
 * current last candle, carrying timestamps but no prices. Null input, or fewer than two non-empty
 * candles, yields an empty Market.
 */
package com.garvatix.chart;

import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.Date;

public class MarketDetailGenerator {

    public static Market generate(final MarketData marketData) {
        if (marketData == null || marketData.getNotEmptyPriceCount() < 2) {
            final Market dataGenerated = new Market();
            return dataGenerated;
        }

        final MarketDetail marketDetailLast = marketData.getCurrentPrice();
        final Date iDate = marketDetailLast.getTimeStamp();
        long intervalDate = iDate.getTime();

        final long priceInterval = marketData.getPeriod().getIntervalMillisec();

        final Market dataGenerated = new Market();
        dataGenerated.setPeriod(marketData.getPeriod());

        // 250 placeholders by default, 60 for monthly bars and 5 for yearly bars.
        int pointsToGenerate = 250;

        if(marketData.getPeriod().getPriceInterval() == PriceBarsInterval.PriceInterval.MONTHLY){
            pointsToGenerate = 60;
        }else if(marketData.getPeriod().getPriceInterval() == PriceBarsInterval.PriceInterval.YEAR){
            pointsToGenerate = 5;
        }

        for (int i = 0; i < pointsToGenerate; i++) {

            MarketDetail md = new MarketDetail();

            // Spacing is exactly one interval, so addPriceAndEmptyCandles inserts no filler
            // between generated candles.
            intervalDate += priceInterval;
            md.setTimeStamp(new Date(intervalDate));
            md.setIsGeneratedCandle(true);
            dataGenerated.addPriceAndEmptyCandles(md);
        }
        return dataGenerated;
    }

}
