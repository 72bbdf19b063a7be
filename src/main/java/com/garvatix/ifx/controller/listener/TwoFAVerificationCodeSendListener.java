/*
 * Reports a verification code send: an Api2FACodeResponseDTO on success or an int error code on
 * failure, plus BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.Api2FACodeResponseDTO;

public interface TwoFAVerificationCodeSendListener extends BaseListener {
	public void on2FAVerificationCodeSendSuccessful(final Api2FACodeResponseDTO requestSuccessful);
	/**
	 * @param errorCode
	 */
	public void on2FAVerificationCodeSendFailed(final int errorCode);
}
