/*
 * Stand-in for the certificate authority SDK (which cannot be had): a renewal that is not issued at once.
 */
package com.obrenor.raapi.result;

public class RenewResult extends OperationResult {
	public RenewResult(boolean success, String message) {
		super(success, message);
	}
}
