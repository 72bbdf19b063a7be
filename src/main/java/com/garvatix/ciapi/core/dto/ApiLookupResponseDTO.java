package com.garvatix.ciapi.core.dto;

/**
 * A lookup table (order status reasons, currencies, ...) for one culture.
 */
public class ApiLookupResponseDTO {

	private ApiLookupDTO[] ApiLookupDTOList;

	public ApiLookupDTO[] getApiLookupDTOList() {
		return ApiLookupDTOList;
	}
}
