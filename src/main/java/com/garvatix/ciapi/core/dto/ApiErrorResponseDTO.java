/*
 * Describes an API failure by HTTP status, error code and message.
 */
package com.garvatix.ciapi.core.dto;

public class ApiErrorResponseDTO {
    private int HttpStatus;
    /**
     * Because the field shares its type's name, a bare ErrorCode in an expression inside this
     * class means the field, not the type.
     */
    private ErrorCode ErrorCode;
    private String ErrorMessage;

    public int getHttpStatus() {
        return HttpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        HttpStatus = httpStatus;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }

    public ErrorCode getErrorCode() {
        return ErrorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        ErrorCode = errorCode;
    }
}
