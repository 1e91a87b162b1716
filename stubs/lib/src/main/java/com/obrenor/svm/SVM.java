/*
 * Stand-in for the certificate authority SDK (which cannot be had): its signature verification module.
 */
package com.obrenor.svm;

import java.io.UnsupportedEncodingException;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.cryptorole.bc.RecipientBcImpl;

public class SVM {
	/** Verifies a Base64 detached PKCS#7 signature of the UTF-8 message; returns the signer's certificate. */
	public static Object verifySignature(String message, String base64Signature)
			throws SignatureVerifyException, CryptoException, UnsupportedEncodingException {
		return new RecipientBcImpl().verifySignature(message.getBytes("UTF-8"), base64Signature.getBytes("US-ASCII"));
	}
}
