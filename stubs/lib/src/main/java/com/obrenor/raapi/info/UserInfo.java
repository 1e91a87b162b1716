/*
 * Stand-in for the certificate authority SDK (which cannot be had): a user's enrollment request.
 */
package com.obrenor.raapi.info;

public class UserInfo {
	private String keyMode, userName, userSurName, userEmail, certReqChallenge, certReqOverrideValidity;
	private String certNotBefore, certNotAfter, certReqBuffer;

	public void setKeyMode(String keyMode) { this.keyMode = keyMode; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public void setUserSurName(String userSurName) { this.userSurName = userSurName; }
	public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
	/** The password that protects the user's PKCS#12 file. */
	public String getCertReqChallenge() { return certReqChallenge; }
	public void setCertReqChallenge(String certReqChallenge) { this.certReqChallenge = certReqChallenge; }
	/** The validity in days, if not the default. */
	public String getCertReqOverrideValidity() { return certReqOverrideValidity; }
	public void setCertReqOverrideValidity(String days) { this.certReqOverrideValidity = days; }
	public void setCertNotBefore(String certNotBefore) { this.certNotBefore = certNotBefore; }
	public void setCertNotAfter(String certNotAfter) { this.certNotAfter = certNotAfter; }
	/** A Base64 PKCS#10 request. */
	public String getCertReqBuffer() { return certReqBuffer; }
	public void setCertReqBuffer(String certReqBuffer) { this.certReqBuffer = certReqBuffer; }
}
