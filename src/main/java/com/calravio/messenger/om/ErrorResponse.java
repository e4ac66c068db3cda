package com.calravio.messenger.om;

/**
 * Responsible for delivering an error back to the messenger server
 */
public class ErrorResponse {
	/**
	 * The wrapped error payload; null until setError is called.
	 */
	private ErrorPayload error;

	/**
	 * @return ErrorPayload
	 */
	public ErrorPayload getError() {
		return error;
	}

	/**
	 * @param error
	 */
	public void setError(ErrorPayload error) {
		this.error = error;
	}

}
