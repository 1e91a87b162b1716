package cn.gov.gallador.tsm.utils.security;

/**
 * What a certificate request is made of: the public key (X.509 bytes) and its algorithm, and the
 * user's particulars that go into the subject.
 */
public class CertificateReqInfo {
	private byte[] publicKey;
	private String encryptMeth, certType, certNum, userName, orgCode, pamid, regId, email;

	public byte[] getPublicKey() { return publicKey; }
	public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }
	/** The key's algorithm: "RSA", "ECC" or "SM2". */
	public String getEncryptMeth() { return encryptMeth; }
	public void setEncryptMeth(String encryptMeth) { this.encryptMeth = encryptMeth; }
	public String getCertType() { return certType; }
	public void setCertType(String certType) { this.certType = certType; }
	public String getCertNum() { return certNum; }
	public void setCertNum(String certNum) { this.certNum = certNum; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getOrgCode() { return orgCode; }
	public void setOrgCode(String orgCode) { this.orgCode = orgCode; }
	public String getPamid() { return pamid; }
	public void setPamid(String pamid) { this.pamid = pamid; }
	public String getRegId() { return regId; }
	public void setRegId(String regId) { this.regId = regId; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
}
