/*
 * Response carrying an array of DMA execution reports together with a success flag and a status
 * reason id and description. All four are independent fields with getters and setters.
 */
package com.garvatix.ciapi.core.dto;

public class ListActiveDmaOrdersResponseDTO {

	private ApiDmaOrderDTO[] ExecutionReports;
	/**
	 * The status fields travel alongside the reports. A new instance reads false, 0 and null until
	 * set, and nothing ties Success to whether ExecutionReports is empty.
	 */
	private boolean Success;
	private int StatusReasonId;
	private String StatusReasonDescription;
	
	public ListActiveDmaOrdersResponseDTO() {
	}

	public ApiDmaOrderDTO[] getExecutionReports() {
		return ExecutionReports;
	}

	public void setExecutionReports(ApiDmaOrderDTO[] executionReports) {
		ExecutionReports = executionReports;
	}

	/**
	 * The boolean getter uses the is prefix rather than the get prefix.
	 */
	public boolean isSuccess() {
		return Success;
	}

	public void setSuccess(boolean success) {
		Success = success;
	}

	public int getStatusReasonId() {
		return StatusReasonId;
	}

	public void setStatusReasonId(int statusReasonId) {
		StatusReasonId = statusReasonId;
	}

	public String getStatusReasonDescription() {
		return StatusReasonDescription;
	}

	public void setStatusReasonDescription(String statusReasonDescription) {
		StatusReasonDescription = statusReasonDescription;
	}
}
