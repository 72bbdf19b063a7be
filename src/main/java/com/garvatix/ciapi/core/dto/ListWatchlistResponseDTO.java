/*
 * Response pairing a client account id with that account's array of watchlists. The two are set
 * independently.
 */
package com.garvatix.ciapi.core.dto;

public class ListWatchlistResponseDTO {

	/**
	 * A primitive int, so an unset account id reads 0 rather than null.
	 */
	private int ClientAccountId;
	private ApiClientAccountWatchlistDTO[] ClientAccountWatchlists;
	
	public ListWatchlistResponseDTO() {
	}

	public int getClientAccountId() {
		return ClientAccountId;
	}

	public void setClientAccountId(int clientAccountId) {
		ClientAccountId = clientAccountId;
	}

	public void setClientAccountWatchlists(ApiClientAccountWatchlistDTO[] clientAccountWatchlists) {
		ClientAccountWatchlists = clientAccountWatchlists;
	}

	public ApiClientAccountWatchlistDTO[] getClientAccountWatchlists() {
		return ClientAccountWatchlists;
	}
}
