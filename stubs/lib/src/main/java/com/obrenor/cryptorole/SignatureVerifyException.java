/*
 * Stand-in for the certificate authority SDK (which cannot be had): one of its crypto errors.
 */
package com.obrenor.cryptorole;

public class SignatureVerifyException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public SignatureVerifyException(String message) {
		super(message);
	}

	public SignatureVerifyException(String message, Throwable cause) {
		super(message, cause);
	}
}
