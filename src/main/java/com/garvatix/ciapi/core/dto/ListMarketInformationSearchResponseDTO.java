/*
 * Wraps the array of market information entries returned by a search. The getter and setter pass
 * the array reference through without copying.
 */
package com.garvatix.ciapi.core.dto;

public class ListMarketInformationSearchResponseDTO {

	private ApiMarketInformationDTO[] MarketInformation;
	
	public ListMarketInformationSearchResponseDTO() {
	}

	public ApiMarketInformationDTO[] getMarketInformation() {
		return this.MarketInformation;
	}

	public void setMarketInformation(ApiMarketInformationDTO[] marketInformation) {
		this.MarketInformation = marketInformation;
	}
}
