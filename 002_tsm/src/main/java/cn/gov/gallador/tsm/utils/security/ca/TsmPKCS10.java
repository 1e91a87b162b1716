package cn.gov.gallador.tsm.utils.security.ca;

import java.io.IOException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Name;

import sun.security.x509.X500Name;

/**
 * A PKCS#10 request made in two steps: the part to be signed (CertificationRequestInfo), then the
 * whole request with a signature made outside.
 */
public class TsmPKCS10 {
	private static final Map<String, AlgorithmIdentifier> SIGNATURE_ALGORITHMS = new HashMap<String, AlgorithmIdentifier>();
	static {
		SIGNATURE_ALGORITHMS.put("SHA1WITHRSA", new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.113549.1.1.5"), new DERNull()));
		// ecdsa-with-SHA1, with no parameters
		SIGNATURE_ALGORITHMS.put("SHA1WITHECC", new AlgorithmIdentifier(new DERObjectIdentifier("1.2.840.10045.4.1")));
	}

	private final PublicKey publicKey;

	public TsmPKCS10(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/** The DER CertificationRequestInfo for the subject: the bytes to sign. */
	public byte[] encodeWithoutSign(X500Name subject) throws IOException {
		X509Name name = new X509Name((ASN1Sequence) ASN1Object.fromByteArray(subject.getEncoded()));
		SubjectPublicKeyInfo key = new SubjectPublicKeyInfo((ASN1Sequence) ASN1Object.fromByteArray(publicKey.getEncoded()));
		return new CertificationRequestInfo(name, key, new DERSet()).getDEREncoded();
	}

	/** The DER request of the signed part, its signature and the signature algorithm (SHA1WithRSA or SHA1WithECC). */
	public static byte[] encodeWithSign(byte[] requestInfo, byte[] signature, String algorithm) throws IOException {
		AlgorithmIdentifier alg = SIGNATURE_ALGORITHMS.get(algorithm.toUpperCase());
		if (alg == null)
			throw new IOException("unsupported signature algorithm " + algorithm + ": a request takes SHA1WithRSA or SHA1WithECC");
		CertificationRequestInfo info = new CertificationRequestInfo((ASN1Sequence) ASN1Object.fromByteArray(requestInfo));
		return new CertificationRequest(info, alg, new DERBitString(signature)).getDEREncoded();
	}
}
