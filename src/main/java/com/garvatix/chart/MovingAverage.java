/*
 * Computes three moving averages of closing prices for each bar of a market's price list and keeps
 * one MovingAvg per bar in a list resized to match the price list. recalculateAll visits every
 * index in ascending order. update fills one index from the previous bar's averages, so each bar
 * after the seed depends on the bar before it already being computed. The three window lengths,
 * and whether to use a simple or an exponential average, are read from ChartSettings on every
 * update.
 */
package com.garvatix.chart;

import java.util.Vector;

public class MovingAverage extends Indicators {

    public static class MovingAvg {
        public float ma10;
        public float ma20;
        public float ma50;
        public MovingAvg() {
            ma10 = 0.0f;
            ma20 = 0.0f;
            ma50 = 0.0f;
        }
    }

    private final Vector<MovingAvg> mvList;

    public MovingAverage() {
        super();
        mvList = new Vector<MovingAvg>();
    }

    /**
     * Grows or shrinks the list to exactly mktSize entries; new entries start at zero, and
     * shrinking drops entries from the end.
     */
    private void resizeMVList(int mktSize)
    {
        if (mvList.size() == mktSize)
            return;
        if (mvList.size() > mktSize)
            mvList.setSize(mktSize);
        for (int i = mvList.size(); i < mktSize ; i++) {
            mvList.add(new MovingAvg());
        }
    }

    @Override
    public void recalculateAll(Market mkt) {
        int size = mkt.getPriceList().size();
        resizeMVList(size);
        for (int i = 0; i < size; ++i)
            update(mkt, i);
    }

    @Override
    protected void update(Market mkt, int index) {
        Market.PriceList priceList = mkt.getPriceList();
        resizeMVList(priceList.size());
        // Skips indices past the end of the price list once the list has been matched to it.
        if (index > mvList.size() - 1)
            return;
        MarketDetail pv = priceList.elementAt(index);
        MovingAvg mv = mvList.get(index);
        // At index 0 there is no earlier bar, so the bar stands in as its own predecessor.
        MovingAvg pmv = index > 0 ? mvList.get(index - 1) : mv;

        // Calculate 10/20/50 moving averages
        final ChartSettings settings = ChartSettings.getInstance();
        final int maSize1 = settings.getMa10();
        final int maSize2 = settings.getMa20();
        final int maSize3 = settings.getMa50();
        final boolean useEma = settings.isUseEma();
        // The first full window is seeded with a plain average of its closes, e.g. length 10 at
        // index 9 sums closes 0..9 and divides by 10. Later bars roll forward from that seed, and
        // earlier bars are 0.
        if ( index == maSize1 - 1 ) {
            float sum = 0;
            for (int j = 0; j < maSize1 ; j++) {
                sum += priceList.elementAt(index - j).getClose();
            }
            mv.ma10 = sum / maSize1;
        }
        else if (index >= maSize1) {
            // The close that has just left the window; only the simple-average form uses it.
            MarketDetail pv2 = priceList.elementAt(index - maSize1);
            mv.ma10 = calculateMAUsingPrevValue(pmv.ma10, pv.getClose(), maSize1, useEma, pv2.getClose());
        } else {
            mv.ma10 = 0;
        }
        if ( index == maSize2 - 1 ) {
            float sum = 0;
            for (int j = 0; j < maSize2 ; j++) {
                sum += priceList.elementAt(index - j).getClose();
            }
            mv.ma20 = sum / maSize2;
        }
        else if (index >= maSize2) {
            MarketDetail pv2 = priceList.elementAt(index - maSize2);
            mv.ma20 = calculateMAUsingPrevValue(pmv.ma20, pv.getClose(), maSize2, useEma, pv2.getClose());
        } else {
            mv.ma20 = 0;
        }
        if (index == maSize3 - 1) {
            float sum = 0;
            for (int j = 0; j < maSize3 ; j++) {
                sum += priceList.elementAt(index - j).getClose();
            }
            mv.ma50 = sum / maSize3;
        }
        else if (index >= maSize3) {
            MarketDetail pv2 = priceList.elementAt(index - maSize3);
            mv.ma50 = calculateMAUsingPrevValue(pmv.ma50, pv.getClose(), maSize3, useEma, pv2.getClose());
        } else {
            mv.ma50 = 0;
        }
    }

    public Vector<MovingAvg> getMvList() {
        return mvList;
    }

    /**
     * Simple mode adds (new close minus the close that left the window) / periods to the previous
     * average. Exponential mode adds (close minus previous) times 2 / (periods + 1); e.g. with
     * periods 10, previous 100 and close 111, the result is 100 + 11 * 0.1818, about 102.
     */
    private float calculateMAUsingPrevValue(float prevEMA, float curValue, int periods, boolean useEma, float removedSMAValue) {
        return prevEMA + (useEma ? (curValue - prevEMA) * (2.0f / ((float) periods + 1.0f)) : (curValue - removedSMAValue) / (float) periods);
    }

}
