/*
 * Holds a status code and a status-reason code as plain ints. Both default to 0 until they are
 * set.
 */
package com.garvatix.ciapi.core.dto;

public class ApiSimulateOrderResponseDTO {

	private int Status;
	private int StatusReason;

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getStatusReason() {
		return StatusReason;
	}

	public void setStatusReason(int statusReason) {
		StatusReason = statusReason;
	}
}
