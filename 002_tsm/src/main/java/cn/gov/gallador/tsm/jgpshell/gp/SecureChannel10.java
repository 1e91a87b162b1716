/*
 * Builds the command APDUs for opening a secure channel with a security element, and checks the
 * card's authentication reply. getChallenge, getData and intrenalAuthernicate produce requests.
 * The caller sends them and feeds the replies back into getCertificteFromGetData, which decrypts
 * and unpads the certificate, and into dealIntrenalAuthernicateResult, which compares the card's
 * value with a locally built SHA-1 block. One key CRT string, built from the enc, mac and dek
 * keys, feeds both externalAuthenticate, which signs it with the server private key, and
 * performSecurityOperation_Decipher, which encrypts it with the card public key. securityCmd then
 * turns plain commands into encrypted, MAC-protected ones and advances a two-byte counter in the
 * caller's icv array, which is the state carried from call to call.
 */
package cn.gov.gallador.tsm.jgpshell.gp;

import cn.gov.gallador.tsm.jgpshell.bean.CardKeyInfo;
import cn.gov.gallador.tsm.utils.security.CryptographyUtil;
import cn.gov.gallador.tsm.utils.security.key.SecretKeyUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Has only static members, so callers use it without an instance; each builder returns a finished
 * command as a byte array and sends nothing itself.
 */
public class SecureChannel10 implements Cloneable{
	/**
	 * Messages go to the ApplicationOnCard logging category. The builders log their command in hex
	 * only when debug is enabled.
	 */
	protected static transient Log logger = LogFactory.getLog(ApplicationOnCard.class);

	/**
	 * 外部认证:将密钥CRT数据与卡片随机数拼接后做SHA-1并填充为签名块,使用服务端私钥加密,组成EXTERNAL AUTHENTICATE命令
	 *
	 * @param securityLevel
	 * @param encryptKey
	 * @param macKey
	 * @param dekKey
	 * @param cardRandom
	 * @param sePin
	 * @param serverPrivateKey
	 * @param keyRule
	 * @param signAlgotithm
	 * @return EXTERNAL AUTHENTICATE命令
	 * @throws Exception
	 */
	public static byte[] externalAuthenticate(byte securityLevel, byte[] encryptKey, byte[] macKey, byte[] dekKey,
			byte[] cardRandom, byte[] sePin, byte[] serverPrivateKey,String keyRule,String signAlgotithm) throws Exception {
		// The hash input is the hex CRT string from packExternalAuthenticateHashData, converted to
		// bytes, followed by the card random. With three 16-byte keys the prefix is 111 bytes: 3
		// bytes for D301 and the level, then 36 per CRT.
		byte[] hashDataPrefix = Utils
				.bytesFromHexStringNoBlank(packExternalAuthenticateHashData(securityLevel, encryptKey, macKey, dekKey));
		// 加上cardRandom
		byte[] hashData = new byte[hashDataPrefix.length + cardRandom.length];
		System.arraycopy(hashDataPrefix, 0, hashData, 0, hashDataPrefix.length);
		System.arraycopy(cardRandom, 0, hashData, hashDataPrefix.length, cardRandom.length);

		// SHA-1 of that input is wrapped into a 128-byte block, which is then encrypted with the
		// server private key under keyRule to form the signature.
		byte[] signatureBlockData = packExternalAuthenticateSignatureData(hashData);
		byte[] signature = CryptographyUtil.encryptByPrivateKey(signatureBlockData, serverPrivateKey, keyRule);
		// Lc is the signature length cast to one byte, so it can describe at most 255 bytes; a
		// 128-byte signature gives Lc 0x80.
		byte[] header = Utils.buildHeader(Apdu.CLA0, Apdu.INS_EXTERNAL_AUTHENTICATE_82, Apdu.P1_0, Apdu.P2_0,
				(byte) signature.length);

		byte[] cmd_buf = new byte[signature.length + 5];

		System.arraycopy(header, 0, cmd_buf, 0, 5);
		System.arraycopy(signature, 0, cmd_buf, 5, signature.length);
		if (logger.isDebugEnabled()) {
			logger.debug("externalAuthenticate->" + Utils.toHexStringNoBlank(cmd_buf));
		}
		return cmd_buf;
	}

