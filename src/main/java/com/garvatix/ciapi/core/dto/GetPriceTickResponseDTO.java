/*
 * Wraps an array of price ticks, storing the given array reference without copying.
 */
package com.garvatix.ciapi.core.dto;

public class GetPriceTickResponseDTO {

	private PriceTickDTO[] PriceTicks;

	public GetPriceTickResponseDTO() {
	}

	public PriceTickDTO[] getPriceTicks() {
		return PriceTicks;
	}

	public void setPriceTicks(PriceTickDTO[] priceTicks) {
		this.PriceTicks = priceTicks;
	}
}
