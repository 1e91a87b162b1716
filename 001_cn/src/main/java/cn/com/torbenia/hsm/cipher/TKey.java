/*
 * Holds one key description: a mechanism string naming its type, plus either the key bytes or a
 * numeric key index, and an optional check value. The string constants are the values this class
 * offers for that mechanism field. TKeyPair pairs two of these objects. Nothing here checks that
 * the mechanism matches the key bytes.
 */
package cn.com.torbenia.hsm.cipher;

/**
 * 密钥结构。<br>
 * 
 * @see TKeyPair
 * 
 */
public class TKey {

	/**
	 * Symmetric algorithm names; several match standard JCE names, such as DESede and AES.
	 */
	public final static String DES_KEY = "DES";
	public final static String DES3_KEY = "DESede";
	public final static String SM1_KEY = "SM1";
	public final static String SM4_KEY = "SM4";
	public final static String RC2_KEY = "RC2";
	public final static String RC4_KEY = "RC4";
	public final static String CAST5_KEY = "CAST5";
	public final static String IDEA_KEY = "IDEA";
	public final static String AES_KEY = "AES";
	public final static String PBE_KEY = "PBEWithMD5AndDES";
	public final static String PBE_2KEY = "PBEWITHSHAAND2-KEYTRIPLEDES-CBC";
	public final static String PBE_3KEY = "PBEWITHSHAAND3-KEYTRIPLEDES-CBC";
	public final static String SYMMETRY_KEY = "SYMMETRY";
	
	/**
	 * Each asymmetric type has a plain name and an ID-suffixed name, both plain string tags.
	 */
	public final static String MASTER_KEY="MASTERKEY";
	public final static String RSA_PRV_KEY="RSA_Private";
	public final static String RSA_PRV_KEY_ID="RSA_PrivateID";
	public final static String RSA_PUB_KEY="RSA_Public";
	public final static String RSA_PUB_KEY_ID="RSA_PublicID";
	public final static String DSA_PRV_KEY="DSA_Private";
	public final static String DSA_PRV_KEY_ID="DSA_PrivateID";
	public final static String DSA_PUB_KEY="DSA_Public";
	public final static String DSA_PUB_KEY_ID="DSA_PublicID";
	public final static String ECC_PRV_KEY="ECC_Private";
	public final static String ECC_PRV_KEY_ID="ECC_PrivateID";
	public final static String ECC_PUB_KEY="ECC_Public";
	public final static String ECC_PUB_KEY_ID="ECC_PublicID";
	/**
	 * 加密机机算法标识号
	 */
	private String Mechanism;
	/**
	 * 密钥数据
	 */
	private byte[] key;
	
	/**
	 * 密钥校验值
	 */
	private byte[] keyCV;
	
	/**
	 * 密钥序号
	 */	
	private int keyID;
	
	
	/**
	 * 构造函数<br>
	 * 
	 * @param Mechanism key类型
	 * @param key key数据
	 */
	public TKey(String Mechanism, byte[] key) {
		// Key given by value: the check value is cleared and the index defaults to 0.
		this.Mechanism = Mechanism;
		this.key = key;
		this.keyCV=null;
		this.keyID=0;
	}

	/**
	 * 构造函数<br>
	 * 
	 */
	public TKey() {
		this.keyID=0;
	}
	
	/**
	 * 构造函数<br>
	 * @param Mechanism key类型
	 * @param keyID key序号
	 */
	public TKey(String Mechanism,int keyID) {
		// Key given by index only: the key bytes are null and keyCV stays null.
		this.Mechanism = Mechanism;
		this.keyID=keyID;
		this.key=null;
	}
	
	public byte[] getKey() {
		return this.key;
	}
	
	/**
	 * getKeyType and getMechanism read the same field, and setKeyType and setMechanism both write
	 * it.
	 */
	public String getKeyType() {
		return this.Mechanism;
	}

	public byte[] getKeyCV(){
		return this.keyCV;
	}

	public int getKeyID(){
		return this.keyID;
	}
	
	public String getMechanism() {
		return Mechanism;
	}
	
	public void setMechanism(String mechanism) {
		Mechanism = mechanism;
	}
	
	public void setKeyType(String keyType) {
		this.Mechanism = keyType;
	}
	
	/**
	 * 设置密钥
	 * @param k byte[]
	 */
	public void setKey(byte[] k){
		this.key = k;
	}
	
	public void setKeyID(int keyID){
		this.keyID = keyID;
	}

	public void setKeyCV(byte[] keycv){
		// Stores a copy, so later changes to the caller's array do not reach this key; a null
		// argument throws NullPointerException.
		this.keyCV = new byte[keycv.length];
		System.arraycopy(keycv,0,this.keyCV,0,keycv.length);
	}

	
	
}
