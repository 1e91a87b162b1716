/*
 * Stand-in for the certificate authority SDK (which cannot be had): one of its crypto errors.
 */
package com.obrenor.cryptorole;

public class NotSupportException extends CryptoException {
	private static final long serialVersionUID = 1L;

	public NotSupportException(String message) {
		super(message);
	}
}
