package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiMarketTagDTO;
import com.garvatix.ifx.controller.BaseRequest;

/**
 * Adds an onError overload that also passes the request that failed.
 */
public interface TagsListListener extends BaseListener {

	public void updateTagsList(final ApiMarketTagDTO[] apiMarketTags);

	/**
	 *  Is called to indicate error on request.
	 * @param e
	 * @param request
	 */
	public void onError(final Throwable e, final BaseRequest request);

}