	/**
	 * Returns the SHA-1 of hashData inside a padded block: the fixed leading hex, then the fixed
	 * hex sequence, then the 20-byte digest as 40 hex characters, with FF pairs filling the gap up
	 * to 256 hex characters.
	 */
	private static byte[] packExternalAuthenticateSignatureData(byte[] hashData) throws NoSuchAlgorithmException {
		byte[] hash = Utils.SHA1(hashData);
		StringBuilder sb = new StringBuilder();
		sb.append("0001FFFFFFFFFFFFFFFF00");
		sb.append("3021300906052B0E03021A05000414");
		sb.append(Utils.toHexStringNoBlank(hash));
		// Inserting at index 4 keeps the first two bytes in front and lengthens the FF run.
		// Example: 22 + 30 + 40 = 92 characters, so 82 pairs are inserted, giving 256 characters
		// or 128 bytes.
		while (sb.length() < 256) {
			sb.insert(4, "FF");
		}
		return Utils.bytesFromHexStringNoBlank(sb.toString());
	}

	/**
	 * 发送取随机数命令
	 * 
	 * @return
	 */
	public static byte[] getChallenge() {
		// Le is 16, asking the card for a 16-byte random; no data field is sent.
		byte[] cmd_buf = Utils.buildHeader(Apdu.CLA0, Apdu.INS_GET_CHALLENGE_84, Apdu.P1_0, Apdu.P2_0, (byte) 16);

		if (logger.isDebugEnabled()) {
			logger.debug("getChallenge->" + Utils.toHexStringNoBlank(cmd_buf));
		}
		return cmd_buf;
	}

	/**
	 * 获取安全单元公钥证书(GET DATA 7F21)
	 * 
	 * @return
	 */
	public static byte[] getData() {
		// CLA 80 with P1 7F and P2 21 requests the 7F21 object; Le_0 leaves the response length to
		// the card.
		byte[] header = Utils.buildHeader(Apdu.CLA80, Apdu.INS_GET_DATA_CA, Apdu.P1_7F, Apdu.P2_21, Apdu.Le_0);
		if (logger.isDebugEnabled()) {
			logger.debug("getData->" + Utils.toHexStringNoBlank(header));
		}
		return header;
	}

	/**
	 * 使用DEK密钥解密GET DATA响应,去除填充后得到证书
	 * 
	 * @param resData
	 * @param dekKey
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	public static byte[] getCertificteFromGetData(byte[] resData, byte[] dekKey) throws Exception {
		// The TLV value is treated as the ciphertext and decrypted with the DEK under 3DES ECB.
		byte[] encryptData = ResponseOnCard.parseTLV(resData);

		byte[] data = CryptographyUtil.des3_ECB_decrypt(dekKey, encryptData);

		byte[] cert = null;
		// Scans backward past trailing 00 bytes. If it finds a byte other than 00 or 80 before any
		// 80, it returns the whole decrypted array, trailing zeros included. If it reaches an 80
		// first, it cuts just before it. Example: data of length n ending 41 80 00 00 returns the
		// first n-3 bytes; data made only of 00 bytes returns null.
		for (int i = data.length - 1; i >= 0; i--) {
			if (((data[i] & 0xff) == 0x00) || ((data[i] & 0xff) == 0x80)) {

			} else {
				cert = data;
				break;
			}
			if (((data[i] & 0xff) == 0x80)) {
				cert = new byte[i];
				System.arraycopy(data, 0, cert, 0, cert.length);
				break;
			}
		}
		return cert;
	}
	/**
	 * Picks a routine with two checks. A response ending in FF FF has those two bytes removed and
	 * goes to the _DE routines; any other response goes to the plain ones. Within each branch,
	 * CalcFlag KEY uses the current DEK locally, HSM goes through SecretKeyUtil, and any other
	 * flag returns null.
	 */
	@SuppressWarnings("unused")
	public static byte[] getCertificteFromGetData(byte[] resData, CardKeyInfo cardKeyInfo) throws Exception {
		// Reads the last two bytes, so resData must hold at least two bytes or the index is out of
		// range.
		if ((resData[resData.length - 1] & 0xff) == 0xff && (resData[resData.length - 2] & 0xff) == 0xff) {
			// 需去除后2位
			byte[] temp = new byte[resData.length - 2];
			System.arraycopy(resData, 0, temp, 0, temp.length);
			if (cardKeyInfo.getCalcFlag() == CardKeyInfo.CalcFlag.KEY) {
				return getCertificteFromGetData_DE(temp, cardKeyInfo.getCurrentDekKey());
			} else if (cardKeyInfo.getCalcFlag() == CardKeyInfo.CalcFlag.HSM) {
				return getCertificteFromGetData_HSM_DE(temp, cardKeyInfo);
			} else {
				return null;
			}
		} else {
			if (cardKeyInfo.getCalcFlag() == CardKeyInfo.CalcFlag.KEY) {
				return getCertificteFromGetData(resData, cardKeyInfo.getCurrentDekKey());
			} else if (cardKeyInfo.getCalcFlag() == CardKeyInfo.CalcFlag.HSM) {
				return getCertificteFromGetData_HSM(resData, cardKeyInfo);
			} else {
				return null;
			}
		}
	}

