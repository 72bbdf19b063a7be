/*
 * Holds the state of one order as received from a Lightstreamer subscription. fromUpdateInfo reads
 * each field of an update by name as text, parses it into the matching type and fills a new
 * instance through its setters. The rest of the class is plain accessors. ExecutionPrice and
 * PositionMethodId are not read from the update and stay 0 unless set later.
 */
package com.garvatix.ciapi.core.dto;

import com.lightstreamer.ls_client.UpdateInfo;

public class OrderDTO {
    private int OrderId;

    private int MarketId;

    private int ClientAccountId;

    private int TradingAccountId;

    private int CurrencyId;

    private String CurrencyISO;

    /**
     * Kept as the numeric code parsed from the update text.
     */
    private int Direction;

    private boolean AutoRollover;

    private double ExecutionPrice;

    private String LastChangedTime;

    private double OpenPrice;

    private String OriginalLastChangedDateTime;

    private double OriginalQuantity;

    private int PositionMethodId;

    private double Quantity;

    /**
     * Filled from the update field "Price"; unlike the other fields, its name is lower case.
     */
    private double price;

    private String Type;

    private String Status;

    private int ReasonId;

    /**
     * Parses one update into a new order. Integer fields go through Integer.valueOf, so a missing
     * value or text such as "12.5" throws NumberFormatException. Double.valueOf throws
     * NullPointerException on a missing value but accepts "12.5" or "NaN". Any such failure
     * abandons the whole object, not just one field.
     */
    public static OrderDTO fromUpdateInfo(UpdateInfo update) {
        final OrderDTO orderDTO = new OrderDTO();
        // Example: an update whose OrderId is "1234" yields 1234, unboxed into the int setter.
        orderDTO.setOrderId(Integer.valueOf(update.getNewValue("OrderId")));
        orderDTO.setClientAccountId(Integer.valueOf(update.getNewValue("ClientAccountId")));
        orderDTO.setTradingAccountId(Integer.valueOf(update.getNewValue("TradingAccountId")));
        // The update's "Currency" text is stored as the ISO code, while "CurrencyId" supplies the
        // numeric id.
        orderDTO.setCurrencyISO(update.getNewValue("Currency"));
        orderDTO.setCurrencyId(Integer.valueOf(update.getNewValue("CurrencyId")));
        orderDTO.setDirection(Integer.valueOf(update.getNewValue("Direction")));
        // Boolean.valueOf never throws. Only "true", in any letter case, gives true; a missing
        // value or "1" gives false.
        orderDTO.setAutoRollover(Boolean.valueOf(update.getNewValue("AutoRollover")));
        // Both time fields keep the raw text from the update, with no date parsing.
        orderDTO.setLastChangedTime(update.getNewValue("LastChangedTime"));
        orderDTO.setMarketId(Integer.valueOf(update.getNewValue("MarketId")));
        orderDTO.setOpenPrice(Double.valueOf(update.getNewValue("OpenPrice")));
        orderDTO.setOriginalLastChangedDateTime(update.getNewValue("OriginalLastChangedDateTime"));
        orderDTO.setOriginalQuantity(Double.valueOf(update.getNewValue("OriginalQuantity")));
        orderDTO.setPrice(Double.valueOf(update.getNewValue("Price")));
        orderDTO.setQuantity(Double.valueOf(update.getNewValue("Quantity")));
        orderDTO.setType(update.getNewValue("Type"));
        orderDTO.setStatus(update.getNewValue("Status"));
        // ReasonId is parsed last, so a bad value here still throws after all earlier setters have
        // run, and the partly filled object is never returned.
        orderDTO.setReasonId(Integer.valueOf(update.getNewValue("ReasonId")));
        return orderDTO;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getOrderId() {
        return OrderId;
    }

    public void setOrderId(int OrderId) {
        this.OrderId = OrderId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int MarketId) {
        this.MarketId = MarketId;
    }

    public int getClientAccountId() {
        return ClientAccountId;
    }

    public void setClientAccountId(int ClientAccountId) {
        this.ClientAccountId = ClientAccountId;
    }

    public int getTradingAccountId() {
        return TradingAccountId;
    }

    public void setTradingAccountId(int TradingAccountId) {
        this.TradingAccountId = TradingAccountId;
    }

    public int getCurrencyId() {
        return CurrencyId;
    }

    public void setCurrencyId(int CurrencyId) {
        this.CurrencyId = CurrencyId;
    }

    public String getCurrencyISO() {
        return CurrencyISO;
    }

    public void setCurrencyISO(String CurrencyISO) {
        this.CurrencyISO = CurrencyISO;
    }

    public int getDirection() {
        return Direction;
    }

    public void setDirection(int Direction) {
        this.Direction = Direction;
    }

    public boolean getAutoRollover() {
        return AutoRollover;
    }

    public void setAutoRollover(boolean AutoRollover) {
        this.AutoRollover = AutoRollover;
    }

    public double getExecutionPrice() {
        return ExecutionPrice;
    }

    public void setExecutionPrice(double ExecutionPrice) {
        this.ExecutionPrice = ExecutionPrice;
    }

    public String getLastChangedTime() {
        return LastChangedTime;
    }

    public void setLastChangedTime(String LastChangedTime) {
        this.LastChangedTime = LastChangedTime;
    }

    public double getOpenPrice() {
        return OpenPrice;
    }

    public void setOpenPrice(double OpenPrice) {
        this.OpenPrice = OpenPrice;
    }

    public String getOriginalLastChangedDateTime() {
        return OriginalLastChangedDateTime;
    }

    public void setOriginalLastChangedDateTime(String OriginalLastChangedDateTime) {
        this.OriginalLastChangedDateTime = OriginalLastChangedDateTime;
    }

    public double getOriginalQuantity() {
        return OriginalQuantity;
    }

    public void setOriginalQuantity(double OriginalQuantity) {
        this.OriginalQuantity = OriginalQuantity;
    }

    public int getPositionMethodId() {
        return PositionMethodId;
    }

    public void setPositionMethodId(int PositionMethodId) {
        this.PositionMethodId = PositionMethodId;
    }

    public double getQuantity() {
        return Quantity;
    }

    public void setQuantity(double Quantity) {
        this.Quantity = Quantity;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public int getReasonId() {
        return ReasonId;
    }

    public void setReasonId(int ReasonId) {
        this.ReasonId = ReasonId;
    }
}
