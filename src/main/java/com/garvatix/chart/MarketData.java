/*
 * Keeps the full market, including empty filler candles, and a mirror, marketNonEmpty, that holds
 * only the non-empty candles as the same MarketDetail objects. Every indicator is computed on the
 * mirror, so indicator positions count non-empty candles only; getEmptyCandlesBeforePosition and
 * getNotEmptyCandlesBeforePosition help translate between the two indexings. Enable flags control
 * both computation and lookup. Setting a flag recomputes nothing until setMarket or a recalculate
 * method runs. When the generator is enabled, placeholder candles produced by
 * MarketDetailGenerator are addressable directly after the real ones.
 */
package com.garvatix.chart;

import com.garvatix.ifx.bean.PriceBarsInterval;

/**
 * get real market data and add indicator data to it
 *
 */
public class MarketData {

	private boolean isRsiIndicatorEnable = false;
	private boolean isStochasticIndicatorEnable = false;
	private boolean isMacdIndicatorEnable = false;
	private boolean isROCMomentumIndicatorEnable = false;
	private boolean isMovingAverageEnable = false;
	private boolean isBollingersEnable = false;
	private boolean isParabolicSAREnable = false;

	private boolean isGeneratorEnabled = false;

	/**
	 * market is replaced by setMarket; marketNonEmpty is cleared and refilled in place, so the
	 * indicators always work on the same object.
	 */
	private Market market = new Market();
	private final Market marketNonEmpty = new Market();
	private final RsiIndicator rsi = new RsiIndicator();
	private final StochasticIndicator stoch = new StochasticIndicator();
	private final MacdIndicator macd = new MacdIndicator();
	private final ROCMomentumIndicator ROCMomentum = new ROCMomentumIndicator();
	private final MovingAverage ma = new MovingAverage();
	private final BollingerBands bollingers = new BollingerBands();
	private final ParabolicSARIndicator parabolicSAR = new ParabolicSARIndicator();
	/**
	 * Returned by getPrice for positions outside both real and generated candles; its prices are 0
	 * rather than MarketDetail's default -1.
	 */
	private final MarketDetail zeroPrice = new MarketDetail();
	private Market marketGenerated;

	/**
	 * These shared default instances are returned for disabled indicators or out-of-range
	 * positions, so callers never receive null.
	 */
	private final RsiIndicator.Rsi zeroRsi;
	private final StochasticIndicator.Stoch zeroStoch;
	private final MacdIndicator.Macd zeroMacd;
	private final ROCMomentumIndicator.ROCMomentum zeroROCMomentum;
	private final MovingAverage.MovingAvg zeroMa;
	private final BollingerBands.Bollingers zeroBollingers;
	private final ParabolicSARIndicator.ParabolicSAR zeroParabolicSAR;

	MarketData() {
		zeroPrice.setLow(0);
		zeroPrice.setClose(0);
		zeroPrice.setHigh(0);
		zeroPrice.setOpen(0);
		zeroRsi = new RsiIndicator.Rsi();
		zeroStoch = new StochasticIndicator.Stoch();
		zeroMacd = new MacdIndicator.Macd();
		zeroROCMomentum = new ROCMomentumIndicator.ROCMomentum();
		zeroMa = new MovingAverage.MovingAvg();
		zeroBollingers = new BollingerBands.Bollingers();
		zeroParabolicSAR = new ParabolicSARIndicator.ParabolicSAR();
	}

	void setGeneratorEnabled(boolean en) {
		isGeneratorEnabled = en;
	}

	/**
	 * The mirror must be rebuilt first because every recalculation reads marketNonEmpty; the
	 * generator runs last because it reads the non-empty count and the last price.
	 */
	public void setMarket(final Market m) {
		market = m;
		rebuilMarketNonEmpty();
		recalculateMa();
		recalculateMacd();
		recalculateRsi();
		recalculateROCMomentum();
		recalculateStoch();
		recalculateBollingers();
		recalculateParabolicSAR();
		if (isGeneratorEnabled) {
			marketGenerated = MarketDetailGenerator.generate(this);
		}
	}

	public int getMarketId() {
		return market.getMarketId();
	}

	/**
	 * The loop stops at getPriceCount, so only real candles are copied, never generated ones.
	 */
	private void rebuilMarketNonEmpty() {
		marketNonEmpty.getPriceList().clear();
		marketNonEmpty.setPeriod( market.getPeriod() );

		final int totalCount = getPriceCount() ;

		for (int newi = 0; newi < totalCount; newi++) {
			final MarketDetail md = getPrice(newi);
			if (!md.getIsEmptyCandle()) {
				marketNonEmpty.getPriceList().add(md);
			}
		}
	}

