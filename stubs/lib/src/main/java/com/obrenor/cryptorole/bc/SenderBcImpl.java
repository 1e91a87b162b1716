/*
 * Stand-in for the certificate authority SDK (which cannot be had): its Sender, worked by bcmail's CMS.
 */
package com.obrenor.cryptorole.bc;

import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Sender;

public class SenderBcImpl implements Sender {
	private Pfx pfx;
	private final List recipients = new ArrayList();

	public void initCertWithKey(byte[] pfxBytes, char[] password) throws CryptoException {
		pfx = Pfx.of(pfxBytes, password);
	}

	public void initCertWithKey(String pfxFileName, char[] password) throws CryptoException {
		pfx = Pfx.of(pfxFileName, password);
	}

	public byte[] signMessage(byte[] message) throws CryptoException {
		if (pfx == null)
			throw new CryptoException("no certificate and key taken");
		try {
			CMSSignedDataGenerator g = new CMSSignedDataGenerator();
			g.addSigner(pfx.key, pfx.cert, CMSSignedDataGenerator.DIGEST_SHA1);
			g.addCertificatesAndCRLs(CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(Collections.singletonList(pfx.cert)), "BC"));
			return g.generate(new CMSProcessableByteArray(message), false, "BC").getEncoded();
		} catch (Exception e) {
			throw new CryptoException("signing failed: " + e.getMessage(), e);
		}
	}

	public byte[] getUserCert(String pfxFileName, char[] password) throws CryptoException {
		try {
			return Pfx.of(pfxFileName, password).cert.getEncoded();
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new CryptoException(e.getMessage(), e);
		}
	}

	public void addRecipientCert(X509Certificate cert) {
		recipients.add(cert);
	}

	public byte[] encryptMessage(byte[] message) throws NotSupportException, CryptoException {
		if (recipients.isEmpty())
			throw new NotSupportException("no recipient certificate added");
		try {
			CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
			for (int i = 0; i < recipients.size(); i++)
				g.addKeyTransRecipient((X509Certificate) recipients.get(i));
			return g.generate(new CMSProcessableByteArray(message), CMSEnvelopedDataGenerator.DES_EDE3_CBC, "BC").getEncoded();
		} catch (Exception e) {
			throw new CryptoException("enveloping failed: " + e.getMessage(), e);
		}
	}
}
