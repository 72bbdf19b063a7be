/*
 * Base class for indicators: calculateAll runs the subclass's full recalculation, and updateLast
 * recomputes only the last price-list index through update.
 */
package com.garvatix.chart;

public abstract class Indicators implements IIndicators {
	
	@Override
	public void calculateAll(Market mkt){
		recalculateAll(mkt);
	}

	@Override
	public void updateLast(Market mkt) {
		final int listSize = mkt.getPriceList().size();
		update(mkt, listSize - 1);
	}

    protected abstract void update(Market mkt, int pos);
    protected abstract void recalculateAll(Market mkt);

}
