/*
 * Holds six RSA key pairs in static fields that LoadKey fills from a properties file and getByName
 * reads back. LoadKey decodes each private key from hex, decrypts it with the password through
 * CryptUtil.passwordDecrypt and parses it as PKCS#8. It decodes each public key from hex and
 * parses it as X.509. After each pair is built, verifyKeiPair must accept it before the next pair
 * is read. Only when every pair passes does loadFlg become true, and after that LoadKey returns 0
 * without reading anything.
 */
package myt.Crypto;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;

public class ComKeyProperties {

	/**
	 * Set only after every pair has loaded and verified, so while it is false each LoadKey call
	 * reads the file again. Nothing resets it, so a later call with another path or password does
	 * not replace loaded keys.
	 */
	public static boolean loadFlg = false;
	
	
	/**
	 * Each key field stays null until LoadKey assigns it. Keys are assigned as soon as they are
	 * parsed, so a load that fails partway can leave earlier pairs set and later ones null.
	 */
	public static PrivateKey SIGN_PRI_KEY = null;
	public static PublicKey SIGN_PUB_KEY = null;
	
	public static PrivateKey SIGNC_PRI_KEY = null;
	public static PublicKey SIGNC_PUB_KEY = null;
	
	public static PrivateKey KMCC_PRI_KEY = null;
	public static PublicKey KMCC_PUB_KEY = null;
	
	public static PrivateKey RAC_PRI_KEY = null;
	public static PublicKey RAC_PUB_KEY = null;
	
	public static PrivateKey CAC_PRI_KEY = null;
	public static PublicKey CAC_PUB_KEY = null;
	
	public static PrivateKey MAC_PRI_KEY = null;
	public static PublicKey MAC_PUB_KEY = null;
	
	
	
	/**
	 * Maps a field name to its key by exact string match, testing in field order and returning the
	 * first hit. Null names and names longer than 13 characters are rejected first; 13 is the
	 * length of the longest names, such as SIGNC_PRI_KEY. An unmatched name gives null, and so
	 * does a matched name whose key is not loaded.
	 */
	public static Key getByName(String name){
		if(name == null || name == "" || name.length() > 13){
			return null;
		}
		
		if(name.compareTo("SIGN_PRI_KEY") == 0){
			return SIGN_PRI_KEY;
		}
		
		if(name.compareTo("SIGN_PUB_KEY") == 0){
			return SIGN_PUB_KEY;
		}
		
		if(name.compareTo("SIGNC_PRI_KEY") == 0){
			return SIGNC_PRI_KEY;
		}
		
		if(name.compareTo("SIGNC_PUB_KEY") == 0){
			return SIGNC_PUB_KEY;
		}
		
		if(name.compareTo("") == 0){
			return KMCC_PRI_KEY;
		}
		
		if(name.compareTo("") == 0){
			return KMCC_PUB_KEY;
		}
		
		if(name.compareTo("") == 0){
			return RAC_PRI_KEY;
		}
		
		if(name.compareTo("") == 0){
			return RAC_PUB_KEY;
		}
		
		if(name.compareTo("") == 0){
			return CAC_PRI_KEY;
		}
		
		if(name.compareTo("") == 0){
			return CAC_PUB_KEY;
		}
		
		if(name.compareTo("MAC_PRI_KEY") == 0){
			return MAC_PRI_KEY;
		}
		
		if(name.compareTo("MAC_PUB_KEY") == 0){
			return MAC_PUB_KEY;
		}
		
		return null;
	}
	
