package cn.gov.gallador.tsm.utils.security;

import java.util.Date;

/**
 * 证书申请响应
 * 
 */

public class CertificateResInfo {
    /**
     * 证书序列号
     */
    private String certNo;
    /**
     * 公钥字符串
     */
    private byte[] publicKey;
    /**
     * 证书字符串
     */
    private byte[] certText;
    /**
     * 密钥算法
     */
    private String keyRule;
    /**
     * 起始日期
     */
    private Date cerNotBefore;
    /**
     * Plain holder with no checks. Byte arrays and dates are stored by reference, as given.
     */
    public Date getCerNotBefore() {
		return cerNotBefore;
	}

	public void setCerNotBefore(Date cerNotBefore) {
		this.cerNotBefore = cerNotBefore;
	}

	public Date getCerNotAfter() {
		return cerNotAfter;
	}

	/**
	 * The resolvers produce java.sql.Date, a subclass of java.util.Date, so their values can be
	 * set here directly.
	 */
	public void setCerNotAfter(Date cerNotAfter) {
		this.cerNotAfter = cerNotAfter;
	}

	public String getCertDN() {
		return certDN;
	}

	public void setCertDN(String certDN) {
		this.certDN = certDN;
	}

	/**
     * 终止日期
     */
    private Date cerNotAfter;
    /**
     * 保存证书主题名称
     */
    private String certDN;

    /**
     * @return the certNo
     */
    public String getCertNo() {
        return certNo;
    }

    /**
     * @param certNo
     *            the certNo to set
     */
    public void setCertNo(String certNo) {
        this.certNo = certNo;
    }

    /**
     * @return the publicKey
     */
    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * @param publicKey
     *            the publicKey to set
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * @return the certText
     */
    public byte[] getCertText() {
        return certText;
    }

    /**
     * @param certText
     *            the certText to set
     */
    public void setCertText(byte[] certText) {
        this.certText = certText;
    }

    /**
     * @return the keyRule
     */
    public String getKeyRule() {
        return keyRule;
    }

    /**
     * @param keyRule
     *            the keyRule to set
     */
    public void setKeyRule(String keyRule) {
        this.keyRule = keyRule;
    }

}
