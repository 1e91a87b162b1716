/*
 * Stand-in for the certificate authority SDK (which cannot be had): an enrollment; its message is the PIN
 * that picks the certificate up.
 */
package com.obrenor.raapi.result;

public class EnrollResult extends OperationResult {
	public EnrollResult(boolean success, String message) {
		super(success, message);
	}
}