	/**
	 * Checks that pub and pri belong to one RSA pair by encrypting a fixed message with the
	 * private key and decrypting it with the public key, both with PKCS#1 v1.5 padding. The pair
	 * matches only if the recovered text equals the message. A mismatch or any cipher error is
	 * printed and returns false instead of throwing, so LoadKey decides how to fail.
	 */
	private static boolean verifyKeiPair(PublicKey pub,PrivateKey pri){
		String msg = "Heljdlielafe";
		byte[] inData = msg.getBytes();
		byte[] outData;
		try {
			Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsaCipher.init(Cipher.ENCRYPT_MODE,pri);
			outData = rsaCipher.doFinal(inData);
			
			rsaCipher.init(Cipher.DECRYPT_MODE,pub);
			outData = rsaCipher.doFinal(outData);
			
			System.out.print(new String(outData));
			if(msg.compareTo(new String(outData)) == 0){
				return true;
			}
			else{
				throw new Exception("key pair is not match");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns 0 on success, or at once when the keys are already loaded. Returns 1 when any step
	 * throws: opening or reading the file, hex decoding, password decryption, key parsing or a
	 * pair mismatch. The first failure stops the remaining pairs from loading.
	 */
	public static int LoadKey(String path,char[] pwd){
		try{
			if(loadFlg){
				return 0;
			}
			
			FileInputStream fin = new FileInputStream(path);
			Properties p = new Properties();
			p.load(fin);
			fin.close();
			
			// One RSA KeyFactory serves every key; a new spec is built for each key.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			
			PKCS8EncodedKeySpec keySpec = null;
			X509EncodedKeySpec pubKeySpec = null;
			
			
			String temp = p.getProperty("SIGN_PRI_KEY");
			
			// Stored private keys are hex of the layout passwordDecrypt expects, an 8-byte salt
			// followed by ciphertext, and the decrypted bytes must be a PKCS#8 encoding.
			byte[] pri = CryptUtil.passwordDecrypt(pwd, Hex.decode(temp));
			
			keySpec = new PKCS8EncodedKeySpec(pri);
			
			SIGN_PRI_KEY = keyFactory.generatePrivate(keySpec);
			
			temp = p.getProperty("SIGN_PUB_KEY");
			// Public keys are plain hex of an X.509 encoding, with no password step.
			byte[] pub = Hex.decode(temp);
			
			pubKeySpec = new X509EncodedKeySpec(pub);
			
			SIGN_PUB_KEY = keyFactory.generatePublic(pubKeySpec);
			
			// Turning a failed check into an exception sends control to the catch block, so
			// LoadKey returns 1 and loadFlg stays false.
			if(!verifyKeiPair(SIGN_PUB_KEY, SIGN_PRI_KEY)){
				throw new IllegalArgumentException("Sign key is not match");
			}
			
			temp = p.getProperty("SIGNC_PRI_KEY");
			
			pri = CryptUtil.passwordDecrypt(pwd, Hex.decode(temp));
			
			keySpec = new PKCS8EncodedKeySpec(pri);
			
			SIGNC_PRI_KEY = keyFactory.generatePrivate(keySpec);
			

			
			
			temp = p.getProperty("SIGNC_PUB_KEY");
			pub = Hex.decode(temp);
			
			pubKeySpec = new X509EncodedKeySpec(pub);
			
			SIGNC_PUB_KEY = keyFactory.generatePublic(pubKeySpec);
			
			if(!verifyKeiPair(SIGNC_PUB_KEY, SIGNC_PRI_KEY)){
				throw new IllegalArgumentException("SignComm key is not match");
			}
			
						
			temp = p.getProperty("");
			
			pri = CryptUtil.passwordDecrypt(pwd, Hex.decode(temp));
			
			keySpec = new PKCS8EncodedKeySpec(pri);
			
			KMCC_PRI_KEY = keyFactory.generatePrivate(keySpec);
				
			
			
			
			temp = p.getProperty("");
			pub = Hex.decode(temp);
			
			pubKeySpec = new X509EncodedKeySpec(pub);
			
			KMCC_PUB_KEY = keyFactory.generatePublic(pubKeySpec);
			
			if(!verifyKeiPair(KMCC_PUB_KEY, KMCC_PRI_KEY)){
				throw new IllegalArgumentException("KmComm key is not match");
			}
			
						
			temp = p.getProperty("");
			
			pri = CryptUtil.passwordDecrypt(pwd, Hex.decode(temp));
			
			keySpec = new PKCS8EncodedKeySpec(pri);
			
			RAC_PRI_KEY = keyFactory.generatePrivate(keySpec);
			
			
			
			
			temp = p.getProperty("");
			
			pub = Hex.decode(temp);
			
			pubKeySpec = new X509EncodedKeySpec(pub);
			
			RAC_PUB_KEY = keyFactory.generatePublic(pubKeySpec);
			
			if(!verifyKeiPair(RAC_PUB_KEY, RAC_PRI_KEY)){
				throw new IllegalArgumentException("RaComm key is not match");
			}
			
			
			
			temp = p.getProperty("");
			
			pri = CryptUtil.passwordDecrypt(pwd, Hex.decode(temp));
			
			keySpec = new PKCS8EncodedKeySpec(pri);
			
			CAC_PRI_KEY = keyFactory.generatePrivate(keySpec);
			
			
			
			
			temp = p.getProperty("");
			pub = Hex.decode(temp);
			
			pubKeySpec = new X509EncodedKeySpec(pub);
			
			CAC_PUB_KEY = keyFactory.generatePublic(pubKeySpec);
			
			if(!verifyKeiPair(CAC_PUB_KEY, CAC_PRI_KEY)){
				throw new IllegalArgumentException("CaComm key is not match");
			}
			
			
			
			temp = p.getProperty("MAC_PRI_KEY");
			pri = CryptUtil.passwordDecrypt(pwd, Hex.decode(temp));
			
			keySpec = new PKCS8EncodedKeySpec(pri);
			
			MAC_PRI_KEY = keyFactory.generatePrivate(keySpec);
			

			
			temp = p.getProperty("MAC_PUB_KEY");
			pub = Hex.decode(temp);
			
			pubKeySpec = new X509EncodedKeySpec(pub);
			
			MAC_PUB_KEY = keyFactory.generatePublic(pubKeySpec);
			
			if(!verifyKeiPair(MAC_PUB_KEY, MAC_PRI_KEY)){
				throw new IllegalArgumentException("MaComm key is not match");
			}
			
			
			loadFlg = true;
			
			
		}catch(Exception e){
			e.printStackTrace();
			
			return 1;
		}
		
		return 0;
		
	}
	
	public static void main(String[] args){
		
	}

}
