/*
 * Reports a password change outcome: an ApiChangePasswordResponseDTO on success or the
 * ApiException on failure, besides the BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiChangePasswordResponseDTO;
import com.garvatix.ciapi.jsonclient.ApiException;

public interface ChangePasswordListener extends BaseListener {

	public void onSuccessfulChangePassword(final ApiChangePasswordResponseDTO response);

	public void onFailureChangePassword(final ApiException exc);
}
