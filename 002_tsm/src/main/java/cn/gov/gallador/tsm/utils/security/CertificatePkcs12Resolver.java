/*
 * Loads a password-protected PKCS12 store from a stream with the provider SecurityProvider names,
 * takes its first alias and extracts that entry's certificate and private key. The constructor
 * fills every field once; there are no setters, so the getters return those cached values. Any
 * failure is logged and rethrown as TSMBaseException.
 */
package cn.gov.gallador.tsm.utils.security;

import cn.gov.gallador.tsm.exception.TSMBaseException;

import com.cfcc.jaf.common.util.Base64Util;
import com.cfcc.yak.util.common.ByteUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.sql.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * 私钥证书解析
 * 
 */
public class CertificatePkcs12Resolver {
    protected static transient Log logger = LogFactory.getLog(CertificatePkcs12Resolver.class);
	private String alias;
	private String cerX509Base64Str;
	private byte[] cerX509;
	private String cerDN;
	private String cerSN;
	private Date cerNotAfter;
	private String cerAlgorithm;
	private byte[] cerPublicKey;
	private byte[] cerPrivateKey;

	/**
	 * 构造函数
	 * 
	 * @param pfxin
	 * @param password
	 * @throws TSMBaseException
	 */
	public CertificatePkcs12Resolver(InputStream pfxin, String password)
			throws TSMBaseException {

		try {
			KeyStore userStore = KeyStore.getInstance("PKCS12", SecurityProvider.getProvierName());

			// 载入PFX数据
			userStore.load(pfxin, password.toCharArray());

			userStore.aliases();
			// 取第一个别名
			alias = userStore.aliases().nextElement();
			logger.info("证书装载成功,别名为："+alias);
			// The cast needs the provider to return the Bouncy Castle X509CertificateObject type;
			// any other type fails here as a ClassCastException.
			X509CertificateObject cert = (X509CertificateObject) userStore.getCertificate(alias);
			cerX509 = cert.getEncoded();
			cerX509Base64Str = Base64Util.encodeBytes(cerX509);
			cerDN = cert.getSubjectDN().getName();
			// toByteArray gives the two's-complement form, so a serial of 128 becomes bytes 0x00
			// 0x80 and both go into the hex string.
			cerSN = ByteUtil.byteArrayToHexString(cert.getSerialNumber()
					.toByteArray());
			cerNotAfter = new Date(cert.getNotAfter().getTime());
			cerAlgorithm = cert.getPublicKey().getAlgorithm();
			cerPublicKey = cert.getPublicKey().getEncoded();

			// The key is read with the same password that opened the store.
			cerPrivateKey = userStore.getKey(alias,
					password.toCharArray()).getEncoded();
			logger.info("证书构造成功："+cerDN);
		} catch (Exception e) {
		   logger.error(e.getMessage(),e);
			throw new TSMBaseException("构造PCKS12 证书解析对象出错", e);
		}
	}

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
	 * @return the cerPrivateKey
	 */
	public byte[] getCerPrivateKey() {
		return cerPrivateKey;
	}

}
