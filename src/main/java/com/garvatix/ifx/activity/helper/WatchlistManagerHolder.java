package com.garvatix.ifx.activity.helper;

import com.garvatix.ifx.util.WatchlistPopupManager;

/**
 * A host screen that manages adding markets to watchlists for its search pages.
 */
public interface WatchlistManagerHolder {
    WatchlistCheckManager getCheckManager();

    WatchlistPopupManager getPopupManager();

    /**
     * Whether a target watchlist is held, so markets are checked into it directly.
     */
    boolean isHoldWatchlistToAdd();
}
