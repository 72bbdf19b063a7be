/*
 * Wraps a single watchlist object as a request payload, stored and returned by reference.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSaveWatchlistRequestDTO {

	private ApiClientAccountWatchlistDTO Watchlist;

	public ApiSaveWatchlistRequestDTO() {
	}

	public ApiClientAccountWatchlistDTO getWatchlist() {
		return Watchlist;
	}

	public void setWatchlist(ApiClientAccountWatchlistDTO watchlist) {
		Watchlist = watchlist;
	}

}
