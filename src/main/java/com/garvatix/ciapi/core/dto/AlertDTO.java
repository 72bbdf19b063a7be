/*
 * Holds one price alert as a Serializable, Cloneable bean and defines value equality over all
 * eleven fields. equals and hashCode read the same fields, so two alerts that compare equal also
 * hash alike. Expiry is also exposed as a short text code through getExpiryAsString.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class AlertDTO implements Serializable, Cloneable {

    /**
     * Six int fields are declared in one statement, and each stays 0 until set.
     */
    private int AlertId, MarketId,
            Criterion, Direction, Expiry, NotificationMethod;
    private double FillRate;
    private String EmailAddress, Comment;
    private Date ExpiryDate, CreateDate;

    public int getAlertId() {
        return AlertId;
    }

    public void setAlertId(int alertId) {
        this.AlertId = alertId;
    }

    public int getMarketId() {
        return MarketId;
    }

    public void setMarketId(int marketId) {
        this.MarketId = marketId;
    }

    public int getCriterion() {
        return Criterion;
    }

    public void setCriterion(int criterion) {
        this.Criterion = criterion;
    }

    public int getDirection() {
        return Direction;
    }

    public void setDirection(int direction) {
        this.Direction = direction;
    }

    public double getFillRate() {
        return FillRate;
    }

    public void setFillRate(double fillrate) {
        this.FillRate = fillrate;
    }

    public String getEmailAddress() {
        return EmailAddress;
    }

    public void setEmailAddress(String emailAdd) {
        this.EmailAddress = emailAdd;
    }

    public int getExpiry() {
        return Expiry;
    }

    /**
     * Maps Expiry 1 to "GTC", 2 to "GTD" and 3 to "GFD". Any other value, including the default 0,
     * falls through the switch and returns the empty string the method started with.
     */
    public String getExpiryAsString() {
        String expiry = "";
        switch (Expiry) {
            case 1:
                expiry = "GTC";
                break;
            case 2:
                expiry = "GTD";
                break;

            case 3:
                expiry = "GFD";
                break;
        }

        return expiry;
    }

    public void setExpiry(int expiry) {
        this.Expiry = expiry;
    }

    public Date getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.ExpiryDate = expiryDate;
    }

    public Date getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate(Date createDate) {
        this.CreateDate = createDate;
    }

    public String getComment() {
        return Comment;
    }

    public void setComment(String comment) {
        this.Comment = comment;
    }

    public int getNotificationMethod() {
        return this.NotificationMethod;
    }

    public void setNotificationMethod(int method) {
        this.NotificationMethod = method;
    }

    /**
     * Object.clone copies each field as is, so the copy shares the same Date objects as the
     * original, and changing a Date through one alert changes it in both. Because the class
     * implements Cloneable, super.clone does not throw the declared CloneNotSupportedException
     * here.
     */
    @Override
    public AlertDTO clone() throws CloneNotSupportedException {
        return  (AlertDTO) super.clone();
    }

    /**
     * EmailAddress, ExpiryDate, CreateDate and Comment are compared null-safely: two nulls are
     * equal, a null on one side only gives false.
     */
    @Override
    public boolean equals(Object obj) {
        // The same reference returns true at once and skips the field checks.
        if (this == obj) return true;
        // instanceof is false for null, so equals(null) goes to the else branch and returns false.
        // Subclasses of AlertDTO also pass this test.
        if (obj instanceof AlertDTO) {
            AlertDTO alert = (AlertDTO) obj;
            // FillRate is compared with != on doubles, so 0.0 and -0.0 count as equal.
            if (this.AlertId != alert.getAlertId() || this.MarketId != alert.getMarketId() ||
                    this.Criterion != alert.getCriterion() || this.Direction != alert.getDirection() ||
                    this.FillRate != alert.getFillRate() || this.Expiry != alert.getExpiry() ||
                    !Objects.equals(this.EmailAddress, alert.getEmailAddress()) ||
                    !Objects.equals(this.ExpiryDate, alert.getExpiryDate()) ||
                    !Objects.equals(this.CreateDate, alert.getCreateDate()) ||
                    !Objects.equals(this.Comment, alert.getComment()) ||
                    this.NotificationMethod != alert.getNotificationMethod()) {
                return false;
            }
        }
        else {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Maps -0.0 to 0.0 before taking the bits, because equals treats the two as equal while
        // their bit patterns differ, and without this they would hash apart. The long is then
        // folded to an int by XORing its high and low halves.
        long fill = Double.doubleToLongBits(FillRate == 0.0 ? 0.0 : FillRate);
        int result = AlertId;
        result = 31 * result + MarketId;
        result = 31 * result + Criterion;
        result = 31 * result + Direction;
        result = 31 * result + (int) (fill ^ (fill >>> 32));
        result = 31 * result + Expiry;
        // A null field adds 0, which matches equals, where Objects.equals counts two nulls as
        // equal.
        result = 31 * result + (EmailAddress != null ? EmailAddress.hashCode() : 0);
        result = 31 * result + (ExpiryDate != null ? ExpiryDate.hashCode() : 0);
        result = 31 * result + (CreateDate != null ? CreateDate.hashCode() : 0);
        result = 31 * result + (Comment != null ? Comment.hashCode() : 0);
        result = 31 * result + NotificationMethod;
        return result;
    }
}
