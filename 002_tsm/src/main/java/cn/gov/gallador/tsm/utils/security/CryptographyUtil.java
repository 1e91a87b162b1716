package cn.gov.gallador.tsm.utils.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import cn.com.torbenia.hsm.crypto.SM2.TA_SM2PublicKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2Signature;
import cn.com.torbenia.hsm.crypto.hash.HASH;
import cn.com.torbenia.hsm.exception.SJY42Exception;
import cn.com.torbenia.util.form;

/**
 * DES and triple DES (keys of 16 or 24 bytes), the retail MAC, raw RSA, and signatures over keys
 * given as bytes, by key rule: "RSA" (the default; PKCS#8 private, X.509 public), "ECC" (the same
 * forms; "...WithECC" is ECDSA) and "SM2" (the private key as its 32-byte scalar, the public key as
 * X||Y or its 91-byte DER; signatures r||s over e = SM3(Z||data) with the default user ID, whatever
 * digest the algorithm names). Digests.
 */
public class CryptographyUtil {
	/** The SM2 curve, its base point and order: the parameters that HASH.Hash_SM2Sign hashes. */
	private static final ECCurve.Fp SM2_CURVE = new ECCurve.Fp(
			new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16),
			new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16),
			new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16));
	private static final ECPoint SM2_G = SM2_CURVE.createPoint(
			new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16),
			new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16), false);
	private static final BigInteger SM2_N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
	private static final byte[] SM2_USER_ID = "1234567812345678".getBytes();
	private static final SecureRandom RANDOM = new SecureRandom();

	private static byte[] des(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		String alg = transformation.startsWith("DESede") ? "DESede" : "DES";
		byte[] k = key;
		if (alg.equals("DESede") && key.length == 16) {
			k = Arrays.copyOf(key, 24);
			System.arraycopy(key, 0, k, 16, 8);
		}
		Cipher c = Cipher.getInstance(transformation);
		if (iv == null)
			c.init(mode, new SecretKeySpec(k, alg));
		else
			c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(iv));
		return c.doFinal(data);
	}

	public static byte[] des3_ECB_encryption(byte[] key, byte[] data) throws Exception {
		return des("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, data);
	}

	public static byte[] des3_ECB_decrypt(byte[] key, byte[] data) throws Exception {
		return des("DESede/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, data);
	}

	public static byte[] des3_CBC_encryption(byte[] key, byte[] data, byte[] iv) throws Exception {
		return des("DESede/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, data);
	}

	public static byte[] encryptSingleDes(byte[] data, byte[] key) throws Exception {
		return des("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, data);
	}

	/**
	 * Retail MAC (ISO 9797-1 algorithm 3): single DES CBC with the left key half from the IV, the last
	 * block then decrypted with the right half and encrypted with the left. Data not on a block
	 * boundary is padded with zeros. Returns 8 bytes.
	 */
	public static byte[] singleDesPlus3DES(byte[] key, byte[] data, byte[] iv) throws Exception {
		byte[] left = Arrays.copyOf(key, 8), right = Arrays.copyOfRange(key, 8, 16);
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		byte[] cbc = des("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, left, iv, padded);
		byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
		last = des("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, right, null, last);
		return des("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, left, null, last);
	}

	private static boolean isRule(String rule, String keyRule) {
		return rule.equalsIgnoreCase(keyRule);
	}

	private static void rsaOnly(String keyRule) {
		if (isRule("SM2", keyRule) || isRule("ECC", keyRule))
			throw new UnsupportedOperationException("raw RSA takes the key rule RSA, not " + keyRule);
	}

	private static PrivateKey privateKey(byte[] key, String keyRule) throws Exception {
		return KeyFactory.getInstance(isRule("ECC", keyRule) ? "EC" : "RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	/** The public key for the rule (encryption method): X.509 bytes for "RSA" and "ECC", X||Y or DER for "SM2". */
	public static PublicKey getPublickey(byte[] key, String keyRule) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
		if (isRule("SM2", keyRule)) {
			try {
				return new TA_SM2PublicKey(key);
			} catch (SJY42Exception e) {
				throw new InvalidKeySpecException("not an SM2 public key", e);
			}
		}
		return KeyFactory.getInstance(isRule("ECC", keyRule) ? "EC" : "RSA").generatePublic(new X509EncodedKeySpec(key));
	}

	/** The JCA name of the algorithm: "...WithECC" is ECDSA. */
	private static String signatureName(String signAlgorithm, String keyRule) {
		return isRule("ECC", keyRule) ? signAlgorithm.replaceFirst("(?i)ECC$", "ECDSA") : signAlgorithm;
	}

	/** e = SM3(Z || data), Z over the default user ID and the public point (x, y). */
	private static BigInteger sm2Digest(byte[] data, BigInteger x, BigInteger y) {
		byte[] xy = Arrays.copyOf(form.BigInteger32Byte(x), 64);
		System.arraycopy(form.BigInteger32Byte(y), 0, xy, 32, 32);
		return new BigInteger(1, new HASH().Hash_SM2Sign(SM2_USER_ID, xy, data));
	}

	private static byte[] sm2Sign(byte[] data, byte[] key) {
		BigInteger d = new BigInteger(1, key), k, r, s;
		ECPoint q = SM2_G.multiply(d);
		BigInteger e = sm2Digest(data, q.getX().toBigInteger(), q.getY().toBigInteger());
		for (;;) {
			k = BigIntegers.createRandomInRange(BigInteger.ONE, SM2_N.subtract(BigInteger.ONE), RANDOM);
			r = e.add(SM2_G.multiply(k).getX().toBigInteger()).mod(SM2_N);
			s = d.add(BigInteger.ONE).modInverse(SM2_N).multiply(k.subtract(r.multiply(d))).mod(SM2_N);
			if (r.signum() != 0 && !r.add(k).equals(SM2_N) && s.signum() != 0) {
				byte[] rs = Arrays.copyOf(form.BigInteger32Byte(r), 64);
				System.arraycopy(form.BigInteger32Byte(s), 0, rs, 32, 32);
				return rs;
			}
		}
	}

	private static boolean sm2Verify(byte[] data, byte[] publicKey, byte[] sign) throws Exception {
		java.security.spec.ECPoint w = ((TA_SM2PublicKey) getPublickey(publicKey, "SM2")).getW();
		byte[] rs = new TA_SM2Signature(sign).getByteArray2HSM();
		BigInteger r = new BigInteger(1, Arrays.copyOf(rs, 32)), s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64));
		BigInteger t = r.add(s).mod(SM2_N);
		if (r.signum() == 0 || r.compareTo(SM2_N) >= 0 || s.signum() == 0 || s.compareTo(SM2_N) >= 0 || t.signum() == 0)
			return false;
		ECPoint p = SM2_G.multiply(s).add(SM2_CURVE.createPoint(w.getAffineX(), w.getAffineY(), false).multiply(t));
		return !p.isInfinity() && sm2Digest(data, w.getAffineX(), w.getAffineY()).add(p.getX().toBigInteger()).mod(SM2_N).equals(r);
	}

	private static byte[] raw(BigInteger exp, BigInteger mod, byte[] data) {
		byte[] r = new BigInteger(1, data).modPow(exp, mod).toByteArray();
		int n = (mod.bitLength() + 7) / 8;
		byte[] out = new byte[n];
		if (r.length > n)
			System.arraycopy(r, r.length - n, out, 0, n);
		else
			System.arraycopy(r, 0, out, n - r.length, r.length);
		return out;
	}

	/** Raw RSA (no padding) with the private key. */
	public static byte[] encryptByPrivateKey(byte[] data, byte[] key, String keyRule) throws Exception {
		rsaOnly(keyRule);
		RSAPrivateKey k = (RSAPrivateKey) privateKey(key, keyRule);
		return raw(k.getPrivateExponent(), k.getModulus(), data);
	}

	/** Raw RSA (no padding) with the public key. */
	public static byte[] encryptByPublicKey(byte[] data, byte[] key, String keyRule) throws Exception {
		rsaOnly(keyRule);
		RSAPublicKey k = (RSAPublicKey) getPublickey(key, keyRule);
		return raw(k.getPublicExponent(), k.getModulus(), data);
	}

	/** Raw RSA with the public key: undoes encryptByPrivateKey. */
	public static byte[] DecryptByPublicKey(byte[] data, byte[] key, String keyRule) throws Exception {
		return encryptByPublicKey(data, key, keyRule);
	}

	public static byte[] sign(byte[] data, byte[] key, String keyRule, String signAlgorithm) throws Exception {
		if (isRule("SM2", keyRule))
			return sm2Sign(data, key);
		Signature s = Signature.getInstance(signatureName(signAlgorithm, keyRule));
		s.initSign(privateKey(key, keyRule));
		s.update(data);
		return s.sign();
	}

	public static boolean verify(byte[] data, byte[] publicKey, byte[] sign, String keyRule, String signAlgorithm) throws Exception {
		if (isRule("SM2", keyRule))
			return sm2Verify(data, publicKey, sign);
		Signature s = Signature.getInstance(signatureName(signAlgorithm, keyRule));
		s.initVerify(getPublickey(publicKey, keyRule));
		s.update(data);
		return s.verify(sign);
	}

	public static byte[] encodeSHA(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	public static byte[] encodeMD5(byte[] data) throws Exception {
		return MessageDigest.getInstance("MD5").digest(data);
	}

	/** Pads to a multiple of 8 with n bytes of value n (1..8). */
	public static byte[] addPadBlock(byte[] data) {
		int n = 8 - data.length % 8;
		byte[] out = Arrays.copyOf(data, data.length + n);
		Arrays.fill(out, data.length, out.length, (byte) n);
		return out;
	}

	public static byte[] removePadBlock(byte[] data) throws Exception {
		int n = data.length == 0 ? 0 : data[data.length - 1];
		if (n < 1 || n > 8 || n > data.length)
			throw new IllegalArgumentException("bad padding");
		return Arrays.copyOf(data, data.length - n);
	}
}
