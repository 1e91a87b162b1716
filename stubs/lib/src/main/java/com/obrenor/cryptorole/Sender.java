/*
 * Stand-in for the certificate authority SDK (which cannot be had): the signing and encrypting side.
 */
package com.obrenor.cryptorole;

import java.security.cert.X509Certificate;

public interface Sender {
	/** Takes the certificate and key of a PKCS#12 file's bytes. */
	void initCertWithKey(byte[] pfx, char[] password) throws NotSupportException, CryptoException;

	/** Takes the certificate and key of a PKCS#12 file. */
	void initCertWithKey(String pfxFileName, char[] password) throws NotSupportException, CryptoException;

	/** A detached PKCS#7 signature of the message, DER. */
	byte[] signMessage(byte[] message) throws CryptoException;

	/** The DER certificate of a PKCS#12 file. */
	byte[] getUserCert(String pfxFileName, char[] password) throws NotSupportException, CryptoException;

	void addRecipientCert(X509Certificate cert);

	/** PKCS#7 enveloped data for the recipients added, DER. */
	byte[] encryptMessage(byte[] message) throws NotSupportException, CryptoException;
}