	/**
	 * Gets the data from SecretKeyUtil.dekEncryptData, passing hex in and getting hex back, using
	 * the current key index, diversification data and session counter; a null is passed as the
	 * second argument.
	 */
	private static byte[] getCertificteFromGetData_HSM_DE(byte[] resData, CardKeyInfo cardKeyInfo) throws Exception {
		byte[] encryptData = ResponseOnCard.parseTLV(resData);

		String data_s = SecretKeyUtil.dekEncryptData(cardKeyInfo.getCurrentKeyIndex(), null,
				 cardKeyInfo.getCurrentKeyDiv(), cardKeyInfo.getSessionCounter(),
				Utils.toHexStringNoBlank(encryptData));
		byte[] data = Utils.bytesFromHexStringNoBlank(data_s);

		byte[] cert = null;
		// Unlike the local-key routines, this scan also trims trailing zeros. If a byte other than
		// 00 or 80 comes first, the array is kept up to that byte, so data of length n ending 41
		// 00 00 gives n-2 bytes. If an 80 comes first, the cut is before it. All-zero data gives
		// null.
		for (int i = data.length - 1; i >= 0; i--) {
			if (((data[i] & 0xff) != 0x00) && ((data[i] & 0xff) != 0x80)) {

				cert = new byte[i + 1];
				System.arraycopy(data, 0, cert, 0, cert.length);
				break;
			}
			if (((data[i] & 0xff) == 0x80)) {
				cert = new byte[i];
				System.arraycopy(data, 0, cert, 0, cert.length);
				break;
			}
		}
		return cert;
	}

	/**
	 * Follows the plain DEK routine but passes the TLV value through des3_ECB_encryption. The
	 * trailing-byte scan is the same, including returning the whole array when a data byte comes
	 * before any 80.
	 */
	private static byte[] getCertificteFromGetData_DE(byte[] resData, byte[] dekKey) throws Exception {
		byte[] encryptData = ResponseOnCard.parseTLV(resData);
		byte[] data = CryptographyUtil.des3_ECB_encryption(dekKey, encryptData);
		byte[] cert = null;
		for (int i = data.length - 1; i >= 0; i--) {
			if (((data[i] & 0xff) == 0x00) || ((data[i] & 0xff) == 0x80)) {

			} else {
				cert = data;
				break;
			}
			if (((data[i] & 0xff) == 0x80)) {
				cert = new byte[i];
				System.arraycopy(data, 0, cert, 0, cert.length);
				break;
			}
		}
		return cert;
	}

	/**
	 * Decrypts through SecretKeyUtil.dekDecryptData, hex in and hex out, then trims by the same
	 * rules as getCertificteFromGetData_HSM_DE.
	 */
	private static byte[] getCertificteFromGetData_HSM(byte[] resData, CardKeyInfo cardKeyInfo) throws Exception {
		byte[] encryptData = ResponseOnCard.parseTLV(resData);
		String data_s = SecretKeyUtil.dekDecryptData(cardKeyInfo.getCurrentKeyIndex(),  cardKeyInfo.getCurrentKeyDiv(),
				 cardKeyInfo.getSessionCounter(), Utils.toHexStringNoBlank(encryptData));
		byte[] data = Utils.bytesFromHexStringNoBlank(data_s);

		byte[] cert = null;
		for (int i = data.length - 1; i >= 0; i--) {
			if (((data[i] & 0xff) != 0x00) && ((data[i] & 0xff) != 0x80)) {

				cert = new byte[i + 1];
				System.arraycopy(data, 0, cert, 0, cert.length);
				break;
			}
			if (((data[i] & 0xff) == 0x80)) {
				cert = new byte[i];
				System.arraycopy(data, 0, cert, 0, cert.length);
				break;
			}
		}
		return cert;
	}

