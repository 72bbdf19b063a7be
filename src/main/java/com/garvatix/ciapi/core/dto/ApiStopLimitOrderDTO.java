/*
 * Models a stop or limit order on top of ApiOrderDTO, adding a guarantee flag, trigger settings,
 * trailing distance, expiry, applicability, parent order id, last-change time and knock-out level.
 * Trailing distance is kept as text internally while its accessors use double, and equals compares
 * only part of the state.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class ApiStopLimitOrderDTO extends ApiOrderDTO implements Serializable, Cloneable {

	/**
	 * Starts false, so an order is not guaranteed unless setGuaranteed(true) is called.
	 */
	private boolean Guaranteed = false;

	private Double TriggerPrice;

	private Integer TriggerLevelCalculationTypeId;

	public Double TriggerLevelCalculationValue;

	private String TrailingDistance;

	private Date ExpiryDateTimeUTC;

	private String Applicability;

	private String ParentOrderId;

	private Calendar LastChangedDateTimeUTC;


	public ApiStopLimitOrderDTO() {
	}


	public boolean isGuaranteed() {
		return Guaranteed;
	}

	public void setGuaranteed(boolean guaranteed) {
		this.Guaranteed = guaranteed;
	}

	public void setTriggerPrice(Double price) {
		TriggerPrice = price;
	}

	/**
	 * An unset trigger price reads as 0 here, yet equals and checkTriggerEquals look at the raw
	 * field, where null matches any value.
	 */
	public Double getTriggerPrice(){
		return TriggerPrice == null ? 0D : TriggerPrice;
	}

	/**
	 * Stores the distance as text only above 1E-5, so 0.5 becomes "0.5" while 0, 1E-6 or any
	 * negative value becomes null.
	 */
	public void setTrailingDistance(double distance) {
		TrailingDistance = distance > 1E-5 ? "" + distance : null;
	}

	/**
	 * A null field makes parseDouble throw, which the catch turns into 0, so
	 * setTrailingDistance(0) reads back as 0.
	 */
	public double getTrailingDistance() {
		try {
			return Double.parseDouble(TrailingDistance);
		} catch (Exception e) {
			return 0;
		}
	}

	public Date getExpiryDateTimeUTC() {
		return ExpiryDateTimeUTC;
	}

	public void setExpiryDateTimeUTC(Date expiryDate) {
		this.ExpiryDateTimeUTC = expiryDate;
	}

	public String getApplicability() {
		return Applicability;
	}

	public void setApplicability(String applicability) {
		this.Applicability = applicability;
	}

	public String getParentOrderId() {
		return ParentOrderId;
	}

	public void setParentOrderId(String parentOrderId) {
		this.ParentOrderId = parentOrderId;
	}

	public Calendar getLastChangedDateTimeUTC() {
		return LastChangedDateTimeUTC;
	}

	public void setLastChangedDateTimeUTC(
			Calendar lastChangedDateTimeUTC) {
		LastChangedDateTimeUTC = lastChangedDateTimeUTC;
	}


	/**
	 * Relies on the superclass clone alone and makes no copies of this class's own Date or
	 * Calendar fields, unlike ApiTradeOrderDTO.
	 */
	@Override
	public ApiStopLimitOrderDTO clone() throws CloneNotSupportedException {
		ApiStopLimitOrderDTO clone;
		clone = (ApiStopLimitOrderDTO) super.clone();
		return clone;
	}

	public Integer getTriggerLevelCalculationTypeId() {
		return TriggerLevelCalculationTypeId;
	}

	public void setTriggerLevelCalculationTypeId(Integer triggerLevelCalculationTypeId) {
		TriggerLevelCalculationTypeId = triggerLevelCalculationTypeId;
	}

	public Double getTriggerLevelCalculationValue() {
		return TriggerLevelCalculationValue;
	}

	public void setTriggerLevelCalculationValue(Double triggerLevelCalculationValue) {
		TriggerLevelCalculationValue = triggerLevelCalculationValue;
	}

	private Double KnockOutLevel;

    public void setKnockOutLevel(Double knockOutLevel) {
        KnockOutLevel = knockOutLevel;
    }

    public Double getKnockOutLevel() {
        return KnockOutLevel;
    }

	// A missing trigger price on either side counts as equal
	public boolean checkTriggerEquals(Double t){
	    // Past the null check, Double.compare decides, which counts NaN as equal to NaN and 0.0 as
	    // different from -0.0.
	    if(TriggerPrice == null || t == null)
	        return true;
	    else
	        return Double.compare(TriggerPrice, t) == 0;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof ApiStopLimitOrderDTO)) return false;
		ApiStopLimitOrderDTO that = (ApiStopLimitOrderDTO) o;
		// Compares quantity through getQuantity, trigger price through checkTriggerEquals, and
		// trailing distance as stored text; TriggerLevelCalculationTypeId,
		// TriggerLevelCalculationValue and KnockOutLevel are left out, so orders that differ only
		// in those compare equal.
		return Guaranteed == that.Guaranteed &&
				Double.compare(that.getQuantity(), getQuantity()) == 0 &&
				checkTriggerEquals(that.TriggerPrice) &&
				Objects.equals(TrailingDistance, that.TrailingDistance) &&
				Objects.equals(ExpiryDateTimeUTC, that.ExpiryDateTimeUTC) &&
				Objects.equals(Applicability, that.Applicability) &&
				Objects.equals(ParentOrderId, that.ParentOrderId) &&
				Objects.equals(LastChangedDateTimeUTC, that.LastChangedDateTimeUTC);
	}

}
