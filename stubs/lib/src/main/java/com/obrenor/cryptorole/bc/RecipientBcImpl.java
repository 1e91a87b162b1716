/*
 * Stand-in for the certificate authority SDK (which cannot be had): its Recipient, worked by bcmail's CMS.
 */
package com.obrenor.cryptorole.bc;

import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.SignatureVerifyException;

public class RecipientBcImpl implements Recipient {
	private Pfx pfx;

	public void initCertWithKey(byte[] pfxBytes, char[] password) throws CryptoException {
		pfx = Pfx.of(pfxBytes, password);
	}

	public void initCertWithKey(String pfxFileName, char[] password) throws CryptoException {
		pfx = Pfx.of(pfxFileName, password);
	}

	public Object verifySignature(byte[] message, byte[] base64Signature) throws SignatureVerifyException, CryptoException {
		CMSSignedData signed;
		CertStore certs;
		try {
			signed = new CMSSignedData(new CMSProcessableByteArray(message), Base64.decode(base64Signature));
			certs = signed.getCertificatesAndCRLs("Collection", "BC");
		} catch (Exception e) {
			throw new CryptoException("not a PKCS#7 signature: " + e.getMessage(), e);
		}
		Iterator it = signed.getSignerInfos().getSigners().iterator();
		if (!it.hasNext())
			throw new SignatureVerifyException("no signer");
		SignerInformation signer = (SignerInformation) it.next();
		if (pfx != null && !signer.getSID().match(pfx.cert))
			throw new SignatureVerifyException("not signed by the taken certificate");
		try {
			Collection c = pfx != null ? Collections.singletonList(pfx.cert) : certs.getCertificates(signer.getSID());
			if (c.isEmpty())
				throw new SignatureVerifyException("the signer's certificate is missing");
			X509Certificate cert = (X509Certificate) c.iterator().next();
			if (!signer.verify(cert, "BC"))
				throw new SignatureVerifyException("the signature does not verify");
			return com.obrenor.cert.X509Certificate.getInstance(cert.getEncoded());
		} catch (SignatureVerifyException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureVerifyException("the signature does not verify: " + e.getMessage(), e);
		}
	}

	public byte[] decryptMessage(byte[] enveloped) throws NotSupportException, CryptoException {
		if (pfx == null)
			throw new NotSupportException("no certificate and key taken");
		try {
			Iterator it = new CMSEnvelopedData(enveloped).getRecipientInfos().getRecipients().iterator();
			while (it.hasNext()) {
				RecipientInformation r = (RecipientInformation) it.next();
				if (r.getRID().match(pfx.cert))
					return r.getContent(pfx.key, "BC");
			}
		} catch (Exception e) {
			throw new CryptoException("cannot open the enveloped data: " + e.getMessage(), e);
		}
		throw new CryptoException("the data is not for this certificate");
	}
}
