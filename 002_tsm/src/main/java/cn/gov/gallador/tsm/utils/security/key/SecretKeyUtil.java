/*
 * Static front for card key operations. Most methods turn an organisation code and a pamid into a
 * dispersion factor with initDisper and pass it, with a key index, to one shared SecretKeyHandler
 * that does the cryptography. The K3 variants take a key string instead of an index and make sure
 * it starts with "X" before delegating. A few methods work locally: disperKeyBySoftAlgorithm
 * derives a key by chained 3DES rounds, and encryptKey and decryptKey wrap a key under an MD5 of
 * certificate serial and organisation code.
 */
package cn.gov.gallador.tsm.utils.security.key;

import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.CryptographyUtil;
import cn.gov.gallador.tsm.utils.security.SecretKeyHandler;
import cn.gov.gallador.tsm.utils.security.thirdsys.SecretKeyHandlerImpl;

import com.cfcc.jaf.common.util.StringUtil;
import com.cfcc.yak.exception.common.YakCommonException;
import com.cfcc.yak.util.common.ByteUtil;

import java.util.Map;

public class SecretKeyUtil {
	
	/**
	 * Created once at class load and used by every delegating method below.
	 */
	private static SecretKeyHandler skHandler = new SecretKeyHandlerImpl();
	
    /**
     * 获得H_Port与SD之间传递信息时的随机数报文
     * 
     * @param randomNum
     * @return
     */
    public static byte[] getRandomNum(byte[] randomNum) {
    	randomNum = skHandler.getRandomNum(randomNum);
      return randomNum;
    }
    

	/**
	 * 生成发卡时卡内应用default_pin
	 * 
	 * @return
	 */
	public static String getPIN() {

		return skHandler.getPIN();
	}


	/**
	 * 获取长度为digit的0-9随机数
	 * @param digit
	 * @return
	 */
	public static String genRandom0To9(int digit) {

		return skHandler.genRandom0To9(digit);
	}
    
	/**
	 * 根据PamID加密随机数
	 * 
	 * 
	 * @param pamid
	 * @param randomNum
	 * @return
	 */
	public static byte[] encryptRandomNum(byte[] pamid, byte[] randomNum) throws TSMSecretException, YakCommonException {
		
		return null;
	}
	
	
    /**
     * 根据 pamId 解密数据，同本类下的encryptRandomNum成对使用
     * 
     * @param pamid
     * @param ciphertext
     * @return
     */
    public static byte[] decipherData(byte[] pamid, byte[] ciphertext) throws TSMSecretException, YakCommonException {
    	
    	return null;
    }
    /**
	 * 根据PamID 和orgCode生成分散密钥
	 * 
	 * @param pamid
	 * @param orgCode
	 * @param keyIndex
	 * @return
	 */
	public static byte[] getInitSecretKey(byte[] pamid, byte[] orgCode, int keyIndex) throws TSMSecretException, YakCommonException {
		byte[] dispersion = null;
		// pamid is fitted to 8 bytes: a shorter one is right-aligned after leading zero bytes, a
		// longer one keeps only its last 8 bytes. pamid must not be null.
		byte[] pamidDispersion = new byte[8];
		byte[] orgDispersion = new byte[8];
		if (pamid.length < 8) {
			System.arraycopy(pamid, 0, pamidDispersion, 8 - pamid.length, pamid.length);
		} else {
			System.arraycopy(pamid, pamid.length - 8, pamidDispersion, 0, 8);
		}

		if (orgCode != null) {
			dispersion = new byte[16];
			// orgCode is fitted to 8 bytes, its last 4 bytes followed by its first 4: 11 22 33 44
			// 55 gives 22 33 44 55 11 22 33 44. A code under 4 bytes is written twice, once ending
			// at byte 4 and once starting there, so AB CD becomes 00 00 AB CD AB CD 00 00.
			if (orgCode.length < 4) { // 不足4字节时以0补齐
				System.arraycopy(orgCode, 0, orgDispersion, 4 - orgCode.length, orgCode.length);
				System.arraycopy(orgCode, 0, orgDispersion, 4, orgCode.length);
			} else {
				System.arraycopy(orgCode, orgCode.length - 4, orgDispersion, 0, 4);
				System.arraycopy(orgCode, 0, orgDispersion, 4, 4);
			}
			
			// With an orgCode the factor is 16 bytes, organisation part first and pamid part
			// second; without one it is the 8-byte pamid part alone.
			System.arraycopy(orgDispersion, 0, dispersion, 0, 8);
			System.arraycopy(pamidDispersion, 0, dispersion, 8, 8);

		} else {
			dispersion = pamidDispersion;
		}
		
		// The handler derives the key from the factor and key index; this class always passes null
		// as the second argument.
		byte[] secretKey = skHandler.disperKey(dispersion, null, keyIndex);

		return secretKey;
	}
	
