/*
 * Holds one key reference: either a stored index in inx, or a flag letter, a type code, key text
 * in keys and a check value in keyv. The static tables only decide which inputs are kept. A flag
 * missing from KeyFlgMsM becomes "M", a type missing from KeyTypeM becomes "999", and "Z" is
 * stored as an empty flag.
 */
package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TKey;

import java.util.Hashtable;
import java.util.Map;

public class SJJ1310LKKey {

	static Map<String,String> KeyFlgMsM = new Hashtable<String, String>();
	static Map<String,String> KeyFlgCDM = new Hashtable<String, String>();
	static Map<String,String> KeyTypeM = new Hashtable<String, String>();
	static {
		KeyFlgMsM.put("Z", "单长的DES");
		KeyFlgMsM.put("U", "双长的3DES");
		KeyFlgMsM.put("T", "三长的3DES");
		KeyFlgMsM.put("X", "双长的3DES");
		KeyFlgMsM.put("Y", "三长的3DES");
		KeyFlgMsM.put("P", "SM1");
		KeyFlgMsM.put("R", "SM4");
		KeyFlgMsM.put("L", "AES");
		KeyTypeM.put("000", "ZMK/KEK");
		KeyTypeM.put("001", "ZPK");
		KeyTypeM.put("002", "PVK/TPK/TMK");
		KeyTypeM.put("402", "CVK");
		KeyTypeM.put("003", "TAK");
		// These codes map to empty text but still count as known, because get returns "" and not
		// null.
		KeyTypeM.put("004", "");
		KeyTypeM.put("005", "");
		KeyTypeM.put("006", "");
		KeyTypeM.put("007", "");
		KeyTypeM.put("008", "ZAK");
		KeyTypeM.put("009", "BDK");
		KeyTypeM.put("109", "MK-AC/MDK");
		KeyTypeM.put("209", "MK-SMI");
		KeyTypeM.put("309", "MK-SMC");
		KeyTypeM.put("409", "MK-DAK");
		KeyTypeM.put("509", "MK-DN");
		KeyTypeM.put("00A", "ZEK/DEK");
		KeyTypeM.put("00B", "TEK");
		KeyTypeM.put("00C", "RSA-SK");
		KeyTypeM.put("10C", "HMAC");
		KeyTypeM.put("00D", "RSA-MAC");
		KeyTypeM.put("00E", "");
		KeyTypeM.put("00F", "");
		KeyTypeM.put("010", "SM2");
		KeyTypeM.put("011", "KMC");
	}
	public SJJ1310LKKey(int inx){
		// Accepts 1 to 2047; zero, negative numbers and 2048 or more leave inx at -1.
		if(inx<=0 || inx>=2048){
			this.inx = -1;
		} else {
			this.inx = inx;
		}
	}
	public SJJ1310LKKey(TKey key,String ktype){
		// A stored index 1..2048 is kept in inx; IDs 0 and 9999 carry the key itself, which is
		// parsed below; any other ID leaves the defaults.
		if(key.getKeyID()>=1 && key.getKeyID()<=2048){
			this.inx = key.getKeyID();
		} else if(key.getKeyID()!=0 && key.getKeyID()!=9999){
			// Returning here leaves every field at its declared initializer, which runs before the
			// constructor body: inx is -1, KeyType is "000" and the strings are empty.
			return;
		} else {
			byte[] bKey = key.getKey();
			// The first character becomes the flag and the rest becomes the key text, so "X0123"
			// gives flag "X" and keys "0123". An empty key array makes substring throw, and the
			// bytes are decoded with the platform default charset.
			KeyFlg = new String(bKey).substring(0,1);
			KeyFlg = (KeyFlgMsM.get(KeyFlg)!=null)?KeyFlg:"M";
			if("Z".equals(KeyFlg)) KeyFlg = "";
			KeyType = (KeyTypeM.get(ktype)!=null)?ktype:"999";
			keys = new String(bKey).substring(1);
			keyv = new String(key.getKeyCV());
		}
	
	}
	/**
	 * A null kflg or ktype throws NullPointerException from the Hashtable lookup, and a null ks
	 * becomes "".
	 */
	public SJJ1310LKKey(String kflg,String ktype,String ks){
		KeyFlg = (KeyFlgMsM.get(kflg)!=null)?kflg:"M";
		if("Z".equals(KeyFlg)) KeyFlg = "";
		KeyType = (KeyTypeM.get(ktype)!=null)?ktype:"999";
		keys = (ks==null)?"":ks;
		keyv = "";
	}
	public String KeyFlg = "";   // ZUTXYP
	public String KeyType = "000"; // 密钥类型
	public int inx = -1;
	public String keys = "";
	public String keyv = "";
	public int type = 0;
}
