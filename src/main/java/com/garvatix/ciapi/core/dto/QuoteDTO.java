package com.garvatix.ciapi.core.dto;

/**
 * Carries one quote as plain values: its own id with order, market, account, currency, status,
 * type and reason ids, bid and offer prices each with a separate adjustment, a quantity, request
 * and approval times, a breath time in seconds and an oversize flag. No method computes anything;
 * each field has one getter and one setter that read or overwrite it directly, and any field never
 * set keeps Java's default of 0, 0.0, false or null.
 */
public class QuoteDTO
{

    private int QuoteId;
    private int OrderId;
    private int MarketId;
    /**
     * Price and adjustment are stored side by side and never combined here, so any combining
     * happens in the caller.
     */
    private double BidPrice;
    private double BidAdjust;
    private double OfferPrice;
    private double OfferAdjust;
      /**
       * Quantity is a double, unlike the int ids, so fractional amounts are kept.
       */
      private double Quantity;
    private int CurrencyId;
    private int StatusId;
    private int TypeId;
    /**
     * Both times stay as unparsed strings, so comparing or formatting them needs parsing by the
     * caller.
     */
    private String RequestDateTimeUTC;
    private String ApprovalDateTimeUTC;
    /**
     * Whole seconds only; a fractional value cannot be held.
     */
    private int BreathTimeSecs;
    private boolean IsOversize;
    private int ReasonId;
    private int TradingAccountId;

    public int getQuoteId()
    {
        return QuoteId;
    }

    public void setQuoteId(int quoteId)
    {
        this.QuoteId = quoteId;
    }

    public int getOrderId()
    {
        return OrderId;
    }

    public void setOrderId(int orderId)
    {
        this.OrderId = orderId;
    }

    public int getMarketId()
    {
        return MarketId;
    }

    public void setMarketId(int marketId)
    {
        this.MarketId = marketId;
    }

    public double getBidPrice()
    {
        return BidPrice;
    }

    public void setBidPrice(double bidPrice)
    {
        this.BidPrice = bidPrice;
    }

    public double getBidAdjust()
    {
        return BidAdjust;
    }

    public void setBidAdjust(double bidAdjust)
    {
        this.BidAdjust = bidAdjust;
    }

    public double getOfferPrice()
    {
        return OfferPrice;
    }

    public void setOfferPrice(double offerPrice)
    {
        this.OfferPrice = offerPrice;
    }

    public double getOfferAdjust()
    {
        return OfferAdjust;
    }

    public void setOfferAdjust(double offerAdjust)
    {
        this.OfferAdjust = offerAdjust;
    }

    public double getQuantity()
    {
        return Quantity;
    }

    public void setQuantity(double quantity)
    {
        this.Quantity = quantity;
    }

    public int getCurrencyId()
    {
        return CurrencyId;
    }

    public void setCurrencyId(int currencyId)
    {
        this.CurrencyId = currencyId;
    }

    public int getStatusId()
    {
        return StatusId;
    }

    public void setStatusId(int statusId)
    {
        this.StatusId = statusId;
    }

    public int getTypeId()
    {
        return TypeId;
    }

    public void setTypeId(int typeId)
    {
        this.TypeId = typeId;
    }

    public String getRequestDateTimeUTC()
    {
        return RequestDateTimeUTC;
    }

    public void setRequestDateTimeUTC(String requestDateTimeUTC)
    {
        this.RequestDateTimeUTC = requestDateTimeUTC;
    }

    public String getApprovalDateTimeUTC()
    {
        return ApprovalDateTimeUTC;
    }

    public void setApprovalDateTimeUTC(String approvalDateTimeUTC)
    {
        this.ApprovalDateTimeUTC = approvalDateTimeUTC;
    }

    public int getBreathTimeSecs()
    {
        return BreathTimeSecs;
    }

    public void setBreathTimeSecs(int breathTimeSecs)
    {
        this.BreathTimeSecs = breathTimeSecs;
    }

    /**
     * Under JavaBeans naming, this getter and setIsOversize both map to a property called
     * isOversize.
     */
    public boolean isIsOversize()
    {
        return IsOversize;
    }

    public void setIsOversize(boolean isOversize)
    {
        this.IsOversize = isOversize;
    }

    public int getReasonId()
    {
        return ReasonId;
    }

    public void setReasonId(int reasonId)
    {
        this.ReasonId = reasonId;
    }

    public int getTradingAccountId()
    {
        return TradingAccountId;
    }

    public void setTradingAccountId(int tradingAccountId)
    {
        this.TradingAccountId = tradingAccountId;
    }
}
