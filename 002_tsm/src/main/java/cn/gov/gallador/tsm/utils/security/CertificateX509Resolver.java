/*
 * Parses one X.509 certificate from a stream with the provider SecurityProvider names and caches
 * its encoded form, Base64 text, issuer and subject names, serial, expiry and public key data,
 * plus the certificate object itself. Parse errors are wrapped in TSMBaseException without
 * logging. Nothing in this class assigns alias, so getAlias returns null. The two setters replace
 * subjectDN or the certificate alone and leave the other cached values as they were.
 */
package cn.gov.gallador.tsm.utils.security;

import cn.gov.gallador.tsm.exception.TSMBaseException;

import com.cfcc.jaf.common.util.Base64Util;
import com.cfcc.yak.util.common.ByteUtil;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.sql.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * 公钥证书解析
 * 
 */
public class CertificateX509Resolver {
    protected static transient Log logger = LogFactory.getLog(CertificateX509Resolver.class);
    public static final String CERT_TYPE = "X.509";
	private String alias;
	private String cerX509Base64Str;
	private byte[] cerX509;
	private String cerDN;
	private String cerSN;
	private Date cerNotAfter;
	private String cerAlgorithm;
	private byte[] cerPublicKey;
	private String subjectDN;
	private Certificate X509Cert;

	/**
	 * 构造函数
	 * 
	 * @param cerfile
	 * @throws TSMBaseException
	 */
	public CertificateX509Resolver(InputStream cerfile) throws TSMBaseException {
		try {
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance(CERT_TYPE, SecurityProvider.getProvierName());
			// Reads only the first certificate found in the stream; the cast to the Bouncy Castle
			// type fails for any other returned class.
			X509CertificateObject cert = (X509CertificateObject) certificateFactory.generateCertificate(cerfile);
			
			logger.info("证书装载成功");
			this.X509Cert = cert;
			this.cerX509 = cert.getEncoded();
			this.cerX509Base64Str = Base64Util.encodeBytes(cerX509);
			// cerDN holds the issuer's name here, while subjectDN holds the subject's.
			this.cerDN = cert.getIssuerDN().getName();
			// Hex of the two's-complement serial bytes, which may start with a 0x00 sign byte.
			this.cerSN = ByteUtil.byteArrayToHexString(cert.getSerialNumber()
					.toByteArray());
			// Stored as java.sql.Date built from the expiry instant in milliseconds.
			this.cerNotAfter = new Date(cert.getNotAfter().getTime());
			this.cerAlgorithm = cert.getPublicKey().getAlgorithm();
			this.cerPublicKey = cert.getPublicKey().getEncoded();
			this.subjectDN=cert.getSubjectDN().getName();
			
			// Logs the issuer name held in cerDN.
			logger.info("证书构造成功："+cerDN);
		} catch (Exception e) {
			throw new TSMBaseException("构造X509v3  证书解析对象出错", e);
		}
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @return the cerX509Base64Str
	 */
	public String getCerX509Base64Str() {
		return cerX509Base64Str;
	}

	/**
	 * @return the cerX509
	 */
	public byte[] getCerX509() {
		return cerX509;
	}

	/**
	 * @return the cerDN
	 */
	public String getCerDN() {
		return cerDN;
	}

	/**
	 * @return the cerSN
	 */
	public String getCerSN() {
		return cerSN;
	}

	/**
	 * @return the cerNotAfter
	 */
	public Date getCerNotAfter() {
		return cerNotAfter;
	}

	/**
	 * @return the cerAlgorithm
	 */
	public String getCerAlgorithm() {
		return cerAlgorithm;
	}

	/**
	 * @return the cerPublicKey
	 */
	public byte[] getCerPublicKey() {
		return cerPublicKey;
	}

	/**
	 * @return the subjectDN
	 */
	public String getSubjectDN() {
		return subjectDN;
	}

	/**
	 * @param subjectDN
	 *            the subjectDN to set
	 */
	public void setSubjectDN(String subjectDN) {
		this.subjectDN = subjectDN;
	}

	/**
	 * @return the x509Cert
	 */
	public Certificate getX509Cert() {
		return X509Cert;
	}

	/**
	 * @param x509Cert the x509Cert to set
	 */
	public void setX509Cert(Certificate x509Cert) {
		X509Cert = x509Cert;
	}

}
