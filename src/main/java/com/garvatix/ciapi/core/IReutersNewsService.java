package com.garvatix.ciapi.core;

import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ciapi.core.dto.NewsDetailDTO;

/**
 * News headlines and stories from the Reuters news service.
 */
public interface IReutersNewsService {

	/**
	 * Up to maxCount headlines matching the filters (each an XML filter fragment), newest first;
	 * null when there are none.
	 */
	NewsDTO[] GetNews(int maxCount, String[] filterList) throws Exception;

	/**
	 * The story of one headline, or null when the service returns none.
	 */
	NewsDetailDTO GetNewsDetails(String headlineId) throws Exception;
}
