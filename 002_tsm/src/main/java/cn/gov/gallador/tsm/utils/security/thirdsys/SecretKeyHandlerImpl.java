/*
 * Wraps a hardware encryption device behind the SecretKeyHandler interface, plus a few pure-Java
 * random helpers that never touch the device. One static device handle is created lazily by
 * mustInit and shared by every instance; each device-backed method calls mustInit inside its try
 * block before the first library call. The device-backed methods follow one pattern: build TKey
 * and TCipher holders (by device index, or with raw key bytes for the K3 variants), call the
 * library, turn a library exception or a non-zero return code into TSMSecretException, then read
 * the result out of the holder or map that the library filled. Hex strings are converted to bytes
 * on the way in, and the return format (hex, raw bytes or bytes decoded as a String) differs per
 * method.
 */
package cn.gov.gallador.tsm.utils.security.thirdsys;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.sjj1310.THardLib;
import cn.com.torbenia.hsm.sjj1310.TaHsmException;
import cn.com.torbenia.util.form;
import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.SecretKeyHandler;

import com.cfcc.jaf.common.util.Base64Util;
import com.cfcc.yak.exception.common.YakCommonException;
import com.cfcc.yak.util.common.ByteUtil;
import com.cfcc.yak.util.common.StringHelper;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecretKeyHandlerImpl implements SecretKeyHandler {
	private static final Log logger = LogFactory
			.getLog(SecretKeyHandlerImpl.class);

	/**
	 * Shared device handle for the whole JVM. It stays null until the first mustInit call
	 * succeeds, and every device method depends on that call having run first.
	 */
	private static THardLib jrapi = null;

	/**
	 * Number of random bytes behind a PIN. Four bytes give a signed int range, so the absolute
	 * value runs from 0 to 2147483648, which is at most ten decimal digits.
	 */
	private static final int pinByte = 4;
	/**
	 * Exact PIN length in digits. Longer decimal values are cut to this length and shorter ones
	 * are padded up to it.
	 */
	private static final int pinLength = 8;

	/**
	 * 判断与加密机的连接是否已经初始化了，如果没有初始化则进行初始化动作
	 */
	public void mustInit() throws TSMSecretException {
		// Initialises only once. A failed attempt leaves jrapi null, so the next call tries again
		// rather than keeping the failure.
		if (jrapi == null) {
			try {
				// Device settings are read from the cacipher.ini configuration file. The library
				// exception is logged and replaced by TSMSecretException, so callers only have to
				// handle the project exception.
				jrapi = THardLib.TA_Initialize("cacipher.ini");
			} catch (TaHsmException e) {
				logger.error("与加密机连接初始化失败", e);
				throw new TSMSecretException("与加密机连接初始化失败，不能进行相关操作");
			}
		}
	}

	/**
	 * 用随机字节填满传入的数组并返回该数组
	 */
	@Override
	public byte[] getRandomNum(byte[] randomNum) {

		// The caller's array is filled in place and then returned. Its length sets how many bytes
		// are produced, and a zero-length array comes back unchanged.
		SecureRandom random = new SecureRandom();
		random.nextBytes(randomNum);
		return randomNum;
	}

	@Override
	public String getPIN() {
		// Four random bytes are read as a signed big-endian integer and their absolute value is
		// taken. This keeps the decimal string free of a minus sign.
		byte[] randomNum = new byte[pinByte];
		SecureRandom random = new SecureRandom();
		random.nextBytes(randomNum);
		BigInteger randomInt = new BigInteger(randomNum).abs();
		// Long values keep only their leading eight digits. For example, 1234567890 becomes
		// "12345678". Shorter values go to StringHelper.fillPreWithChar with "0" and length 8, so
		// 4521 becomes an eight-character string with leading zeros.
		if (randomInt.toString().length() >= pinLength) {
			return randomInt.toString().substring(0, pinLength);
		} else
			return StringHelper.fillPreWithChar(randomInt.toString(), "0",
					pinLength);
	}



	/**
	 * 产生digit位由0到9组成的随机数字串
	 */
	@Override
	public String genRandom0To9(int digit) {
		// Each digit is drawn on its own from 0 to 9 with nextInt(10), so leading zeros are kept
		// and the result is exactly digit characters long. A digit of zero or less gives an empty
		// string.
		SecureRandom random = new SecureRandom();
		String randomNum = "";
		for (int i = 0; i < digit; i++) {
			randomNum += "" + random.nextInt(10);
		}
		return randomNum;
	}



	/**
	 * 方法名称：disperKey
	 * 
	 * 描述：调用加密机根据分散因子分散密钥 参数： @param dispersion 密钥分散因子 参数： @param algorithm
	 * 算法（DES或AES等） 参数： @param keyIndex 密钥索引值 参数： @return 密钥明文 参数： @throws
	 * TSMSecretException 参数： @throws YakCommonException
	 */
	@Override
	public byte[] disperKey(byte[] dispersion, String algorithm, int keyIndex)
			throws TSMSecretException, YakCommonException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用disperKey方法开始*************************************");
			logger.debug("方法入参数值：dispersion="
					+ ByteUtil.byteArrayToHexString(dispersion) + "、algorithm="
					+ algorithm + "、keyIndex=" + keyIndex);
		}
		// The root key is addressed by its device index. The result holder has no index, so the
		// library writes the derived key into its in-memory key field, which is read back after
		// the call.
		TKey desRoot = new TKey("011", keyIndex);
		TKey desRes = new TKey("011", null);

		try {
			mustInit();
			// Derives a key from the indexed root using the dispersion bytes. A non-zero return
			// code is an error code from the device.
			int rv = jrapi.TA_DisperKey(desRoot, desRes, 'X', desRes.getKeyType(),
					dispersion);

			if (rv != 0) {
				logger.error("调用加密机根据分散因子分散密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机根据分散因子分散密钥失败，加密机返回错误码：" + rv);
			}

		} catch (Exception e) {
			// This catch takes every Exception, including the TSMSecretException thrown just above
			// for a non-zero code. That exception therefore reaches the caller wrapped in a second
			// TSMSecretException with the generic message and the original as its cause.
			logger.error("调用加密机根据分散因子分散密钥失败", e);
			throw new TSMSecretException("调用加密机根据分散因子分散密钥失败", e);
		}
		// Plaintext key bytes taken from the result holder. The debug log masks the value on
		// purpose so the key never reaches the log.
		byte[] keyValue = desRes.getKey();
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：******");
			logger
					.debug("*************************************调用disperKey方法结束*************************************");
		}
		return keyValue;
	}

	/**
	 * 方法名称：getSendMsgMAC
	 * 
	 * 描述：根据 KMC 密钥，发送的报文计算出 MAC 值 参数： @param sendMsg 需要计算MAC的报文内容 参数： @param
	 * keyIndex 开发商 KMC 所在加密机索引 参数： @param pamid 交易指令码 参数： @param cardCount
	 * 卡片分散因子 参数： @param ICV MAC 计算的初始值 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String getSendMsgMAC(String sendMsg, int keyIndex, String pamid,
			String cardCount, String ICV) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用getSendMsgMAC方法开始*************************************");
			logger.debug("方法入参数值：sendMsg=" + sendMsg + "、keyIndex="
					+ keyIndex + "、pamid=" + pamid + "、cardCount=" + cardCount
					+ "、ICV=" + ICV);
		}
		TKey kmc = new TKey("011", keyIndex);
		// ICV mode 0 means the all-zero initial value and mode 1 means a caller-supplied one. A
		// null ICV is replaced by sixteen hex zeros, so the library never receives null here.
		int IcvMode = 1;
		if (ICV == null || ICV.equals("0000000000000000")) {
			ICV = "0000000000000000";
			IcvMode = 0;
		}
		// The message must be a hex string. It becomes the plaintext side of the cipher holder,
		// and the library writes the MAC into the ciphertext side.
		byte[] plaintext = form.hexStringToByteArray(sendMsg);
		TCipher pucData = new TCipher(plaintext, null);
		int rv = 0;
		try {
			mustInit();
			// The MAC is computed with a key derived from the indexed KMC using pamid and
			// cardCount. A library exception and a non-zero code are turned into the same kind of
			// TSMSecretException, but the two are logged with different messages.
			rv = jrapi.TA_KmcGenerateMAC(3, kmc, 0, pamid, 5, cardCount, "0101",
					0, IcvMode, ICV, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机根据 KMC计算MAC失败", e);
			throw new TSMSecretException("调用加密机根据 KMC计算MAC失败", e);
		}

		if (rv != 0) {
			logger.error("调用加密机根据 KMC计算MAC失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机根据 KMC计算MAC失败，加密机返回错误码：" + rv);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + new String(pucData.getCipherText()));
			logger
					.debug("*************************************调用getSendMsgMAC方法结束*************************************");
		}
		// The MAC bytes are decoded with the platform default charset and returned without hex
		// encoding. This differs from the encrypt methods below, which return hex.
		return new String(pucData.getCipherText());
	}

	/**
	 * 方法名称：cardExternalAuth
	 * 
	 * 描述：主机根据 KMC 对卡片挑战数据进行加密，并生成主机挑战数据的验证串 参数： @param keyIndex 开发商 KMC
	 * 所在加密机索引 参数： @param pamid 交易指令码 参数： @param cardCount 卡片分散因子 参数： @param
	 * hostRandom 主机挑战数据 参数： @param cardRandom 卡片挑战数据 参数： @param cardCipher
	 * 卡片挑战数据机密数据 参数： @return 主机挑战数据验证码 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String cardExternalAuth(int keyIndex, String pamid, String cardCount,
			String hostRandom, String cardRandom, String cardCipher)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用cardExternalAuth方法开始*************************************");
			logger.debug("方法入参数值：keyIndex=" + keyIndex + "、pamid=" + pamid
					+ "、cardCount=" + cardCount + "、hostRandom=" + hostRandom
					+ "、cardRandom=" + cardRandom + "、cardCipher=" + cardCipher);
		}
		TKey srcKey = new TKey("011", keyIndex);
		// Output map that the library fills. The host cryptogram is read from it under the key
		// "hostCipher".
		Map<String, String> hostAuthCipher = new Hashtable<>();
		int rv = 0;
		try {
			mustInit();
			// Passes the host challenge, the card challenge and the card's cryptogram to the
			// device, which checks them against the key derived from the indexed KMC and produces
			// the host cryptogram.
			rv = jrapi.TA_ExternalAuth(srcKey, pamid, 5, hostRandom, cardCount,
					cardRandom, cardCipher, hostAuthCipher);
		} catch (TaHsmException e) {
			logger.error("调用加密机外部认证失败", e);
			throw new TSMSecretException("调用加密机外部认证失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机外部认证失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机外部认证失败，加密机返回错误码：" + rv);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值："
					+ new String(hostAuthCipher.get("hostCipher")));
			logger
					.debug("*************************************调用cardExternalAuth方法结束*************************************");
		}
		// If the library returns 0 but leaves out "hostCipher", get returns null and new String
		// throws NullPointerException outside the try block.
		return new String(hostAuthCipher.get("hostCipher"));
	}

	/**
	 * 方法名称：updateKMCKey
	 * 
	 * 描述：用将接收到的KMC三条更新报文，导入新的3条KMC密钥 参数： @param srcIndexKey 源 KMC 所在加密机索引 参数：
	 * @param dspIndexKey 目标 KMC 所在加密机索引 参数： @param facDisperDEKID 开发商的 DEK 调散指令
	 * 参数： @param issuerDisperENCID 发卡机构的 ENC 调散后密文更新指令 参数： @param issuerDisperDEKID
	 * 发卡机构的 DEK 调散后密文更新指令 参数： @param issuerDisperMACID 发卡机构的 MAC 调散后密文更新指令
	 * 参数： @param cardCount 卡片分散因子 参数： @return 三条密钥的密文与校验值依次拼接的字串 参数： @throws
	 * TSMSecretException 参数：
	 */
	@Override
	public String updateKMCKey(int srcIndexKey, int dspIndexKey,
			String facDisperDEKID, String issuerDisperENCID,
			String issuerDisperDEKID, String issuerDisperMACID, String cardCount)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用updateKMCKey方法开始*************************************");
			logger.debug("方法入参数值：srcIndexKey=" + srcIndexKey + "、dspIndexKey="
					+ dspIndexKey + "、facDisperDEKID=" + facDisperDEKID
					+ "、issuerDisperENCID=" + issuerDisperENCID
					+ "、issuerDisperDEKID=" + issuerDisperDEKID
					+ "、issuerDisperMACID=" + issuerDisperMACID + "、cardCount="
					+ cardCount);
		}
		TKey srcKmc = new TKey("011", srcIndexKey);
		TKey dstKmc = new TKey("011", dspIndexKey);
		String resKey = "";
		// One map is reused for all three exports. Each call is read right after it returns, so
		// what matters is that each call writes its own keyCipher and keyCV before the next call
		// runs.
		Map<String, String> cipherKey = new Hashtable<>();
		int rv = 0;
		try {
			mustInit();
			// Re-encrypts a key under the target KMC for the ENC update instruction. The DEK and
			// MAC exports that follow differ only in the instruction string.
			rv = jrapi.TA_ExportKMC(0, srcKmc, facDisperDEKID, 5, cardCount,
					"0181", dstKmc, issuerDisperENCID, cipherKey);
			if (rv != 0) {
				logger.error("调用加密机更新密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机更新密钥失败，加密机返回错误码：" + rv);
			}
			// The result is built as cipher plus check value in the fixed order ENC, DEK, MAC. Any
			// non-zero code stops the method with an exception, and the exports already done are
			// not returned.
			resKey = cipherKey.get("keyCipher")
					+ cipherKey.get("keyCV");
			rv = jrapi.TA_ExportKMC(0, srcKmc, facDisperDEKID, 5, cardCount,
					"0181", dstKmc, issuerDisperDEKID, cipherKey);
			if (rv != 0) {
				logger.error("调用加密机更新密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机更新密钥失败，加密机返回错误码：" + rv);
			}
			resKey += cipherKey.get("keyCipher")
					+ cipherKey.get("keyCV");
			rv = jrapi.TA_ExportKMC(0, srcKmc, facDisperDEKID, 5, cardCount,
					"0181", dstKmc, issuerDisperMACID, cipherKey);
			if (rv != 0) {
				logger.error("调用加密机更新密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机更新密钥失败，加密机返回错误码：" + rv);
			}
			resKey += cipherKey.get("keyCipher")
					+ cipherKey.get("keyCV");

		} catch (TaHsmException e) {
			logger.error("调用加密机更新密钥失败", e);
			throw new TSMSecretException("调用加密机更新密钥失败", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resKey);
			logger
					.debug("*************************************调用updateKMCKey方法结束*************************************");
		}
		return resKey;
	}

	/**
	 * 方法名称：getPublicKey
	 * 
	 * 描述：获取加密机指定索引的RSA公钥或者SM2公钥 参数： @param keyIndex 加密机中公钥的索引 参数： @param algorithm
	 * 密钥算法（RSA，否则按SM2处理） 参数： @return 公钥值 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public byte[] getPublicKey(int keyIndex, String algorithm)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用getPublicKey方法开始*************************************");
			logger.debug("方法入参数值：keyIndex=" + keyIndex + "、algorithm="
					+ algorithm);
		}
		PublicKey publicKey = null;
		// A bare key holder with only the index set. The library fills in the public key value,
		// which is read back through getKey.
		TKey tmpkey = new TKey();
		tmpkey.setKeyID(keyIndex);
		int rv = 0;
		try {
			mustInit();
			// Only the exact, case-sensitive string "RSA" picks the RSA query. Any other value,
			// null included, reads an SM2 public key.
			if ("RSA".equals(algorithm))
				rv = jrapi.TA_GetRSAPublicKey(tmpkey);
			else
				rv = jrapi.TA_GetSM2PublicKey(tmpkey);
			if (rv != 0) {
				logger.error("从加密机获取公钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("从加密机获取公钥失败，加密机返回错误码：" + rv);
			}
		} catch (Exception e) {
			logger.error("从加密机获取公钥失败", e);
			throw new TSMSecretException("从加密机获取公钥失败", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值："
					+ Base64Util.encodeBytes(tmpkey.getKey()));
			logger
					.debug("*************************************调用getPublicKey方法结束*************************************");
		}
		// Raw public key bytes as the library returned them. Only the debug log shows them in
		// Base64.
		return tmpkey.getKey();
	}

	/**
	 * 方法名称：getK3SendMsgMAC
	 * 
	 * 描述：根据 K3密钥，发送的报文计算出 MAC 值 参数： @param macK3key K3密钥 参数： @param sendMsg 需要计算
	 * MAC 的报文内容 参数： @param cardCount 卡片分散因子 参数： @param ICV MAC 计算的初始值 参数： @return MAC值
	 * 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String getK3SendMsgMAC(String macK3key, String sendMsg,
			String cardCount, String ICV) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用getK3SendMsgMAC方法开始*************************************");
			logger.debug("方法入参数值：macK3key=******、sendMsg=" + sendMsg
					+ "、cardCount=" + cardCount + "、ICV=" + ICV);
		}
		// The K3 key is supplied in memory as the String's bytes in the platform default charset,
		// not as a device index. No pamid is sent, but otherwise the MAC call matches
		// getSendMsgMAC.
		TKey kmc = new TKey("011", null);
		kmc.setKey(macK3key.getBytes());
		int IcvMode = 1;
		if (ICV == null || ICV.equals("0000000000000000")) {
			ICV = "0000000000000000";
			IcvMode = 0;
		}
		byte[] plaintext = form.hexStringToByteArray(sendMsg);
		TCipher pucData = new TCipher(plaintext, null);
		int rv = 0;
		try {
			mustInit();
			// Same MAC mode, ICV handling and output format as getSendMsgMAC, with pamid passed as
			// null because the key is not taken from a device index.
			rv = jrapi.TA_KmcGenerateMAC(3, kmc, 0, null, 5, cardCount, "0101",
					0, IcvMode, ICV, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机计算数据MAC败", e);
			throw new TSMSecretException("调用加密机计算数据MAC败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机计算数据MAC异常，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机计算数据MAC异常，加密机返回错误码：" + rv);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + new String(pucData.getCipherText()));
			logger
					.debug("*************************************调用getK3SendMsgMAC方法结束*************************************");
		}
		return new String(pucData.getCipherText());
	}

	/**
	 * 方法名称：cardK3ExternalAuth
	 * 
	 * 描述：主机根据K3密钥对卡片挑战数据进行加密，并生成主机挑战数据的验证串 参数： @param key K3密钥 参数： @param cardCount
	 * 卡片分散因子 参数： @param hostRandom 主机挑战数据 参数： @param cardRandom 卡片挑战数据 参数： @param
	 * cardCipher 卡片挑战数据机密数据 参数： @return 主机挑战数据验证码 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String cardK3ExternalAuth(String key, String cardCount,
			String hostRandom, String cardRandom, String cardCipher)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用cardK3ExternalAuth方法开始*************************************");
			logger.debug("方法入参数值：key=******、cardCount=" + cardCount
					+ "、hostRandom=" + hostRandom + "、cardRandom=" + cardRandom
					+ "、cardCipher=" + cardCipher);
		}
		// External authentication with an in-memory K3 key built from key.getBytes() and a null
		// pamid. The "hostCipher" result is read as in cardExternalAuth.
		TKey srcKey = new TKey("011", null);
		srcKey.setKey(key.getBytes());
		Map<String, String> hostAuthCipher = new Hashtable<>();
		int rv = 0;
		try {
			mustInit();
			rv = jrapi.TA_ExternalAuth(srcKey, null, 5, hostRandom, cardCount,
					cardRandom, cardCipher, hostAuthCipher);
		} catch (TaHsmException e) {
			logger.error("调用加密机外部认证失败", e);
			throw new TSMSecretException("调用加密机外部认证失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机外部认证失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机外部认证失败，加密机返回错误码：" + rv);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值："
					+ new String(hostAuthCipher.get("hostCipher")));
			logger
					.debug("*************************************调用cardK3ExternalAuth方法结束*************************************");
		}
		return new String(hostAuthCipher.get("hostCipher"));
	}

	/**
	 * 方法名称：updateK3KMCKey
	 * 
	 * 描述：用将接收到的KMC三条更新报文，导入新的3条KMC密钥 参数： @param dekK3 K3密钥 参数： @param dspIndexKey
	 * 目标 KMC 所在加密机索引 参数： @param issuerDisperENCID 发卡机构的 ENC 调散后密文更新指令 参数： @param
	 * issuerDisperDEKID 发卡机构的DEK调散后密文更新指令 参数： @param issuerDisperMACID
	 * 发卡机构的MAC调散后密文更新指令 参数： @param cardCount 卡片分散因子 参数： @return
	 * 三条密钥的密文与校验值依次拼接的字串 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String updateK3KMCKey(String dekK3, int dspIndexKey,
			String issuerDisperENCID, String issuerDisperDEKID,
			String issuerDisperMACID, String cardCount) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用updateK3KMCKey方法开始*************************************");
			logger.debug("方法入参数值：dekK3=******、dspIndexKey="
					+ dspIndexKey + "、issuerDisperENCID=" + issuerDisperENCID
					+ "、issuerDisperDEKID=" + issuerDisperDEKID
					+ "、issuerDisperMACID=" + issuerDisperMACID + "、cardCount="
					+ cardCount);
		}
		// The source is the in-memory K3 key and the destination is an indexed KMC. The DEK
		// instruction argument is null in all three exports, unlike updateKMCKey.
		TKey srcKmc = new TKey("011", null);
		srcKmc.setKey(dekK3.getBytes());
		TKey dstKmc = new TKey("011", dspIndexKey);
		String resKey = "";
		Map<String, String> cipherKey = new Hashtable<>();
		int rv = 0;
		try {
			mustInit();
			// Three exports in the order ENC, DEK, MAC share the cipherKey map, and their cipher
			// plus check value pairs are concatenated in that same order.
			rv = jrapi.TA_ExportKMC(0, srcKmc, null, 5, cardCount, "0181",
					dstKmc, issuerDisperENCID, cipherKey);
			if (rv != 0) {
				logger.error("调用加密机更新密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机更新密钥失败，加密机返回错误码：" + rv);
			}
			resKey = cipherKey.get("keyCipher")
					+ cipherKey.get("keyCV");
			rv = jrapi.TA_ExportKMC(0, srcKmc, null, 5, cardCount, "0181",
					dstKmc, issuerDisperDEKID, cipherKey);
			if (rv != 0) {
				logger.error("调用加密机更新密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机更新密钥失败，加密机返回错误码：" + rv);
			}
			resKey += cipherKey.get("keyCipher")
					+ cipherKey.get("keyCV");
			rv = jrapi.TA_ExportKMC(0, srcKmc, null, 5, cardCount, "0181",
					dstKmc, issuerDisperMACID, cipherKey);
			if (rv != 0) {
				logger.error("调用加密机更新密钥失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机更新密钥失败，加密机返回错误码：" + rv);
			}
			resKey += cipherKey.get("keyCipher")
					+ cipherKey.get("keyCV");
		} catch (TaHsmException e) {
			logger.error("调用加密机更新密钥失败", e);
			throw new TSMSecretException("调用加密机更新密钥失败", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resKey);
			logger
					.debug("*************************************调用updateK3KMCKey方法结束*************************************");
		}
		return resKey;
	}

	/**
	 * 方法名称：encEncryptData
	 * 
	 * 描述：用 KMC-ENC 密钥加密明文数据 参数： @param keyIndex KMC-ENC密钥在加密机中的索引值 参数： @param
	 * pamid 交易指令码 参数： @param cardCount 卡片分散因子 参数： @param data 待加密的明文数据 参数： @return
	 * 密文数据字符串 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String encEncryptData(int keyIndex, String pamid, String cardCount,
			String data) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用encEncryptData方法开始*************************************");
			logger.debug("方法入参数值：keyIndex=" + keyIndex + "、pamid=" + pamid
					+ "、cardCount=" + cardCount + "、data数据长度="
					+ data.length());
		}
		int rv = 0;
		// Plaintext given as hex goes into the plaintext side of the holder, and the library puts
		// the ciphertext on the other side.
		TKey kmc = new TKey("011", keyIndex);
		byte[] plaintext = form.hexStringToByteArray(data);
		TCipher pucData = new TCipher(plaintext, null);
		try {
			mustInit();
			// The ENC methods use the first selector 1 with "0182", while the DEK methods use 0
			// with "0181". Keep these pairs together when changing either path.
			rv = jrapi.TA_KmcEncryptData(1, kmc, 0, pamid, 5, cardCount,
					"0182", 0, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机加密数据失败", e);
			throw new TSMSecretException("调用加密机加密数据失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机加密数据失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机加密数据失败，加密机返回错误码：" + rv);
		}
		// Ciphertext bytes are returned as a hex string, unlike the MAC methods, which return a
		// charset-decoded string.
		String resString = form.byteToHexString(pucData.getCipherText());
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resString);
			logger
					.debug("*************************************调用encEncryptData方法结束*************************************");
		}
		return resString;
	}

	/**
	 * 方法名称：dekEncryptData
	 * 
	 * 描述：用 KMC-DEK 密钥加密明文数据 参数： @param keyIndex KMC-DEK密钥在加密机中的索引值 参数： @param
	 * pamid 交易指令码 参数： @param cardCount 卡片分散因子 参数： @param data 待加密的明文数据 参数： @return
	 * 密文数据字符串 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String dekEncryptData(int keyIndex, String pamid, String cardCount,
			String data) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用dekEncryptData方法开始*************************************");
			logger.debug("方法入参数值：keyIndex=" + keyIndex + "、pamid=" + pamid
					+ "、cardCount=" + cardCount + "、data数据长度="
					+ data.length());
		}
		int rv = 0;
		TKey kmc = new TKey("011", keyIndex);
		byte[] plaintext = form.hexStringToByteArray(data);
		TCipher pucData = new TCipher(plaintext, null);
		try {
			mustInit();
			// Same flow as encEncryptData but with the DEK pairing of selector 0 and "0181". The
			// plaintext must be valid hex.
			rv = jrapi.TA_KmcEncryptData(0, kmc, 0, pamid, 5, cardCount,
					"0181", 0, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机加密数据失败", e);
			throw new TSMSecretException("调用加密机加密数据失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机加密数据失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机加密数据失败，加密机返回错误码：" + rv);
		}
		String resString = form.byteToHexString(pucData.getCipherText());
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resString);
			logger
					.debug("*************************************调用dekEncryptData方法结束*************************************");
		}
		return resString;
	}

	/**
	 * 方法名称：dekK3EncryptData
	 * 
	 * 描述：用 KMC-DEK 密钥加密明文数据 参数： @param key K3密钥 参数： @param cardCount 卡片分散因子
	 * 参数： @param data 待加密的明文数据 参数： @return 密文数据字符串 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String dekK3EncryptData(String key, String cardCount, String data)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用dekK3EncryptData方法开始*************************************");
			logger.debug("方法入参数值：key=******、cardCount=" + cardCount
					+ "、data数据长度=" + data.length());
		}
		int rv = 0;
		// In-memory key from key.getBytes() with no index and a null pamid. Otherwise this is the
		// same DEK encryption as dekEncryptData.
		TKey kmc = new TKey("011", null);
		kmc.setKey(key.getBytes());
		byte[] plaintext = form.hexStringToByteArray(data);
		TCipher pucData = new TCipher(plaintext, null);
		try {
			mustInit();
			rv = jrapi.TA_KmcEncryptData(0, kmc, 0, null, 5, cardCount,
					"0181", 0, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机加密数据失败", e);
			throw new TSMSecretException("调用加密机加密数据失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机加密数据失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机加密数据失败，加密机返回错误码：" + rv);
		}
		String resString = form.byteToHexString(pucData.getCipherText());
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resString);
			logger
					.debug("*************************************调用dekK3EncryptData方法结束*************************************");
		}
		return resString;
	}

	/**
	 * 方法名称：encK3EncryptData
	 * 
	 * 描述：用 KMC-ENC 密钥加密明文数据 参数： @param key K3密钥 参数： @param cardCount 卡片分散因子
	 * 参数： @param data 待加密的明文数据 参数： @return 密文数据字符串 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String encK3EncryptData(String key, String cardCount, String data)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用encK3EncryptData方法开始*************************************");
			logger.debug("方法入参数值：key=******、cardCount=" + cardCount
					+ "、data数据长度=" + data.length());
		}
		int rv = 0;
		TKey kmc = new TKey("011", null);
		kmc.setKey(key.getBytes());
		byte[] plaintext = form.hexStringToByteArray(data);
		TCipher pucData = new TCipher(plaintext, null);
		try {
			mustInit();
			// In-memory K3 variant of encEncryptData, using the ENC pairing of selector 1 and
			// "0182" with a null pamid.
			rv = jrapi.TA_KmcEncryptData(1, kmc, 0, null, 5, cardCount,
					"0182", 0, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机加密数据失败", e);
			throw new TSMSecretException("调用加密机加密数据失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机加密数据失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机加密数据失败，加密机返回错误码：" + rv);
		}
		String resString = form.byteToHexString(pucData.getCipherText());
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resString);
			logger
					.debug("*************************************调用encK3EncryptData方法结束*************************************");
		}
		return resString;
	}

	/**
	 * 方法名称：dekDecryptData
	 * 
	 * 描述：用 KMC-DEK 密钥解密密文数据 参数： @param keyIndex KMC-DEK密钥在加密机中的索引值 参数： @param
	 * pamid 交易指令码 参数： @param cardCount 卡片分散因子 参数： @param cipherdata 待解密的密文数据 参数：
	 * @return 明文数据字符串 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String dekDecryptData(int keyIndex, String pamid, String cardCount,
			String cipherdata) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用dekDecryptData方法开始*************************************");
			logger.debug("方法入参数值：keyIndex=" + keyIndex + "、pamid=" + pamid
					+ "、cardCount=" + cardCount + "、cipherdata=" + cipherdata);
		}
		int rv = 0;
		TKey kmc = new TKey("011", keyIndex);
		byte[] plaintext = form.hexStringToByteArray(cipherdata);
		// Decryption puts the hex-decoded input on the ciphertext side. The local variable named
		// plaintext actually holds the ciphertext bytes.
		TCipher pucData = new TCipher(null, plaintext);
		try {
			mustInit();
			// Decrypts with the DEK pairing of selector 0 and "0181", using a key derived from the
			// indexed KMC with pamid and cardCount. The library writes the result into the
			// plaintext side of the holder.
			rv = jrapi.TA_KmcDecryptData(0, kmc, 0, pamid, 5, cardCount,
					"0181", 0, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机解密数据失败", e);
			throw new TSMSecretException("调用加密机解密数据失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机解密数据失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机解密数据失败，加密机返回错误码：" + rv);
		}
		// Decrypted bytes are returned as hex, so a caller that needs text or raw bytes has to
		// decode them.
		String resString = form.byteToHexString(pucData.getPlainText());
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resString);
			logger
					.debug("*************************************调用dekDecryptData方法结束*************************************");
		}
		return resString;
	}

	/**
	 * 方法名称：dekK3DecryptData
	 * 
	 * 描述：用 KMC-DEK 密钥解密密文数据 参数： @param key K3密钥 参数： @param cardCount 卡片分散因子
	 * 参数： @param cipherdata 待解密的密文数据 参数： @return 明文数据字符串 参数： @throws TSMSecretException
	 * 参数：
	 */
	@Override
	public String dekK3DecryptData(String key, String cardCount,
			String cipherdata) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用dekK3DecryptData方法开始*************************************");
			logger.debug("方法入参数值：key=******、cardCount=" + cardCount
					+ "、cipherdata=" + cipherdata);
		}
		int rv = 0;
		TKey kmc = new TKey("011", null);
		kmc.setKey(key.getBytes());
		byte[] plaintext = form.hexStringToByteArray(cipherdata);
		// In-memory K3 key and a null pamid, with the input hex on the ciphertext side. Otherwise
		// the flow matches dekDecryptData.
		TCipher pucData = new TCipher(null, plaintext);
		try {
			mustInit();
			rv = jrapi.TA_KmcDecryptData(0, kmc, 0, null, 5, cardCount,
					"0181", 0, pucData);
		} catch (TaHsmException e) {
			logger.error("调用加密机解密数据失败", e);
			throw new TSMSecretException("调用加密机解密数据失败", e);
		}
		if (rv != 0) {
			logger.error("调用加密机解密数据失败，加密机返回错误码：" + rv);
			throw new TSMSecretException("调用加密机解密数据失败，加密机返回错误码：" + rv);
		}
		String resString = form.byteToHexString(pucData.getPlainText());
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：" + resString);
			logger
					.debug("*************************************调用dekK3DecryptData方法结束*************************************");
		}
		return resString;
	}

	/**
	 * 方法名称：exportKeyByDefenceKey
	 * 
	 * 描述：使用指定的公钥，把加密机中的一个对称链路密钥按传入的调散因子来分散密钥并以公钥加密输出。 参数： @param
	 * keyIndex KMC主控密钥索引值 参数： @param disper 调散因子 参数： @param publicKey
	 * 生产商提供的RSA或者SM2公钥值 参数： @param algorithm RSA或者SM2公钥算法 参数： @return 密钥密文值及验证校验值
	 * 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public Map<String, String> exportKeyByDefenceKey(int keyIndex, String disper,
			byte[] publicKey, String algorithm) throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用exportKeyByDefenceKey方法开始*************************************");
			logger.debug("方法入参数值：keyIndex=" + keyIndex + "、disper=" + disper
					+ "、publicKey=" + Base64Util.encodeBytes(publicKey)
					+ "、algorithm=" + algorithm);
		}
		// The library fills this map with keyCipher and keyCV, and it is returned to the caller as
		// is.
		Map<String, String> keyCipher = new HashMap<>();
		TKey kmc = new TKey("011", keyIndex);
		// The supplied public key bytes are wrapped in a TKey that the export calls use as the
		// encrypting key.
		TKey pubKey = new TKey("RSA_Public", null);
		pubKey.setKey(publicKey);
		int rvMAC = 0;
		int rvKey = 0;
		try {
			mustInit();
			Map<String, String> mac = new Hashtable<>();
			// A null algorithm throws NullPointerException here, and it is not converted to
			// TSMSecretException. Any value other than "RSA" takes the SM2 branch.
			if (algorithm.equals("RSA")) {
				rvMAC = jrapi.TA_GenerateRsaPublicKeyMAC(publicKey,
						"12345678", mac);
				rvKey = jrapi.TA_ExcportKeyByRSAKey(kmc, 0, disper, pubKey,
						"12345678", mac.get("mac"), keyCipher);
			} else {
				rvMAC = jrapi.TA_GenerateSM2PublicKeyMAC(publicKey,
						"12345678", mac);
				rvKey = jrapi.TA_ExportKeyBySM2Key(kmc, 0, disper, pubKey,
						"12345678", mac.get("mac"), keyCipher);
			}
			// Both library calls run before either code is checked, so the export is attempted
			// even when the MAC step failed. A MAC failure is reported first when both codes are
			// non-zero.
			if (rvMAC != 0) {
				logger.error("调用加密机计算公钥MAC失败，加密机返回错误码：" + rvMAC);
				throw new TSMSecretException("调用加密机计算公钥MAC失败，加密机返回错误码：" + rvMAC);
			} else if (rvKey != 0) {
				logger.error("调用加密机公钥加密分散导出密钥失败，加密机返回错误码："
						+ rvKey);
				throw new TSMSecretException("调用加密机公钥加密分散导出密钥失败，加密机返回错误码："
						+ rvKey);
			}
		} catch (TaHsmException e) {
			logger.error("调用加密机公钥加密分散导出密钥失败", e);
			throw new TSMSecretException("调用加密机公钥加密分散导出密钥失败", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：keyCipher=" + keyCipher.get("keyCipher")
					+ "、keyCV=" + keyCipher.get("keyCV"));
			logger
					.debug("*************************************调用exportKeyByDefenceKey方法结束*************************************");
		}
		return keyCipher;
	}

	/**
	 * 方法名称：localizeKeyByDefenceKey
	 * 
	 * 描述：使用加密机中指定私钥将发行方发来的由公钥加密的对称密钥解密并高位补0 参数： @param keyCipher 密钥密文值
	 * 参数： @param keyAlgFlag 密钥算法标示（T/S/V） 参数： @param keyCV 密钥验证校验值 参数： @param
	 * rsaKeyIndex RSA私钥的索引值 参数： @param algorithm 密钥算法（RSA，否则按SM2处理） 参数： @return
	 * 密钥本地化后的密钥明文值 参数： @throws TSMSecretException 参数：
	 */
	@Override
	public String localizeKeyByDefenceKey(String keyCipher, char keyAlgFlag,
			String keyCV, int rsaKeyIndex, String algorithm)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用localizeKeyByDefenceKey方法开始*************************************");
			logger.debug("方法入参数值：keyCipher=" + keyCipher + "、keyAlgFlag="
					+ keyAlgFlag + "、keyCV=" + keyCV + "、rsaKeyIndex="
					+ rsaKeyIndex + "、algorithm=" + algorithm);
		}
		// The destination has only its key type set and no index, so the imported key comes back
		// in memory. The private key is addressed by index alone, with a null type.
		TKey dstKey = new TKey(null, null);
		dstKey.setKeyType("011");
		TKey rsaKey = new TKey(null, rsaKeyIndex);
		Map<String, String> keyCipherMap = new Hashtable<>();
		// Packs the caller's cipher and check value into the map form the import calls expect,
		// under the same key names that the export methods produce.
		keyCipherMap.put("keyCipher", keyCipher);
		keyCipherMap.put("keyCV", keyCV);
		int rv = 0;
		try {
			mustInit();
			if (algorithm.equals("RSA"))
				rv = jrapi.TA_ImportKeyByRSAKey(keyCipherMap, keyAlgFlag,
						rsaKey, null, dstKey);
			else
				rv = jrapi.TA_ImportKeyBySM2Key(keyCipherMap, keyAlgFlag,
						rsaKey, null, dstKey);
			if (rv != 0) {
				logger.error("调用加密机本地化公钥加密的对称密钥失败，加密机返回错误码："
						+ rv);
				throw new TSMSecretException("调用加密机本地化公钥加密的对称密钥失败，加密机返回错误码："
						+ rv);
			}
		} catch (TaHsmException e) {
			logger.error("调用加密机本地化公钥加密的对称密钥失败", e);
			throw new TSMSecretException("调用加密机本地化公钥加密的对称密钥失败", e);
		}
		// Compares the first six characters of the caller's check value with the device's check
		// value for the decrypted key. A keyCV shorter than six characters throws
		// StringIndexOutOfBoundsException instead of TSMSecretException.
		if (!keyCV.substring(0, 6).equals(
				(new String(dstKey.getKeyCV())).substring(0, 6))) {
			logger.error("调用加密机本地化公钥加密的对称密钥，验证校验值失败");
			throw new TSMSecretException("调用加密机本地化公钥加密的对称密钥，验证校验值失败");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：******");
			logger
					.debug("*************************************调用localizeKeyByDefenceKey方法结束*************************************");
		}
		// The plaintext key bytes are decoded with the platform default charset and returned. The
		// debug log masks them.
		return new String(dstKey.getKey());
	}

	/**
	 * 方法名称：importKeyByDefenceKey
	 * 
	 * 描述：使用加密机中指定私钥将发钥方（DS的签名证书对应公钥），发给收钥方的由公钥加密的对称密钥解密并进行高位补0，并把解密的明文对称密钥放入到指定的密钥区（密钥索引和密钥类型由用户指定）
	 * 参数： @param keyCipher 密钥密文值 参数： @param keyAlgFlag 密钥算法标示（T/S/V） 参数： @param
	 * keyCV 密钥验证校验值 参数： @param rsaKeyIndex rsa私钥索引值 参数： @param keyIndex 对称密钥索引值
	 * 参数： @param algorithm 密钥算法（RSA，否则按SM2处理） 参数： @return 密钥明文数据字符串 参数： @throws
	 * TSMSecretException 参数：
	 */
	@Override
	public String importKeyByDefenceKey(String keyCipher, char keyAlgFlag,
			String keyCV, int rsaKeyIndex, int keyIndex, String algorithm)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用importKeyByDefenceKey方法开始*************************************");
			logger.debug("方法入参数值：keyCipher=" + keyCipher + "、keyAlgFlag="
					+ keyAlgFlag + "、keyCV=" + keyCV + "、rsaKeyIndex="
					+ rsaKeyIndex + "、keyIndex=" + keyIndex + "、algorithm="
					+ algorithm);
		}
		TKey dstKey = new TKey(null, null);
		dstKey.setKeyType("011");
		// Unlike localizeKeyByDefenceKey, the destination carries a key index, so the device
		// stores the decrypted key at that index. The plaintext is still read back and returned.
		dstKey.setKeyID(keyIndex);
		TKey rsaKey = new TKey(null, rsaKeyIndex);
		Map<String, String> keyCipherMap = new Hashtable<>();
		keyCipherMap.put("keyCipher", keyCipher);
		keyCipherMap.put("keyCV", keyCV);
		int rv = 0;
		try {
			mustInit();
			if (algorithm.equals("RSA"))
				rv = jrapi.TA_ImportKeyByRSAKey(keyCipherMap, keyAlgFlag,
						rsaKey, null, dstKey);
			else
				rv = jrapi.TA_ImportKeyBySM2Key(keyCipherMap, keyAlgFlag,
						rsaKey, null, dstKey);
			if (rv != 0) {
				logger.error("调用加密机导入公钥加密的对称密钥到指定的索引失败，加密机返回错误码："
						+ rv);
				throw new TSMSecretException("调用加密机导入公钥加密的对称密钥到指定的索引失败，加密机返回错误码："
						+ rv);
			}
		} catch (TaHsmException e) {
			logger.error("调用加密机导入公钥加密的对称密钥到指定的索引失败", e);
			throw new TSMSecretException("调用加密机导入公钥加密的对称密钥到指定的索引失败", e);
		}
		// The same six-character check-value comparison as localizeKeyByDefenceKey. It runs after
		// the import call, so a mismatch is reported only once that call has already returned 0.
		if (!keyCV.substring(0, 6).equals(
				(new String(dstKey.getKeyCV())).substring(0, 6))) {
			logger.error("调用加密机导入公钥加密的对称密钥到指定的索引，验证校验值失败");
			throw new TSMSecretException("调用加密机导入公钥加密的对称密钥到指定的索引，验证校验值失败");
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值：******");
			logger
					.debug("*************************************调用importKeyByDefenceKey方法结束*************************************");
		}
		return new String(dstKey.getKey());
	}

	/**
	 * 方法名称：decryptData
	 * 
	 * @param index
	 *            加密机密钥索引
	 * @param disper
	 *            密钥分散因子
	 * @param cipherData
	 *            需要解密的数据
	 * 
	 * @return String 解密后的数据
	 * 
	 * @throws TSMSecretException
	 *             加密机操作异常
	 */
	@Override
	public String decryptData(int index, byte[] disper, String cipherData)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用decryptData方法开始*************************************");
			logger.debug("方法入参数值：index=" + index + "、disper="
					+ ByteUtil.byteArrayToHexString(disper)
					+ "、cipherData=" + cipherData);
		}
		// Both the key and the operation use type "00A" with the index as given. The ciphertext
		// arrives as hex and is decoded into the ciphertext side of the holder.
		TKey dstKey = new TKey("00A", index);
		TCipher pucData = new TCipher(null, ByteUtil
				.hexStringToByteArray(cipherData));
		int rv = 0;
		try {
			mustInit();
			rv = jrapi.TA_DecryptData(dstKey, "00A", disper, null, pucData);
			if (rv != 0) {
				logger.error("调用加密机数据解密失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机数据解密失败，加密机返回错误码：" + rv);
			}
		} catch (TaHsmException e) {
			logger.error("调用加密机数据解密失败", e);
			throw new TSMSecretException("调用加密机数据解密失败", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值转换为字符串后长度为："
					+ ByteUtil.byteArrayToHexString(pucData.getPlainText())
							.length());
			logger
					.debug("*************************************调用decryptData方法结束*************************************");
		}
		// Plaintext is returned as hex, so its length is twice the decrypted byte count. The debug
		// line logs only that length, never the data.
		return ByteUtil.byteArrayToHexString(pucData.getPlainText());
	}

	/**
	 * 方法名称：encryptData
	 * 
	 * @param index
	 *            加密机密钥索引
	 * @param disper
	 *            密钥分散因子
	 * @param data
	 *            需要加密的数据
	 * 
	 * @return byte[] 加密后的数据
	 * 
	 * @throws TSMSecretException
	 *             加密机操作异常
	 */
	@Override
	public byte[] encryptData(int index, byte[] disper, byte[] data)
			throws TSMSecretException {
		if (logger.isDebugEnabled()) {
			logger
					.debug("*************************************调用encryptData方法开始*************************************");
			logger.debug("方法入参数值：index=" + index + "、disper="
					+ ByteUtil.byteArrayToHexString(disper)
					+ "、明文数据长度=" + data.length);
		}
		TKey dstKey = new TKey("00A", index);
		// Raw bytes go in directly, with no hex step, and the library writes the ciphertext into
		// the other side of the holder.
		TCipher pucData = new TCipher(data, null);
		int rv = 0;
		try {
			mustInit();
			rv = jrapi.TA_EncryptData(dstKey, "00A", disper, null, pucData);
			if (rv != 0) {
				logger.error("调用加密机数据加密失败，加密机返回错误码：" + rv);
				throw new TSMSecretException("调用加密机数据加密失败，加密机返回错误码：" + rv);
			}
		} catch (TaHsmException e) {
			logger.error("调用加密机数据加密失败", e);
			throw new TSMSecretException("调用加密机数据加密失败", e);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("方法出参数值为："
					+ ByteUtil.byteArrayToHexString(pucData.getCipherText()));
			logger
					.debug("*************************************调用encryptData方法结束*************************************");
		}
		// Raw ciphertext bytes are returned, so this method and decryptData are not symmetric:
		// decryptData takes hex input and returns hex.
		return pucData.getCipherText();
	}
}
