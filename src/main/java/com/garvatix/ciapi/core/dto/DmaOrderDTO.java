/*
 * Holds the state of one DMA order as plain fields, each with a getter and setter, plus a factory
 * that fills an order from a Lightstreamer update and a toString that prints every field.
 * fromUpdateInfo copies only OrderId and OrderStatus from the update, and every other field keeps
 * its Java default until a setter is called. Nothing validates or links the fields, so the setters
 * may be called in any order.
 */
package com.garvatix.ciapi.core.dto;

import com.lightstreamer.ls_client.UpdateInfo;

public class DmaOrderDTO {
	private int tradingAccountId;
    private String clientOrderId;
    private int orderId;
    /**
     * Status and exec type are stored as given, with no check against a set of allowed values.
     */
    private String orderStatus;     // TODO: make enum
    private String execType;        // TODO: make enum
    /**
     * Reject reason, side, order type and time in force are bare int codes. This class gives them
     * no meaning and accepts any int, including 0, which is also what an unset field reads.
     */
    private int orderRejectReason;  // TODO: make enum
    private int marketId;
    private String symbol;
    private int buySell;            // TODO: make enum
    private int orderType;          // TODO: make enum
    private double orderQty;
    /**
     * Primitive doubles cannot be null, so an absent price, stop price, last price or average
     * price reads 0.0, the same as a real zero.
     */
    private double price;       // null?
    private double stopPrice;       // null?
    private int timeInForce;        // TODO: make enum
    /**
     * Expiry is kept both as a string and as a millisecond count in a double, and nothing keeps
     * the two in step.
     */
    private String expireDateTime;  // null?
    private double expireTimeMs;    // null?
    private double lastQty;
    private double lastPrice;   // null?
    private double averagePrice;    // null?
    /**
     * Cumulative and leaves quantities are stored separately and are not checked against orderQty.
     * Because they are doubles, fractional sizes are accepted.
     */
    private double cumulativeQty;
    private double leavesQty;
    private String text;
    /**
     * The transaction time is an unparsed string. Any format passes through, and null is allowed.
     */
    private String transactionDateTime; 
    private int statusReasonId;

    /**
     * Builds an order by reading named fields of a Lightstreamer update. Only OrderId and
     * OrderStatus are read, so every other field stays at 0, 0.0 or null.
     */
    public static DmaOrderDTO fromUpdateInfo(UpdateInfo update) {
        DmaOrderDTO order = new DmaOrderDTO();
        // Integer.valueOf parses the decimal text, so "4521" gives 4521, which is then unboxed
        // into the int setter. A non-numeric value throws NumberFormatException, and no order is
        // returned.
        order.setOrderId(Integer.valueOf(update.getNewValue("OrderId")));
        // The status text is copied as-is, with no parsing or check.
        order.setOrderStatus(update.getNewValue("OrderStatus"));

        return order;
    }
    
    /**
     * The no-argument constructor leaves every field at its default. fromUpdateInfo starts from
     * this state.
     */
    public DmaOrderDTO() {

    }

    public int getTradingAccountId() {
            return tradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId) {
            this.tradingAccountId = tradingAccountId;
    }

    public String getClientOrderId() {
            return clientOrderId;
    }

    /**
     * The parameter is named orderId, but its value goes into clientOrderId, the string id. The
     * int orderId field is set only by setOrderId.
     */
    public void setClientOrderId(String orderId) {
            this.clientOrderId = orderId;
    }

    public int getOrderId() {
            return orderId;
    }

    public void setOrderId(int orderId) {
            this.orderId = orderId;
    }

    public String getOrderStatus() {
            return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
            this.orderStatus = orderStatus;
    }

    public String getExecType() {
            return execType;
    }

    public void setExecType(String execType) {
            this.execType = execType;
    }

    public int getOrderRejectReason() {
            return orderRejectReason;
    }

    public void setOrderRejectReason(int orderRejectReason) {
            this.orderRejectReason = orderRejectReason;
    }

    public int getMarketId() {
            return marketId;
    }

    public void setMarketId(int marketId) {
            this.marketId = marketId;
    }

    public String getSymbol() {
            return symbol;
    }

    public void setSymbol(String symbol) {
            this.symbol = symbol;
    }

    public int getBuySell() {
            return buySell;
    }

