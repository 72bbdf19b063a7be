/*
 * Holds one price alert: the base AlertDTO settings plus market name, client account, triggered
 * price and date, and alert state. fromUpdateInfo builds an instance from a streamed Lightstreamer
 * update by reading each field by name as a string and converting it, with dates going through
 * Common.parseDateFromResponseString. clone defers to the superclass, and equals compares the five
 * fields declared here before the inherited ones.
 */
package com.garvatix.ciapi.core.dto;

import android.text.TextUtils;

import com.garvatix.ifx.util.Common;
import com.lightstreamer.ls_client.UpdateInfo;

import java.util.Date;

public class PriceAlertDTO extends AlertDTO
{
    private String MarketName;
    private int ClientAccountId;
    private double TriggeredPrice;
    private Date TriggeredDate;
    /**
     * AlertState is kept as the raw string from the update and is not mapped to any fixed set of
     * values.
     */
    private String AlertState;

    /**
     * Each numeric field is parsed straight from its string, so a missing or non-numeric value
     * throws and no partial object is returned; only NotificationMethod is guarded.
     */
    public static PriceAlertDTO fromUpdateInfo(UpdateInfo update) {
        PriceAlertDTO dto = new PriceAlertDTO();
        dto.setAlertId(Integer.valueOf(update.getNewValue("AlertId")));
        dto.setMarketId(Integer.valueOf(update.getNewValue("MarketId")));
        dto.setCriterion(Integer.valueOf(update.getNewValue("Criterion")));
        dto.setDirection(Integer.valueOf(update.getNewValue("Direction")));
        dto.setFillRate(Double.valueOf(update.getNewValue("FillRate")));
        dto.setEmailAddress(update.getNewValue("EmailAddress"));
        dto.setExpiry(Integer.valueOf(update.getNewValue("Expiry")));
        dto.setExpiryDate(Common.parseDateFromResponseString(update.getNewValue("ExpiryDate")));
        dto.setCreateDate(Common.parseDateFromResponseString(update.getNewValue("CreateDate")));
        dto.setComment(update.getNewValue("Comment"));
        String notificationMethodStr = update.getNewValue("NotificationMethod");
        // TextUtils.isEmpty catches both null and "", which become 0; a value such as "2" is
        // parsed to 2.
        if (TextUtils.isEmpty(notificationMethodStr)) {
            dto.setNotificationMethod(0);
        } else
            dto.setNotificationMethod(Integer.valueOf(notificationMethodStr));
        dto.setMarketName(update.getNewValue("MarketName"));
        dto.setClientAccountId(Integer.valueOf(update.getNewValue("ClientAccountId")));
        dto.setTriggeredPrice(Double.valueOf(update.getNewValue("TriggeredPrice")));
        dto.setTriggeredDate(Common.parseDateFromResponseString(update.getNewValue("TriggeredDate")));
        dto.setAlertState(update.getNewValue("AlertState"));
        return dto;
    }

    public PriceAlertDTO()
    {
    }

    public String getMarketName()
    {
        return MarketName;
    }

    public void setMarketName(String marketName)
    {
        this.MarketName = marketName;
    }

    public int getClientAccountId()
    {
        return ClientAccountId;
    }

    public void setClientAccountId(int clientAccountId)
    {
        this.ClientAccountId = clientAccountId;
    }

    public double getTriggeredPrice()
    {
        return TriggeredPrice;
    }

    public void setTriggeredPrice(double triggeredPrice)
    {
        this.TriggeredPrice = triggeredPrice;
    }

    public Date getTriggeredDate()
    {
        return TriggeredDate;
    }

    public void setTriggeredDate(Date triggeredDate)
    {
        this.TriggeredDate = triggeredDate;
    }

    public String getAlertState()
    {
        return AlertState;
    }

    public void setAlertState(String alertState)
    {
        this.AlertState = alertState;
    }

    @Override
    public PriceAlertDTO clone() throws CloneNotSupportedException
    {
        // Casts the superclass result, so the superclass clone must produce a PriceAlertDTO for
        // this to succeed.
        return (PriceAlertDTO) super.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj instanceof PriceAlertDTO)
        {
            PriceAlertDTO that = (PriceAlertDTO) obj;
            // True only when every own field matches; prices are compared exactly, so 1.25 and
            // 1.2500001 differ, and super.equals is reached only after all five fields match.
            return !(!this.MarketName.equals(that.getMarketName()) || this.ClientAccountId != that.getClientAccountId() || this.TriggeredPrice != that.getTriggeredPrice() || !this.TriggeredDate.equals(that.getTriggeredDate())
                    || !this.AlertState.equals(that.getAlertState()) || !super.equals(obj));
        }
        return false;
    }
}
