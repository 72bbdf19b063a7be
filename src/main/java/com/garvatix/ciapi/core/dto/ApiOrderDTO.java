package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

/**
 * What trade orders (positions) and stop/limit orders share. The lower-case fields are kept by the
 * app itself and do not come from the server: the stop/limit orders associated with a position
 * outside its if-done list, and the marks of an order placed through the DMA service.
 */
public class ApiOrderDTO implements Serializable {

	private int OrderId;
	private int MarketId;
	private String Direction;
	private double Quantity;
	/**
	 * Kept as the text the server sends; ApiTradeOrderDTO.getPriceDouble converts it.
	 */
	private String Price;
	private int TradingAccountId;
	private int CurrencyId;
	private int StatusId;
	private int TypeId;
	private boolean AutoRollover;
	private int PositionMethodId;
	private ApiIfDoneDTO[] IfDone;
	private ApiStopLimitOrderDTO OcoOrder;
	private String OrderReference;
	private String Source;

	private ApiIfDoneDTO associatedOrders;
	private boolean associated;
	/**
	 * Public so that Kotlin callers can set it as a property.
	 */
	public boolean dmaOrder;
	private String dmaOrderId;

	public int getOrderId() {
		return OrderId;
	}

	public void setOrderId(int orderId) {
		OrderId = orderId;
	}

	public int getMarketId() {
		return MarketId;
	}

	public void setMarketId(int marketId) {
		MarketId = marketId;
	}

	public String getDirection() {
		return Direction;
	}

	public void setDirection(String direction) {
		Direction = direction;
	}

	public double getQuantity() {
		return Quantity;
	}

	public void setQuantity(double quantity) {
		Quantity = quantity;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public int getTradingAccountId() {
		return TradingAccountId;
	}

	public void setTradingAccountId(int tradingAccountId) {
		TradingAccountId = tradingAccountId;
	}

	public int getCurrencyId() {
		return CurrencyId;
	}

	public void setCurrencyId(int currencyId) {
		CurrencyId = currencyId;
	}

	public int getStatusId() {
		return StatusId;
	}

	public void setStatusId(int statusId) {
		StatusId = statusId;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		TypeId = typeId;
	}

	public boolean isAutoRollover() {
		return AutoRollover;
	}

	public void setAutoRollover(boolean autoRollover) {
		AutoRollover = autoRollover;
	}

	public int getPositionMethodId() {
		return PositionMethodId;
	}

	public void setPositionMethodId(int positionMethodId) {
		PositionMethodId = positionMethodId;
	}

	public ApiIfDoneDTO[] getIfDone() {
		return IfDone;
	}

	public void setIfDone(ApiIfDoneDTO[] ifDone) {
		IfDone = ifDone;
	}

	public ApiStopLimitOrderDTO getOcoOrder() {
		return OcoOrder;
	}

	public void setOcoOrder(ApiStopLimitOrderDTO ocoOrder) {
		OcoOrder = ocoOrder;
	}

	public String getOrderReference() {
		return OrderReference;
	}

	public void setOrderReference(String orderReference) {
		OrderReference = orderReference;
	}

	public String getSource() {
		return Source;
	}

	public void setSource(String source) {
		Source = source;
	}

	public ApiIfDoneDTO getAssociatedOrders() {
		return associatedOrders;
	}

	public void setAssociatedOrders(ApiIfDoneDTO associatedOrders) {
		this.associatedOrders = associatedOrders;
	}

	public boolean isAssociated() {
		return associated;
	}

	public void setAssociated(boolean associated) {
		this.associated = associated;
	}

	public boolean isDmaOrder() {
		return dmaOrder;
	}

	public void setDmaOrder(boolean dmaOrder) {
		this.dmaOrder = dmaOrder;
	}

	public String getDmaOrderId() {
		return dmaOrderId;
	}

	public void setDmaOrderId(String dmaOrderId) {
		this.dmaOrderId = dmaOrderId;
	}
}