	void recalculateRsi() {
		if ( !isRsiIndicatorEnable ) { return; }
		rsi.calculateAll(marketNonEmpty);
	}

	void recalculateStoch() {
		if ( !isStochasticIndicatorEnable ) { return; }
		stoch.calculateAll(marketNonEmpty);
	}

	void recalculateMacd() {
		if ( !isMacdIndicatorEnable ) { return; }
		macd.calculateAll(marketNonEmpty);
	}

	void recalculateROCMomentum() {
		if ( !isROCMomentumIndicatorEnable ) { return; }
		ROCMomentum.calculateAll(marketNonEmpty);
	}

	void recalculateMa() {
		if ( !isMovingAverageEnable ) { return; }
		ma.calculateAll(marketNonEmpty);
	}

	void recalculateBollingers() {
		if ( !isBollingersEnable ) { return; }
		bollingers.calculateAll(marketNonEmpty);
	}

	void recalculateParabolicSAR() {
		if ( !isParabolicSAREnable ) { return; }
		parabolicSAR.calculateAll(marketNonEmpty);
	}

	/**
	 * Each indicator recomputes only its last entry, so this must follow any change to
	 * marketNonEmpty's final candle.
	 */
	private void updateLastIndicators() {
		if (isRsiIndicatorEnable) { rsi.updateLast(marketNonEmpty); }
		if (isStochasticIndicatorEnable) { stoch.updateLast(marketNonEmpty); }
		if (isMacdIndicatorEnable) { macd.updateLast(marketNonEmpty); }
		if (isMovingAverageEnable) { ma.updateLast(marketNonEmpty); }
		if (isROCMomentumIndicatorEnable) { ROCMomentum.updateLast(marketNonEmpty); }
		if (isBollingersEnable) { bollingers.updateLast(marketNonEmpty); }
		if (isParabolicSAREnable) { parabolicSAR.updateLast(marketNonEmpty); }
	}

	/**
	 * Get real prices only
	 * @param md
	 */
	void addPrice(final MarketDetail md) {

		// An empty candle goes into market only, leaving the mirror and the indicators untouched.
		market.getPriceList().add(md);

		if (!md.getIsEmptyCandle()) {
			marketNonEmpty.getPriceList().add(md);
			updateLastIndicators();
		}

		// Generated candles are rebuilt after every add, empty or not, so they always start after
		// the newest candle.
		if (isGeneratorEnabled) {
			marketGenerated = MarketDetailGenerator.generate(this);
		}
	}

	/**
	 * Requires at least one candle, because an empty list gives index -1 and throws. market's
	 * last slot is replaced and marketNonEmpty is kept in step, so indicators recompute from
	 * its last entry.
	 */
	void updateCurrentPrice(final MarketDetail md) {
		final MarketDetail old = market.getPriceList().set( market.getPriceList().size() - 1, md );
		final int lastNonEmpty = marketNonEmpty.getPriceList().size() - 1;
		// There are four cases: non-empty replaced by empty removes the mirror's last entry,
		// non-empty by non-empty replaces it, empty by non-empty appends, and empty by empty
		// leaves the mirror unchanged. The indicators are refreshed in every case.
		if (!old.getIsEmptyCandle()) {
			if (md.getIsEmptyCandle()) {
				marketNonEmpty.getPriceList().remove(lastNonEmpty);
			} else {
				marketNonEmpty.getPriceList().set(lastNonEmpty, md);
			}
		} else if (!md.getIsEmptyCandle()) {
			marketNonEmpty.getPriceList().add(md);
		}
		updateLastIndicators();
	}

	public int getPriceCount() {
		return market.getPriceList().size();
	}

	/**
	 * Counts generated candles only while the generator is enabled and has produced a market.
	 */
	public int getTotalPriceCount() {
		if (  isGeneratorEnabled && marketGenerated != null ) {
			return getPriceCount() + marketGenerated.getPriceList().size();
		} else {
			return getPriceCount();
		}
	}

	int getNotEmptyPriceCount() {
		return marketNonEmpty.getPriceList().size();
	}

	public MarketDetail getCurrentPrice() {
		return getPrice( market.getPriceList().size() - 1 );
	}

