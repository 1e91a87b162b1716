/*
 * Stand-in for the certificate authority SDK (which cannot be had): one of its crypto errors.
 */
package com.obrenor.cryptorole;

public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
