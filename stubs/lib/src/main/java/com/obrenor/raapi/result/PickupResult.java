/*
 * Stand-in for the certificate authority SDK (which cannot be had): an issued certificate (Base64), with its
 * PKCS#12 file (Base64) where the RA made the key.
 */
package com.obrenor.raapi.result;

public class PickupResult extends OperationResult {
	private final String certSignBuf, certSignBufP12, certSerialNumber;

	public PickupResult(String message) {
		this(false, message, null, null, null);
	}

	public PickupResult(boolean success, String message, String certSignBuf, String certSignBufP12, String certSerialNumber) {
		super(success, message);
		this.certSignBuf = certSignBuf;
		this.certSignBufP12 = certSignBufP12;
		this.certSerialNumber = certSerialNumber;
	}

	public String getBaseMessage() {
		return getMessage();
	}

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public String getCertSignBufP12() {
		return certSignBufP12;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}
}
