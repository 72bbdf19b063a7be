/*
 * Exposes one past stop/limit order. Only the market name, direction, price and trigger price have
 * setters, so those four can be overwritten after the object is filled. The other fields have
 * neither setters nor a constructor that takes them, so they keep Java's defaults (0, false or
 * null) unless something writes the fields directly.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * One stop/limit order of the order history.
 */
public class ApiStopLimitOrderHistoryDTO implements Serializable {

	private int OrderId;
	private int MarketId;
	private String MarketName;
	private String Direction;
	private double OriginalQuantity;
	private double Price;
	private double TriggerPrice;
	private int TradingAccountId;
	private int TypeId;
	private int StatusId;
	private int OrderApplicabilityId;
	/**
	 * Both timestamps are mutable java.util.Date objects, and their getters return the stored
	 * objects themselves, not copies.
	 */
	private Date CreatedDateTimeUtc;
	private Date LastChangedDateTimeUtc;
	/**
	 * This is a boxed Double, unlike the primitive prices, so getKnockOutLevel can return null;
	 * unboxing that null into a double throws NullPointerException.
	 */
	private Double KnockOutLevel;

	public int getOrderId() {
		return OrderId;
	}

	public int getMarketId() {
		return MarketId;
	}

	public String getMarketName() {
		return MarketName;
	}

	public void setMarketName(String marketName) {
		MarketName = marketName;
	}

	public String getDirection() {
		return Direction;
	}

	public void setDirection(String direction) {
		Direction = direction;
	}

	public double getOriginalQuantity() {
		return OriginalQuantity;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public double getTriggerPrice() {
		return TriggerPrice;
	}

	public void setTriggerPrice(double triggerPrice) {
		TriggerPrice = triggerPrice;
	}

	public int getTradingAccountId() {
		return TradingAccountId;
	}

	public int getTypeId() {
		return TypeId;
	}

	public int getStatusId() {
		return StatusId;
	}

	public int getOrderApplicabilityId() {
		return OrderApplicabilityId;
	}

	public Date getCreatedDateTimeUtc() {
		return CreatedDateTimeUtc;
	}

	public Date getLastChangedDateTimeUtc() {
		return LastChangedDateTimeUtc;
	}

	public Double getKnockOutLevel() {
		return KnockOutLevel;
	}
}
