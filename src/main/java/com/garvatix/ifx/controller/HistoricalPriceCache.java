/*
 * Caches historical price bars per market, interval and price type, so that repeated requests can
 * be answered without the server. put sets each entry's lifetime to end when the current partial
 * bar's interval ends, corrected by the Controller's phone clock delta; with no usable data it
 * caches for half an interval, capped at ten minutes. get returns the cached bars, a copy trimmed
 * to the newest requested count, or null to tell the caller to request from the server.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.activity.helper.HistoricalPricesTimerHelper;
import com.garvatix.ifx.bean.PriceBarsInterval;

import java.util.Date;

/**
 * Caches bars of requested market
 */
public class HistoricalPriceCache extends Cache<String, HistoricalPriceValue> {
	/**
	 * Upper limit, in milliseconds, on how long an entry without usable bars is cached.
	 */
	private static final long MAX_DURATION = 10 * 60 * 1000L; // 10 minutes

	/**
	 * Caches received historical prices for the market
	 * 
	 * @return Previously cached value for the same market, interval and price type, or null
	 */
	public HistoricalPriceValue put(int marketId, PriceBarsInterval interval,
			PriceBarDTO[] priceBars, PriceBarDTO partialBar, String priceType, String neededBarsCount) {
		
		long durationMilliseconds = 0;
		boolean eliminateCaching = false;
		
		// Throws NumberFormatException if neededBarsCount is not a number. The flag is true when
		// fewer bars arrived than were needed; for example, "100" needed and 60 received gives
		// true.
		final int neededBarsCountInt = Integer.valueOf(neededBarsCount);
		HistoricalPriceValue value = new HistoricalPriceValue(marketId,
				interval, priceBars, partialBar, priceType, neededBarsCountInt > (priceBars == null ? 0 : priceBars.length));

		durationMilliseconds = convertInterval(interval);
		Date barDate = partialBar != null ? partialBar.getBarDate() : null;

		// Example: a 60000 ms interval gives 30000 ms; a 3600000 ms interval gives 1800000, capped
		// to 600000.
		if (priceBars == null || priceBars.length <= 0 || barDate == null) {
			// We don't have data - just cache it for half an interval,
			// but not longer than MAX_DURATION
			durationMilliseconds = durationMilliseconds / 2;
			if (durationMilliseconds >= MAX_DURATION) {
				durationMilliseconds = MAX_DURATION;
			}
		} else {
			// We have data for cache
			long cacheTime = barDate.getTime();
			long phoneTime = System.currentTimeMillis();
			Controller controller = Controller.getInstance(); 
			// Time left in the bar's interval by the corrected phone clock. Example: interval
			// 60000, corrected bar date 45000 ms ago, so durr is 15000 and the entry lives 15000
			// ms. A bar date ahead of the phone clock gives durr above the interval, and the full
			// interval is kept.
			long durr = durationMilliseconds - (phoneTime - (cacheTime + controller.getCorrectionDeltaForPhoneTime()));
			// The interval has already ended: either cache for 2000 ms and ask the Controller to
			// refresh its clock delta, or keep the full interval and mark the stored value as
			// reused.
			if (durr <= 0) {
				if (HistoricalPricesTimerHelper.shouldTryToUpdateHistoricalPrices()) {
					durationMilliseconds = 2000;
					controller.shouldUpdateCorrectionDeltaForPhoneTime(true);
				} else {
					eliminateCaching = true;
				}
			} else if (durr <= durationMilliseconds) {
				durationMilliseconds = durr;
			}
		}

		Log.controller(TAG, "History data for market {market id=" + marketId
				+ "} with {inteval = " + interval + "} cached for "
				+ durationMilliseconds + "ms. Price bars count:" + (priceBars == null ? 0 : priceBars.length) + ". Price type " + priceType );

		String key = createKey(marketId, interval, priceType);
		HistoricalPriceValue prev = super.put(key, value, durationMilliseconds);
		// Reads the entry back through get so the flag is set on the stored object; if it has
		// already expired, get returns null and no flag is set.
		HistoricalPriceValue newValue = get(key);
		if (newValue != null) {
			newValue.setIsReusedFlag(eliminateCaching);
		}
		
		return prev;
	}
	
	/**
	 * Requests historical records for the given market and interval
	 * 
	 * @return Cached bars trimmed to the requested count, or null if they must be requested from server
	 */
	public HistoricalPriceValue get(int marketId, PriceBarsInterval interval,
			int requestedCount, String priceType) {
		Log.controller(TAG, "For market {market id=" + marketId
				+ "} with {inteval = " + interval + "} requested "
				+ requestedCount + " prices of " + priceType + " type.");
		// A non-positive count returns null, so the caller requests the data from the server.
		if (requestedCount <= 0) {
			Log.controller(TAG, "Something wrong, excluding cache.");
			return null;
		}
		String key = createKey(marketId, interval, priceType);
		HistoricalPriceValue value = get(key);
		if (value == null) {
			Log.controller(TAG, "Historical records for market {market id="
					+ marketId + "} with {inteval = " + interval
					+ "} is missing or expired - need requesting from server");
			return null;
		} else {
			int length = value.getPriceBars() == null ? 0 : value.getPriceBars().length;
			// More bars wanted than cached: null unless the cached value has the all-data flag, in
			// which case every cached bar is returned by the last branch.
			if (requestedCount > length && !value.isAllHistoricalPriceData()) {
				Log.controller(TAG, "Historical data for market {market id="
						+ marketId + "} with {inteval = " + interval
						+ "} exist in cache, but we need more bars - requesting it from server");
				return null;
			} else if (requestedCount < length) {
				Log.controller(TAG, "Historical data for market {market id="
						+ marketId + "} with {inteval = " + interval
						+ "} exist in cache, but we need trim it");
				// Keeps the newest requestedCount bars: with 100 cached and 30 requested, indices
				// 70 to 99 are copied. The trimmed copy is not stored, and both of its flags are
				// false.
				PriceBarDTO[] prices = new PriceBarDTO[requestedCount];
				System.arraycopy(value.getPriceBars(), length
						- requestedCount, prices, 0, requestedCount);
				return new HistoricalPriceValue(marketId, interval, prices,
						value.getPartialBar(), priceType, false);
			} else {
				Log.controller(TAG, "Historical data for market {market id="
						+ marketId + "} with {inteval = " + interval
						+ "} exist in cache, returning it");
				return value;
			}
		}
	}

	/**
	 * Example: market 42, a 60000 ms interval and "BID" give "42x60000xBID"; two intervals with
	 * the same length share a key.
	 */
	public String createKey(int marketId, PriceBarsInterval interval, String priceType) {
		return marketId + "x" + convertInterval(interval) + "x" + priceType;
	}

	/**
	 * Both put and get build their keys through this, so an override changes keys and durations
	 * together.
	 */
	protected long convertInterval(PriceBarsInterval interval) {
		return interval.getIntervalMillisec();
	}
}
