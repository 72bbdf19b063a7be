package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/****
 * This DTO represents a TradeHistory object, describing an order post execution
 */
public class ApiTradeHistoryDTO implements Serializable {

    /**
     * The order id here is an int, unlike the string ids on the stop-limit DTO.
     */
    private int OrderId; //	The ID for this item.

    private int MarketId; //	The unique identifier for the market.

    private String MarketName; //	The market to trade on.

    private String Direction; //	The direction of the order.

    private double OriginalQuantity; //The requested quantity to trade

    private double Price; //	The priced level for the trade.

    private int TradingAccountId; //The trading account to which the order relates.

    private String Currency; //The currency in which the amounts within the order detail are shown.

    /**
     * Boxed, so a missing profit stays null instead of reading as 0.
     */
    private Double RealisedPnl;

    private String RealisedPnlCurrency;

    /**
     * The timestamps are kept as raw strings and are never parsed in this class.
     */
    private String LastChangedDateTimeUtc; // The timestamp of the last change to the order.

    private String ExecutedDateTimeUtc; //A timestamp containing the date and time of execution.

    private String TradeReference;	//Reference for the trade.

    /**
     * Both are null until a setter or the source supplies them.
     */
    private Double Commission;

    private Double SpreadCost;

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int orderId) {
        this.OrderId = orderId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        this.MarketId = marketId;
    }

    public String getMarketName() {
        return MarketName;
    }

    public void setMarketName(String marketName) {
        this.MarketName = marketName;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        this.Direction = direction;
    }

    public double getOriginalQuantity() {
        return OriginalQuantity;
    }

    public void setOriginalQuantity(double originalQuantity) {
        this.OriginalQuantity = originalQuantity;
    }

    public double getPrice() {
        return Price;
    }

    public void setPrice(double price) {
        this.Price = price;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        this.TradingAccountId = tradingAccountId;
    }

    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String currency) {
        this.Currency = currency;
    }

    public Double getRealisedPnl() {
        return RealisedPnl;
    }

    public void setRealisedPnl(Double realisedPnl) {
        this.RealisedPnl = realisedPnl;
    }

    public String getRealisedPnlCurrency() {
        return RealisedPnlCurrency;
    }

    public void setRealisedPnlCurrency(String realisedPnlCurrency) {
        this.RealisedPnlCurrency = realisedPnlCurrency;
    }

    public String getLastChangedDateTimeUtc() {
        return LastChangedDateTimeUtc;
    }

    public void setLastChangedDateTimeUtc(String lastChangedDateTimeUtc) {
        this.LastChangedDateTimeUtc = lastChangedDateTimeUtc;
    }

    public String getExecutedDateTimeUtc() {
        return ExecutedDateTimeUtc;
    }

    public void setExecutedDateTimeUtc(String executedDateTimeUtc) {
        this.ExecutedDateTimeUtc = executedDateTimeUtc;
    }

    public String getTradeReference() {
        return TradeReference;
    }

    public void setTradeReference(String tradeReference) {
        this.TradeReference = tradeReference;
    }

    public Double getCommission() {
        return Commission;
    }

    public void setCommission(Double commission) {
        this.Commission = commission;
    }

    public Double getSpreadCost() {
        return SpreadCost;
    }

    public void setSpreadCost(Double spreadCost) {
        this.SpreadCost = spreadCost;
    }

    /**
     * Boxed, so null means no knock-out level was set.
     */
    private Double KnockOutLevel;

    public void setKnockOutLevel(Double knockOutLevel) {
        KnockOutLevel = knockOutLevel;
    }

    public Double getKnockOutLevel() {
        return KnockOutLevel;
    }

}
