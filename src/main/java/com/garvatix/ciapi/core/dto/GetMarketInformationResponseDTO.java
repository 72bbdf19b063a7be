/*
 * Wraps a single market information object rather than an array. A new instance returns null from
 * the getter until the setter is called.
 */
package com.garvatix.ciapi.core.dto;

public class GetMarketInformationResponseDTO {

	private ApiMarketInformationDTO MarketInformation;
	
	public GetMarketInformationResponseDTO() {
	}

	public ApiMarketInformationDTO getMarketInformation() {
		return this.MarketInformation;
	}

	public void setMarketInformation(ApiMarketInformationDTO marketInformation) {
		this.MarketInformation = marketInformation;
	}
}
