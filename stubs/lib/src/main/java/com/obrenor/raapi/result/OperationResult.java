/*
 * Stand-in for the certificate authority SDK (which cannot be had): the result of an RA operation.
 */
package com.obrenor.raapi.result;

public class OperationResult {
	private final boolean success;
	private final String message;

	public OperationResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
