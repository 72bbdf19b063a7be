/*
 * Holds one price bar: its date and its open, high, low and close prices, all read-only because no
 * setter is declared.
 */
package com.garvatix.ciapi.core.dto;

import java.util.Date;

public class PriceBarDTO {

	private Date BarDate;
	private double Open;
	private double High;
	private double Low;
	private double Close;

	public Date getBarDate() {
		return BarDate;
	}

	public double getOpen() {
		return Open;
	}

	public double getHigh() {
		return High;
	}

	public double getLow() {
		return Low;
	}

	public double getClose() {
		return Close;
	}
}
