/*
 * Stand-in for the certificate authority SDK (which cannot be had): what the RA knows of a certificate.
 */
package com.obrenor.raapi.info;

public class CertInfo {
	private final String certStatus;

	public CertInfo(String certStatus) {
		this.certStatus = certStatus;
	}

	public String getCertStatus() {
		return certStatus;
	}
}
