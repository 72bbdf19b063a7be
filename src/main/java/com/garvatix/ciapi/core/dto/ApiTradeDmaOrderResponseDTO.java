/*
 * Reports the outcome of a cancel request: a success flag, the rejection text and an execution
 * report for the cancelled order.
 */
package com.garvatix.ciapi.core.dto;

public class ApiTradeDmaOrderResponseDTO {
	
	/**
	 * Defaults to false, and the rejection text and report stay null unless set.
	 */
	private boolean CancelSuccess;
	
	private String CancelRejectReasonText;
	
	private ApiTradeDmaExecutionReportDTO CancelledExecutionReport;

	public boolean isCancelSuccess() {
		return CancelSuccess;
	}

	public void setCancelSuccess(boolean cancelSuccess) {
		this.CancelSuccess = cancelSuccess;
	}

	public String getCancelRejectReasonText() {
		return CancelRejectReasonText;
	}

	public void setCancelRejectReasonText(String cancelRejectReasonText) {
		this.CancelRejectReasonText = cancelRejectReasonText;
	}

	public ApiTradeDmaExecutionReportDTO getCancelledExecutionReport() {
		return CancelledExecutionReport;
	}

	public void setCancelledExecutionReport(
			ApiTradeDmaExecutionReportDTO cancelledExecutionReport) {
		this.CancelledExecutionReport = cancelledExecutionReport;
	}

}
