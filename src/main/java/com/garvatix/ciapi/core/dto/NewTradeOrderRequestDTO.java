/*
 * Carries the fields of a new trade order request and can be serialized or copied. The capitalised
 * field names become the JSON keys in the Gson round trip that clone performs. equals and hashCode
 * cover the same subset of fields. Bid and offer prices, audit id, order reference, source and
 * price tolerance are left out, so two requests that differ only in those compare equal.
 */
package com.garvatix.ciapi.core.dto;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class NewTradeOrderRequestDTO
        implements Serializable {

    private int MarketId;

    private String Currency;

    private boolean AutoRollover;

    private String Reference;

    private String Direction;

    private double Quantity;

    private String QuoteId;

    private Integer PositionMethodId;

    /**
     * Starts at -1 rather than 0, so a request that never calls setBidPrice carries -1; OfferPrice
     * starts the same way.
     */
    private double BidPrice = -1;

    private double OfferPrice = -1;

    private String AuditId;

    private int TradingAccountId;

    private ApiIfDoneDTO[] IfDone;

    private int[] Close;

    private String OrderReference;

    private String Source;

    private Integer PriceTolerance;


    public int getMarketId() {
        return MarketId;
    }


    public void setMarketId(int MarketId) {
        this.MarketId = MarketId;
    }


    public String getCurrency() {
        return Currency;
    }


    public void setCurrency(String Currency) {
        this.Currency = Currency;
    }


    public boolean getAutoRollover() {
        return AutoRollover;
    }


    public void setAutoRollover(boolean AutoRollover) {
        this.AutoRollover = AutoRollover;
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


    public String getQuoteId() {
        return QuoteId;
    }


    public void setQuoteId(String QuoteId) {
        this.QuoteId = QuoteId;
    }


    public int getPositionMethodId() {
        return PositionMethodId;
    }


    public void setPositionMethodId(int PositionMethodId) {
        this.PositionMethodId = PositionMethodId;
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


    public ApiIfDoneDTO[] getIfDone() {
        return IfDone;
    }


    public void setIfDone(ApiIfDoneDTO[] IfDone) {
        this.IfDone = IfDone;
    }


    public int[] getClose() {
        return Close;
    }


    public void setClose(int[] Close) {
        this.Close = Close;
    }


    /**
     * The origin accessors read and write the Reference field, so the value appears under the key
     * "Reference" in Gson output.
     */
    public void setOrigin(String origin) {
        this.Reference = origin;
    }


    public String getOrigin() {
        return Reference;
    }

    public void setOrderReference(String orderReference) {
        OrderReference = orderReference;
    }

    public String getOrderReference() {
        return OrderReference;
    }


    public void setSource(String source) {
        this.Source = source;
    }

    public String getSource() {
        return Source;
    }


    public Integer getPriceTolerance() {
        return PriceTolerance;
    }

    public void setPriceTolerance(Integer priceTolerance) {
        this.PriceTolerance = priceTolerance;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewTradeOrderRequestDTO)) {
            return false;
        }
        NewTradeOrderRequestDTO that = (NewTradeOrderRequestDTO) o;
        // Quantity uses Double.compare, so NaN equals NaN and 0.0 differs from -0.0. Arrays are
        // compared element by element, so separate arrays with equal contents match.
        // PositionMethodId is read from the field and compared with Objects.equals, so a null on
        // either side needs no unboxing.
        return MarketId == that.getMarketId()
                && AutoRollover == that.getAutoRollover()
                && Double.compare(that.getQuantity(), Quantity) == 0
                && TradingAccountId == that.getTradingAccountId()
                && Objects.equals(Reference, that.getOrigin())
                && Objects.equals(Currency, that.getCurrency())
                && Objects.equals(Direction, that.getDirection())
                && Objects.equals(QuoteId, that.getQuoteId())
                && Objects.equals(PositionMethodId, that.PositionMethodId)
                && Arrays.equals(IfDone, that.getIfDone())
                && Arrays.equals(Close, that.getClose());
    }


    @Override
    public int hashCode() {
        // Hashes the same scalar fields as equals. Quantity is boxed to Double, whose hash follows
        // the same rule as the Double.compare used in equals.
        int result = Objects.hash(Reference, MarketId, Currency, AutoRollover, Direction, Quantity, QuoteId, PositionMethodId,
                TradingAccountId);
        // Arrays are folded in separately with Arrays.hashCode, so their contents rather than
        // their identities shape the hash, matching Arrays.equals in equals.
        result = 31 * result + Arrays.hashCode(IfDone);
        result = 31 * result + Arrays.hashCode(Close);
        return result;
    }


    @Override
    public NewTradeOrderRequestDTO clone() {
        // Copies by writing JSON and parsing it back, so the clone gets its own IfDone and Close
        // arrays instead of sharing them. Null fields are left out of Gson's output and stay null
        // in the copy.
        String templateString = new Gson().toJson(this, NewTradeOrderRequestDTO.class);
        return new Gson().fromJson(templateString, NewTradeOrderRequestDTO.class);
    }
}
