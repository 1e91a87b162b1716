/*
 * Stand-in for the certificate authority SDK (which cannot be had): the PKCS#12 reading shared by
 * SenderBcImpl and RecipientBcImpl.
 */
package com.obrenor.cryptorole.bc;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.obrenor.cryptorole.CryptoException;

class Pfx {
	final PrivateKey key;
	final X509Certificate cert;

	static {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	Pfx(InputStream in, char[] password) throws CryptoException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			in.close();
			String alias = null;
			for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
				String a = (String) e.nextElement();
				if (ks.isKeyEntry(a))
					alias = a;
			}
			if (alias == null)
				throw new CryptoException("no key in the PKCS#12 file");
			key = (PrivateKey) ks.getKey(alias, password);
			cert = (X509Certificate) ks.getCertificate(alias);
		} catch (CryptoException e) {
			throw e;
		} catch (Exception e) {
			throw new CryptoException("cannot open the PKCS#12 file: " + e.getMessage(), e);
		}
	}

	static Pfx of(byte[] pfx, char[] password) throws CryptoException {
		return new Pfx(new ByteArrayInputStream(pfx), password);
	}

	static Pfx of(String pfxFileName, char[] password) throws CryptoException {
		try {
			return new Pfx(new FileInputStream(pfxFileName), password);
		} catch (java.io.FileNotFoundException e) {
			throw new CryptoException("no such PKCS#12 file: " + pfxFileName, e);
		}
	}
}
