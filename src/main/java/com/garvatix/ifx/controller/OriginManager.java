/*
 * Remembers the last origin code set by the caller and returns it, or its hedge counterpart when
 * trading is hedged. set accepts only codes in activeOrigins and logs invalid ones. get maps each
 * non-hedge code that has a twin to that twin when isHedge is true, and returns any other value
 * unchanged. The single instance is created lazily on first access.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;

import java.util.ArrayList;

public class OriginManager {
	public final static String ORIGIN_POPULAR_MARKET = "origin18";
	public final static String ORIGIN_WATCHLIST = "origin19";
	public final static String ORIGIN_OPEN_POSITION_CLOSE = "origin20";
	public final static String ORIGIN_TRADE_CHART = "origin21";
	public final static String ORIGIN_TRADE_WIDGET = "origin22";
	public final static String ORIGIN_TRADE_DETAILED_VIEW = "origin56";
	public final static String ORIGIN_TRADE_STRAIGHT_TICKET_VIEW = "origin276";
	public final static String ORIGIN_RETRADE = "origin271";
	public final static String ORIGIN_CLOSE_ALL_POSITIONS = "origin322";
	public final static String ORIGIN_MARKET_SEARCH = "origin23";

	public final static String ORIGIN_POPULAR_MARKET_HEDGE = "origin329";
	public final static String ORIGIN_WATCHLIST_HEDGE = "origin330";
	public final static String ORIGIN_OPEN_POSITION_CLOSE_HEDGE = "origin331";
	public final static String ORIGIN_TRADE_CHART_HEDGE = "origin332";
	public final static String ORIGIN_TRADE_WIDGET_HEDGE = "origin333";
	public final static String ORIGIN_TRADE_DETAILED_VIEW_HEDGE = "origin328";
	public final static String ORIGIN_TRADE_STRAIGHT_TICKET_VIEW_HEDGE = "origin327";
	public final static String ORIGIN_RETRADE_HEDGE = "origin326";
	public final static String ORIGIN_MARKET_SEARCH_HEDGE = "origin325";

	private final String TAG = getClass().getSimpleName();
	/**
	 * Holds all 19 codes defined above, both plain and hedge. ORIGIN_CLOSE_ALL_POSITIONS is the
	 * only code without a hedge twin.
	 */
	private final ArrayList<String> activeOrigins = new ArrayList<String>();
	/**
	 * Stays null until the first valid set, and get returns null until then.
	 */
	private String lastOrigin;
	private static OriginManager instance;

	private OriginManager() {
		activeOrigins.add(ORIGIN_OPEN_POSITION_CLOSE);
		activeOrigins.add(ORIGIN_OPEN_POSITION_CLOSE_HEDGE);
		activeOrigins.add(ORIGIN_CLOSE_ALL_POSITIONS);
		activeOrigins.add(ORIGIN_POPULAR_MARKET);
		activeOrigins.add(ORIGIN_POPULAR_MARKET_HEDGE);
		activeOrigins.add(ORIGIN_TRADE_CHART);
		activeOrigins.add(ORIGIN_TRADE_CHART_HEDGE);
		activeOrigins.add(ORIGIN_TRADE_WIDGET);
		activeOrigins.add(ORIGIN_TRADE_WIDGET_HEDGE);
		activeOrigins.add(ORIGIN_WATCHLIST);
		activeOrigins.add(ORIGIN_WATCHLIST_HEDGE);
		activeOrigins.add(ORIGIN_TRADE_DETAILED_VIEW);
		activeOrigins.add(ORIGIN_TRADE_DETAILED_VIEW_HEDGE);
		activeOrigins.add(ORIGIN_TRADE_STRAIGHT_TICKET_VIEW);
		activeOrigins.add(ORIGIN_TRADE_STRAIGHT_TICKET_VIEW_HEDGE);
		activeOrigins.add(ORIGIN_RETRADE);
		activeOrigins.add(ORIGIN_RETRADE_HEDGE);
		activeOrigins.add(ORIGIN_MARKET_SEARCH);
		activeOrigins.add(ORIGIN_MARKET_SEARCH_HEDGE);

	}

	/** @return instance of OriginManager
	 * */
	public static OriginManager getInstance() {
		if (instance == null) {
			instance = new OriginManager();
		}
		return instance;
	}

	/**
	 * Set the current origin, don't forget about this
	 */
	public void set(String origin) {
		// An invalid or null origin keeps the previous value.
		if (isCorrect(origin)) {
			this.lastOrigin = origin;
		} else {
			Log.e(TAG, "Wrong origin value provided");
		}
	}

	/**
	 * Return the current origin modified for hedging. In case of non hedging
	 * state the same origin is returned
	 */
	public String get(final boolean isHedge) {
		// Example: after set("origin19"), get(true) returns "origin330" and get(false) returns
		// "origin19".
		if (ORIGIN_POPULAR_MARKET.equals(lastOrigin)) {
			return isHedge ? ORIGIN_POPULAR_MARKET_HEDGE
					: ORIGIN_POPULAR_MARKET;
		}
		if (ORIGIN_WATCHLIST.equals(lastOrigin)) {
			return isHedge ? ORIGIN_WATCHLIST_HEDGE : ORIGIN_WATCHLIST;
		}
		if (ORIGIN_TRADE_CHART.equals(lastOrigin)) {
			return isHedge ? ORIGIN_TRADE_CHART_HEDGE : ORIGIN_TRADE_CHART;
		}
		if (ORIGIN_MARKET_SEARCH.equals(lastOrigin)) {
			return isHedge ? ORIGIN_MARKET_SEARCH_HEDGE : ORIGIN_MARKET_SEARCH;
		}
		if (ORIGIN_TRADE_DETAILED_VIEW.equals(lastOrigin)) {
			return isHedge ? ORIGIN_TRADE_DETAILED_VIEW_HEDGE
					: ORIGIN_TRADE_DETAILED_VIEW;
		}
		if (ORIGIN_TRADE_STRAIGHT_TICKET_VIEW.equals(lastOrigin)) {
			return isHedge ? ORIGIN_TRADE_STRAIGHT_TICKET_VIEW_HEDGE
					: ORIGIN_TRADE_STRAIGHT_TICKET_VIEW;
		}
		if (ORIGIN_RETRADE.equals(lastOrigin)) {
			return isHedge ? ORIGIN_RETRADE_HEDGE : ORIGIN_RETRADE;
		}
		if (ORIGIN_OPEN_POSITION_CLOSE.equals(lastOrigin)) {
			return isHedge ? ORIGIN_OPEN_POSITION_CLOSE_HEDGE
					: ORIGIN_OPEN_POSITION_CLOSE;
		}
		if (ORIGIN_TRADE_WIDGET.equals(lastOrigin)) {
			return isHedge ? ORIGIN_TRADE_WIDGET_HEDGE : ORIGIN_TRADE_WIDGET;
		}

		// Reached for ORIGIN_CLOSE_ALL_POSITIONS, for any hedge code and for null. For example,
		// after set("origin330"), get(false) still returns "origin330".
		return lastOrigin;
	}

	/** Check if origin is allowed */
	public boolean isCorrect(final String origin) {
		// Null is rejected before the list lookup, which is a linear search over the list.
		return origin != null && activeOrigins.contains(origin);
	}

}