	/**
	 * Lookup order is real candles, then generated candles, then zeroPrice. Example: 100 real and
	 * 250 generated candles make pos 100 the first generated candle and pos 350 zeroPrice.
	 */
	public MarketDetail getPrice(int pos) {
		final int count = getPriceCount();
		if (pos >= 0 && pos < count) {
			return market.getPriceList().get(pos);
		}

		if (  isGeneratorEnabled && marketGenerated != null ) {
			if (pos >= count && pos < getTotalPriceCount() ) {
				return marketGenerated.getPriceList().get(pos - count);
			}
		}

		return zeroPrice;
	}

	/**
	 * pos is an index among non-empty candles, not a position in market.
	 */
	RsiIndicator.Rsi getRsi(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isRsiIndicatorEnable) {
			return rsi.getRsiPoints( ).get( pos );
		} else {
			return zeroRsi;
		}
	}

	StochasticIndicator.Stoch getStoch(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isStochasticIndicatorEnable) {
			return stoch.getStochList( ).get( pos );
		} else {
			return zeroStoch;
		}
	}

	MacdIndicator.Macd getMacd(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isMacdIndicatorEnable) {
			return macd.getMacdList( ).get( pos );
		} else {
			return zeroMacd;
		}
	}

	ROCMomentumIndicator.ROCMomentum getROCMomentum(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isROCMomentumIndicatorEnable) {
			return ROCMomentum.getROCMomentumPoints().get(pos);
		} else {
			return zeroROCMomentum;
		}
	}


	MovingAverage.MovingAvg getMa(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isMovingAverageEnable) {
			return ma.getMvList().get(pos);
		} else {
			return zeroMa;
		}
	}

	BollingerBands.Bollingers getBollingers(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isBollingersEnable ){
			return bollingers.getBollingersList().get(pos);
		}else{
			return zeroBollingers;
		}
	}

	ParabolicSARIndicator.ParabolicSAR getParabolicSAR(int pos) {
		if (pos >= 0 && pos < getNotEmptyPriceCount() && isParabolicSAREnable ){
			return parabolicSAR.getList().get(pos);
		}else{
			return zeroParabolicSAR;
		}
	}

	/**
	 * This is a linear scan back to index 0. Example: candles [real, empty, empty, real] at
	 * position 3 give 2 empty and 1 non-empty. Positions past the real candles read generated
	 * candles or zeroPrice through getPrice.
	 */
	int getEmptyCandlesBeforePosition(int position){
		int emtpyCandlesBefore = 0;
		for(int ii = position - 1; ii >= 0; ii--){
			final MarketDetail priceData = getPrice(ii);
			if ( priceData.getIsEmptyCandle() ){
				emtpyCandlesBefore++;
			}
		}
		return emtpyCandlesBefore;
	}

	int getNotEmptyCandlesBeforePosition(int position){
		int nonEmtpyCandlesBefore = 0;
		for(int ii = position - 1; ii >= 0; ii--){
			final MarketDetail priceData = getPrice(ii);
			if ( !priceData.getIsEmptyCandle() ){
				nonEmtpyCandlesBefore++;
			}
		}
		return nonEmtpyCandlesBefore;
	}

	public PriceBarsInterval getPeriod() {
		return market.getPeriod();
	}

	public String getPriceType() {
		return market.getMarketPriceType();
	}

    /**
     * The enable setters only store the flag; computation waits for the next setMarket or
     * recalculate call.
     */
    void setRsiIndicatorEnable(boolean isRsiIndicatorEnable) {
		this.isRsiIndicatorEnable = isRsiIndicatorEnable;
	}

    void setStochasticIndicatorEnable(boolean isStochasticIndicatorEnable) {
		this.isStochasticIndicatorEnable = isStochasticIndicatorEnable;
	}

    void setMacdIndicatorEnable(boolean isMacdIndicatorEnable) {
		this.isMacdIndicatorEnable = isMacdIndicatorEnable;
	}

    void setROCMomentumIndicatorEnable(boolean isROCMomentumIndicatorEnable) {
		this.isROCMomentumIndicatorEnable = isROCMomentumIndicatorEnable;
	}

    void setMovingAverageEnable(boolean isMovingAverageEnable) {
		this.isMovingAverageEnable = isMovingAverageEnable;
	}

    void setBollingersEnable(boolean enable) {
        this.isBollingersEnable = enable;
    }

    void setParabolicSAREnable(boolean enable) {
        this.isParabolicSAREnable = enable;
    }
}
