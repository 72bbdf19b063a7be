/*
 * Holds the margin snapshot returned by ServiceMethods.GetClientAccountMargin: nine double amounts
 * plus a currency given both as an int id and an ISO code String. It is a Serializable bean with
 * only getters and setters, so it computes nothing, and any relation between the amounts comes
 * from whoever fills it.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiClientAccountMarginResponseDTO implements Serializable {

    /**
     * Every amount is a binary double, so sums of them can show rounding in the last digits; round
     * them when displaying.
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
    
    /**
     * CurrencyId and CurrencyIsoCode are set independently, so nothing here keeps the two in
     * agreement.
     */
    private int CurrencyId;
    
    private String CurrencyIsoCode;

    public double getCash() {
        return Cash;
    }

    public void setCash(double cash) {
        this.Cash = cash;
    }

    public double getMargin() {
        return Margin;
    }

    public void setMargin(double margin) {
        this.Margin = margin;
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
        this.NetEquity = netEquity;
    }

    public double getOpenTradeEquity() {
        return OpenTradeEquity;
    }

    public void setOpenTradeEquity(double openTradeEquity) {
        this.OpenTradeEquity = openTradeEquity;
    }

    public double getTradeableFunds() {
        return TradeableFunds;
    }

    public void setTradeableFunds(double tradeableFunds) {
        this.TradeableFunds = tradeableFunds;
    }

    public double getPendingFunds() {
        return PendingFunds;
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

	public double getTotalMarginRequirement() {
		return TotalMarginRequirement;
	}

	public void setTotalMarginRequirement(double totalMarginRequirement) {
		TotalMarginRequirement = totalMarginRequirement;
	}

	public int getCurrencyId() {
		return CurrencyId;
	}

	public void setCurrencyId(int currencyId) {
		CurrencyId = currencyId;
	}

	public String getCurrencyIsoCode() {
		return CurrencyIsoCode;
	}

	public void setCurrencyIsoCode(String currencyIsoCode) {
		CurrencyIsoCode = currencyIsoCode;
	}

}