	/**
	 * 构造内部认证命令
	 * 
	 * @param hostChallenge
	 *            16字节随机数
	 * @param oceid
	 *            8字节OCE标识
	 * @return
	 */
	public static byte[] intrenalAuthernicate(byte[] hostChallenge, byte[] oceid) {
		// Both length checks run before any buffer is built, so a wrong size fails with a
		// RuntimeException.
		if (hostChallenge.length != 16)
			throw new RuntimeException("intrenalAuthernicate->hostChallenge must be 16 bytes, now is "
					+ hostChallenge.length);

		if (8 != oceid.length)
			throw new RuntimeException("intrenalAuthernicate->oceid must be 8 bytes, now is " + oceid.length);
		// The command is 29 bytes: a 5-byte header with Lc 24, the 16-byte challenge, then the
		// 8-byte identifier.
		byte[] cmd_buf = new byte[5 + hostChallenge.length + oceid.length];
		byte[] header = Utils.buildHeader(Apdu.CLA0, Apdu.INS_INTERNAL_AUTHENTICATE_88, Apdu.P1_0, Apdu.P2_0,
				(byte) (hostChallenge.length + oceid.length));
		System.arraycopy(header, 0, cmd_buf, 0, 5);
		System.arraycopy(hostChallenge, 0, cmd_buf, 5, hostChallenge.length);
		System.arraycopy(oceid, 0, cmd_buf, 5 + hostChallenge.length, oceid.length);

		if (logger.isDebugEnabled()) {
			logger.debug("intrenalAuthernicate->" + Utils.toHexStringNoBlank(cmd_buf));
		}
		return cmd_buf;
	}

	/**
	 * 处理内部认证命令,取得安全单元传过来的hash值进行校验
	 * 
	 * @param apdu
	 * @param encryptKey
	 * @param macKey
	 * @param dekKey
	 * @param hostChallenge
	 * @param sePin
	 * @param sePublicKey
	 * @param keyRule
	 * @param signAlgotithm
	 * @throws Exception
	 */
	public static boolean dealIntrenalAuthernicateResult(byte[] apdu, byte[] encryptKey, byte[] macKey, byte[] dekKey,
			byte[] hostChallenge, byte[] sePin, byte[] sePublicKey,String keyRule,String signAlgotithm) throws Exception {
		// 取出安全单元的hash值
		byte[] cardHash = CryptographyUtil.DecryptByPublicKey(apdu, sePublicKey,keyRule);
		// 计算终端的hash值
		byte[] hostHash = generateIntrenalAuthernicateResultHash(encryptKey, macKey, dekKey, hostChallenge);
		// hostHash is the full 128-byte padded block, not the bare digest. When the card returns
		// only 20 bytes, the comparison uses hostHash bytes 108 to 127, which hold the SHA-1. A
		// card value longer than hostHash never matches.
		byte[] tmpHostHash = hostHash;
		// 如果卡片返回的hash短于终端计算的Hash,只比较终端Hash的末尾部分
		if (cardHash.length < hostHash.length) {
			tmpHostHash = new byte[cardHash.length];
			System.arraycopy(hostHash, hostHash.length - tmpHostHash.length, tmpHostHash, 0, tmpHostHash.length);
		}
		return Arrays.equals(cardHash, tmpHostHash);
	}

