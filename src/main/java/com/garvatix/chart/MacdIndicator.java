/*
 * Computes MACD values per candle into macdList, which is kept the same length as the market's
 * price list and indexed in parallel with it. update(pos) reads entry pos-1, so recalculateAll
 * walks positions in ascending order. updateLast recomputes only the final entry. The periods are
 * read from the ChartSettings singleton on every call.
 */
package com.garvatix.chart;

import java.util.Vector;

public class MacdIndicator extends Indicators {

	private final Vector<Macd> macdList = new Vector<Macd>();
	
	@Override
	public void recalculateAll(Market mkt) {
		final int listSize = mkt.getPriceList().size();
		resizeMACDList(listSize);
		for (int i = 0; i < listSize; ++i) {
			update( mkt, i );
		}
	}

	/**
	 * Shrinking truncates with setSize; growing appends zeroed Macd entries, so new slots start at
	 * 0 before update fills them.
	 */
	private void resizeMACDList(int listSize) {
		if ( macdList.size() == listSize ) {
			return;
		}

		if ( macdList.size() > listSize ) {
			//shrink list
			macdList.setSize(listSize);
		}
		
		for ( int i = macdList.size() ; i < listSize; ++i)
			macdList.add( new Macd() );
	}

	@Override
	protected void update(Market mkt, int pos) {
		final Market.PriceList prList = mkt.getPriceList();

		resizeMACDList( prList.size() );
		// After the resize, positions past the end of the price list are ignored.
		if ( pos > macdList.size() - 1) {
			return;
		}
		
		final MarketDetail currentPrice = prList.elementAt(pos);
		final Macd m = macdList.get(pos);
		final Macd prevM;
		if ( pos > 0 ) {
			prevM = macdList.get(pos - 1);
		} else {
			// Position 0 has no predecessor, so it uses itself.
			prevM = m;
		}

		final ChartSettings cSettings = ChartSettings.getInstance();
		final int macdFirstEma = cSettings.getMacdFirstEma();
		final int macdSecondEma = cSettings.getMacdSecondEma();
		final int macdSignalLine = cSettings.getMacdSignalLineEma();

		float m_MACD = 0;
		float m_EMA12 = 0;
		float m_EMA26 = 0;
		float m_Sign = 0;
		float m_Hist = 0;

		float multix = (float) 2.0 / (macdFirstEma + 1);
		
		// The first EMA is seeded at index N-1 with the simple average of the first N closes, is 0
		// before that, and afterwards follows prev + (close - prev) * 2/(N+1). Example: N=12 seeds
		// at index 11 with multiplier 2/13 ≈ 0.154.
		if ( pos == macdFirstEma - 1 ) {
			// EMA12
			float sum = 0;
			for (int i = 0; i < macdFirstEma; ++i) {
				sum += prList.elementAt( pos - i ).getClose();
			}
			m_EMA12 = sum / macdFirstEma;
		} else if ( pos < macdFirstEma ){
			m_EMA12 = 0;
		} else {
			m_EMA12 = prevM.ema12 + ( currentPrice.getClose() - prevM.ema12 ) * multix;
		}
		m.ema12 = m_EMA12;
		
		multix = (float) 2.0 / (macdSecondEma + 1);
		if ( pos == macdSecondEma - 1 ) {
			// EMA26
			float sum = 0;
			for (int i = 0; i < macdSecondEma; ++i) {
				sum += prList.elementAt( pos - i ).getClose();
			}
			m_EMA26 = sum / macdSecondEma;
			m_MACD = m_EMA12 - m_EMA26;
		} else if ( pos < macdSecondEma ){
			m_EMA26 = 0;
			m_MACD = 0;
		} else {
			m_EMA26 = prevM.ema26 + ( currentPrice.getClose() - prevM.ema26 ) * multix;
			m_MACD = m_EMA12 - m_EMA26;
		}
		m.ema26 = m_EMA26;
		m.macd = m_MACD;

		multix = (float) 2.0/(macdSignalLine + 1);
		// Example: signal 9 and second EMA 26 seeds at index 33 by averaging macd at indexes
		// 25..33; the current entry's macd was already stored above, so the window includes it.
		if ( pos == (macdSignalLine - 1 + macdSecondEma - 1) ) {
			// signal
			float sum = 0;
			for (int i = 0; i < macdSignalLine; ++i) {
				sum += macdList.elementAt( pos - i ).macd;
			}
			m_Sign = sum / macdSignalLine;
			m_Hist = m_MACD - m_Sign;
		} else if ( pos < ( macdSignalLine + macdSecondEma - 1) ){
			m_Sign = 0;
			m_Hist = 0;
		} else {
			m_Sign = prevM.signal + ( m_MACD - prevM.signal ) * multix;
			m_Hist = m_MACD - m_Sign;
		}
		m.signal = m_Sign;
		m.histogram = m_Hist;
			
		return;
	}
	
	public Vector<Macd> getMacdList() {
		return macdList;
	}

	public static class Macd {
		
		/**
		 * Hold the first and second EMA whatever periods are configured; only the recursion in
		 * update reads them.
		 */
		private float ema12 = 0;
		private float ema26 = 0;
		
		public float macd = 0;
		public float signal = 0;
		public float histogram = 0;		
	}

}
