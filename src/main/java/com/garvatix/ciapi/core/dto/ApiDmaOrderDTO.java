/*
 * Holds the state of one direct market access order as reported in an execution update: account,
 * order identifiers, side and type, price levels, expiry, fill quantities and prices, and free
 * text. Every property is a plain getter and setter pair with no validation or derived values, so
 * all consistency between fields rests on whoever fills the object. Identifiers and enumerated
 * values such as status, side, order type and time in force are kept as raw Strings.
 */
package com.garvatix.ciapi.core.dto;

public class ApiDmaOrderDTO {
    /**
     * TradingAccountId, OrderRejectReason and MarketId are primitives, so an unset value reads as
     * 0 and cannot be told apart from a real 0.
     */
    private int TradingAccountId;
    private String ClientOrderId;
    private String OrderId;
    private String OrderStatus;
    private String ExecType;
    private int OrderRejectReason;
    private int MarketId;
    private String Symbol;
    private String BuySell;
    private String OrderType;
    /**
     * Numeric order and fill fields are boxed, so each can be null when no value was given;
     * unboxing a null one, as in double q = getOrderQty(), throws NullPointerException.
     */
    private Double OrderQty;
    private Double Price;
    private Double StopPrice;
    private String TimeInForce;
    /**
     * The expiry is kept twice, as a date-time String and as milliseconds in ExpireTimeMs; each
     * setter updates its own field alone, so the two can disagree.
     */
    private String ExpireDateTime;
    private Long ExpireTimeMs;
    private Double LastQty;
    private Double LastPrice;
    private Double AveragePrice;
    /**
     * No relation among OrderQty, CumulativeQty and LeavesQty is enforced; for example OrderQty 10
     * with CumulativeQty 4 is accepted alongside any LeavesQty.
     */
    private Double CumulativeQty;
    private Double LeavesQty;
    private String Text;
    private String TransactionDateTime;

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
        this.TradingAccountId = tradingAccountId;
    }

    public String getClientOrderId() {
        return ClientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.ClientOrderId = clientOrderId;
    }

    public String getOrderId() {
        return OrderId;
    }

    public void setOrderId(String orderId) {
        this.OrderId = orderId;
    }

    public String getOrderStatus() {
        return OrderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.OrderStatus = orderStatus;
    }

    public String getExecType() {
        return ExecType;
    }

    public void setExecType(String execType) {
        this.ExecType = execType;
    }

    /**
     * Returns 0 both when no reject reason was set and when 0 was stored.
     */
    public int getOrderRejectReason() {
        return OrderRejectReason;
    }

    public void setOrderRejectReason(int orderRejectReason) {
        this.OrderRejectReason = orderRejectReason;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        this.MarketId = marketId;
    }

    public String getSymbol() {
        return Symbol;
    }

    public void setSymbol(String symbol) {
        this.Symbol = symbol;
    }

    public String getBuySell() {
        return BuySell;
    }

    public void setBuySell(String buySell) {
        this.BuySell = buySell;
    }

    public String getOrderType() {
        return OrderType;
    }

    public void setOrderType(String orderType) {
        this.OrderType = orderType;
    }

    /**
     * May return null, so callers doing arithmetic must check before unboxing.
     */
    public Double getOrderQty() {
        return OrderQty;
    }

    public void setOrderQty(Double orderQty) {
        this.OrderQty = orderQty;
    }

    public Double getPrice() {
        return Price;
    }

    public void setPrice(Double price) {
        this.Price = price;
    }

    public Double getStopPrice() {
        return StopPrice;
    }

    public void setStopPrice(Double stopPrice) {
        this.StopPrice = stopPrice;
    }

    public String getTimeInForce() {
        return TimeInForce;
    }

    public void setTimeInForce(String timeInForce) {
        this.TimeInForce = timeInForce;
    }

    public String getExpireDateTime() {
        return ExpireDateTime;
    }

    public void setExpireDateTime(String expireDateTime) {
        this.ExpireDateTime = expireDateTime;
    }

    /**
     * Returns a Long that stays null unless setExpireTimeMs was called with a value.
     */
    public Long getExpireTimeMs() {
        return ExpireTimeMs;
    }

    public void setExpireTimeMs(Long expireTimeMs) {
        this.ExpireTimeMs = expireTimeMs;
    }

    public Double getLastQty() {
        return LastQty;
    }

    public void setLastQty(Double lastQty) {
        this.LastQty = lastQty;
    }

    public Double getLastPrice() {
        return LastPrice;
    }

    public void setLastPrice(Double lastPrice) {
        this.LastPrice = lastPrice;
    }

    public Double getAveragePrice() {
        return AveragePrice;
    }

    public void setAveragePrice(Double averagePrice) {
        this.AveragePrice = averagePrice;
    }

    public Double getCumulativeQty() {
        return CumulativeQty;
    }

    public void setCumulativeQty(Double cumulativeQty) {
        this.CumulativeQty = cumulativeQty;
    }

    public Double getLeavesQty() {
        return LeavesQty;
    }

    public void setLeavesQty(Double leavesQty) {
        this.LeavesQty = leavesQty;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        this.Text = text;
    }

    public String getTransactionDateTime() {
        return TransactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
        this.TransactionDateTime = transactionDateTime;
    }

}
