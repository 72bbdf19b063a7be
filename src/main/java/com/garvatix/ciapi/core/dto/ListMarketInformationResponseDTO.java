/*
 * Wraps an array of market information entries. The setter stores the given reference, and the
 * field is null until set.
 */
package com.garvatix.ciapi.core.dto;

public class ListMarketInformationResponseDTO {

	private ApiMarketInformationDTO[] MarketInformation;
	
	public ListMarketInformationResponseDTO() {
	}

	public ApiMarketInformationDTO[] getMarketInformation() {
		return MarketInformation;
	}

	public void setMarketInformation(ApiMarketInformationDTO[] marketInformation) {
		MarketInformation = marketInformation;
	}
}
