package com.garvatix.ifx.util;

public class PrecisionUtil {

	/**
	 * Check if precision for specific currency should be zero.
	 * 
	 * @param currencyCode currency code
	 * 
	 * @return true if currency has zero precision, false otherwise
	 */
	public static boolean isZeroPrecisionCurrency(String currencyCode) {
		// Only these two codes; getMarketPrecision also gives 0 for KRW and SKK.
		return "JPY".equals(currencyCode) || "CZK".equals(currencyCode);
	}
	
	/**
	 * Get precision for specific market name.
	 * 
	 * @param marketName market name
	 * 
	 * @return precision for specific market name.
	 */
	public static int getMarketPrecision(String marketName) {
		// A null name throws NullPointerException. Unlisted names get 2 decimal places.
		switch (marketName) {
			case "ETH":
			case "BCH":
			case "LTC":
			case "XRP": {
				return 6;
			}
			case "CZK":
			case "KRW":
			case "SKK":
			case "JPY": {
				return 0;
			}
			default: {
				return 2;
			}
		}
	}
}
