/*
 * Computes a relative strength index for each bar of a market's price list. The average gain and
 * loss are kept beside each RSI value so every bar can be derived from the one before it.
 * recalculateAll resizes the list and updates every index in order. update seeds the averages from
 * the first period's close-to-close changes, then rolls them forward by Wilder smoothing or by a
 * sliding simple average, as ChartSettings selects.
 */
package com.garvatix.chart;

import java.util.Vector;

public class RsiIndicator extends Indicators {

    public static class Rsi {

        /**
         * Kept per bar because the next bar's averages are built from these.
         */
        private float avgGain;
        private float avgLoss;
        public float  rsi;

        public Rsi() {
            avgGain = 0.0f;
            avgLoss = 0.0f;
            rsi = 0.0f;
        }
    }

    private final Vector<Rsi> rsiPoints;

    public RsiIndicator() {

        rsiPoints = new Vector<Rsi>();
    }

    @Override
    public void recalculateAll(Market mkt) {
        int size = mkt.getPriceList().size();
        resizeRSIList(size);
        for (int i = 0; i < size; ++i)
            update(mkt, i);
    }

    private void resizeRSIList(int mktSize) {
        if (rsiPoints.size() == mktSize)
            return;
        if (rsiPoints.size() > mktSize)
            rsiPoints.setSize(mktSize);
        for (int i = rsiPoints.size(); i < mktSize ; i++) {
            rsiPoints.add(new Rsi());
        }
    }

    /**
     * A rise counts as gain; a fall or no change counts as loss. Wilder mode weights the old
     * average by (periods-1)/periods; e.g. period 14, previous gain 1.0 and a new gain of 2.8 give
     * (13 + 2.8) / 14, about 1.13. Simple mode adds the new change and subtracts the change that
     * left the window.
     */
    private void calculateRSIUsingPrevValue(Rsi cur, Rsi prev, float curValue, float prevValue, int periods, boolean useWilder, float removedSMARsiGain, float removedSMARsiLoss) {
        float curGain = 0.0f, curLoss = 0.0f;
        if (curValue > prevValue)
            curGain = curValue - prevValue;
        else
            curLoss = prevValue - curValue;
        if (useWilder) {
            cur.avgGain = (prev.avgGain * (periods - 1) + curGain) / periods;
            cur.avgLoss = (prev.avgLoss * (periods - 1) + curLoss) / periods;
        }
        else {
            cur.avgGain = prev.avgGain + (curGain - removedSMARsiGain) / (float) periods;
            cur.avgLoss = prev.avgLoss + (curLoss - removedSMARsiLoss) / (float) periods;
        }

        // With no losses in the window the RSI is set to 100 instead of dividing by zero.
        if (cur.avgLoss == 0)
            cur.rsi = 100;
        else
            cur.rsi = 100 - (100 / (1 + (cur.avgGain / cur.avgLoss)));
    }

    @Override
    protected void update(Market mkt, int index) {
        Market.PriceList priceList = mkt.getPriceList();
        resizeRSIList(priceList.size());
        if (index > rsiPoints.size() - 1)
            return;
        Rsi rsi = rsiPoints.get(index);
        Rsi prev = index > 0 ? rsiPoints.get(index - 1) : rsi;

        final ChartSettings settings = ChartSettings.getInstance();
        final int rsiAvgPeriod = settings.getRsiAvgPeriod();
        final boolean useWilder = settings.isUseWilder();
        // The seed needs a full period of changes, which means period+1 closes, so it falls at
        // index rsiAvgPeriod; e.g. period 14 sums the changes between closes 0 and 14.
        if (index == rsiAvgPeriod) {
            float curEMARsiGain = 0.0f, curEMARsiLoss = 0.0f;
            for (int j = 1; j <= rsiAvgPeriod; j++) {
                MarketDetail pv1 = priceList.elementAt(j-1);
                MarketDetail pv2 = priceList.elementAt(j);
                if (pv2.getClose() > pv1.getClose())
                    curEMARsiGain += pv2.getClose() - pv1.getClose();
                else
                    curEMARsiLoss += pv1.getClose() - pv2.getClose();
            }
            rsi.avgGain = curEMARsiGain / (float) rsiAvgPeriod;
            rsi.avgLoss = curEMARsiLoss / (float) rsiAvgPeriod;
            if (curEMARsiLoss == 0)
                rsi.rsi = 100;
            else
                rsi.rsi = (float) 100 - (100 / (1 + curEMARsiGain / curEMARsiLoss));
        }
        else if (index >= rsiAvgPeriod) {
            float curRemovedRsiGain = 0.0f, curRemovedRsiLoss = 0.0f;
            // The change leaving the window runs from close index-period-1 to close index-period;
            // e.g. period 14 at index 20 removes the change from close 5 to close 6.
            if (!useWilder) {
                int prevBeforeRemovedIdx = index - rsiAvgPeriod;
                MarketDetail pv1 = priceList.elementAt(prevBeforeRemovedIdx - 1);
                MarketDetail pv2 = priceList.elementAt(prevBeforeRemovedIdx);
                if (pv2.getClose() > pv1.getClose())
                    curRemovedRsiGain = pv2.getClose() - pv1.getClose();
                else
                    curRemovedRsiLoss = pv1.getClose() - pv2.getClose();
            }
            MarketDetail pvPrev = priceList.elementAt(index - 1);
            MarketDetail pv = priceList.elementAt(index);
            calculateRSIUsingPrevValue(rsi, prev, pv.getClose(), pvPrev.getClose(), rsiAvgPeriod, useWilder, curRemovedRsiGain, curRemovedRsiLoss);
        }
        else {
            // Before the seed no average exists, so the bar shows the neutral value 50.
            rsi.avgGain = 0;
            rsi.avgLoss = 0;
            rsi.rsi = 50;
        }
    }

    public Vector<Rsi> getRsiPoints() {
        return rsiPoints;
    }
}
