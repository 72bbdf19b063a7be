/*
 * Wraps an array of conversion-rate entries behind one getter and setter. The setter stores the
 * caller's array reference, so later edits to that array show through the getter.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ConversionRateFXMarketsResponseDTO implements Serializable {

    private ApiConversionRateDTO[] ConversionRateFxMarkets;

    /**
     * @param ConversionRateFxMarkets the ConversionRateFxMarkets to set
     */
    public void setConversionRateFxMarkets(ApiConversionRateDTO[] ConversionRateFxMarkets) {
        this.ConversionRateFxMarkets = ConversionRateFxMarkets;
    }

    /**
     * @return the ConversionRateFxMarkets
     */
    public ApiConversionRateDTO[] getConversionRateFxMarkets() {
        return ConversionRateFxMarkets;
    }
}
