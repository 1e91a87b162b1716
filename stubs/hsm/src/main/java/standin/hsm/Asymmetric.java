/*
 * Part of the SJJ1310 HSM stand-in (see HsmStandIn): the RSA, SM2 and PIN commands.
 *
 * RSA keys go out as PKCS#1 DER (the public key, and the private key where one is handed out);
 * SM2 public keys as the 91-byte X.509 DER with the curve OID 1.2.156.10197.1.301, SM2 private keys
 * as the 32-byte scalar; SM2 ciphertext as C1 (x and y, no 04) || C3 || C2. A public key's MAC is
 * the first 4 bytes of an HMAC-SHA256, under a key the stand-in makes at start, of the key's DER
 * and the auth data. A PIN block sent under a public key holds the PIN (ASCII digits for N6; for
 * N8 a length byte and BCD digits), then, for pad modes 0 and 2, an ID; it goes out under the ZPK
 * as an ISO 9564 format-0 block (PIN field XOR PAN field, widened to 16 bytes for SM4/AES keys).
 */
package standin.hsm;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import standin.hsm.HsmStandIn.HsmError;
import standin.hsm.HsmStandIn.Key;
import standin.hsm.HsmStandIn.Reader;

class Asymmetric {
	static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());

	final HsmStandIn hsm;
	final Map<Integer, AsymmetricCipherKeyPair> rsa = new HashMap<Integer, AsymmetricCipherKeyPair>();
	final Map<Integer, AsymmetricCipherKeyPair> sm2 = new HashMap<Integer, AsymmetricCipherKeyPair>();
	final byte[] macKey = new byte[32];

	Asymmetric(HsmStandIn hsm) {
		this.hsm = hsm;
		HsmStandIn.RANDOM.nextBytes(macKey);
	}

	byte[] dispatch(String code, Reader r) {
		switch (code) {
		case "EI":
			return generateRsa(r);
		case "ER":
			r.expect("K");
			return rsaPublicDer(rsaPair(r.dec(4)));
		case "EO":
			r.expect("01");
			return publicKeyMac(r);
		case "TQ":
			r.expect("07");
			return publicKeyMac(r);
		case "TR":
			return exportRsaPair(r);
		case "3A":
		case "3B":
			return rsaCrypt(r, code.equals("3A"));
		case "EW":
			return rsaSign(r);
		case "EY":
			return rsaVerify(r);
		case "E7":
			return generateSm2(r);
		case "E2":
			r.expect("K");
			return sm2PublicDer(sm2Pair(r.dec(4)));
		case "TT":
			return exportSm2Pair(r);
		case "E3":
			return sm2Encrypt(r);
		case "E4":
			return sm2Decrypt(r);
		case "ED":
			return sm2SignDigest(r);
		case "E5":
			return sm2Sign(r);
		case "E6":
			return sm2Verify(r);
		case "TV":
			return exportUnderRsa(r);
		case "TW":
			return importUnderRsa(r);
		case "TX":
			return exportUnderSm2(r);
		case "TY":
			return importUnderSm2(r);
		case "N6":
		case "N8":
			return translatePin(r, code.equals("N6"));
		default:
			throw new HsmError("15");
		}
	}

	// ---------------------------------------------------------------- keys

	AsymmetricCipherKeyPair newRsa(int bits, int e) {
		RSAKeyPairGenerator g = new RSAKeyPairGenerator();
		g.init(new RSAKeyGenerationParameters(BigInteger.valueOf(e), HsmStandIn.RANDOM, bits, 80));
		return g.generateKeyPair();
	}

	AsymmetricCipherKeyPair newSm2() {
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		g.init(new ECKeyGenerationParameters(SM2_DOMAIN, HsmStandIn.RANDOM));
		return g.generateKeyPair();
	}

	AsymmetricCipherKeyPair rsaPair(int id) {
		return held(rsa, id);
	}

	AsymmetricCipherKeyPair sm2Pair(int id) {
		return held(sm2, id);
	}

	static AsymmetricCipherKeyPair held(Map<Integer, AsymmetricCipherKeyPair> pairs, int id) {
		AsymmetricCipherKeyPair kp = pairs.get(id);
		if (kp == null)
			throw new HsmError("45");
		return kp;
	}

	/** Keeps the pair under "K index tagLen tag" if that follows. */
	static void keepIfIndexed(Reader r, Map<Integer, AsymmetricCipherKeyPair> pairs, AsymmetricCipherKeyPair kp) {
		if (r.more()) {
			r.expect("K");
			int id = r.dec(4);
			r.str(r.dec(2));
			pairs.put(id, kp);
		}
	}

	static byte[] rsaPublicDer(AsymmetricCipherKeyPair kp) {
		RSAKeyParameters k = (RSAKeyParameters) kp.getPublic();
		return der(new RSAPublicKey(k.getModulus(), k.getExponent()));
	}

	static byte[] rsaPrivateDer(AsymmetricCipherKeyPair kp) {
		RSAPrivateCrtKeyParameters k = (RSAPrivateCrtKeyParameters) kp.getPrivate();
		return der(new RSAPrivateKey(k.getModulus(), k.getPublicExponent(), k.getExponent(), k.getP(), k.getQ(), k.getDP(),
				k.getDQ(), k.getQInv()));
	}

	static RSAKeyParameters rsaPublic(byte[] der) {
		RSAPublicKey k = RSAPublicKey.getInstance(der);
		return new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent());
	}

	static RSAPrivateCrtKeyParameters rsaPrivate(byte[] der) {
		RSAPrivateKey k = RSAPrivateKey.getInstance(der);
		return new RSAPrivateCrtKeyParameters(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(),
				k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient());
	}

	static byte[] sm2PublicDer(AsymmetricCipherKeyPair kp) {
		return sm2PublicDer(((ECPublicKeyParameters) kp.getPublic()).getQ());
	}

	static byte[] sm2PublicDer(ECPoint q) {
		AlgorithmIdentifier alg = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
		return der(new SubjectPublicKeyInfo(alg, q.getEncoded(false)));
	}

	static ECPoint sm2Public(byte[] der) {
		return SM2.getCurve().decodePoint(SubjectPublicKeyInfo.getInstance(der).getPublicKeyData().getBytes());
	}

	static BigInteger sm2Private(AsymmetricCipherKeyPair kp) {
		return ((ECPrivateKeyParameters) kp.getPrivate()).getD();
	}

	static byte[] der(org.bouncycastle.asn1.ASN1Object o) {
		try {
			return o.getEncoded("DER");
		} catch (java.io.IOException e) {
			throw new HsmError("15");
		}
	}

	/** One whole DER element (tag, length, contents). */
	static byte[] derElement(Reader r) {
		int start = r.pos;
		r.chr();
		int len = r.chr() & 0xff;
		if (len > 0x80) {
			int n = len & 0x7f;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (r.chr() & 0xff);
		}
		r.bytes(len);
		return Arrays.copyOfRange(r.b, start, r.pos);
	}

	/** The key's MAC: HMAC-SHA256 of key and auth data under the stand-in's own key, 4 bytes. */
	byte[] mac(byte[] publicDer, byte[] auth) {
		HMac h = new HMac(new SHA256Digest());
		h.init(new KeyParameter(macKey));
		h.update(publicDer, 0, publicDer.length);
		h.update(auth, 0, auth.length);
		byte[] out = new byte[32];
		h.doFinal(out, 0);
		return Arrays.copyOf(out, 4);
	}

	/** DER public key, auth data, ";" and its 4-byte MAC, which must be the stand-in's. */
	byte[] checkedPublicDer(Reader r) {
		byte[] pub = derElement(r);
		if (r.remaining() < 5 || r.b[r.b.length - 5] != ';')
			throw new HsmError("15");
		byte[] auth = r.bytes(r.remaining() - 5);
		r.expect(";");
		if (!Arrays.equals(mac(pub, auth), r.bytes(4)))
			throw new HsmError("01");
		return pub;
	}

	// ---------------------------------------------------------------- RSA

	/** EI "2" bits "01" eLen e [K index tagLen tag] -> public DER, private length, private DER */
	byte[] generateRsa(Reader r) {
		r.expect("2");
		int bits = r.dec(4);
		r.expect("01");
		int e = new BigInteger(1, r.bytes(r.dec(4))).intValue();
		AsymmetricCipherKeyPair kp = newRsa(bits, e);
		keepIfIndexed(r, rsa, kp);
		r.end();
		byte[] pri = rsaPrivateDer(kp);
		return HsmStandIn.concat(rsaPublicDer(kp), HsmStandIn.ascii(String.format("%04d", pri.length)), pri);
	}

	/** EO01 / TQ07 public DER auth -> MAC (4 bytes) */
	byte[] publicKeyMac(Reader r) {
		byte[] pub = derElement(r);
		return mac(pub, r.bytes(r.remaining()));
	}

	/** id (2 digits) or 99 and an inline private key (length and PKCS#1 DER) */
	RSAPrivateCrtKeyParameters rsaPrivateKey(Reader r) {
		int id = r.dec(2);
		if (id == 99)
			return rsaPrivate(r.bytes(r.dec(4)));
		return (RSAPrivateCrtKeyParameters) rsaPair(id).getPrivate();
	}

	/** TR encMode kekType kek n disper id [99 len private] -> public DER, length, private under the KEK */
	byte[] exportRsaPair(Reader r) {
		int encMode = r.dec(2);
		r.str(3);
		Key kek = hsm.dispersed(hsm.key(r), r, 32, r.dec(2));
		RSAPrivateCrtKeyParameters k = rsaPrivateKey(r);
		r.end();
		AsymmetricCipherKeyPair kp = new AsymmetricCipherKeyPair(new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent()), k);
		byte[] cipher = kek.crypt(true, HsmStandIn.pad(rsaPrivateDer(kp), kek.blockSize(), 1), encMode == 1 ? new byte[kek.blockSize()] : null);
		return HsmStandIn.concat(rsaPublicDer(kp), HsmStandIn.ascii(String.format("%04d", cipher.length)), cipher);
	}

	/** pad 1: PKCS#1 v1.5; 0: none (the data is taken as a number below the modulus). */
	static AsymmetricBlockCipher rsaEngine(int padMode, boolean encrypt, RSAKeyParameters key) {
		AsymmetricBlockCipher e = padMode == 1 ? new PKCS1Encoding(new RSAEngine()) : new RSAEngine();
		if (padMode != 0 && padMode != 1)
			throw new HsmError("39");
		e.init(encrypt, key);
		return e;
	}

	static byte[] process(AsymmetricBlockCipher e, byte[] data) {
		try {
			return e.processBlock(data, 0, data.length);
		} catch (Exception ex) {
			throw new HsmError("01");
		}
	}

	/** 3A01/3B01 pad len data ";" id [99 len key] -> len result */
	byte[] rsaCrypt(Reader r, boolean encrypt) {
		r.expect("01");
		int padMode = r.dec(2);
		byte[] data = r.bytes(r.dec(4));
		r.expect(";");
		RSAKeyParameters key;
		if (encrypt) {
			int id = r.dec(2);
			key = id == 99 ? rsaPublic(r.bytes(r.dec(4))) : (RSAKeyParameters) rsaPair(id).getPublic();
		} else
			key = rsaPrivateKey(r);
		r.end();
		byte[] out = process(rsaEngine(padMode, encrypt, key), data);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04d", out.length)), out);
	}

	/** The block signed for a hash mode: 00 SHA-1, 01 SHA-256, 03 MD5 in a DigestInfo; 02 and 04 the data itself. */
	static byte[] toSign(String hashMode, byte[] data) {
		Digest d;
		ASN1ObjectIdentifier oid;
		switch (hashMode) {
		case "00":
			d = new SHA1Digest();
			oid = new ASN1ObjectIdentifier("1.3.14.3.2.26");
			break;
		case "01":
			d = new SHA256Digest();
			oid = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
			break;
		case "03":
			d = new MD5Digest();
			oid = new ASN1ObjectIdentifier("1.2.840.113549.2.5");
			break;
		case "02":
		case "04":
			return data;
		default:
			throw new HsmError("15");
		}
		byte[] h = new byte[d.getDigestSize()];
		d.update(data, 0, data.length);
		d.doFinal(h, 0);
		return der(new DigestInfo(new AlgorithmIdentifier(oid, DERNull.INSTANCE), h));
	}

	/** EW hash "01" flag len data ";" (id | 99 len private) -> length signature. Flag 00: no padding. */
	byte[] rsaSign(Reader r) {
		String hashMode = r.str(2);
		r.expect("01");
		int flag = r.dec(2);
		byte[] data = r.bytes(r.dec(4));
		r.expect(";");
		RSAPrivateCrtKeyParameters k = rsaPrivateKey(r);
		r.end();
		byte[] sig = process(rsaEngine(flag, true, k), toSign(hashMode, data));
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04d", sig.length)), sig);
	}

	/** EY hash "01" flag sigLen sig ";" len data ";" (id | 99 public DER) -> status 00 when it verifies */
	byte[] rsaVerify(Reader r) {
		String hashMode = r.str(2);
		r.expect("01");
		int flag = r.dec(2);
		byte[] sig = r.bytes(r.dec(4));
		r.expect(";");
		byte[] data = r.bytes(r.dec(4));
		r.expect(";");
		int id = r.dec(2);
		RSAKeyParameters key = id == 99 ? rsaPublic(derElement(r)) : (RSAKeyParameters) rsaPair(id).getPublic();
		r.end();
		byte[] recovered = process(rsaEngine(flag, false, key), sig);
		byte[] expected = toSign(hashMode, data);
		if (flag == 0)
			expected = BigIntegers.asUnsignedByteArray(recovered.length, new BigInteger(1, expected));
		if (!Arrays.equals(recovered, expected))
			throw new HsmError("01");
		return new byte[0];
	}

	// ---------------------------------------------------------------- SM2

	/** E707 [K index tagLen tag] -> public DER, private length, private (32 bytes) */
	byte[] generateSm2(Reader r) {
		r.expect("07");
		AsymmetricCipherKeyPair kp = newSm2();
		keepIfIndexed(r, sm2, kp);
		r.end();
		byte[] d = BigIntegers.asUnsignedByteArray(32, sm2Private(kp));
		return HsmStandIn.concat(sm2PublicDer(kp), HsmStandIn.ascii("0032"), d);
	}

	/** "K" and an index, or "K9999" and an inline public DER */
	ECPoint sm2PublicKey(Reader r) {
		r.expect("K");
		int id = r.dec(4);
		return id == 9999 ? sm2Public(derElement(r)) : ((ECPublicKeyParameters) sm2Pair(id).getPublic()).getQ();
	}

	/** An index, or 9999 and an inline private key (length and scalar) */
	BigInteger sm2PrivateKey(Reader r, int id) {
		return id == 9999 ? new BigInteger(1, r.bytes(r.dec(4))) : sm2Private(sm2Pair(id));
	}

	/** TT encMode kekType kek n iv "07" id [9999 public DER len private] -> public DER, length, private under the KEK */
	byte[] exportSm2Pair(Reader r) {
		int encMode = r.dec(2);
		r.str(3);
		Key kek = hsm.dispersed(hsm.key(r), r, 32, r.dec(2));
		r.expect("07");
		int id = r.dec(4);
		byte[] pub = id == 9999 ? derElement(r) : sm2PublicDer(sm2Pair(id));
		BigInteger d = sm2PrivateKey(r, id);
		r.end();
		byte[] cipher = kek.crypt(true, HsmStandIn.pad(BigIntegers.asUnsignedByteArray(32, d), kek.blockSize(), 2),
				encMode == 1 ? new byte[kek.blockSize()] : null);
		return HsmStandIn.concat(pub, HsmStandIn.ascii(String.format("%04d", cipher.length)), cipher);
	}

	static byte[] sm2EncryptTo(ECPoint q, byte[] data) {
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, SM2_DOMAIN), HsmStandIn.RANDOM));
		try {
			byte[] c = e.processBlock(data, 0, data.length);
			return Arrays.copyOfRange(c, 1, c.length);
		} catch (Exception ex) {
			throw new HsmError("15");
		}
	}

	static byte[] sm2DecryptWith(BigInteger d, byte[] cipher) {
		SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
		e.init(false, new ECPrivateKeyParameters(d, SM2_DOMAIN));
		byte[] c = HsmStandIn.concat(new byte[] { 4 }, cipher);
		try {
			return e.processBlock(c, 0, c.length);
		} catch (Exception ex) {
			throw new HsmError("01");
		}
	}

	/** E307 len data ";" K (index | 9999 public DER) "0" -> len cipher */
	byte[] sm2Encrypt(Reader r) {
		r.expect("07");
		byte[] data = r.bytes(r.dec(4));
		r.expect(";");
		ECPoint q = sm2PublicKey(r);
		r.expect("0");
		r.end();
		byte[] c = sm2EncryptTo(q, data);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04d", c.length)), c);
	}

	/** E4070 len cipher ";" K (index | 9999 len private) -> len plain */
	byte[] sm2Decrypt(Reader r) {
		r.expect("070");
		byte[] cipher = r.bytes(r.dec(4));
		r.expect(";");
		r.expect("K");
		BigInteger d = sm2PrivateKey(r, r.dec(4));
		r.end();
		byte[] p = sm2DecryptWith(d, cipher);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04d", p.length)), p);
	}

	/** e = SM3(Z || M), Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) */
	static byte[] sm2Digest(ECPoint q, byte[] uid, byte[] msg) {
		SM3Digest z = new SM3Digest();
		int bits = uid.length * 8;
		z.update((byte) (bits >> 8));
		z.update((byte) bits);
		z.update(uid, 0, uid.length);
		for (BigInteger v : new BigInteger[] { SM2.getCurve().getA().toBigInteger(), SM2.getCurve().getB().toBigInteger(),
				SM2.getG().getAffineXCoord().toBigInteger(), SM2.getG().getAffineYCoord().toBigInteger(),
				q.normalize().getAffineXCoord().toBigInteger(), q.normalize().getAffineYCoord().toBigInteger() })
			z.update(BigIntegers.asUnsignedByteArray(32, v), 0, 32);
		byte[] zz = new byte[32];
		z.doFinal(zz, 0);
		SM3Digest e = new SM3Digest();
		e.update(zz, 0, 32);
		e.update(msg, 0, msg.length);
		byte[] out = new byte[32];
		e.doFinal(out, 0);
		return out;
	}

	/** The SM2 signature (r, s) of the digest e, as r || s (encode 0) or a DER SEQUENCE (encode 1). */
	static byte[] sm2SignDigest(BigInteger d, byte[] e, int encode) {
		BigInteger n = SM2.getN(), ev = new BigInteger(1, e), r, s;
		do {
			BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), HsmStandIn.RANDOM);
			r = ev.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
			s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
		} while (r.signum() == 0 || s.signum() == 0);
		return encodeSignature(r, s, encode);
	}

	static byte[] encodeSignature(BigInteger r, BigInteger s, int encode) {
		if (encode == 0)
			return HsmStandIn.concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(r));
		v.add(new ASN1Integer(s));
		return der(new DERSequence(v));
	}

	static boolean sm2VerifyDigest(ECPoint q, byte[] e, byte[] sig, int encode) {
		BigInteger r, s, n = SM2.getN();
		if (encode == 0) {
			if (sig.length != 64)
				return false;
			r = new BigInteger(1, Arrays.copyOf(sig, 32));
			s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
		} else {
			ASN1Sequence seq = ASN1Sequence.getInstance(sig);
			r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		}
		BigInteger t = r.add(s).mod(n);
		if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0 || t.signum() == 0)
			return false;
		BigInteger x1 = SM2.getG().multiply(s).add(q.multiply(t)).normalize().getAffineXCoord().toBigInteger();
		return new BigInteger(1, e).add(x1).mod(n).equals(r);
	}

	/** ED07 digest(32) K index [9999: len private] encode -> len signature */
	byte[] sm2SignDigest(Reader r) {
		r.expect("07");
		byte[] e = r.bytes(32);
		r.expect("K");
		BigInteger d = sm2PrivateKey(r, r.dec(4));
		int encode = r.dec(1);
		r.end();
		byte[] sig = sm2SignDigest(d, e, encode);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04d", sig.length)), sig);
	}

	/** E52007 uidLen uid ";" len data ";" K (index | 9999 public DER len private) encode -> len signature */
	byte[] sm2Sign(Reader r) {
		r.expect("2007");
		byte[] uid = r.bytes(r.dec(4));
		r.expect(";");
		byte[] data = r.bytes(r.dec(4));
		r.expect(";");
		r.expect("K");
		int id = r.dec(4);
		ECPoint q = id == 9999 ? sm2Public(derElement(r)) : ((ECPublicKeyParameters) sm2Pair(id).getPublic()).getQ();
		BigInteger d = sm2PrivateKey(r, id);
		int encode = r.dec(1);
		r.end();
		byte[] sig = sm2SignDigest(d, sm2Digest(q, uid, data), encode);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04d", sig.length)), sig);
	}

	/** E62007 uidLen uid ";" encode sigLen sig ";" len data ";" K (index | 9999 public DER) -> status */
	byte[] sm2Verify(Reader r) {
		r.expect("2007");
		byte[] uid = r.bytes(r.dec(4));
		r.expect(";");
		int encode = r.dec(1);
		byte[] sig = r.bytes(r.dec(4));
		r.expect(";");
		byte[] data = r.bytes(r.dec(4));
		r.expect(";");
		ECPoint q = sm2PublicKey(r);
		r.end();
		boolean ok;
		try {
			ok = sm2VerifyDigest(q, sm2Digest(q, uid, data), sig, encode);
		} catch (RuntimeException e) {
			ok = false;
		}
		if (!ok)
			throw new HsmError("01");
		return new byte[0];
	}

	// ---------------------------------------------------------------- symmetric keys under public keys

	/** TV pad type key n disper id [99 public DER auth ";" MAC] -> L cipher CV */
	byte[] exportUnderRsa(Reader r) {
		int padMode = r.dec(2);
		r.str(3);
		Key k = hsm.dispersed(hsm.key(r), r, 32, r.dec(2));
		int id = r.dec(2);
		RSAKeyParameters pub = id == 99 ? rsaPublic(checkedPublicDer(r)) : (RSAKeyParameters) rsaPair(id).getPublic();
		r.end();
		byte[] c = process(rsaEngine(padMode, true, pub), k.clear);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04X", c.length)), c, HsmStandIn.ascii(k.cv()));
	}

	/** What a TW/TY import names: "type flag [K index tagLen tag] CV L cipher". */
	static class Wrapped {
		final String type, tag, cv;
		final char flag;
		final int index;
		final byte[] cipher;

		Wrapped(Reader r) {
			type = r.str(3);
			flag = r.chr();
			boolean indexed = r.peek() == 'K';
			if (indexed)
				r.chr();
			index = indexed ? r.dec(4) : 0;
			tag = indexed ? r.str(r.dec(2)) : "";
			cv = r.str(16);
			cipher = r.bytes(r.hex(4));
		}

		/** The key of the clear value: its check value must match (unless zeros); stored if indexed. */
		byte[] key(HsmStandIn hsm, byte[] clear) {
			Key k = new Key(flag, clear.length == Key.length(flag) ? clear : Key.fit(clear, Key.length(flag)));
			k.type = type;
			if (!cv.equals("0000000000000000") && !cv.equalsIgnoreCase(k.cv()))
				throw new HsmError("01");
			if (index > 0) {
				k.tag = tag;
				k.time = HsmStandIn.now();
				hsm.keys.put(index, k);
			}
			return HsmStandIn.ascii(k.text() + k.cv());
		}
	}

	/** TW pad type flag [K index tagLen tag] CV L cipher id [99 len private] -> key CV */
	byte[] importUnderRsa(Reader r) {
		int padMode = r.dec(2);
		Wrapped w = new Wrapped(r);
		RSAPrivateCrtKeyParameters pri = rsaPrivateKey(r);
		r.end();
		return w.key(hsm, process(rsaEngine(padMode, false, pri), w.cipher));
	}

	/** TX07 type key n disper id(4) [9999 public DER auth ";" MAC] -> L cipher CV */
	byte[] exportUnderSm2(Reader r) {
		r.expect("07");
		r.str(3);
		Key k = hsm.dispersed(hsm.key(r), r, 32, r.dec(2));
		int id = r.dec(4);
		ECPoint q = id == 9999 ? sm2Public(checkedPublicDer(r)) : ((ECPublicKeyParameters) sm2Pair(id).getPublic()).getQ();
		r.end();
		byte[] c = sm2EncryptTo(q, k.clear);
		return HsmStandIn.concat(HsmStandIn.ascii(String.format("%04X", c.length)), c, HsmStandIn.ascii(k.cv()));
	}

	/** TY07 type flag [K index tagLen tag] CV L cipher id(4) [9999 len private] -> key CV */
	byte[] importUnderSm2(Reader r) {
		r.expect("07");
		Wrapped w = new Wrapped(r);
		BigInteger d = sm2PrivateKey(r, r.dec(4));
		r.end();
		return w.key(hsm, sm2DecryptWith(d, w.cipher));
	}

	// ---------------------------------------------------------------- PIN

	/**
	 * N6/N8 alg id [9999 len private] pinMode [pad] zpk zpkPinMode [panLen] pan pinLen pin
	 * [T macMode macPad] -> PIN length, the PIN block under the ZPK, [ID], [MAC]
	 */
	byte[] translatePin(Reader r, boolean ascii) {
		int alg = r.dec(2);
		int id = r.dec(4);
		byte[] pri = id == 9999 ? r.bytes(r.dec(4)) : null;
		r.dec(2);
		int padMode = alg == 1 ? r.dec(2) : -1;
		if (alg != 1 && alg != 7)
			throw new HsmError("15");
		Key zpk = hsm.key(r);
		r.dec(2);
		String pan = r.str(r.dec(2));
		byte[] pinCipher = r.bytes(r.dec(4));
		int macMode = -1, macPad = 0;
		if (ascii && r.more()) {
			r.expect("T");
			macMode = r.dec(2);
			macPad = r.dec(2);
		}
		r.end();
		byte[] plain;
		if (alg == 1) {
			RSAPrivateCrtKeyParameters k = pri != null ? rsaPrivate(pri) : (RSAPrivateCrtKeyParameters) rsaPair(id).getPrivate();
			plain = process(rsaEngine(padMode == 1 ? 1 : 0, false, k), pinCipher);
			if (padMode != 1) {
				int i = 0;
				while (i < plain.length && plain[i] == 0)
					i++;
				plain = Arrays.copyOfRange(plain, i, plain.length);
			}
		} else
			plain = sm2DecryptWith(pri != null ? new BigInteger(1, pri) : sm2Private(sm2Pair(id)), pinCipher);
		String pin;
		int idStart;
		if (ascii) {
			idStart = 0;
			while (idStart < plain.length && plain[idStart] >= '0' && plain[idStart] <= '9')
				idStart++;
			pin = new String(plain, 0, idStart, java.nio.charset.StandardCharsets.ISO_8859_1);
		} else {
			int n = plain.length == 0 ? 0 : plain[0] & 0xff;
			idStart = 1 + (n + 1) / 2;
			if (idStart > plain.length)
				throw new HsmError("15");
			pin = HsmStandIn.hex(Arrays.copyOfRange(plain, 1, idStart)).substring(0, n);
		}
		if (pin.length() < 4 || pin.length() > 12 || !pin.matches("[0-9]+"))
			throw new HsmError("15");
		byte[] block = zpk.crypt(true, pinBlock(pin, pan, zpk.blockSize()), null);
		StringBuilder out = new StringBuilder(String.format("%02d", pin.length()));
		out.append(String.format("%02d", block.length)).append(HsmStandIn.hex(block));
		if (padMode == 0 || padMode == 2) {
			byte[] idBytes = Arrays.copyOfRange(plain, idStart, plain.length);
			out.append(String.format("%02d", idBytes.length)).append(HsmStandIn.hex(idBytes));
		}
		if (macMode >= 0) {
			String mac = HsmStandIn.hex(HsmStandIn.macOf(zpk, macMode, HsmStandIn.pad(block, zpk.blockSize(), macPad), new byte[zpk.blockSize()]));
			out.append(zpk.blockSize() == 8 ? mac.substring(0, 16) : mac);
		}
		return HsmStandIn.ascii(out.toString());
	}

	/** ISO 9564 format 0: "0", length, PIN, F fill, XOR "0000" and the 12 PAN digits before the check digit. */
	static byte[] pinBlock(String pin, String pan, int size) {
		StringBuilder p = new StringBuilder("0").append(Integer.toHexString(pin.length()).toUpperCase()).append(pin);
		while (p.length() < 2 * size)
			p.append('F');
		String digits = pan.length() > 12 ? pan.substring(pan.length() - 13, pan.length() - 1) : pan;
		StringBuilder a = new StringBuilder(digits);
		while (a.length() < 2 * size)
			a.insert(0, '0');
		byte[] pb = org.bouncycastle.util.encoders.Hex.decode(p.toString()), ab = org.bouncycastle.util.encoders.Hex.decode(a.toString());
		for (int i = 0; i < pb.length; i++)
			pb[i] ^= ab[i];
		return pb;
	}
}
