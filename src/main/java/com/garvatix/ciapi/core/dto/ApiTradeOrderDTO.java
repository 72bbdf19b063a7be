/*
 * Extends ApiOrderDTO with a parent order id, last-change and execution times, an amalgamated
 * flag, a numeric view of the price, and a copy method that duplicates its Calendar fields.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Calendar;

public class ApiTradeOrderDTO extends ApiOrderDTO implements Cloneable {

	private int ParentOrderId;

	private Calendar LastChangedDateTimeUTC;
	
	private Calendar ExecutedDateTimeUTC;
	
	private boolean Amalgamated = false;

	public ApiTradeOrderDTO() {
	}

	public int getParentOrderId() {
		return ParentOrderId;
	}

	public void setParentOrderId(int parentOrderId) {
		this.ParentOrderId = parentOrderId;
	}

	public Calendar getLastChangedDateTimeUTC() {
		return LastChangedDateTimeUTC;
	}

	public void setLastChangedDateTimeUTC(Calendar lastChangedDateTimeUTC) {
		this.LastChangedDateTimeUTC = lastChangedDateTimeUTC;
	}

	public Calendar getExecutedDateTimeUTC() {
		return ExecutedDateTimeUTC;
	}

	public void setExecutedDateTimeUTC(Calendar executedDateTimeUTC) {
		this.ExecutedDateTimeUTC = executedDateTimeUTC;
	}
	
	public boolean isAmalgamated() {
		return Amalgamated;
	}
	
	public void setAmalgamated(boolean flag) {
		this.Amalgamated = flag;
	}
	
	/**
	 * Starting from -1 lets a failed conversion fall through to the single return, so a caller
	 * sees -1 for any price that could not be converted.
	 */
	public double getPriceDouble() {
	    double ret = -1;
	    try{
	        ret = Double.valueOf(this.getPrice());
        }catch(Exception ex){
	        // unparsable price: keep -1
        }
	    return ret;
    }

	@Override
	public ApiTradeOrderDTO clone() throws CloneNotSupportedException {
		ApiTradeOrderDTO clone;
		clone = (ApiTradeOrderDTO) super.clone();
		// Copies each Calendar after super.clone so that changing a date on the clone leaves the
		// original's Calendar untouched; a null field stays null.
		clone.setLastChangedDateTimeUTC(LastChangedDateTimeUTC == null ? null : (Calendar) LastChangedDateTimeUTC
				.clone());
		clone.setExecutedDateTimeUTC(ExecutedDateTimeUTC == null ? null : (Calendar) ExecutedDateTimeUTC.clone());
		return clone;
	}

}
