/*
 * Converts RSA and DES keys between byte encodings, JCA Key objects and Bouncy Castle parameter
 * objects, and generates RSA key pairs. conArray2Key is the central decoder, chosen by a numeric
 * key type, and CovPrivateKey2PublicKey builds on it to rebuild a public key from a private key's
 * modulus and public exponent. The two Make...Buf methods wrap raw key bytes in a fixed header and
 * DER tags. The parameter converters copy RSA fields one-to-one in each direction. Several methods
 * print a caught exception and return null.
 */
package myt.ConversionOpt.KeyOpt;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import myt.Crypto.RSA.RSAKeyPairGenerator;
import myt.util.DataOpt;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.encoders.Hex;

/**
 * 密钥类相关操作，有公钥，私钥，Java Key对象和字节Buf转换，Java Key对象和RSABCKey对象转换等，分为以下几类；
 * 1. Java 的Key对象和字节Buf转换
 * 2. Java 的Key对象和Bouncy Castle 的Key对象转换
 * 3. 生成RSA密钥对
 * 4. 私钥和公钥的之间的转换，包括公钥和私钥的DER格式
 */
public class KeyOpt {

	public KeyOpt() {

	}

	// 私钥到公钥的转换

	/**
	 * 从RSA 私钥到RSA公钥的转换
	 *
	 * @param priKeyBuf RSA私钥Buf
	 * @return RSA公钥对象
	 */
	public static Key CovPrivateKey2PublicKey(byte[] priKeyBuf) {
		// A key that decodes but is not a CRT key throws ClassCastException out of this method,
		// since the cast is outside the try; a decode failure yields null, whose getModulus call
		// is caught below and ends in null.
		RSAPrivateCrtKey priK = (RSAPrivateCrtKey) conArray2Key(priKeyBuf, 3);

		KeyFactory keyFactory;

		try {

			RSAPublicKeySpec rpks = new RSAPublicKeySpec(priK.getModulus(), priK.getPublicExponent());
			keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(rpks);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;

	}

	/**
	 * Buff 变成密钥对象，主要用于 DESKKey，PublicKey,PrivateK;
	 *
	 * @param keyData 密钥Buff
	 * @param keyType 密钥类型
	 * @return 密钥的对象
	 */
	public static Key conArray2Key(byte[] keyData, int keyType) {

		try {

			// Type codes: 3 reads PKCS#8 RSA private key bytes, 2 reads X.509 SubjectPublicKeyInfo
			// RSA public key bytes, 1 builds a single-length DES key; other codes return null.
			if (keyType == 3) { //3 = 私钥Der的编码

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyData);
				PrivateKey priKey = keyFactory.generatePrivate(keySpec);

				return priKey;

			} else if (keyType == 2) {//2 = 公钥的Der编码

				KeyFactory keyFactory = KeyFactory.getInstance("RSA");
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);
				PublicKey pubKey = keyFactory.generatePublic(keySpec);

				return pubKey;

			} else if (keyType == 1) {//1 = 对称密钥 单倍长

				DESKeySpec deskeyspec = new DESKeySpec(keyData);
				SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

				return skf.generateSecret(deskeyspec);

			} else {
				return null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;

	}

	/**
	 * 制作私钥为X509Spec Buff
	 *
	 * @param keyBuf
	 *            私钥Buff
	 * @return 返回X509Spec
	 */
	public static byte[] MakeRSAPribateKeyDerToX509SpecBuf(byte[] keyBuf) {

		if (keyBuf == null || keyBuf.length < 56)
			return null;

		try {
			// After the length check, the key is wrapped with tag 4 (OCTET STRING), placed after
			// this fixed header, and the whole is wrapped with tag 48 (0x30, SEQUENCE).
			byte[] header = Hex.decode("020100300d06092a864886f70d0101010500");
			byte[] keyOctets = DataOpt.BaseDerEncode((byte) 4, keyBuf);
			byte[] out = new byte[header.length + keyOctets.length];

			System.arraycopy(header, 0, out, 0, header.length);
			System.arraycopy(keyOctets, 0, out, header.length, keyOctets.length);

			return DataOpt.BaseDerEncode((byte) 48, out);

		} catch (Exception e) {

			e.printStackTrace();

			return null;

		}

	}

	/**
	 * 制作公钥为X509Spec Buff
	 *
	 * @param keyBuf	公钥Buff
	 * @return X509Spec	公钥X509的格式
	 */
	public static byte[] MakeRSAPublicKeyDerToX509PublicSpecBuf(byte[] keyBuf) {

		if (keyBuf == null || keyBuf.length < 56)
			return null;

		try {

			byte[] header = Hex.decode("300d06092a864886f70d0101010500");
			// A leading zero byte is added because a DER BIT STRING (tag 3) begins with its count
			// of unused bits; the result follows the fixed header inside a SEQUENCE (tag 48).
			byte[] bitString = new byte[keyBuf.length + 1];

			System.arraycopy(keyBuf, 0, bitString, 1, keyBuf.length);

			bitString[0] = 0;

			byte[] encoded = DataOpt.BaseDerEncode((byte) 3,bitString);
			byte[] out = new byte[header.length + encoded.length];

			System.arraycopy(header, 0, out, 0, header.length);
			System.arraycopy(encoded, 0, out, header.length, encoded.length);

			return DataOpt.BaseDerEncode((byte) 48, out);

		} catch (Exception e) {

			e.printStackTrace();

			return null;

		}

	}

	// 以下为生成密钥的算法的实现
	// ---------------------------------------------------------------------------------------/

	/**
	 * 生成RSA密钥对
	 *
	 * @param bit
	 *            密钥对长度
	 * @return Java RSA Key Pair对象
	 */
	public static KeyPair GenerateRSAKeyPair(int bit) {

		KeyPairGenerator keyPairGenerator = null;
		KeyPair keyPair = null;

		try {

			keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			// An unsupported size makes initialize throw, which is caught so the method returns
			// null.
			keyPairGenerator.initialize(bit);
			keyPair = keyPairGenerator.genKeyPair();

			return keyPair;

		} catch (Exception e) {

			e.printStackTrace();

	    }

		return null;

	}

	/**
	 * 生成RSA密钥对
	 *
	 * @param bit
	 *            长度
	 * @return Bouncy Castle 密钥对对象
	 */
	public static AsymmetricCipherKeyPair GenerateRSAKeyPairEx(int bit) {

		RSAKeyPairGenerator rsaGenerator = new RSAKeyPairGenerator();
		SecureRandom random = new SecureRandom();
		// The exponent is a random value of up to bit bits with its lowest bit forced on, so it is
		// always odd; bit 1024 gives an odd value below 2^1024. The 16 is the prime-test
		// certainty. Nothing here is caught, so generator errors propagate.
		BigInteger publicExponent = new BigInteger(bit, random).setBit(0);
		RSAKeyGenerationParameters rsaKeyParam = new RSAKeyGenerationParameters(
				publicExponent, random, bit, 16);

		rsaGenerator.init(rsaKeyParam);
		AsymmetricCipherKeyPair ckpair = rsaGenerator.generateKeyPair();

		return ckpair;

	}

	/*
	 * ---------------------------------------------------------------------
	 * Bouncy Castle的KeyParameters 和 Java KeyPair对象之间的转换
	 * --------------------------------------------------------------------
	 */

	/**
	 * 将java PublicKey 为RSAKeyParameter
	 */
	public static RSAKeyParameters PublicKey2RSAKeyParameters(PublicKey pubkey) {

		// instanceof is false for null and non-RSA keys, so both return null; false marks the
		// parameters as a public key.
		if (pubkey instanceof RSAPublicKey) {

			RSAPublicKey tmpKey = (RSAPublicKey) pubkey;
			RSAKeyParameters rp = new RSAKeyParameters(false,
					tmpKey.getModulus(),

					tmpKey.getPublicExponent());

			return rp;
		}

		return null;

	}

	/**
	 * 将私钥转换为RSAPrivateCrtKeyParameters
	 */
	public static RSAPrivateCrtKeyParameters PrivateKey2RSAPrivateCrtKeyParameters(PrivateKey prikey) {

		// Only CRT private keys convert; other private keys or null return null. Fields are copied
		// in the order RSAPrivateCrtKeyParameters2PrivateKey reads them back.
		if (prikey instanceof RSAPrivateCrtKey) {

			RSAPrivateCrtKey tmpKey = (RSAPrivateCrtKey) prikey;
			RSAPrivateCrtKeyParameters rp = new RSAPrivateCrtKeyParameters(
					tmpKey.getModulus(),
					tmpKey.getPublicExponent(),
					tmpKey.getPrivateExponent(),
					tmpKey.getPrimeP(),
					tmpKey.getPrimeQ(),
					tmpKey.getPrimeExponentP(),
					tmpKey.getPrimeExponentQ(),
					tmpKey.getCrtCoefficient());
			return rp;
		}

		return null;
	}

	/**
	 * RSAKeyParameters 转换为标准 java 包的 PublicKey
	 */
	public static PublicKey RSAKeyParameters2PublicKey(RSAKeyParameters pubkey) {

		// The spec is built outside the try, so a null argument throws NullPointerException;
		// getExponent here is the public exponent.
		RSAPublicKeySpec rpks = new RSAPublicKeySpec(pubkey.getModulus(),
				pubkey.getExponent());

		try {

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			return keyFactory.generatePublic(rpks);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return null;

	}

	/**
	 * RSAPrivateCrtKeyParameters 转换为标准 java 包的 PrivateKey
	 */
	public static PrivateKey RSAPrivateCrtKeyParameters2PrivateKey(RSAPrivateCrtKeyParameters prikey) {

		// On CRT parameters getExponent is the private exponent, while getPublicExponent supplies
		// e.
		RSAPrivateCrtKeySpec rpks = new RSAPrivateCrtKeySpec(
				prikey.getModulus(),
				prikey.getPublicExponent(),
				prikey.getExponent(),
				prikey.getP(),
				prikey.getQ(),
				prikey.getDP(),
				prikey.getDQ(),
				prikey.getQInv());
		try {

			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(rpks);

		} catch (Exception e) {

			e.printStackTrace();

		}

		return null;

	}

}
