package cn.gov.gallador.tsm.utils.security;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES and triple DES (keys of 16 or 24 bytes), the retail MAC, raw RSA and RSA signatures over
 * keys given as bytes (PKCS#8 private, X.509 public), and digests. Keys of the rule "SM2" are not
 * supported by the bcprov of this build.
 */
public class CryptographyUtil {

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

	private static void rsaOnly(String keyRule) {
		if ("SM2".equalsIgnoreCase(keyRule))
			throw new UnsupportedOperationException("SM2 keys are not supported");
	}

	private static PrivateKey privateKey(byte[] key) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	/** The public key of X.509 bytes, for the rule (encryption method) "RSA". */
	public static PublicKey getPublickey(byte[] key, String keyRule) throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException {
		rsaOnly(keyRule);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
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
		RSAPrivateKey k = (RSAPrivateKey) privateKey(key);
		return raw(k.getPrivateExponent(), k.getModulus(), data);
	}

	/** Raw RSA (no padding) with the public key. */
	public static byte[] encryptByPublicKey(byte[] data, byte[] key, String keyRule) throws Exception {
		RSAPublicKey k = (RSAPublicKey) getPublickey(key, keyRule);
		return raw(k.getPublicExponent(), k.getModulus(), data);
	}

	/** Raw RSA with the public key: undoes encryptByPrivateKey. */
	public static byte[] DecryptByPublicKey(byte[] data, byte[] key, String keyRule) throws Exception {
		return encryptByPublicKey(data, key, keyRule);
	}

	public static byte[] sign(byte[] data, byte[] key, String keyRule, String signAlgorithm) throws Exception {
		rsaOnly(keyRule);
		Signature s = Signature.getInstance(signAlgorithm);
		s.initSign(privateKey(key));
		s.update(data);
		return s.sign();
	}

	public static boolean verify(byte[] data, byte[] publicKey, byte[] sign, String keyRule, String signAlgorithm) throws Exception {
		Signature s = Signature.getInstance(signAlgorithm);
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
