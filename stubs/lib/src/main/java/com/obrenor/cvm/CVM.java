/*
 * Stand-in for the certificate authority SDK (which cannot be had): its certificate validation module.
 * It checks a certificate against the CA of the RA replacement (RaCertManager): its issuer, the
 * CA's signature on it and its dates. That RA revokes nothing, as no caller asks it to, so no
 * certificate is answered as revoked.
 */
package com.obrenor.cvm;

import java.io.File;
import java.util.Date;

import com.obrenor.cert.X509Certificate;
import com.obrenor.raapi.RaCertManager;

public class CVM {
	/**
	 * 0 valid, 1 expired, 3 not issued by the CA, 4 not signed by the CA, -1 the settings file named
	 * cannot be read.
	 */
	public static int verifyCertificate(X509Certificate cert, String cvmXml) {
		if (cvmXml != null && !new File(cvmXml).canRead())
			return -1;
		java.security.cert.X509Certificate ca = RaCertManager.getCACertificate();
		if (!cert.getIssuerX500Principal().equals(ca.getSubjectX500Principal()))
			return 3;
		try {
			cert.verify(ca.getPublicKey());
		} catch (Exception e) {
			return 4;
		}
		return new Date().after(cert.getNotAfter()) ? 1 : 0;
	}
}
