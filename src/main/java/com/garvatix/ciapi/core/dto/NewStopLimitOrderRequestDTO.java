/*
 * Builds a stop/limit order request field by field through setters, with getters for most fields
 * so callers can read back what they set. OcoOrder holds another request of this same class, so a
 * pair is built by filling two objects and linking one into the other. The nested request can
 * carry its own IfDone list. Guaranteed, OrderReference and Source can only be written here.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Request for a new or updated stop/limit (entry) order. OrderId is 0 for a new order;
 * Applicability is "GTC", "GFD" or "GTD", the last with ExpiryDateTimeUTC. OcoOrder is the other
 * order of a one-cancels-the-other pair.
 */
public class NewStopLimitOrderRequestDTO implements Serializable {

    /**
     * OrderId is a primitive int that defaults to 0, so a request whose OrderId is never set
     * counts as a new order.
     */
    private int OrderId;
    private int MarketId;
    private String Direction;
    private double Quantity;
    /**
     * The primitive prices default to 0.0, so a price left unset reads as zero rather than as
     * absent.
     */
    private double TriggerPrice;
    private double BidPrice;
    private double OfferPrice;
    private String AuditId;
    private int TradingAccountId;
    private boolean AutoRollover;
    private int PositionMethodId;
    private String Applicability;
    /**
     * The setter stores the given Date by reference, so changing that Date afterwards changes this
     * request's expiry as well.
     */
    private Date ExpiryDateTimeUTC;
    private boolean Guaranteed;
    private ApiIfDoneDTO[] IfDone;
    /**
     * This field stays null until setOcoOrder is called. getOcoOrder returns the linked object
     * itself, so later edits to it show up through this request.
     */
    private NewStopLimitOrderRequestDTO OcoOrder;
    private String OrderReference;
    private String Source;

    public int getOrderId() {
        return OrderId;
    }

    /**
     * Each parameter has the same name as its field, so the this. prefix is what makes the
     * assignment reach the field. Without the prefix, the parameter would be assigned to itself
     * and the field would stay unchanged.
     */
    public void setOrderId(int OrderId) {
        this.OrderId = OrderId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int MarketId) {
        this.MarketId = MarketId;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String Direction) {
        this.Direction = Direction;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double Quantity) {
        this.Quantity = Quantity;
    }

    public double getTriggerPrice() {
        return TriggerPrice;
    }

    public void setTriggerPrice(double TriggerPrice) {
        this.TriggerPrice = TriggerPrice;
    }

    public double getBidPrice() {
        return BidPrice;
    }

    public void setBidPrice(double BidPrice) {
        this.BidPrice = BidPrice;
    }

    public double getOfferPrice() {
        return OfferPrice;
    }

    public void setOfferPrice(double OfferPrice) {
        this.OfferPrice = OfferPrice;
    }

    public String getAuditId() {
        return AuditId;
    }

    public void setAuditId(String AuditId) {
        this.AuditId = AuditId;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int TradingAccountId) {
        this.TradingAccountId = TradingAccountId;
    }

    public boolean getAutoRollover() {
        return AutoRollover;
    }

    public void setAutoRollover(boolean AutoRollover) {
        this.AutoRollover = AutoRollover;
    }

    public int getPositionMethodId() {
        return PositionMethodId;
    }

    public void setPositionMethodId(int PositionMethodId) {
        this.PositionMethodId = PositionMethodId;
    }

    public String getApplicability() {
        return Applicability;
    }

    public void setApplicability(String Applicability) {
        this.Applicability = Applicability;
    }

    public Date getExpiryDateTimeUTC() {
        return ExpiryDateTimeUTC;
    }

    public void setExpiryDateTimeUTC(Date ExpiryDateTimeUTC) {
        this.ExpiryDateTimeUTC = ExpiryDateTimeUTC;
    }

    public void setGuaranteed(boolean Guaranteed) {
        this.Guaranteed = Guaranteed;
    }

    public ApiIfDoneDTO[] getIfDone() {
        return IfDone;
    }

    public void setIfDone(ApiIfDoneDTO[] IfDone) {
        this.IfDone = IfDone;
    }

    public NewStopLimitOrderRequestDTO getOcoOrder() {
        return OcoOrder;
    }

    public void setOcoOrder(NewStopLimitOrderRequestDTO OcoOrder) {
        this.OcoOrder = OcoOrder;
    }

    /**
     * These parameters are lower-case, unlike the setters above, so the bare field name already
     * refers to the field.
     */
    public void setOrderReference(String orderReference) {
        OrderReference = orderReference;
    }

    public void setSource(String source) {
        Source = source;
    }
}
