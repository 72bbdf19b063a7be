/*
 * Gathers the settings of an alert to create or save, as a Serializable bean whose field names
 * match those PriceAlertDTO.fromUpdateInfo reads for the base alert, minus CreateDate. Every field
 * is set and read through its own accessor, with no checks on ranges or formats.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class SaveAlertRequestDTO implements Serializable {
    /**
     * Ids, criterion, direction, expiry and notification method are bare ints with no named
     * constants, and default to 0 when not set.
     */
    private int AlertId;
    private int MarketId;
    private int Criterion;
    private int Direction;
    private double FillRate;
    private String EmailAddress;
    private int Expiry;
    /**
     * ExpiryDate is kept as a string here, while Expiry holds a separate int; nothing links or
     * checks the two.
     */
    private String ExpiryDate;
    private String Comment;
    private int NotificationMethod;

    public int getAlertId()
    {
        return AlertId;
    }

    public void setAlertId(int alertId)
    {
        this.AlertId = alertId;
    }

    public int getMarketId()
    {
        return MarketId;
    }

    public void setMarketId(int marketId)
    {
        MarketId = marketId;
    }

    public int getCriterion()
    {
        return Criterion;
    }

    public void setCriterion(int criterion)
    {
        Criterion = criterion;
    }

    public int getDirection()
    {
        return Direction;
    }

    public void setDirection(int direction)
    {
        Direction = direction;
    }

    public double getFillRate()
    {
        return FillRate;
    }

    public void setFillRate(double fillRate)
    {
        FillRate = fillRate;
    }

    public String getEmailAddress()
    {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        EmailAddress = emailAddress;
    }

    public int getExpiry()
    {
        return Expiry;
    }

    public void setExpiry(int expiry)
    {
        Expiry = expiry;
    }

    public String getExpiryDate()
    {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate)
    {
        ExpiryDate = expiryDate;
    }

    public String getComment()
    {
        return Comment;
    }

    public void setComment(String comment)
    {
        Comment = comment;
    }

    public int getNotificationMethod()
    {
        return NotificationMethod;
    }

    public void setNotificationMethod(int notificationMethod)
    {
        this.NotificationMethod = notificationMethod;
    }
}
