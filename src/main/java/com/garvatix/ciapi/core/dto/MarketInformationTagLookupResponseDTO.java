/*
 * Holds looked-up market tags; getTags sorts the array in place by natural ordering on every call.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Arrays;

public class MarketInformationTagLookupResponseDTO {

	private ApiPrimaryMarketTagDTO[] Tags;

    public ApiPrimaryMarketTagDTO[] getTags() {
        if (Tags != null) {
            Arrays.sort(Tags);
        }
        return Tags;
    }
}
