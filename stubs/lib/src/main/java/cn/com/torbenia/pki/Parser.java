/*
 * Stand-in for Parser of the HSM maker's PKI library, which cannot be had: DER bytes to and from
 * bcprov's ASN.1 objects.
 */
package cn.com.torbenia.pki;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObject;

public class Parser {

	public static DERObject writeBytes2DERObj(byte[] der) throws PKIException {
		try {
			return ASN1Object.fromByteArray(der);
		} catch (Exception e) {
			throw new PKIException("DER decoding failed", e);
		}
	}

	public static byte[] writeDERObj2Bytes(DERObject obj) throws PKIException {
		try {
			return obj.getDEREncoded();
		} catch (Exception e) {
			throw new PKIException("DER encoding failed", e);
		}
	}
}
