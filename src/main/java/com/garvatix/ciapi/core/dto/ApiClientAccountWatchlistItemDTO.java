/*
 * Places one market, by its numeric MarketId, into a watchlist, with its position in the list and
 * optional market details. Each accessor only reads or writes its field. The item names its own
 * list by a text WatchlistId, which has the same type as the list's own id.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * One market of a watchlist. MarketInformation is filled only when the list was asked for with
 * market information.
 */
public class ApiClientAccountWatchlistItemDTO implements Serializable {

	private String WatchlistId;
	private int MarketId;
	private int DisplayOrder;
	private ApiMarketInformationDTO MarketInformation;

	public String getWatchlistId() {
		return WatchlistId;
	}

	public void setWatchlistId(String watchlistId) {
		WatchlistId = watchlistId;
	}

	public int getMarketId() {
		return MarketId;
	}

	public void setMarketId(int marketId) {
		MarketId = marketId;
	}

	public int getDisplayOrder() {
		return DisplayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		DisplayOrder = displayOrder;
	}

	public ApiMarketInformationDTO getMarketInformation() {
		return MarketInformation;
	}

	public void setMarketInformation(ApiMarketInformationDTO marketInformation) {
		MarketInformation = marketInformation;
	}
}
