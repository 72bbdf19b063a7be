/*
 * Wraps a stop/limit order with quote-page state: the latest price, the absolute distance from
 * that price to the trigger price, and direction hints for display. The constructor copies the
 * source order's fields onto this instance. After that, each setCurrentPrice call recomputes the
 * distance and records whether it grew or shrank since the previous call, so prices must be fed in
 * arrival order. The remaining fields are plain holders that the caller sets.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ifx.util.Common;

/**
 * Quote page DTO with ability to store the distance between ActiveOrders and 
 * the current price, and push price to continuously monitor for changes
 */
public class ActiveOrdersAdapterDTO extends ApiStopLimitOrderDTO {

    private static final long serialVersionUID = 1L;

    /**
     * -1 marks that no price has been pushed yet.
     */
    private double currentPrice = -1;
    private double distance;
    private int distanceDirection, priceDirection;
    /**
     * Defaults to five decimals until the caller supplies the market's precision.
     */
    private int priceDecimalPlaces = 5;
    private int marketStatusSummary = Common.MARKET_STATUS_UNDEFINE;
    private int arrowDirection;

    /**
     * Stays 0 until setLinkedOrderId is called.
     */
    private int linkedOrderId = 0;

    /*
     * zigote constructor
     */
    public ActiveOrdersAdapterDTO(ApiStopLimitOrderDTO dto) {
        // Only the fields listed here are carried over from the source order, so a field added to
        // the parent type needs its own line here.
        setApplicability(dto.getApplicability());
        setCurrencyId(dto.getCurrencyId());
        setDirection(dto.getDirection());
        setExpiryDateTimeUTC(dto.getExpiryDateTimeUTC());
        setLastChangedDateTimeUTC(dto.getLastChangedDateTimeUTC());
        setIfDone(dto.getIfDone());
        setMarketId(dto.getMarketId());
        setOcoOrder(dto.getOcoOrder());
        setOrderId(dto.getOrderId());
        setParentOrderId(dto.getParentOrderId());
        setQuantity(dto.getQuantity());
        setStatusId(dto.getStatusId());
        setTradingAccountId(dto.getTradingAccountId());
        setTriggerPrice(dto.getTriggerPrice());
        setTypeId(dto.getTypeId());
        setTrailingDistance(dto.getTrailingDistance());

        setAssociatedOrders(dto.getAssociatedOrders());
        setAssociated(dto.isAssociated());

        setPositionMethodId(dto.getPositionMethodId());
        setGuaranteed(dto.isGuaranteed());
        setDmaOrder(dto.isDmaOrder());
        setDmaOrderId(dto.getDmaOrderId());
        setKnockOutLevel(dto.getKnockOutLevel());

        setOrderReference(dto.getOrderReference());
        setSource(dto.getSource());

    }

    public double getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice) {
        // The trigger price is an object that is unboxed below, so it must be set before the first
        // price arrives.
        this.currentPrice = currentPrice;

        // The old distance is kept so that consecutive distances can be compared. Before the first
        // push it is 0, so the first direction comes out as 1 unless the price sits exactly on the
        // trigger. Example: with trigger 1.2000, price 1.1950 gives distance 0.0050; if the
        // previous distance was 0.0070, signum gives -1.0, and rounding and the cast store -1
        // (moving closer).
        double previousDistnace = this.distance;

        /*
         * update the distance
         */
        this.distance = Math.abs(currentPrice - getTriggerPrice().doubleValue());

        /*
         * update the distance direction
         */
        this.distanceDirection = (int) Math.round(Math.signum(distance - previousDistnace));
    }

    public int getPriceDecimalPlaces() {
        return priceDecimalPlaces;
    }

    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getDistanceDirection() {
        return distanceDirection;
    }

    public void setDistanceDirection(int distance) {
        this.distanceDirection = distance;
    }

    public int getPriceDirection() {
        return priceDirection;
    }

    public void setPriceDirection(int priceDirection) {
        this.priceDirection = priceDirection;
    }

    public void setMarketStatusSummary(int statusSummary) {
        this.marketStatusSummary = statusSummary;
    }

    public int getMarketStatusSummary() {
        return marketStatusSummary;
    }

    public void setArrowDirection(int direction) {
        arrowDirection = direction;
    }

    public int getArrowDirection() {
        return arrowDirection;
    }

    public void setLinkedOrderId(int orderId) {
        linkedOrderId = orderId;
    }

    public int getLinkedOrderId() {
        return linkedOrderId;
    }
}