	/**
	 * 获得hash签名块<br>
	 * 对 enc+mac+dek+host challenge 做sha-1,并填充为签名块
	 */
	private static byte[] generateIntrenalAuthernicateResultHash(byte[] encryptKey, byte[] macKey, byte[] dekKey,
			byte[] hostChallenge) throws NoSuchAlgorithmException {

		// The hash input is the raw keys and the challenge joined together, not the CRT form used
		// by externalAuthenticate. With three 16-byte keys and a 16-byte challenge it is 64 bytes.
		byte[] hashData = new byte[encryptKey.length + macKey.length + dekKey.length + hostChallenge.length];
		System.arraycopy(encryptKey, 0, hashData, 0, encryptKey.length);
		System.arraycopy(macKey, 0, hashData, encryptKey.length, macKey.length);
		System.arraycopy(dekKey, 0, hashData, encryptKey.length + macKey.length, dekKey.length);
		System.arraycopy(hostChallenge, 0, hashData, encryptKey.length + macKey.length + dekKey.length,
				hostChallenge.length);

		// Reuses the external-authenticate block builder, so the result is the padded 128-byte
		// block.
		return packExternalAuthenticateSignatureData(hashData);
	}

	/**
	 * 构造MANAGE SECURITY ENVIRONMENT命令,doCertVerify决定P2为B6或A4
	 */
	public static byte[] manageSecurityEnvironment(boolean doCertVerify) {
		// The data field is a fixed 6 bytes, so Lc is 6 and the command is the header plus 6
		// bytes; only P2 depends on doCertVerify.
		StringBuilder sb = new StringBuilder();
		sb.append("80021002");
		sb.append("8300");
		sb.append("8400");
		byte p2 = Apdu.P2_B6;
		if (!doCertVerify) {
			p2 = Apdu.P2_A4;
		}
		byte[] header = Utils.buildHeader(Apdu.CLA0, Apdu.INS_MANAGE_SECURITY_ENVIRONMENT_22, Apdu.P1_C1, p2,
				(byte) (sb.length() / 2));
		byte[] cmd_buf = new byte[header.length + sb.length() / 2];
		System.arraycopy(header, 0, cmd_buf, 0, header.length);
		System.arraycopy(Utils.bytesFromHexStringNoBlank(sb.toString()), 0, cmd_buf, header.length, sb.length() / 2);
		if (logger.isDebugEnabled()) {
			logger.debug("manageSecurityEnvironment->" + Utils.toHexStringNoBlank(cmd_buf));
		}
		return cmd_buf;
	}

	/**
	 * 安全命令,rsa<br>
	 * 将密钥CRT数据填充后用安全单元公钥加密,组成PERFORM SECURITY OPERATION (2A 80 84)命令<br>
	 * 此命令中并不使用sha-1来生成摘要
	 * 
	 * @throws Exception
	 */
	public static byte[] performSecurityOperation_Decipher(byte securityLevel, byte[] encryptKey, byte[] macKey,
			byte[] dekKey, byte[] sePublicKey,String keyRule) throws Exception {
		// With three 16-byte keys the plaintext is 128 bytes. It is encrypted with the card public
		// key under keyRule, and Lc is the ciphertext length as one byte.
		byte[] cmdData = packSecurityOperationCmdData(securityLevel, encryptKey, macKey, dekKey);
		byte[] data = encryptSecurityOperationCmdData(cmdData, sePublicKey,keyRule);
		byte[] cmd_buf = new byte[5 + data.length];
		byte[] header = Utils.buildHeader(Apdu.CLA0, Apdu.INS_PERFORM_SECURITY_OPERATION_2A, Apdu.P180, Apdu.P2_84,
				(byte) data.length);
		System.arraycopy(header, 0, cmd_buf, 0, header.length);
		System.arraycopy(data, 0, cmd_buf, header.length, data.length);
		if (logger.isDebugEnabled()) {
			logger.debug("performSecurityOperation->" + Utils.toHexStringNoBlank(cmd_buf));
		}
		return cmd_buf;
	}

	private static byte[] encryptSecurityOperationCmdData(byte[] cmdData, byte[] sePublicKey,String keyRule) throws Exception {
		return CryptographyUtil.encryptByPublicKey(cmdData, sePublicKey,keyRule);
	}

