package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * One trading account of the client. TradingAccountStatus "Open" marks a usable account;
 * TradingAccountType is "CFD" or "Spread Betting".
 */
public class ApiTradingAccountDTO implements Serializable {

	private int TradingAccountId;
	private String TradingAccountCode;
	private String TradingAccountStatus;
	private String TradingAccountType;

	public int getTradingAccountId() {
		return TradingAccountId;
	}

	public String getTradingAccountCode() {
		return TradingAccountCode;
	}

	public String getTradingAccountStatus() {
		return TradingAccountStatus;
	}

	public String getTradingAccountType() {
		return TradingAccountType;
	}
}
