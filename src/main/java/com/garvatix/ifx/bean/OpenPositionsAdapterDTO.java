/*
 * Extends a trade order with the state an open-positions row needs: the latest price, profit and
 * loss, converted margin and its currency, display precision, direction hints, and a knock-out
 * level. The one-argument constructor copies the listed fields from the source order and derives
 * the knock-out level through KnockoutUtil. The amalgamated subclass passes its first child
 * through this constructor and overrides the per-position answers such as getOrderIds and
 * isMultidirection.
 */
package com.garvatix.ifx.bean;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.KnockoutUtil;

import java.io.Serializable;

/**
 * Open position page DTO which stores the current price, profit and loss and
 * margin of a position, and push price to continuously monitor for changes
 */
public class OpenPositionsAdapterDTO extends ApiTradeOrderDTO implements Serializable {

    /**
     * -1 marks that no price has been set yet.
     */
    private double currentPrice = -1;
    /**
     * Boxed so that a missing figure stays null; the amalgamated total skips null children.
     */
    private Double profitAndLoss;
    /**
     * Stays -1 until the market's precision is set; unlike the order and alert wrappers, no
     * default precision is assumed.
     */
    private int priceDecimalPlaces = -1;
    private int priceDirection, arrowDirection;
    private int marketStatusSummary = Common.MARKET_STATUS_UNDEFINE;
    private String oteConvertedCurrencyISOCode;
    /**
     * Stored as a primitive, so it reads as 0, never null, before any margin arrives.
     */
    private double marginRequirementConverted;
    /**
     * Stays -1 until set.
     */
    private int currentPeriodIndex = -1;
    private Double knockOutLevel;

    public OpenPositionsAdapterDTO() {
        super();
    }

    /*
     * zigote constructor
     */
    public OpenPositionsAdapterDTO(ApiTradeOrderDTO dto) {
        // Only the fields below are copied; display state such as decimal places, profit and loss,
        // and margin must be set by the caller afterwards.
        setCurrencyId(dto.getCurrencyId());

        // bean 'updates'
        setDirection(dto.getDirection());
        setLastChangedDateTimeUTC(dto.getLastChangedDateTimeUTC());
        setExecutedDateTimeUTC(dto.getExecutedDateTimeUTC());
        setIfDone(dto.getIfDone());
        setMarketId(dto.getMarketId());
        setOrderId(dto.getOrderId());
        setPrice(dto.getPrice());
        setQuantity(dto.getQuantity());
        setStatusId(dto.getStatusId());
        setTradingAccountId(dto.getTradingAccountId());

        setAmalgamated(dto.isAmalgamated());
        setAutoRollover(dto.isAutoRollover());
        setAssociated(dto.isAssociated());
        setAssociatedOrders(dto.getAssociatedOrders());
        setPositionMethodId(dto.getPositionMethodId());
        // The level is derived from the source order by KnockoutUtil rather than copied from a
        // field.
        setKnockOutLevel(KnockoutUtil.INSTANCE.getKOLevel(dto));
    }

    public double getCurrentPrice() {
        return currentPrice;
    }

    public void setCurrentPrice(double currentPrice) {
        this.currentPrice = currentPrice;
    }

    public Double getProfitAndLoss() {
        return profitAndLoss;
    }

    public void setProfitAndLoss(Double pnl) {
        this.profitAndLoss = pnl;
    }

    /**
     * Sets the decimal places for this position (should be the same for the parent market!)
     */
    public void setPriceDecimalPlaces(int priceDecimalPlaces) {
        this.priceDecimalPlaces = priceDecimalPlaces;
    }

    public int getPriceDecimalPlaces() {
        return priceDecimalPlaces;
    }

    public int getPriceDirection() {
        return priceDirection;
    }

    public Double getMarginRequirementConverted() {
        return marginRequirementConverted;
    }

    public void setMarginRequirementConverted(Double marginRequirementConverted) {
        // A null input is stored as 0, so the getter always returns a non-null value.
        this.marginRequirementConverted = (marginRequirementConverted == null ? 0 : marginRequirementConverted);
    }

    public void setPriceDirection(int priceDirection) {
        this.priceDirection = priceDirection;
    }

    public String getOteConvertedCurrencyISOCode() {
        return oteConvertedCurrencyISOCode;
    }

    public void setOteConvertedCurrencyISOCode(String oteConvertedCurrencyISOCode) {
        this.oteConvertedCurrencyISOCode = oteConvertedCurrencyISOCode;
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

    public int[] getOrderIds() {
        // A single position reports just its own id; the amalgamated subclass returns the ids of
        // all its children.
        return new int[]{getOrderId()};
    }

    public boolean isMultidirection() {
        // Always false for one position, which has a single direction.
        return false;
    }

    public int getCurrentPeriodIndex() {
        return currentPeriodIndex;
    }

    public void setCurrentPeriodIndex(int currentPeriodIndex) {
        this.currentPeriodIndex = currentPeriodIndex;
    }

    public void setKnockOutLevel(Double koLevel) {
        this.knockOutLevel = koLevel;
    }

    public Double getKnockOutLevel() {
        return knockOutLevel;
    }
}