	/**
	 * 组装待加密的明文数据<br>
	 * 此处不包括摘要,直接对数据进行填充:0002 + FF... + 00 + 密钥CRT数据,总长128字节
	 */
	private static byte[] packSecurityOperationCmdData(byte securityLevel, byte[] encryptKey, byte[] macKey,
			byte[] dekKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("0002FFFFFFFFFFFFFFFF00");
		sb.append(packExternalAuthenticateHashData(securityLevel, encryptKey, macKey, dekKey));
		// Example with 16-byte keys: 22 prefix characters plus 222 CRT characters make 244, so six
		// FF pairs are inserted after 0002 to reach 256. A CRT string longer than 234 characters
		// gets no padding, and the block is then longer than 128 bytes.
		while (sb.length() < 256) {
			sb.insert(4, "FF");
		}
		return Utils.bytesFromHexStringNoBlank(sb.toString());
	}

	/**
	 * 组装待hash的数据(十六进制字符串)<br>
	 * 'D301' + securityLevel + encKeyCRT + macKeyCRT + dekKeyCRT
	 *
	 * @param securityLevel
	 * @param encryptKey
	 * @param macKey
	 * @param dekKey
	 * @return
	 */
	private static String packExternalAuthenticateHashData(byte securityLevel, byte[] encryptKey, byte[] macKey,
			byte[] dekKey) {
		// Layout: D301, the security level as one hex byte, then the enc, mac and dek CRTs. It is
		// returned as text so callers can prefix or pad it before converting.
		StringBuilder sb = new StringBuilder();
		byte[] encryptKeyCRT = packEncryptKeyCRT(encryptKey);
		byte[] macKeyCRT = packMacKeyCRT(macKey);
		byte[] dekKeyCRT = packDekKeyCRT(dekKey);
		byte[] tmp = new byte[1];
		tmp[0] = securityLevel;
		sb.append("D301").append(Utils.toHexStringNoBlank(tmp));
		sb.append(Utils.toHexStringNoBlank(encryptKeyCRT));
		sb.append(Utils.toHexStringNoBlank(macKeyCRT));
		sb.append(Utils.toHexStringNoBlank(dekKeyCRT));
		return sb.toString();
	}

	/**
	 * Builds B8, a length, then 9501C8, 800181, D1 with the key length and key, and a fixed 9108
	 * entry. The length counts everything after it: a 16-byte key makes a 34-byte body, giving B8
	 * 22 and 36 bytes in all. Both lengths are written with Integer.toHexString, which yields two
	 * hex digits only for values 16 to 255.
	 */
	private static byte[] packDekKeyCRT(byte[] dekKey) {
		StringBuilder sb = new StringBuilder();

		sb.append("9501C8");
		sb.append("800181");// 80 01 81代表是dek密钥
		sb.append("D1").append(Integer.toHexString(dekKey.length));
		sb.append(Utils.toHexStringNoBlank(dekKey));
		sb.append("91080000000000000001");
		sb.insert(0, Integer.toHexString(sb.length() / 2));
		sb.insert(0, "B8");
		return Utils.bytesFromHexStringNoBlank(sb.toString());
	}

	/**
	 * Same layout as the DEK CRT, but with outer tag B4 and inner values 950114 and 800180; a
	 * 16-byte key also gives 36 bytes.
	 */
	private static byte[] packMacKeyCRT(byte[] macKey) {
		StringBuilder sb = new StringBuilder();

		sb.append("950114");
		sb.append("800180");// 80 01 80代表是mac密钥
		sb.append("D1").append(Integer.toHexString(macKey.length));
		sb.append(Utils.toHexStringNoBlank(macKey));
		sb.append("91080000000000000001");
		sb.insert(0, Integer.toHexString(sb.length() / 2));
		sb.insert(0, "B4");
		return Utils.bytesFromHexStringNoBlank(sb.toString());
	}

	/**
	 * Same layout, with outer tag B8 and inner values 950118 and 800182.
	 */
	private static byte[] packEncryptKeyCRT(byte[] encryptKey) {
		StringBuilder sb = new StringBuilder();
		sb.append("950118");
		sb.append("800182");// 80 01 82代表是enc密钥
		sb.append("D1").append(Integer.toHexString(encryptKey.length));
		sb.append(Utils.toHexStringNoBlank(encryptKey));
		sb.append("91080000000000000001");
		sb.insert(0, Integer.toHexString(sb.length() / 2));
		sb.insert(0, "B8");
		return Utils.bytesFromHexStringNoBlank(sb.toString());
	}

