/*
 * Holds one watchlist as plain get/set pairs: its id kept as text, its description, its display
 * order and its array of items. Each getter returns the stored field as it is, and setItems keeps
 * the array it is given, so changing that array later also changes this list.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * A client's watchlist. A new list is saved with WatchlistId "0".
 */
public class ApiClientAccountWatchlistDTO implements Serializable {

	private String WatchlistId;
	private String WatchlistDescription;
	private int DisplayOrder;
	private ApiClientAccountWatchlistItemDTO[] Items;

	public String getWatchlistId() {
		return WatchlistId;
	}

	public void setWatchlistId(String watchlistId) {
		WatchlistId = watchlistId;
	}

	public String getWatchlistDescription() {
		return WatchlistDescription;
	}

	public void setWatchlistDescription(String watchlistDescription) {
		WatchlistDescription = watchlistDescription;
	}

	public int getDisplayOrder() {
		return DisplayOrder;
	}

	public void setDisplayOrder(int displayOrder) {
		DisplayOrder = displayOrder;
	}

	public ApiClientAccountWatchlistItemDTO[] getItems() {
		return Items;
	}

	public void setItems(ApiClientAccountWatchlistItemDTO[] items) {
		Items = items;
	}
}
