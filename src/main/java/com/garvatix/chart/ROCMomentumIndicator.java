/*
 * Computes, for each bar of the price list, the percentage change of the close over a configurable
 * number of bars, storing one ROCMomentum per bar. recalculateAll resizes the list and calls
 * update for every index. update reads the period from ChartSettings and uses only the two closes
 * it compares, so no bar depends on another bar's result.
 */
package com.garvatix.chart;

import java.util.Vector;

public class ROCMomentumIndicator extends Indicators {

    public static class ROCMomentum {

        public float ROCMomentum;

        public ROCMomentum() {
            ROCMomentum = 0;
        }
    }

    private final Vector<ROCMomentum> ROCMomentumPoints;

    public ROCMomentumIndicator() {

        ROCMomentumPoints = new Vector<ROCMomentum>();
    }

    @Override
    public void recalculateAll(Market mkt) {
        int size = mkt.getPriceList().size();
        resizeROCMomentumList(size);
        for (int i = 0; i < size; ++i) {
            update(mkt, i);
        }
    }

    /**
     * Resizes the list to exactly mktSize; new entries start at 0.
     */
    private void resizeROCMomentumList(int mktSize) {
        if (ROCMomentumPoints.size() == mktSize)
            return;
        if (ROCMomentumPoints.size() > mktSize)
            ROCMomentumPoints.setSize(mktSize);
        for (int i = ROCMomentumPoints.size(); i < mktSize ; i++) {
            ROCMomentumPoints.add(new ROCMomentum());
        }
    }

    @Override
    protected void update(Market mkt, int index) {
        Market.PriceList priceList = mkt.getPriceList();
        resizeROCMomentumList(priceList.size());
        if (index > ROCMomentumPoints.size() - 1)
            return;
        ROCMomentum ROCMomentumPoint = ROCMomentumPoints.get(index);

        final ChartSettings settings = ChartSettings.getInstance();
        final int avgPeriod = settings.getROCMomentumAvgPeriod();
        // For example, period 12 with a close of 50 at index 0 and 55 at index 12 gives (55 - 50)
        // / 50 * 100 = 10. Earlier bars have no base close and get 0.
        if (index >= avgPeriod) {
            MarketDetail pv = priceList.elementAt(index);
            MarketDetail pv2 = priceList.elementAt(index - avgPeriod);
            ROCMomentumPoint.ROCMomentum = ((pv.getClose() - pv2.getClose()) / pv2.getClose()) * 100;
        } else {
            ROCMomentumPoint.ROCMomentum = 0;
        }
    }

    public Vector<ROCMomentum> getROCMomentumPoints() {
        return ROCMomentumPoints;
    }

}
