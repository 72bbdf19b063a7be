package com.garvatix.ciapi.core.dto;

/**
 * Margin and open-trade figures for one order. The fields are protected, so subclasses can write
 * them directly without going through the setters below.
 */
public class TradeMarginDTO
{
    /**
     * Every field except the two ISO codes is primitive. An unset id reads as 0 and an unset
     * amount reads as 0.0f, which looks the same as a real zero margin.
     */
    protected int ClientAccountId;
    protected int DirectionId;
    /**
     * Amounts, prices, multiplier and quantity are float, with about seven significant digits. For
     * example, 1234567.89 is stored as 1234567.875 and prints as 1234567.9. Doubles such as those
     * in QuoteDTO need an explicit cast and lose precision here.
     */
    protected float MarginRequirementConverted;
    /**
     * The margin amount's currency is given twice, as an id and as an ISO code. Nothing here keeps
     * the two in step.
     */
    protected int MarginRequirementConvertedCurrencyId;
    protected String MarginRequirementConvertedCurrencyISOCode;
    protected int MarketId;
    protected int MarketTypeId;
    protected float Multiplier;
    protected int OrderId;
    protected float OTEConverted;
    /**
     * The OTE amount has its own currency id and code, separate from the margin currency. The two
     * amounts are only comparable once both currencies are checked.
     */
    protected int OTEConvertedCurrencyId;
    protected String OTEConvertedCurrencyISOCode;
    /**
     * PriceCalculatedAt and PriceTakenAt are set independently, and nothing here relates one to
     * the other.
     */
    protected float PriceCalculatedAt;
    protected float PriceTakenAt;
    protected float Quantity;


    public int getClientAccountId()
    {
        return ClientAccountId;
    }

    public void setClientAccountId(int clientAccountId)
    {
        this.ClientAccountId = clientAccountId;
    }

    public int getDirectionId()
    {
        return DirectionId;
    }

    public void setDirectionId(int directionId)
    {
        this.DirectionId = directionId;
    }

    /**
     * Gets the value of the marginRequirementConverted property.
     *
     */
    public float getMarginRequirementConverted()
    {
        return MarginRequirementConverted;
    }

    /**
     * Sets the value of the marginRequirementConverted property.
     *
     */
    public void setMarginRequirementConverted(float value)
    {
        this.MarginRequirementConverted = value;
    }

    /**
     * Gets the value of the marginRequirementConvertedCurrencyId property.
     *
     */
    public int getMarginRequirementConvertedCurrencyId()
    {
        return MarginRequirementConvertedCurrencyId;
    }

    /**
     * Sets the value of the marginRequirementConvertedCurrencyId property.
     *
     */
    public void setMarginRequirementConvertedCurrencyId(int value)
    {
        this.MarginRequirementConvertedCurrencyId = value;
    }

    /**
     * Gets the value of the marginRequirementConvertedCurrencyISOCode property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getMarginRequirementConvertedCurrencyISOCode()
    {
        return MarginRequirementConvertedCurrencyISOCode;
    }

    /**
     * Sets the value of the marginRequirementConvertedCurrencyISOCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMarginRequirementConvertedCurrencyISOCode(String value)
    {
        this.MarginRequirementConvertedCurrencyISOCode = value;
    }

    /**
     * Gets the value of the marketId property.
     *
     */
    public int getMarketId()
    {
        return MarketId;
    }

    /**
     * Sets the value of the marketId property.
     *
     */
    public void setMarketId(int value)
    {
        this.MarketId = value;
    }

    /**
     * Gets the value of the marketTypeId property.
     *
     */
    public int getMarketTypeId()
    {
        return MarketTypeId;
    }

    /**
     * Sets the value of the marketTypeId property.
     *
     */
    public void setMarketTypeId(int value)
    {
        this.MarketTypeId = value;
    }

    /**
     * Gets the value of the multiplier property.
     *
     */
    public float getMultiplier()
    {
        return Multiplier;
    }

    /**
     * Sets the value of the multiplier property.
     *
     */
    public void setMultiplier(float value)
    {
        this.Multiplier = value;
    }

    /**
     * Gets the value of the orderId property.
     *
     */
    public int getOrderId()
    {
        return OrderId;
    }

    /**
     * Sets the value of the orderId property.
     *
     */
    public void setOrderId(int value)
    {
        this.OrderId = value;
    }

    /**
     * Gets the value of the oteConverted property.
     *
     */
    public float getOTEConverted()
    {
        return OTEConverted;
    }

    /**
     * Sets the value of the oteConverted property.
     *
     */
    public void setOTEConverted(float value)
    {
        this.OTEConverted = value;
    }

    /**
     * Gets the value of the oteConvertedCurrencyId property.
     *
     */
    public int getOTEConvertedCurrencyId()
    {
        return OTEConvertedCurrencyId;
    }

    /**
     * Sets the value of the oteConvertedCurrencyId property.
     *
     */
    public void setOTEConvertedCurrencyId(int value)
    {
        this.OTEConvertedCurrencyId = value;
    }

    /**
     * Gets the value of the oteConvertedCurrencyISOCode property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getOTEConvertedCurrencyISOCode()
    {
        return OTEConvertedCurrencyISOCode;
    }

    /**
     * Sets the value of the oteConvertedCurrencyISOCode property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOTEConvertedCurrencyISOCode(String value)
    {
        this.OTEConvertedCurrencyISOCode = value;
    }

    /**
     * Gets the value of the priceCalculatedAt property.
     *
     */
    public float getPriceCalculatedAt()
    {
        return PriceCalculatedAt;
    }

    /**
     * Sets the value of the priceCalculatedAt property.
     *
     */
    public void setPriceCalculatedAt(float value)
    {
        this.PriceCalculatedAt = value;
    }

    /**
     * Gets the value of the priceTakenAt property.
     *
     */
    public float getPriceTakenAt()
    {
        return PriceTakenAt;
    }

    /**
     * Sets the value of the priceTakenAt property.
     *
     */
    public void setPriceTakenAt(float value)
    {
        this.PriceTakenAt = value;
    }

    /**
     * Gets the value of the quantity property.
     *
     */
    public float getQuantity()
    {
        return Quantity;
    }

    /**
     * Sets the value of the quantity property.
     *
     */
    public void setQuantity(float value)
    {
        this.Quantity = value;
    }


}
