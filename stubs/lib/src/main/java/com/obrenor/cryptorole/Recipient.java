/*
 * Stand-in for the certificate authority SDK (which cannot be had): the verifying and decrypting side.
 */
package com.obrenor.cryptorole;

public interface Recipient {
	void initCertWithKey(byte[] pfx, char[] password) throws NotSupportException, CryptoException;

	void initCertWithKey(String pfxFileName, char[] password) throws NotSupportException, CryptoException;

	/**
	 * Verifies a Base64 detached PKCS#7 signature of the message and returns the signer's
	 * certificate (a com.obrenor.cert.X509Certificate); once initCertWithKey has taken a certificate,
	 * only a signature made by that certificate verifies.
	 */
	Object verifySignature(byte[] message, byte[] base64Signature) throws SignatureVerifyException, CryptoException;

	/** Opens PKCS#7 enveloped data with the key taken by initCertWithKey. */
	byte[] decryptMessage(byte[] enveloped) throws NotSupportException, CryptoException;
}
