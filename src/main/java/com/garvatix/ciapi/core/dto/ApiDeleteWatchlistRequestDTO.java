/*
 * Carries the id of the watchlist to delete, held as a String with no format check.
 */
package com.garvatix.ciapi.core.dto;

public class ApiDeleteWatchlistRequestDTO {
    private String WatchlistId;

    public String getWatchlistId() {
        return WatchlistId;
    }

    public void setWatchlistId(String watchlistId) {
        WatchlistId = watchlistId;
    }
}
