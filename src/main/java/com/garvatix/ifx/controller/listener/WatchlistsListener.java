/*
 * Receives ApiClientAccountWatchlistDTO arrays and adds an onError overload taking the BaseRequest
 * before the Throwable, alongside BaseListener's single-argument onError.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ifx.controller.BaseRequest;

public interface WatchlistsListener extends BaseListener {

	public void updateWatchlists(final ApiClientAccountWatchlistDTO[] watchlists);

	public void onError(final BaseRequest apiRequest, final Throwable exception);

}