	/**
	 * 根据 需要分散的密钥下标、卡的原始数据 计算分散密钥
	 * 
	 * 
	 * @param orgCode  卡的原始数据，目前为 paramID或orgCode
	 * @param keyIndex  需要分散的密钥下标
	 * @return
	 */
	public static byte[] disperKey(String orgCode, int keyIndex) throws TSMSecretException, YakCommonException {

		// The factor is only the 8-byte rearranged orgCode, as initDisper(String, String) returns
		// it for a null pamid, decoded back from hex.
		byte[] disper = ByteUtil.hexStringToByteArray(initDisper(orgCode, null));
		byte[] secretKey = skHandler.disperKey(disper, null, keyIndex);

		return secretKey;
	}
	
	/**
	 * 使用软件方式分散插卡sam卡传入主密钥
	 * @param key sam主密钥数据
	 * @param orgCode 原始数据卡面卡号，包括cpu卡，sam卡
	 * @param pamid 
	 * @return 明文
	 */
	public static byte[] disperKeyBySoftAlgorithm(byte[] key ,String orgCode, String pamid) throws Exception {

        // Each round encrypts a 16-byte factor (8 bytes plus their complement, from
        // initDisper(byte[])) under the current key, and the result becomes the next key. The
        // order orgCode, first pamid half, second pamid half therefore fixes the outcome. With
        // neither value given, the input key array itself is returned.
        byte[] dispersion = new byte[8];
        byte[] samKey = key;

        /**
         * 首先根据orgcode对密钥进行分散
         * */
        if(StringUtil.hasText(orgCode)){
            byte[] orgCodeByte = ByteUtil.hexStringToByteArray(orgCode);
            // Same 8-byte rearrangement of orgCode as in initDisper(String, String).
            if(orgCodeByte.length < 4){
                System.arraycopy(orgCodeByte, 0, dispersion, 4 - orgCodeByte.length, orgCodeByte.length);
                System.arraycopy(orgCodeByte, 0, dispersion, 4, orgCodeByte.length);
            }else{
                System.arraycopy(orgCodeByte, orgCodeByte.length - 4, dispersion, 0, 4);
                System.arraycopy(orgCodeByte, 0, dispersion, 4, 4);
            }
            samKey = CryptographyUtil.des3_ECB_encryption(samKey, initDisper(dispersion));
        }

        /**
         * 再根据pamid的前16位和后16位(必须是32位)，分别进行分散
         * */
        if(StringUtil.hasText(pamid)){
            // pamid must be 32 hex characters, i.e. 16 bytes, split into two 8-byte factors; any
            // other length is rejected.
            if(pamid.length() != 32){
                throw new Exception("pamid长度必须为32位!");
            }
            dispersion = ByteUtil.hexStringToByteArray(pamid.substring(0, 16));
            samKey = CryptographyUtil.des3_ECB_encryption(samKey, initDisper(dispersion));
            dispersion = ByteUtil.hexStringToByteArray(pamid.substring(16));
            samKey = CryptographyUtil.des3_ECB_encryption(samKey, initDisper(dispersion));
        }

		return samKey;
	}
	
	/**
	 *   根据传入 回指因子 生成新的分散数据<br>
	 *  new PSyn=PSyn+PSyn的每个bit取反
	 * @param disper
	 * @return
	 */
	public static byte[] initDisper(byte[] disper) {

        // Turns an 8-byte factor into 16 bytes: the input followed by its bitwise complement, e.g.
        // 12 34 … followed by ED CB ….
        byte[] disperReverse = new byte[disper.length];
        byte[] disperNew = new byte[2 * disper.length];

		for (int i = 0; i < disper.length; ++i) {
			disperReverse[i] = (byte) (~disper[i]);
		}

        System.arraycopy(disper, 0, disperNew, 0, 8);
        System.arraycopy(disperReverse, 0, disperNew, 8, 8);

		return disperNew;
	}
	
