/*
 * Stand-in for the certificate authority SDK (which cannot be had): its PKCS#12 file helper. The file is kept
 * encrypted under a key string (AES-128-CBC, the key being the first 16 bytes of the string's
 * SHA-256, a random IV before the cipher text).
 */
package com.obrenor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class MobilePfx {

	/** The certificate of the encrypted PKCS#12 file, or null if it cannot be opened. */
	public Certificate getCertBuf(String pfxPath, String password, String key) {
		try {
			KeyStore ks = load(decryptCertFile(pfxPath, key), password);
			return ks.getCertificate(alias(ks));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The PKCS#12 file under the new password, Base64; null if the old password does not open it. */
	public String changePWD(String pfxPath, String oldPassword, String newPassword, String key) {
		try {
			KeyStore ks = load(decryptCertFile(pfxPath, key), oldPassword);
			String alias = alias(ks);
			KeyStore out = KeyStore.getInstance("PKCS12");
			out.load(null, newPassword.toCharArray());
			out.setKeyEntry(alias, ks.getKey(alias, oldPassword.toCharArray()), newPassword.toCharArray(), ks.getCertificateChain(alias));
			return store(out, newPassword);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] cryptCertFile(byte[] pfx, String key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] c = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(pfx);
		byte[] out = Arrays.copyOf(iv, 16 + c.length);
		System.arraycopy(c, 0, out, 16, c.length);
		return out;
	}

	public byte[] decryptCertFile(String pfxPath, String key) throws Exception {
		byte[] in = Files.readAllBytes(new File(pfxPath).toPath());
		return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16)).doFinal(in, 16, in.length - 16);
	}

	/** A Base64 PKCS#10 request for the user, signed with the key of the key store (renewal keeps the key). */
	public String generateRenewCSR(KeyStore ks, String password, String sigAlg, int bits, String userName) throws Exception {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		String alias = alias(ks);
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(sigAlg, new X500Principal("CN=" + userName),
				ks.getCertificate(alias).getPublicKey(), null, (PrivateKey) ks.getKey(alias, password.toCharArray()), "BC");
		return new String(Base64.encode(csr.getEncoded()));
	}

	/** The PKCS#12 file (Base64) with its certificate replaced by the new one (Base64), Base64. */
	public String GetCertIntoP12File(String pfxBuf, String certBuf, String password) throws Exception {
		KeyStore ks = load(Base64.decode(pfxBuf), password);
		String alias = alias(ks);
		Certificate[] chain = ks.getCertificateChain(alias);
		chain[0] = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(certBuf)));
		ks.setKeyEntry(alias, ks.getKey(alias, password.toCharArray()), password.toCharArray(), chain);
		return store(ks, password);
	}

	private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
		byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		return c;
	}

	private static KeyStore load(byte[] pfx, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(pfx), password.toCharArray());
		return ks;
	}

	private static String alias(KeyStore ks) throws Exception {
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String a = (String) e.nextElement();
			if (ks.isKeyEntry(a))
				return a;
		}
		throw new IllegalArgumentException("no key in the PKCS#12 file");
	}

	private static String store(KeyStore ks, String password) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, password.toCharArray());
		return new String(Base64.encode(out.toByteArray()));
	}
}
