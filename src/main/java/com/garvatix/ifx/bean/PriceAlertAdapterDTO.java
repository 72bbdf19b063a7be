/*
 * Wraps a price alert with quote-page state: the latest price, the absolute distance from that
 * price to the alert's fill rate, and direction hints. The constructor copies the listed alert
 * fields. After that, each setCurrentPrice call recomputes the distance and records whether it
 * grew or shrank since the previous call, so prices must be fed in arrival order.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.AlertDTO;
import com.garvatix.ifx.util.Common;

/**
 * Quote page DTO with ability to store the distance between PriceAlerts and
 * the current price, and push price to continuously monitor for changes
 */
public class PriceAlertAdapterDTO extends AlertDTO {

    /**
     * -1 marks that no price has been pushed yet.
     */
    private double currentPrice = -1;
    private double distance;
    private int distanceDirection, priceDirection;
    /**
     * Stays -1 until the market precision is set.
     */
    private int priceDecimalPlaces = -1;
    private int marketStatusSummary = Common.MARKET_STATUS_UNDEFINE;
    private int arrowDirection;

    public PriceAlertAdapterDTO() {
        super();
    }

    /*
     * zigote constructor
     */
    public PriceAlertAdapterDTO(AlertDTO dto) {
        // Only these alert fields are copied from the source.
        setAlertId(dto.getAlertId());
        setMarketId(dto.getMarketId());
        setCriterion(dto.getCriterion());
        setDirection(dto.getDirection());
        setFillRate(dto.getFillRate());
        setEmailAddress(dto.getEmailAddress());
        setExpiry(dto.getExpiry());
        setExpiryDate(dto.getExpiryDate());
        setCreateDate(dto.getCreateDate());
        setComment(dto.getComment());
        setNotificationMethod(dto.getNotificationMethod());
    }

    public double getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;

        // The old distance is kept to compare consecutive distances. It is 0 before the first
        // push, so the first direction is 1 unless the price equals the fill rate. Example: fill
        // rate 100.0 and price 98.5 give distance 1.5; a following price of 99.0 gives 1.0 and
        // direction -1.
        double previousDistance = this.distance;

        /*
         * update the distance
         */
        this.distance = Math.abs(currentPrice - getFillRate());

        /*
         * update the distance direction
         */
        this.distanceDirection = (int) Math.round(Math.signum(distance - previousDistance));
    }

    public int getPriceDirection() {
        return priceDirection;
    }

    public void setPriceDirection(int priceDirection) {
        this.priceDirection = priceDirection;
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

    public int getArrowDirection() {
        return arrowDirection;
    }

    public void setArrowDirection(int direction) {
        arrowDirection = direction;
    }

    public int getMarketStatusSummary() {
        return marketStatusSummary;
    }

    public void setMarketStatusSummary(int statusSummary) {
        this.marketStatusSummary = statusSummary;
    }
}
