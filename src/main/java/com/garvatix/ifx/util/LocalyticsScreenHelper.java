/*
 * Keeps one process-wide record of which of six known screen names was reported last, and rejects
 * any other name. setCurrent checks the value against the list built in the constructor and logs
 * an error on a bad value. getCurrent returns the stored name, or null if no valid name was ever
 * set.
 */
package com.garvatix.ifx.util;

import com.garvatix.Log;

import java.util.ArrayList;

public class LocalyticsScreenHelper {
    private final String TAG = getClass().getSimpleName();

    public static final String SCREEN_POSITION_LIST = "screenPositionList";
    public static final String SCREEN_WATCHLIST = "screenWatchlist";
    public static final String SCREEN_ORDER_LIST = "screenOrderList";
    public static final String SCREEN_MARKET_SEARCH = "screenMarketSearch";
    public static final String SCREEN_MARKET_BROWSE = "screenMarketBrowse";
    public static final String SCREEN_POPULAR_MARKET = "screenPopularMarket";

    /**
     * Allowed names checked by isCorrect; the list is fixed at construction.
     */
    private final ArrayList<String> activeScreens = new ArrayList<String>();

    private String lastScreen;

    private static LocalyticsScreenHelper instance;

    private LocalyticsScreenHelper() {
        activeScreens.add(SCREEN_POSITION_LIST);
        activeScreens.add(SCREEN_WATCHLIST);
        activeScreens.add(SCREEN_ORDER_LIST);
        activeScreens.add(SCREEN_MARKET_SEARCH);
        activeScreens.add(SCREEN_MARKET_BROWSE);
        activeScreens.add(SCREEN_POPULAR_MARKET);
    }

    /**
     * Created lazily on the first call; every later call returns the same object.
     */
    public static LocalyticsScreenHelper getInstance() {
        if (instance == null) {
            instance = new LocalyticsScreenHelper();
        }

        return instance;
    }

    /**
     * A null or unknown name leaves the previous screen in place, so getCurrent keeps reporting
     * the last valid one.
     */
    public void setCurrent(String currentScreen) {
        if (isCorrect(currentScreen)) {
            lastScreen = currentScreen;
        } else {
            Log.e(TAG, "Wrong screen value provided");
        }
    }

    /**
     * Since setCurrent stores only allowed names, each branch returns the matching constant, and
     * the final branch is reached only when lastScreen is null.
     */
    public String getCurrent() {
        if (SCREEN_POPULAR_MARKET.equals(lastScreen)) {
            return SCREEN_POPULAR_MARKET;
        } else if (SCREEN_WATCHLIST.equals(lastScreen)) {
            return SCREEN_WATCHLIST;
        } else if (SCREEN_MARKET_SEARCH.equals(lastScreen)) {
            return SCREEN_MARKET_SEARCH;
        } else if (SCREEN_MARKET_BROWSE.equals(lastScreen)) {
            return SCREEN_MARKET_BROWSE;
        } else if (SCREEN_POSITION_LIST.equals(lastScreen)) {
            return SCREEN_POSITION_LIST;
        } else if (SCREEN_ORDER_LIST.equals(lastScreen)) {
            return SCREEN_ORDER_LIST;
        } else {
            return lastScreen;
        }
    }


    private boolean isCorrect(String currentScreen) {
        return currentScreen != null && activeScreens.contains(currentScreen);
    }
}
