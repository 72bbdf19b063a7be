/*
 * Holds a quote id with its status and status reason codes as plain ints, with no checks.
 */
package com.garvatix.ciapi.core.dto;

public class ApiQuoteResponseDTO {
	private int QuoteId;
	private int Status;
	private int StatusReason;

	public int getQuoteId() {
		return QuoteId;
	}

	/**
	 * The parameters have the same names as the fields, so "this." is needed to assign the field.
	 */
	public void setQuoteId(int QuoteId) {
		this.QuoteId = QuoteId;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int Status) {
		this.Status = Status;
	}

	public int getStatusReason() {
		return StatusReason;
	}

	public void setStatusReason(int StatusReason) {
		this.StatusReason = StatusReason;
	}
}
