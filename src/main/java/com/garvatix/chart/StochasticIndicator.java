/*
 * Computes a full stochastic oscillator for every bar. Raw %K places the close within the high-low
 * range of the lookback window, full %K smooths it, full %D smooths full %K, and the histogram is
 * their difference. update reads fastK and fullK from earlier entries, so recalculateAll fills
 * indices in ascending order. All three periods are read from ChartSettings on each update.
 */
package com.garvatix.chart;

import java.util.Vector;

public class StochasticIndicator extends Indicators {

    public static class Stoch {

        private float fastK;
        public float  fullK;
        public float  fullD;
        public float  histogram;

        public Stoch() {
            fastK = 0.0f;
            fullK = 0.0f;
            fullD = 0.0f;
            histogram = 0.0f;
        }
    }

    private Vector<Stoch> stochList = null;
    
    public StochasticIndicator() {
        stochList = new Vector<Stoch>();
    }

    @Override
	public void recalculateAll(Market mkt) {
        int size = mkt.getPriceList().size();
        resizeStochList(size);
        for (int i = 0; i < size; ++i) 
        	 update(mkt, i);
    }

    private void resizeStochList(int mktSize) {
        if (stochList.size() == mktSize)
            return;
        if (stochList.size() > mktSize)
            stochList.setSize(mktSize);
        for (int i = stochList.size(); i < mktSize ; i++) {
        	stochList.add(new Stoch());
        }
    }

    @Override
    protected void update(Market mkt, int index) {
        Market.PriceList priceList = mkt.getPriceList();
        resizeStochList(priceList.size());
        if (index > stochList.size() - 1)
            return;
        MarketDetail pv = priceList.elementAt(index);
        Stoch stoch = stochList.get(index);
        Stoch prev = index > 0 ? stochList.get(index - 1) : stoch;
        float low, high;
        final ChartSettings settings = ChartSettings.getInstance();
        final int stochLoopBack = settings.getStochLoopBack();
        final int stochKSmoothig = settings.getStochKSmoothig();
        final int stochDSmoothing = settings.getStochDSmoothing();
        // The range covers this bar and the stochLoopBack-1 bars before it, found by scanning for
        // the lowest low and the highest high.
        if (index >= stochLoopBack - 1) {
            low = priceList.elementAt(index).getLow();
            high = priceList.elementAt(index).getHigh();
            for (int j = 1; j < stochLoopBack; j++) {
                int idx2 = index - j;
                if (low > priceList.elementAt(idx2).getLow())
                    low = priceList.elementAt(idx2).getLow();
                if (high < priceList.elementAt(idx2).getHigh())
                    high = priceList.elementAt(idx2).getHigh();
            }
        }
        else {
            low = high = 0.0f;
        }
        float curValue = 0.0f;
	    if (index >= stochLoopBack - 1) {
		    // A flat range would divide by zero, so it maps to the midpoint 50; otherwise, e.g.,
		    // low 10, high 20 and close 17 give 70.
		    if (low == high) curValue = 50.0f;
		    else curValue = (pv.getClose() - low) * 100.0f / (high - low);
	    }
	    else {
            curValue = 50.0f;
        }

        // Fast K
        stoch.fastK = curValue;

        // Full K
        int innerLoopBack = stochLoopBack - 1;
        // The first bar that has stochKSmoothig fastK values from full windows; e.g. lookback 14
        // and smoothing 3 give index 15, averaging fastK at 13, 14 and 15.
        int startIdx = innerLoopBack + stochKSmoothig - 1;
        if (index > startIdx) {
            // After the seed, the fastK that falls out of the smoothing window is subtracted
            // instead of summing the window again.
            Stoch prevPrevStoch = stochList.get(index - stochKSmoothig);
            float removedValue = prevPrevStoch.fastK;
            stoch.fullK = calculateSMAUsingPrevValue(prev.fullK, curValue, stochKSmoothig, removedValue);
        }
        else if (index == startIdx) {
            float sum = 0;
            for (int j = 0; j < stochKSmoothig; j++) {
                sum += stochList.elementAt(index - j).fastK;
            }
            stoch.fullK = sum / stochKSmoothig;
        }
        else
            stoch.fullK = 50.0f;

        // Full D
        startIdx = startIdx + stochDSmoothing - 1;
        if (index > startIdx) {
        	final Stoch prevPrevStoch = stochList.get(index - stochDSmoothing);
            float removedValue = prevPrevStoch.fullK;
            stoch.fullD = calculateSMAUsingPrevValue(prev.fullD, stoch.fullK, stochDSmoothing,removedValue);
        }
        else if (index == startIdx) {
            float sum = 0;
            for (int j = 0; j < stochDSmoothing; j++) {
                sum += stochList.elementAt(index - j).fullK;
            }
            stoch.fullD = sum / stochDSmoothing;
        }
        else
            stoch.fullD = 50.0f;

	    // Histogram
	    stoch.histogram = stoch.fullK - stoch.fullD;
    }

    public Vector<Stoch> getStochList() {
        return stochList;
    }

    /**
     * Sliding simple average: adds (new value minus removed value) / periods to the previous
     * average; e.g. previous 60, new 75, removed 45 and periods 3 give 70.
     */
    private float calculateSMAUsingPrevValue(float prevSMA, float curValue, int periods, float removedSMAValue) {
        return prevSMA + (curValue - removedSMAValue) / (float) periods;
    }

}
