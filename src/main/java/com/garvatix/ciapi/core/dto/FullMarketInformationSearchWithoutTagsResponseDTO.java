/*
 * Wraps an array of market information. The field is named Markets while its accessors say
 * MarketInformation, so code that matches by field name sees Markets.
 */
package com.garvatix.ciapi.core.dto;

public class FullMarketInformationSearchWithoutTagsResponseDTO {

	private ApiMarketInformationDTO[] Markets;
	
	public FullMarketInformationSearchWithoutTagsResponseDTO() {
	}

	public ApiMarketInformationDTO[] getMarketInformation() {
		return this.Markets;
	}

	public void setMarketInformation(ApiMarketInformationDTO[] marketInformation) {
		this.Markets = marketInformation;
	}
}
