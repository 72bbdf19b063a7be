package com.garvatix.ciapi.core.dto;

/**
 * Body of session/2FA/VerifyAuthCode: the code the user typed and the token of the log-on reply.
 */
public class ApiVerify2FaRequestDTO {

	private String Code;
	private String Token;

	public void setCode(String code) {
		Code = code;
	}

	public void setToken(String token) {
		Token = token;
	}
}
