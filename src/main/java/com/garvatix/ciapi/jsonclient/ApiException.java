/*
 * Carries an API error code, message and HTTP status, either given by the caller or read from a
 * JSON error body with ErrorCode, ErrorMessage and HttpStatus fields. The message constructors
 * store it as a RuntimeException cause, so getMessage reports the cause's message, and the parsed
 * errorMessage is used only when there is no cause.
 */
package com.garvatix.ciapi.jsonclient;

import com.garvatix.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends Exception {

	/**
	 * Stays -1 when no code was given or none could be parsed.
	 */
	public static final int NO_ERROR_CODE = -1;
	public final static int INVALID_CREDENTIALS_CODE = 4010;
	public final static int INVALID_SESSION_CODE = 4011;
	public static final int ACCOUNT_BLOCKED_CODE = 4020;
    public static final int INVALID_CHANGE_PASSWORD_CODE = 5001;
    public static final int INVALID_2FA_CODE = 4002;
    private static final long serialVersionUID = -8553592640796987424L;

	/**
	 * Uses the runtime class name, so a subclass such as GsonParseException logs under its own
	 * name.
	 */
	private final String TAG = getClass().getSimpleName();

	private int errorCode = NO_ERROR_CODE;
	private String errorMessage;
	private int httpStatus;

	public ApiException(Exception ex) {
		super(ex);
	}

	public ApiException(String message, int errorCode) {
		super(new RuntimeException(message));
		this.errorCode = errorCode;
		this.errorMessage = message;
	}

	public ApiException(String message, String response) {
		super(new RuntimeException(message));

		// Fields are read in order, so a body with ErrorCode and ErrorMessage but no HttpStatus
		// keeps both values and leaves httpStatus at 0.
		try {
	        JSONObject jsonErrorObject = new JSONObject(response);
	        errorCode = jsonErrorObject.getInt("ErrorCode");
	        errorMessage = jsonErrorObject.getString("ErrorMessage");
	        httpStatus = jsonErrorObject.getInt("HttpStatus");
        } catch (JSONException e) {
        	// An empty body fails parsing without a log entry; only non-empty bodies are logged.
        	if (!response.isEmpty())
        		Log.d(TAG, "Error parsing error response", e);
        }
	}

	public ApiException(String message, JSONObject errorObject) {
		super(new RuntimeException(message));

		try {
			errorCode = errorObject.getInt("ErrorCode");
			errorMessage = errorObject.getString("ErrorMessage");
			httpStatus = errorObject.getInt("HttpStatus");
 		} catch (JSONException e) {
			Log.d(TAG, "Error parsing error response", e);
		}
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getHttpStatus() {
		return httpStatus;
	}

	// returns the cause's message, falling back to the parsed error message
	@Override
	public String getMessage() {
		return getCauseMessage();
	}

	public String getCauseMessage() {
		return getCause() != null ? getCause().getMessage() : errorMessage;
	}
}
