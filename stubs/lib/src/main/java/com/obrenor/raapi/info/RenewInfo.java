/*
 * Stand-in for the certificate authority SDK (which cannot be had): a renewal request.
 */
package com.obrenor.raapi.info;

public class RenewInfo {
	private String origCertSerialNumber, origCert, pkcsInformation, certReqBuf, certReqChallenge, renewMode;

	public String getOrigCertSerialNumber() { return origCertSerialNumber; }
	public void setOrigCertSerialNumber(String s) { this.origCertSerialNumber = s; }
	public void setOrigCert(String origCert) { this.origCert = origCert; }
	/** A Base64 PKCS#7 signature of "LOGONDATA:" and the request, made with the certificate renewed. */
	public String getPkcsInformation() { return pkcsInformation; }
	public void setPkcsInformation(String pkcsInformation) { this.pkcsInformation = pkcsInformation; }
	public String getCertReqBuf() { return certReqBuf; }
	public void setCertReqBuf(String certReqBuf) { this.certReqBuf = certReqBuf; }
	public void setCertReqChallenge(String certReqChallenge) { this.certReqChallenge = certReqChallenge; }
	public void setRenewMode(String renewMode) { this.renewMode = renewMode; }
}