	/**
	 * 向安全单元发送证书,使用PERFORM SECURITY OPERATION命令(002A00BE)
	 * 
	 * @param certificate
	 */
	public static byte[] performSecurityOperation_VerifyCertificate(byte[] certificate) {
		// Layout: 00 2A 00 BE, Lc in BER form, tag 7F21, the certificate length in BER form, then
		// the certificate. Lc counts the tag, its length field and the certificate. No Le byte is
		// appended and no debug line is logged.
		byte[] certLen = Utils.getBERLen(certificate.length);
		byte[] lc = Utils.getBERLen(certificate.length + certLen.length + 2);
		byte[] cmd_buf = new byte[certificate.length + certLen.length + 2 + lc.length + 4];
		byte[] head = { 0x00, 0x2a, 0x00, (byte) 0xbe };
		System.arraycopy(head, 0, cmd_buf, 0, head.length);
		// 数据域部分
		System.arraycopy(lc, 0, cmd_buf, head.length, lc.length);
		cmd_buf[head.length + lc.length] = 0x7f;
		cmd_buf[head.length + lc.length + 1] = 0x21;
		System.arraycopy(certLen, 0, cmd_buf, head.length + lc.length + 2, certLen.length);
		System.arraycopy(certificate, 0, cmd_buf, head.length + lc.length + 2 + certLen.length, certificate.length);
		return cmd_buf;
	}

	/**
	 * Eight zero bytes, used as the IV for the CBC encryption of each command's data field in
	 * securityCmd.
	 */
	static final byte[] zero = new byte[8];

