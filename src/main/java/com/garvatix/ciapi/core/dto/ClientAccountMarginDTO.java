/*
 * Stores one account-margin snapshot as doubles, plus the account currency's id and ISO code.
 * Every field has a setter. Only cash, margin, margin indicator, net equity, open trade equity and
 * trading resource have getters. Tradeable funds, pending funds, total margin requirement and the
 * two currency fields can be written, but this class gives no way to read them back.
 */
package com.garvatix.ciapi.core.dto;

/**
 * Account summary as streamed for the client account.
 */
public class ClientAccountMarginDTO {

	/**
	 * The primitive doubles start at 0.0, so a field that was never set reads as zero rather than
	 * as missing.
	 */
	private double Cash;
	private double Margin;
	private double MarginIndicator;
	private double NetEquity;
	private double OpenTradeEquity;
	private double TradeableFunds;
	private double PendingFunds;
	private double TradingResource;
	private double TotalMarginRequirement;
	private int CurrencyId;
	private String CurrencyISO;

	public double getCash() {
		return Cash;
	}

	public void setCash(double cash) {
		Cash = cash;
	}

	public double getMargin() {
		return Margin;
	}

	public void setMargin(double margin) {
		Margin = margin;
	}

	public double getMarginIndicator() {
		return MarginIndicator;
	}

	public void setMarginIndicator(double marginIndicator) {
		MarginIndicator = marginIndicator;
	}

	public double getNetEquity() {
		return NetEquity;
	}

	public void setNetEquity(double netEquity) {
		NetEquity = netEquity;
	}

	public double getOpenTradeEquity() {
		return OpenTradeEquity;
	}

	public void setOpenTradeEquity(double openTradeEquity) {
		OpenTradeEquity = openTradeEquity;
	}

	public void setTradeableFunds(double tradeableFunds) {
		TradeableFunds = tradeableFunds;
	}

	public void setPendingFunds(double pendingFunds) {
		PendingFunds = pendingFunds;
	}

	public double getTradingResource() {
		return TradingResource;
	}

	public void setTradingResource(double tradingResource) {
		TradingResource = tradingResource;
	}

	public void setTotalMarginRequirement(double totalMarginRequirement) {
		TotalMarginRequirement = totalMarginRequirement;
	}

	public void setCurrencyId(int currencyId) {
		CurrencyId = currencyId;
	}

	public void setCurrencyISO(String currencyISO) {
		CurrencyISO = currencyISO;
	}
}
