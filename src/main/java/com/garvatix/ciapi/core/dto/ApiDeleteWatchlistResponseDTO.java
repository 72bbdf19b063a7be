/*
 * Carries the watchlist id returned after a delete as an int, which reads 0 until set.
 */
package com.garvatix.ciapi.core.dto;

public class ApiDeleteWatchlistResponseDTO {
    private int WatchlistId;

    public int getWatchlistId() {
        return WatchlistId;
    }

    public void setWatchlistId(int watchlistId) {
        WatchlistId = watchlistId;
    }

}
