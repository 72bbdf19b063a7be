/*
 * Response holder for price bars: an array of bars plus one separate bar.
 */
package com.garvatix.ciapi.core.dto;

public class GetPriceBarResponseDTO {

    private PriceBarDTO[] PriceBars;
    /**
     * This single bar is stored apart from the PriceBars array and set on its own. Both are null
     * until set, and nothing keeps them in step.
     */
    private PriceBarDTO PartialPriceBar;

    public GetPriceBarResponseDTO() {
    }

    public PriceBarDTO[] getPriceBars() {
        return PriceBars;
    }

    public void setPriceBars(PriceBarDTO[] priceBars) {
        PriceBars = priceBars;
    }

    public PriceBarDTO getPartialPriceBar() {
        return PartialPriceBar;
    }

    public void setPartialPriceBar(PriceBarDTO partialPriceBar) {
        PartialPriceBar = partialPriceBar;
    }
}