	/**
	 * 发送外部交易命令之前使用这些key，mac，encry 处理
	 * 
	 * @param apdus
	 * @param encryptKey
	 * @param macKey
	 * @param icv
	 *            计算后会被递增
	 * @return <b>可直接使用</b>
	 * @throws Exception
	 */
	protected static List<byte[]> securityCmd(List<byte[]> apdus, byte[] encryptKey, byte[] macKey, byte[] icv)
			throws Exception {
		// Wraps each plain APDU: the data is encrypted into TLV 87, the expected length goes into
		// TLV 97, and an 8-byte MAC into TLV 8E. The input arrays are changed in place (CLA and
		// the byte at index 4), and icv advances once per command, so the caller must keep icv
		// between batches.
		List<byte[]> cmdList = new ArrayList<byte[]>();
		for (byte[] apdu : apdus) {
			// TLV 97 (Le), TLV 87 (加密数据), TLV 8E (MAC)

			byte[] le = new byte[0];
			byte[] tlvLe = new byte[0];
			// For INS other than 70, F0 and E2, a TLV 97 holding one zero byte is added. le also
			// makes the output one byte longer; since le itself is never copied, that trailing
			// byte stays 0.
			if (apdu[1] != (byte) 0x70 && apdu[1] != (byte) 0xF0 && apdu[1] != (byte) 0xE2) {
				le = new byte[1];
				tlvLe = ApplicationOnCard.generateTLV((byte) 0x97, le);
			}

			// TLV 87
			byte[] tlvData = new byte[0];
			// A data field is assumed when the array is longer than 5 bytes, and its length is
			// read from index 4.
			if (apdu.length > 5) {// 有数据域
				int dataLen = apdu[4] & 0xff;
				// Pads up to the next multiple of 8, with at least one byte added for the 0x80
				// marker: 13 data bytes give 16, and 16 give 24. The 0x01 placed before the
				// ciphertext is part of the TLV 87 value.
				byte[] encryptData = new byte[(dataLen / 8) * 8 + 8];
				System.arraycopy(apdu, 5, encryptData, 0, dataLen);
				encryptData[dataLen] = (byte) 0x80;
				encryptData = CryptographyUtil.des3_CBC_encryption(encryptKey, encryptData, zero);
				byte[] data = new byte[encryptData.length + 1];
				data[0] = 0x01;
				System.arraycopy(encryptData, 0, data, 1, encryptData.length);
				tlvData = ApplicationOnCard.generateTLV((byte) 0x87, data);
			} else {
				// A 5-byte APDU carries Le at index 4. That value moves into a TLV 97, which
				// replaces any TLV 97 built above, and index 4 is cleared.
				le = new byte[1];
				le[0] = apdu[4];
				tlvLe = ApplicationOnCard.generateTLV((byte) 0x97, le);
				apdu[4] = 0;
			}

			// CLA gets bits 0x0C before the header is copied into the MAC input, so the MAC covers
			// the changed CLA.
			apdu[0] = (byte) (apdu[0] | 0x0c);

			// Example: TLVs totalling 30 bytes give (8+30)/8*8+8 = 40, which holds the 8-byte
			// header block, the 30 bytes and the final 0x80 at index 38.
			int macLen = (8 + tlvData.length + tlvLe.length) / 8 * 8 + 8;

			byte[] macData = new byte[macLen];

			byte[] mac = new byte[8];
			System.arraycopy(apdu, 0, macData, 0, 4);
			// Index 4 becomes 0x80, so the 4-byte header plus padding fills the first block; the
			// Lc byte is not part of the MAC input.
			macData[4] = (byte) 0x80;
			System.arraycopy(tlvData, 0, macData, 8, tlvData.length);
			System.arraycopy(tlvLe, 0, macData, tlvData.length + 8, tlvLe.length);
			macData[tlvData.length + 8 + tlvLe.length] = (byte) 0x80;

			byte[] leftKey = new byte[8];
			// Only the first 8 bytes of macKey are used here, so macKey must hold at least 8
			// bytes.
			System.arraycopy(macKey, 0, leftKey, 0, 8);

			// TLV 8E: 用MAC密钥左半部分DES加密ICV作为初始值,计算后取最后8字节作为MAC
			byte[] tempICV = CryptographyUtil.encryptSingleDes(icv, leftKey);

			// ICV末两字节作为计数器递增
			int num = ((icv[icv.length - 2] & 0xff) * 256 + (icv[icv.length - 1] & 0xff));
			// tempICV was derived before this step, so each command uses the previous counter
			// value. Only the low 16 bits are written back: 0x00FF becomes 0x0100, and 0xFFFF
			// wraps to 0x0000.
			num++;
			icv[icv.length - 1] = (byte) (num & 0xff);
			icv[icv.length - 2] = (byte) ((num >> 8) & 0xff);

			// Runs over macData with tempICV as the IV; the last 8 bytes of the output are the
			// MAC.
			byte[] mac_b = CryptographyUtil.singleDesPlus3DES(macKey, macData, tempICV);
			System.arraycopy(mac_b, mac_b.length - 8, mac, 0, mac.length);

			byte[] tlvMac = ApplicationOnCard.generateTLV((byte) 0x8e, mac);
			// Lc is reset to the combined length of the three TLVs, cast to one byte. The output
			// is the changed 5-byte header, then the TLVs, then the optional trailing byte.
			apdu[4] = (byte) (tlvData.length + tlvLe.length + tlvMac.length);
			byte[] cmd_buf = new byte[5 + tlvData.length + tlvLe.length + tlvMac.length + le.length];
			System.arraycopy(apdu, 0, cmd_buf, 0, 5);
			System.arraycopy(tlvData, 0, cmd_buf, 5, tlvData.length);
			System.arraycopy(tlvLe, 0, cmd_buf, tlvData.length + 5, tlvLe.length);
			System.arraycopy(tlvMac, 0, cmd_buf, tlvData.length + 5 + tlvLe.length, tlvMac.length);

			cmdList.add(cmd_buf);

		}
		return cmdList;

	}

	/**
	 * 发送外部交易命令之前使用这些key，mac，encry 处理
	 * 
	 * @param apdus
	 * @param cardKeyInfo
	 * @return <b>可直接使用</b>
	 * @throws Exception
	 */
	public static List<byte[]> securityCmd(List<byte[]> apdus, CardKeyInfo cardKeyInfo) throws Exception {
		// The inner call changes icv's counter bytes in place; setIcv stores the array back so the
		// next batch continues the count.
		byte[] icv = cardKeyInfo.getIcv();
		List<byte[]> result = securityCmd(apdus, cardKeyInfo.getCurrentEncKey(), cardKeyInfo.getCurrentMacKey(), icv);
		cardKeyInfo.setIcv(icv);
		return result;
	}
}
