/*
 * Holds one conversion quote between two currency ids, the market id it comes from, and bid and
 * offer prices; it is Serializable and every field is a primitive that starts at 0.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiConversionRateDTO implements Serializable {
    private int FromCurrencyId;
    private int ToCurrencyId;
    private int MarketId;
    /**
     * Bid and Offer are stored as given; nothing here checks that Bid is at most Offer.
     */
    private double Bid;
    private double Offer;

    public int getFromCurrencyId() {
        return FromCurrencyId;
    }

    public void setFromCurrencyId(int fromCurrencyId) {
        FromCurrencyId = fromCurrencyId;
    }

    public int getToCurrencyId() {
        return ToCurrencyId;
    }

    public void setToCurrencyId(int toCurrencyId) {
        ToCurrencyId = toCurrencyId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        MarketId = marketId;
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

}
