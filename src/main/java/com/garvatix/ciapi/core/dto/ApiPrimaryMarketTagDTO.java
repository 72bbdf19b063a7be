package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Arrays;

public class ApiPrimaryMarketTagDTO extends ApiMarketTagDTO implements
		Serializable {
	private ApiMarketTagDTO[] Children;

	/**
	 * Gets a sorted array of children under this primary tag
	 * @return the children, sorted in place, or null if there are none
	 */
	public ApiMarketTagDTO[] getChildren() {

		if (Children != null) {
			// The order comes from ApiMarketTagDTO.compareTo: highest weighting first, then by
			// name.
			Arrays.sort(Children);
		}
		return Children;
	}
}
