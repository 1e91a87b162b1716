/*
 * Wraps one password-protected PKCS#12 certificate kept in a file that MobilePfx encrypts with a
 * separate key. The three-argument constructor decrypts the file and caches its certificate in
 * cert. The subject, issuer, serial and validity getters re-parse that certificate on each call
 * and return null (or 0) on any exception, including the NullPointerException raised when the
 * no-argument constructor left cert null. signMessage and getCertBufP12 read and decrypt the file
 * from savePfxPath again instead of using cert, and resetPassword rewrites that file.
 */
package com.obrenor.android;

import com.obrenor.cert.X509Certificate;
import com.obrenor.cryptorole.Sender;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.util.MobilePfx;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;

/**
 * @description 证书客户端应用接口实现类
 */
public class CertClientImpl implements CertClient {

	private String savePfxPath = "";
	private String key = "";
	private Certificate cert = null;

	private void getPfxCertBuf(String keyPassword) {
		MobilePfx mpfx = new MobilePfx();
		// Only the certificate is cached; the key password is not stored, so signing must be given
		// it again.
		cert = mpfx.getCertBuf(savePfxPath, keyPassword, key);
	}

	public CertClientImpl(String filePath, String keyPassword, String key) {
		this.savePfxPath = filePath;
		this.key = key;
		getPfxCertBuf(keyPassword);
	}

	public CertClientImpl() {
	}

	public String getCertSerialNumber() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getICASerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int certExpireRemind() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			Date now = new Date();
			long time = x509cert.getNotAfter().getTime() - now.getTime();
			// Integer division truncates toward zero: 36 hours left gives 129,600,000 / 86,400,000
			// = 1, and 36 hours past expiry gives -1; an error also returns 0, the same as less
			// than a day left.
			return (int) (time / (1000 * 60 * 60 * 24));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}

	public int resetPassword(String oldPassword, String newPassword) {
		MobilePfx mpfx = new MobilePfx();
		String ret = mpfx.changePWD(savePfxPath, oldPassword, newPassword, key);
		// A null or empty result is treated as failure (0) and the file is left untouched.
		if (ret == null || ret.equalsIgnoreCase("")) {
			return 0;
		}
		else {
			// The returned Base64 pfx is decoded and encrypted with the same key the file was
			// loaded with before overwriting it; with an empty path nothing is written, yet 1 is
			// still returned.
			if (!savePfxPath.equalsIgnoreCase("")) {
				File file = new File(savePfxPath);
				try {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(mpfx.cryptCertFile(Base64.decode(ret), key));
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}
			return 1;
		}
	}

	public String getCertSubject() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getSubjectDNString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getCertIssue() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getIssuerDNString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Date getCertBeginTime() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getNotBefore();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public Date getCertEndTime() {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(cert
					.getEncoded());
			return x509cert.getNotAfter();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String signMessage(String oraMessage, String keyPassword) {
		// An empty message or password returns null; the check runs before the try, so null
		// arguments throw instead.
		if (oraMessage.equals("") || keyPassword.equalsIgnoreCase("")) {
			return null;
		}

		Sender sendbc = new SenderBcImpl();

		try {
			MobilePfx mpfx = new MobilePfx();
			// 获取p12证书文件
			byte[] certBuff = mpfx.decryptCertFile(savePfxPath, key);
			sendbc.initCertWithKey(certBuff, keyPassword.toCharArray());
			// The message is signed as bytes in the platform default charset, unlike the server's
			// signMessage, which uses UTF-8.
			return new String(
					Base64.encode(sendbc.signMessage(oraMessage.getBytes())));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getCertBufP12() {
		String certString = null;
		try {
			MobilePfx mpfx = new MobilePfx();
			byte[] certBuff = mpfx.decryptCertFile(savePfxPath, key);
			certString = new String(Base64.encode(certBuff));
			return certString;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getUserCertSerialNumber(Certificate userCert) {
		try {
			X509Certificate x509cert = X509Certificate.getInstance(userCert
					.getEncoded());
			return x509cert.getICASerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
