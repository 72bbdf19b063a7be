/*
 * Stores one price tick, with a getter and a setter for each field, plus a copy constructor that
 * duplicates another tick field by field. The copy is shallow: TickDate is the same Date object as
 * in the source, so changing that Date through either tick affects both. The numbers are copied by
 * value, and the Double and String fields hold immutable objects.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * One price tick of a market. Delta and ImpliedVolatility are only sent for options and stay null
 * otherwise.
 */
public class PriceDTO implements Serializable {

	private int MarketId;
	private Date TickDate;
	private double Bid;
	private double Offer;
	private double Price;
	private double High;
	private double Low;
	private double Change;
	private int Direction;
	/**
	 * Reading Delta or ImpliedVolatility into a primitive double without a null check throws
	 * NullPointerException.
	 */
	private Double Delta;
	private Double ImpliedVolatility;
	private String AuditId;

	/**
	 * The no-argument constructor leaves the numbers at 0 and the references null, and setters
	 * then fill the tick one field at a time.
	 */
	public PriceDTO() {
	}

	/*
	 * copy constructor
	 */
	public PriceDTO(PriceDTO zigote) {
		// A null source throws NullPointerException here, before any field is copied.
		this.MarketId = zigote.MarketId;
		this.TickDate = zigote.TickDate;
		this.Bid = zigote.Bid;
		this.Offer = zigote.Offer;
		this.Price = zigote.Price;
		this.High = zigote.High;
		this.Low = zigote.Low;
		this.Change = zigote.Change;
		this.Direction = zigote.Direction;
		this.Delta = zigote.Delta;
		this.ImpliedVolatility = zigote.ImpliedVolatility;
		this.AuditId = zigote.AuditId;
	}

	public int getMarketId() {
		return MarketId;
	}

	public void setMarketId(int marketId) {
		MarketId = marketId;
	}

	public Date getTickDate() {
		return TickDate;
	}

	public void setTickDate(Date tickDate) {
		TickDate = tickDate;
	}

	public double getBid() {
		return Bid;
	}

	public void setBid(double bid) {
		Bid = bid;
	}

	public double getOffer() {
		return Offer;
	}

	public void setOffer(double offer) {
		Offer = offer;
	}

	public double getPrice() {
		return Price;
	}

	public void setPrice(double price) {
		Price = price;
	}

	public double getHigh() {
		return High;
	}

	public void setHigh(double high) {
		High = high;
	}

	public double getLow() {
		return Low;
	}

	public void setLow(double low) {
		Low = low;
	}

	public double getChange() {
		return Change;
	}

	public void setChange(double change) {
		Change = change;
	}

	public int getDirection() {
		return Direction;
	}

	public void setDirection(int direction) {
		Direction = direction;
	}

	public Double getDelta() {
		return Delta;
	}

	public void setDelta(Double delta) {
		Delta = delta;
	}

	public Double getImpliedVolatility() {
		return ImpliedVolatility;
	}

	public void setImpliedVolatility(Double impliedVolatility) {
		ImpliedVolatility = impliedVolatility;
	}

	public String getAuditId() {
		return AuditId;
	}

	public void setAuditId(String auditId) {
		AuditId = auditId;
	}
}
