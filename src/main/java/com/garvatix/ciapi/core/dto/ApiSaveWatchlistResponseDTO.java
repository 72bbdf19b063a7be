/*
 * Has no fields, so every instance is empty and carries no data.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSaveWatchlistResponseDTO {

	public ApiSaveWatchlistResponseDTO() {
	}
}