	/**
	 *   根据机构号和pamid生成分散数据（16进制字符串）<br>
	 *  机构号取后4字节和前4字节组成8字节，再拼接pamid
	 * @param orgCode
	 * @param pamid
	 * @return
	 */
	public static String initDisper(String orgCode, String pamid) {

		// The orgCode hex is rearranged to 8 bytes, last 4 then first 4: "0011223344" becomes
		// "1122334400112233", and a 4-byte "11223344" simply doubles to "1122334411223344".
		byte[] orgCodeByte = ByteUtil.hexStringToByteArray(orgCode);

		if (orgCodeByte != null) {
			byte[] dispersion = new byte[8];

			if (orgCodeByte.length < 4) { // 不足4字节时以0补齐
				System.arraycopy(orgCodeByte, 0, dispersion, 4 - orgCodeByte.length, orgCodeByte.length);
				System.arraycopy(orgCodeByte, 0, dispersion, 4, orgCodeByte.length);
			} else {
				System.arraycopy(orgCodeByte, orgCodeByte.length - 4, dispersion, 0, 4);
				System.arraycopy(orgCodeByte, 0, dispersion, 4, 4);
			}
			orgCode = ByteUtil.byteArrayToHexString(dispersion);

		}

		// The factor is the rearranged orgCode hex followed by pamid as given. Either part alone
		// is returned when the other is null, and null only when both are null; pamid itself is
		// neither checked nor decoded.
		if (orgCode != null && pamid != null) {
			return new StringBuilder(orgCode).append(pamid).toString();
		} else {
			if (orgCode != null) {
				return orgCode;
			} else if (pamid != null) {
				return pamid;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * 用于加解密文件的密钥(证书的序列号+本机构的组织机构代码)
	 * 
	 * @param cerSN
	 *            证书序列号
	 * @param orgCode
	 *            本机构的组织机构代码
	 * @param keyEncoded
	 *            需要加密的密钥
	 * @return 密钥密文
	 * @throws Exception
	 */
    public static byte[] encryptKey(String cerSN,String orgCode,byte[] keyEncoded) throws Exception{
        // The 3DES key is the MD5 of the serial bytes followed by the orgCode bytes, both decoded
        // from hex; decryptKey needs the same two strings to rebuild it.
        byte[] cerSNByte        = ByteUtil.hexStringToByteArray(cerSN);
        byte[] orgCodeByte      = ByteUtil.hexStringToByteArray(orgCode);
        byte[] mergeByte        = new byte[cerSNByte.length + orgCodeByte.length];

        System.arraycopy(cerSNByte,0,mergeByte,0,cerSNByte.length);
        System.arraycopy(orgCodeByte,0,mergeByte, cerSNByte.length, orgCodeByte.length);

        byte[] cipherKey   = null;
        byte[] md5         = CryptographyUtil.encodeMD5(mergeByte);

        // keyEncoded goes through addPadBlock before ECB encryption; decryptKey strips that
        // padding after decrypting.
        cipherKey          = CryptographyUtil.des3_ECB_encryption(md5, CryptographyUtil.addPadBlock(keyEncoded));
        return cipherKey;
    }
  
    /**
     * 用于加解密文件的密钥(证书的序列号+本机构的组织机构代码)
     * @param cerSN
     * @param orgCode
     * @param cipherKey
     * @return
     * @throws Exception
     */
    public static byte[] decryptKey(String cerSN,String orgCode,byte[] cipherKey) throws Exception{
        byte[] cerSNByte        = ByteUtil.hexStringToByteArray(cerSN);
        byte[] orgCodeByte      = ByteUtil.hexStringToByteArray(orgCode);
        byte[] mergeByte        = new byte[cerSNByte.length + orgCodeByte.length];

        System.arraycopy(cerSNByte,0,mergeByte,0,cerSNByte.length);
        System.arraycopy(orgCodeByte,0,mergeByte, cerSNByte.length, orgCodeByte.length);

        byte[] keyEncoded   = null;
        byte[] md5          = CryptographyUtil.encodeMD5(mergeByte);

        // Reverses encryptKey: same MD5-derived key, decrypt, then removePadBlock.
        keyEncoded          = CryptographyUtil.removePadBlock(CryptographyUtil.des3_ECB_decrypt(md5,cipherKey));

        return keyEncoded;
    }
	
    /**
     * 获取发送指令的mac 。
     * H_Port与SD之间传递信息时的MAC,更新包MAC，个人化MAC
     * 
     * 
     * @param sendMsg
     *            指令报文
     * @param keyIndex
     * @param orgCode
     * @param pamid
     * @param cardCount
     * @param ICV
     * @return
     * @throws TSMSecretException
     */
    public static String getSendMsgMAC(String sendMsg, int keyIndex, String orgCode, String pamid, String cardCount, String ICV) throws TSMSecretException {

    	// The factor is the rearranged orgCode hex joined with pamid, as built by
    	// initDisper(String, String); cardExternalAuth, encEncryptData, dekEncryptData and
    	// exportKeyByDefenceKey build theirs the same way.
    	return skHandler.getSendMsgMAC(sendMsg, keyIndex, initDisper(orgCode, pamid), cardCount, ICV);
    }
    
	public static String getK3SendMsgMAC(String macK3key, String sendMsg, String cardCount, String ICV) throws TSMSecretException {
		// "X" is added only when missing, so an already prefixed key passes unchanged; every K3
		// method below applies the same rule.
		macK3key = macK3key.startsWith("X")? macK3key: "X"+macK3key;
    	return skHandler.getK3SendMsgMAC(macK3key, sendMsg, cardCount, ICV);
    }
	    
	/**
     * 卡片外部认证
     * @param keyIndex  密钥下标
     * @param orgCode
     * @param pamid
     * @param cardCount
     * @param hostRandom
     * @param cardRandom
     * @param cardCipher
     * @return
     * @throws TSMSecretException
     */
    public static String cardExternalAuth(int keyIndex, String orgCode, String pamid,
			String cardCount, String hostRandom, String cardRandom, String cardCipher) throws TSMSecretException {
		return skHandler.cardExternalAuth(keyIndex  , initDisper(orgCode, pamid), cardCount, 
				hostRandom, cardRandom, cardCipher);
	}
    
    public static String cardK3ExternalAuth(String key, String cardCount,
			String hostRandom, String cardRandom, String cardCipher) throws TSMSecretException {
    	key = key.startsWith("X")? key: "X"+key;
		return skHandler.cardK3ExternalAuth(key  , cardCount, 
				hostRandom, cardRandom, cardCipher);
	}

	/**
     * 更新KMC三个密钥
     * @throws TSMSecretException
     */
	public static String updateKMCKey(int srcIndexKey, int dspIndexKey, String currentOrgCode,
			String facDisperDEKID, String newOrgCode, String issuerDisperENCID,
			String issuerDisperDEKID, String issuerDisperMACID, String cardCount) throws TSMSecretException {

		
    	// The source factor uses the current orgCode with the factory DEK id; the three target
    	// factors all use the new orgCode with the issuer ENC, DEK and MAC ids in that order.
    	return skHandler.updateKMCKey(srcIndexKey, dspIndexKey, initDisper(currentOrgCode, facDisperDEKID),
    			initDisper(newOrgCode, issuerDisperENCID), initDisper(newOrgCode,issuerDisperDEKID),
    			initDisper(newOrgCode, issuerDisperMACID), cardCount);
	}

    public static String updateK3KMCKey(String dekK3, int dspIndexKey, String newOrgCode,
			String issuerDisperENCID, String issuerDisperDEKID, String issuerDisperMACID, String cardCount) throws TSMSecretException {

    	dekK3 = dekK3.startsWith("X")? dekK3: "X"+dekK3;
    	return skHandler.updateK3KMCKey(dekK3, dspIndexKey,
    			initDisper(newOrgCode, issuerDisperENCID), initDisper(newOrgCode,issuerDisperDEKID),
    			initDisper(newOrgCode, issuerDisperMACID), cardCount);
	}
    
    /**
     * 实现加密
     * @param keyIndex
     * @param orgCode
     * @param pamid
     * @param cardCount
     * @param data
     * @return
     * @throws TSMSecretException
     */
    public static String encEncryptData(int keyIndex, String orgCode, String pamid,
			String cardCount, String data) throws TSMSecretException {

		return skHandler.encEncryptData(keyIndex, initDisper(orgCode, pamid), cardCount, data);
	}

	public static String dekEncryptData(int keyIndex, String orgCode, String pamid,
			String cardCount, String data) throws TSMSecretException {

		return skHandler.dekEncryptData(keyIndex, initDisper(orgCode, pamid), cardCount, data);
	}

	public static String dekK3EncryptData(String key, String cardCount,String data) throws TSMSecretException {
		key = key.startsWith("X")? key: "X"+key;
		return skHandler.dekK3EncryptData(key, cardCount, data);
	}
	
    public static String encK3EncryptData(String key, String cardCount, String data) throws TSMSecretException {
		key = key.startsWith("X")? key: "X"+key;
		return skHandler.encK3EncryptData(key, cardCount, data);
	}
    public static String dekDecryptData(int keyIndex, String pamid,
			String cardCount, String cipherdata) throws TSMSecretException {

		// Unlike dekEncryptData, pamid reaches the handler as given, not combined with an orgCode
		// factor.
		return skHandler.dekDecryptData(keyIndex, pamid, cardCount, cipherdata);
	}
	
	public static String dekK3DecryptData(String key, String cardCount, String cipherdata) throws TSMSecretException {
		key = key.startsWith("X")? key: "X"+key;
		return skHandler.dekK3DecryptData(key, cardCount, cipherdata);
	}

    public static byte[] getPublicKey(int keyIndex, String algorithm) throws TSMSecretException{
		return skHandler.getPublicKey(keyIndex, algorithm);
    }
    
    public static Map<String,String> exportKeyByDefenceKey(int keyIndex, String orgCode, String pamid,
			byte[] publicKey, String algorithm) throws TSMSecretException{

		return skHandler.exportKeyByDefenceKey(keyIndex, initDisper(orgCode, pamid), publicKey, algorithm);
    }
    
    public static String localizeKeyByDefenceKey(String keyCipher, String keyAlg, String keyCV, int rsaKeyIndex, String defKeyAlgorithm) throws TSMSecretException{
    	char keyAlgFlag='X';
    	// Only the exact, case-sensitive text "SM4" selects flag 'R'; every other name maps to
    	// 'X'.
    	if( keyAlg.equals("SM4")){
    		keyAlgFlag='R';
    	}
		return skHandler.localizeKeyByDefenceKey(keyCipher, keyAlgFlag, keyCV, rsaKeyIndex, defKeyAlgorithm);
    }
    
    public static String importKeyByDefenceKey(String keyCipher, String keyAlg, String keyCV, 
    		int rsaKeyIndex, int keyIndex, String algorithm) throws TSMSecretException{
    	char keyAlgFlag='X';
    	// Same name-to-flag mapping as localizeKeyByDefenceKey.
    	if( keyAlg.equals("SM4")){
    		keyAlgFlag='R';
    	}
		return skHandler.importKeyByDefenceKey(keyCipher, keyAlgFlag, keyCV, rsaKeyIndex, keyIndex, algorithm);
    }
	
	/**
	 * The handler gets a null factor.
	 */
	public static String decryptData(int index, String cipherData) throws TSMSecretException {
		return skHandler.decryptData(index, null, cipherData);
	}
	
	public static String decryptData(int index,  String orgCode, String cipherData) throws TSMSecretException {
		byte[] disper=null;
		// A null or blank orgCode leaves disper null, matching decryptData(int, String). Otherwise
		// the 8-byte rearranged orgCode is expanded by initDisper(byte[]) into 16 bytes, the code
		// followed by its complement.
		if(orgCode != null && StringUtil.hasText(orgCode)){
			String tempCode = initDisper(orgCode, null);//机构号取后4字节和前4字节组成8字节
			tempCode = ByteUtil.byteArrayToHexString(initDisper(ByteUtil.hexStringToByteArray(tempCode)));//分散一次得到用于信息加解密的分散因子
			disper = ByteUtil.hexStringToByteArray(tempCode);
		}
		return skHandler.decryptData(index, disper, cipherData);
	}
	
	public static String decryptData(int index, byte[] disper, String cipherData) throws TSMSecretException {
		return skHandler.decryptData(index, disper, cipherData);
	}
	
	public static byte[] encryptData(int index, byte[] disper, byte[] data) throws TSMSecretException {
		return skHandler.encryptData(index, disper, data);
	}
}
