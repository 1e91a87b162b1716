/*
 * Static helpers for key handling: DES in ECB mode, password-based encryption that stores its salt
 * in front of the ciphertext, a digital envelope that wraps a random DES key under RSA, checking
 * RSA PKCS#1 signatures by raw decryption, and DES-based codes over digests. passwordEncrypt and
 * passwordDecrypt share one layout (an 8-byte salt, then ciphertext) and one iteration count, so
 * the output of one is the input of the other, which is how ComKeyProperties loads its private
 * keys. enEnvelopData and deEnvelopData likewise share one byte layout. The DES and password
 * helpers throw to their callers, while several other methods print exceptions and return null or
 * false.
 */
package myt.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import myt.util.DataOpt;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Hex;

public class CryptUtil {

    /**
     * passwordEncrypt and passwordDecrypt both derive keys with this count, so changing it makes
     * previously encrypted data unreadable.
     */
    private static final int ITERATIONS = 30;
    
    //offset and length of the pvv bytes within the key
    public final static int pvvOff = 30;
    /**
     * genPvv hex-encodes pvvLen bytes starting at pvvOff, so the bytes it works on must be at
     * least 42 long; 12 bytes become a 24-character string.
     */
    public final static int pvvLen = 12;

    /**
     * DES_KEY的构造方法
     */
    public static SecretKey DESKey(byte[] key_byte) throws Exception {
        // DESKeySpec uses the first 8 bytes of key_byte and throws if fewer are given.
        DESKeySpec deskeyspec = new DESKeySpec(key_byte);//Instantiating DESKeySpec.
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");//generating SecretKeyFactory object for DES algorithm.
        return skf.generateSecret(deskeyspec);//Generating a secret key ,it creates a obj for SecretKey.
    }

    /**
     * DES解码方法
     */
    public static byte[] DESDecrypt(SecretKey key, byte[] crypt) throws Exception {
        // In ECB mode with PKCS5 padding, the input must be a multiple of 8 bytes and end in valid
        // padding, or doFinal throws.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(crypt);
    }

    /**
     * DES初始化加密函数
     *
     */
    public static byte[] DESEncrypt(SecretKey key, byte[] src) throws Exception {
        // The output is the input length rounded up to the next multiple of 8, always adding at
        // least one byte, so 20 bytes become 24 and 16 bytes become 24.
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(src);
    }