    public void setBuySell(int buySell) {
            this.buySell = buySell;
    }

    public int getOrderType() {
            return orderType;
    }

    public void setOrderType(int orderType) {
            this.orderType = orderType;
    }

    public double getOrderQty() {
            return orderQty;
    }

    public void setOrderQty(double orderQty) {
            this.orderQty = orderQty;
    }

    public double getPrice() {
            return price;
    }

    public void setPrice(double price) {
            this.price = price;
    }

    public double getStopPrice() {
            return stopPrice;
    }

    public void setStopPrice(double stopPrice) {
            this.stopPrice = stopPrice;
    }

    public int getTimeInForce() {
            return timeInForce;
    }

    public void setTimeInForce(int timeInForce) {
            this.timeInForce = timeInForce;
    }

    public String getExpireDateTime() {
            return expireDateTime;
    }

    public void setExpireDateTime(String expireDateTime) {
            this.expireDateTime = expireDateTime;
    }

    public double getExpireTimeMs() {
            return expireTimeMs;
    }

    public void setExpireTimeMs(double expireTimeMs) {
            this.expireTimeMs = expireTimeMs;
    }

    public double getLastQty() {
            return lastQty;
    }

    public void setLastQty(double lastQty) {
            this.lastQty = lastQty;
    }

    public double getLastPrice() {
            return lastPrice;
    }

    public void setLastPrice(double lastPrice) {
            this.lastPrice = lastPrice;
    }

    public double getAveragePrice() {
            return averagePrice;
    }

    public void setAveragePrice(double averagePrice) {
            this.averagePrice = averagePrice;
    }

    public double getCumulativeQty() {
            return cumulativeQty;
    }

    public void setCumulativeQty(double cumulativeQty) {
            this.cumulativeQty = cumulativeQty;
    }

    public double getLeavesQty() {
            return leavesQty;
    }

    public void setLeavesQty(double leavesQty) {
            this.leavesQty = leavesQty;
    }

    public String getText() {
            return text;
    }

    public void setText(String text) {
            this.text = text;
    }

    public String getTransactionDateTime() {
            return transactionDateTime;
    }

    public void setTransactionDateTime(String transactionDateTime) {
            this.transactionDateTime = transactionDateTime;
    }

    public int getStatusReasonId() {
            return statusReasonId;
    }

    public void setStatusReasonId(int statusReasonId) {
            this.statusReasonId = statusReasonId;
    }

    public String toString() {
		
		// Lists all 24 fields in declaration order. String fields other than orderStatus are
		// wrapped in single quotes, and null strings print as the text null. For example, a fresh
		// object shows clientOrderId='null', orderStatus=null and price=0.0.
		String s = "DmaOrderDTO{" +
		        "tradingAccountId=" + tradingAccountId + 
		        ", clientOrderId='" + clientOrderId + '\'' + 
		        ", orderId=" + orderId + 
		        ", orderStatus=" + orderStatus + 	// TODO: enum
		        ", execType='" + execType + '\'' + 	// TODO: enum
		        ", orderRejectReason=" + orderRejectReason + 	// TODO: enum (and nulllable)
		        ", marketId=" + marketId + 
		        ", symbol='" + symbol + '\'' + 
		        ", buySell=" + buySell +  	// TODO: enum
		        ", orderType=" + orderType + 	// TODO: enum
		        ", orderQty=" + orderQty + 
		        ", price=" + price + 	// TODO: nullable
		        ", stopPrice=" + stopPrice +   // TODO: nullable
		        ", timeInForce=" + timeInForce +   // TODO: enum
		        ", expireDateTime='" + expireDateTime + '\'' + 	// TODO: datetime and nullable
		        ", expireTimeMs=" + expireTimeMs + 	// TODO: nullable
		        ", lastQty=" + lastQty + 
		        ", lastPrice=" + lastPrice +  	// TODO: nullable
		        ", averagePrice=" + averagePrice +  // TODO: nullable
		        ", cumulativeQty=" + cumulativeQty + 
		        ", leavesQty=" + leavesQty + 
		        ", text='" + text + '\'' + 
		        ", transactionDateTime='" + transactionDateTime + '\'' + 
		        ", statusReasonId=" + statusReasonId + // TODO: nullable
		        '}';
        
        return s;
    }
}