    /**
     * Reverses passwordEncrypt. The first 8 bytes are the salt and the rest is the payload. The
     * key is derived from the password, that salt and ITERATIONS rounds, so all three must match
     * what was used to encrypt. The algorithm name must be available from an installed provider.
     */
    public static byte[] passwordDecrypt(char[] password, byte[] ciphertext) throws Exception {
        // reading salt from ciphertext
        byte[] salt = new byte[8];
        ByteArrayInputStream bais = new ByteArrayInputStream(ciphertext);
        bais.read(salt, 0, salt.length);

        // reading cipher text
        byte[] remainingCiphertext = new byte[ciphertext.length - salt.length];
        bais.read(remainingCiphertext, 0, remainingCiphertext.length);
        PBEKeySpec keySpec = new PBEKeySpec(password);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHAAndTwofish-CBC");
        SecretKey key = keyFactory.generateSecret(keySpec);
        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONS);
        Cipher cipher = Cipher.getInstance("PBEWithSHAAndTwofish-CBC");
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        return cipher.doFinal(remainingCiphertext);
    }

    /**
     * Draws a new 8-byte salt on each call, so encrypting the same data twice gives different
     * output. The salt is written first, so a 100-byte result holds 8 salt bytes and 92 ciphertext
     * bytes.
     */
    public static byte[] passwordEncrypt(char[] password, byte[] inData) throws Exception {
        byte[] salt = new byte[8];
        Random random = new Random();
        random.nextBytes(salt);
        PBEKeySpec keySpec = new PBEKeySpec(password);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithSHAAndTwofish-CBC");
        SecretKey key = keyFactory.generateSecret(keySpec);
        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, ITERATIONS);
        Cipher cipher = Cipher.getInstance("PBEWithSHAAndTwofish-CBC");
        cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
        byte[] cipherPriKey = cipher.doFinal(inData);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(salt);
        baos.write(cipherPriKey);
        return baos.toByteArray();
    }
    
    
    /**
     * Folds the password into 8 bytes. Each char is XORed with a fixed mask, only the low 8 bits
     * are kept, and the result is stored at index i mod 8. For a 10-char password, chars 8 and 9
     * overwrite bytes 0 and 1.
     */
    public static byte[] genMastSecKeyByPwd(char[] pwd){
    	byte[] masterSecKey = new byte[8];
    	for(int si = 0 ;si < pwd.length ;si++){
    		masterSecKey[si%8] = (byte)(pwd[si]^(byte)0xFE);
    	}
    	
    	return masterSecKey;
	}
	
	
	
	
	/**
	 * Builds an ID from the current time in milliseconds followed by the first 6 digits of a
	 * non-negative random int drawn from a generator seeded with that time. For example, t=12345
	 * and sj=987654321 give "12345987654".
	 */
	public static String genXlm(){
		long t = System.currentTimeMillis();
		SecureRandom random = new SecureRandom();
		random.setSeed(t+300);
		int sj = random.nextInt();
		if(sj < 0) sj *= -1;
		
		
		return new StringBuffer().append(Long.toString(t)).append("").append(Integer.toString(sj).substring(0,6)).toString();
	}
	
	/**
	 * Returns null for null or empty input and when extraction fails. Inputs longer than 162 bytes
	 * are treated as private-key encodings and reduced through getPubKeyFromPriKey first; shorter
	 * inputs are sliced directly.
	 */
	public static String genPvv(byte[] key){
		//key can be public or private
		if(key == null || key.length == 0) return null;
		byte[] buf = null;
		
		if(key.length > 162){
			//先得到公钥
			buf = getPubKeyFromPriKey(key);
		}
		else{
			buf = key;
		}
		if(buf == null) return null;
		
		return new String(Hex.encode(buf,pvvOff,pvvLen)).toUpperCase();
	}
	
	/**
	 * Parses priKey as a DER sequence and re-encodes its third element. It then skips a 4-byte
	 * header, parses the remainder as a sequence and encodes that sequence's second element. For a
	 * PKCS#8 RSA key, these are the privateKey octet string and, inside it, the modulus. The fixed
	 * offset of 4 holds only when that element's DER length takes two bytes, meaning lengths from
	 * 256 to 65535. Failures print and return null.
	 */
	public static byte[] getPubKeyFromPriKey(byte[] priKey){
		try{
			
			ByteArrayInputStream bi = new ByteArrayInputStream(priKey);
			DERInputStream dIn = new DERInputStream(bi);
			
			ASN1Sequence seq = (ASN1Sequence)dIn.readObject();
			
			seq = new DERSequence(seq.getObjectAt(2));
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DEROutputStream dot = new DEROutputStream(bo);
			
			dot.writeObject(seq.getObjectAt(0));
			
			
			byte[] oop = bo.toByteArray();
			
			bo.close();
			
			
			bi = new ByteArrayInputStream(oop,4,oop.length-4);
			dIn = new DERInputStream(bi);
			
			seq = (ASN1Sequence)dIn.readObject();
			
			seq = new DERSequence(seq.getObjectAt(1));
			
			bo = new ByteArrayOutputStream();
			dot = new DEROutputStream(bo);
			
			bo.write(Hex.decode(""));
			
			dot.writeObject(seq.getObjectAt(0));
			
			bo.write(Hex.decode(""));
			
			
			oop = bo.toByteArray();
			
			bo.close();
			
			System.out.print(new String(Hex.encode(oop))); //get pub key
			return oop;
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	

	
	/**
	 * Output layout: a 4-byte big-endian length of the RSA-wrapped key, the wrapped key, an 8-byte
	 * IV, then the DES-CBC ciphertext of data. With a 1024-bit RSA key and 20 bytes of data this
	 * is 4 + 128 + 8 + 24 = 164 bytes. deEnvelopData reads this layout. Any failure returns null.
	 */
	public static byte[] enEnvelopData(PublicKey publickey,byte[] data){
		byte[] ret = null;
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bout);
			
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			
			
			rsaCipher.init(Cipher.ENCRYPT_MODE, publickey);
			
			
			KeyGenerator desKeyGenerator = KeyGenerator.getInstance("DES");
			desKeyGenerator.init(56);
			
			Key desKey = desKeyGenerator.generateKey();
			
			// Only the 8-byte DES key goes through RSA, so the size of data is not bounded by the
			// RSA modulus.
			byte[] encodedKeyBytes = rsaCipher.doFinal(desKey.getEncoded());
			
			output.writeInt(encodedKeyBytes.length);
			output.write(encodedKeyBytes);
			
			//iv
			SecureRandom random = new SecureRandom();
			byte[] iv = new byte[8];
			random.nextBytes(iv);
			
			output.write(iv);
			
			
			IvParameterSpec spec = new IvParameterSpec(iv);
			
			Cipher symmetricCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			symmetricCipher.init(Cipher.ENCRYPT_MODE, desKey, spec);
			
			output.write(symmetricCipher.doFinal(data));
			
			ret = bout.toByteArray();
			output.close();
			bout.close();
			return ret;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    
	//deEnvolp
	public static byte[] deEnvelopData(PrivateKey pri,byte[] data){
		byte[] ret = null;
		try{
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bin);

			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

			// The leading int sets the wrapped-key length; a corrupt value makes the allocation or
			// readFully throw, and the method returns null.
			byte[] encryptedKeyBytes = new byte[dis.readInt()];
			dis.readFully(encryptedKeyBytes);

			rsaCipher.init(Cipher.DECRYPT_MODE,pri);

			byte[] secretKeyBytes = rsaCipher.doFinal(encryptedKeyBytes);
			SecretKey secretKey = new SecretKeySpec(secretKeyBytes,"DES");

			byte[] iv = new byte[8];
			dis.read(iv);

			IvParameterSpec spec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE,secretKey, spec);


			// A buffer the size of the whole input always has room for what remains after the
			// header, and the read takes all of it from the byte array. For the 164-byte example,
			// 24 ciphertext bytes remain and are trimmed into dd.
			byte[] inData = new byte[data.length];
			int len = dis.read(inData);

			byte[] dd = new byte[len];
			System.arraycopy(inData, 0, dd, 0, len);

			dis.close();
			bin.close();


			ret = cipher.doFinal(dd);
			return ret;
		}catch (Exception e) {
			e.printStackTrace();
		}


		return null;
	}

    /*
     * use for verify RSA signed data
     */
    public static boolean VerifySignEx(PublicKey publicKey,byte[] signedData,byte[] srcData){
		try{
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE,publicKey);
			byte[] dSignedData = rsaCipher.doFinal(signedData);
			
			Digest digest = null;
			
			// The decrypted block is a DigestInfo, and its length identifies the hash. 35 bytes
			// are a 15-byte SHA-1 prefix plus a 20-byte hash. 34 bytes are an 18-byte MD5 prefix
			// plus a 16-byte hash, which is why off becomes 18. Any other length fails.
			int off = 15;
			if(dSignedData.length == 35){
				//SHA1
				digest = new SHA1Digest();
			}
			else if(dSignedData.length == 34){
				digest = new MD5Digest();
				off = 18;
			}
			else{
				return false;
			}
		
			digest.update(srcData,0,srcData.length);
			
			byte[] hashData = new byte[digest.getDigestSize()];
			digest.doFinal(hashData,0);
			
			for(int i = 0;i< hashData.length;i++){
				if(hashData[i] != dSignedData[i+off]){
					return false;
				}
			}
			return true;
			
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		
	}
    
    /**
     * Hashes src with SHA-1 when algo is 0 and MD5 otherwise, DES-encrypts the digest in ECB mode
     * with key, Base64-encodes the result and returns 7 characters. key must be a DES SecretKey,
     * or the cast or init throws and null is returned.
     */
    public static String genSignByMK(String src,int algo,Key key){
		try {
			Digest digest = null;
			
			if(algo == 0){
				digest = new SHA1Digest();
			}else{
				digest = new MD5Digest();
			}
			//loop while the source is shorter than 20 characters
			while(src.length() < 20 ){
				src = new StringBuffer().append(src).append("").toString();
			}

			//首先摘要
			byte[] buf = src.getBytes();

			digest.update(buf,0,buf.length);
			// The digest is written back into buf, which needs at least 20 bytes for SHA-1. The
			// 20-character minimum above provides that room.
			digest.doFinal(buf,0);

			byte[] in = new byte[digest.getDigestSize()];

			System.arraycopy(buf, 0, in, 0, in.length);

			buf = DESEncrypt((SecretKey)key, in);

			String ret = DataOpt.Encode64(buf);
			// A SHA-1 digest encrypts to 24 bytes, which encode to 32 Base64 characters;
			// characters 1 through 7 are kept.
			ret = ret.substring(1, 8);

			return ret;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * signData is first DES-decrypted, so it must be a whole ciphertext under key, or decryption
	 * throws and the result is false. A match requires signData to equal the DES encryption of
	 * src's digest, compared with MessageDigest.isEqual.
	 */
	public static boolean verifySignByMK(String src,byte[] signData,int algo,Key key){
		try {
			byte[] buf = DESDecrypt((SecretKey)key, signData);

			Digest digest = null;

			if(algo == 0){
				digest = new SHA1Digest();
			}else{
				digest = new MD5Digest();
			}

			buf = src.getBytes();
			digest.update(buf,0,buf.length);
			byte[] in = new byte[digest.getDigestSize()];
			digest.doFinal(in,0);

			buf = DESEncrypt((SecretKey)key, in);

			return MessageDigest.isEqual(buf, signData);

		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Encrypts inData under a fresh DES key and returns the 8 key bytes followed by the
	 * ciphertext. A holder can split off the first 8 bytes and pass them to DESKey and DESDecrypt
	 * to recover inData. For example, 10 input bytes give 8 + 16 = 24 bytes. Any failure returns
	 * null and prints nothing.
	 */
	public static byte[] genSecMask(byte[] inData){
		try {
			Random rd = new Random(System.currentTimeMillis() + inData.hashCode());
			byte[] keyBytes = new byte[8];
			
			rd.nextBytes(keyBytes);
			
			byte[] encrypted = DESEncrypt(DESKey(keyBytes), inData);
			
			// result is the DES key followed by the encrypted data
			byte[] ret = new byte[keyBytes.length+encrypted.length];
			System.arraycopy(keyBytes, 0, ret, 0, keyBytes.length);
			System.arraycopy(encrypted, 0, ret, keyBytes.length, encrypted.length);
			
			return ret;
			
		}catch (Exception e) {
		}
		return null;
		
	}
	
	public static byte[] MastKeyCrypt(byte[] mKey,byte[] inData,boolean mode){
		
		int flg = mKey.length;
		int tokenType = -1;
		int keyType = -1;
		int keyId = -1;
		
		if(flg < 8){
			keyId = mKey[0];
			keyType = mKey[1];
			
		}
		
		return null;
	}

	public static void main(String[] args) {
		String x = genPvv("".getBytes());
		
		System.out.println(x);
	}
}
