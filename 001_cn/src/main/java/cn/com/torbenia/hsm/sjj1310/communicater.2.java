package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.util.form;
import cn.com.torbenia.util.printBuf;
import cn.com.torbenia.util.socket.SocketBuffer;
import cn.com.torbenia.util.socket.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import myt.cahsm.BaseSJJ1310.BaseAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds fixed-layout HSM commands for symmetric key import/export and encryption, sends each
 * through ba, and parses the reply whose two-character code must match the expected one.
 */
public class communicater {

	private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");

	private BaseAPI ba = null;

	private boolean isDebug = false;

	/**
	 * Imports a symmetric key that is wrapped under an RSA key (command TW).
	 * 
	 * @param msghd
	 *            message header
	 * @param keyCipher
	 *            holds "keyCipher" and optionally "keyCV"
	 * @param padMode
	 * @param keyType
	 * @param keyFlag
	 * @param rsaPrivateKey
	 * @param keyTag
	 * @param key
	 *            receives the imported key and its check value
	 * @return 0 on success, otherwise the error code
	 * @throws TaHsmException
	 */
	public int importSymmKeyByRSAKey(java.lang.String msghd, Map<String, String> keyCipher, int padMode,
			java.lang.String keyType, char keyFlag, TKey rsaPrivateKey, java.lang.String keyTag, TKey key)
			throws TaHsmException {
		if (msghd == null)
			msghd = new String("");
		if (keyTag == null)
			keyTag = new String("");
		// The tag is cut to at most 16 characters. Its length field is two digits wide.
		if (keyTag.length() > 16)
			keyTag = keyTag.substring(0, 16);
		// Key ID 0 is turned into the sentinel 9999, meaning no stored index. The 'K' index block
		// is then left out and the imported key is only returned in key.
		if (key.getKeyID() == 0)
			key.setKeyID(9999);

		if (rsaPrivateKey.getKeyID() == 0)
			rsaPrivateKey.setKeyID(99);

		// Stored indexes must lie in 1..2048 for the symmetric key and 1..64 for the RSA key. The
		// sentinels 9999 and 99 pass this check.
		if ((key.getKeyID() < 0) || (key.getKeyID() > 2048 && key.getKeyID() != 9999)
				|| (rsaPrivateKey.getKeyID() < 0) || (rsaPrivateKey.getKeyID() > 64 && rsaPrivateKey.getKeyID() != 99))
			throw new TaHsmException("importSymmKeyByRSAKey, keyID Invalid.");
		switch (keyFlag) {
			case 'X':
			case 'Y':
			case 'Z':
			case 'L':
			case 'T':
			case 'P':
			case 'U':
			case 'R':
				break;
			default:
				throw new TaHsmException("importSymmKeyByRSAKey, Parameter keyMark Inviad. ");
		}
		// A missing check value defaults to 16 '0' characters, and it is written back into the
		// caller's map. Any supplied value must be exactly 16 characters.
		if (keyCipher.get("keyCV") == null)
			keyCipher.put("keyCV", "0000000000000000");
		if (keyCipher.get("keyCV").length() != 16)
			throw new TaHsmException("importSymmKeyByRSAKey, Invalid keyCV.");
		// Capacity counts 8 = "TW"(2) + padMode(2) + keyType(3) + flag(1), then 7 + tag = 'K' +
		// 4-digit index + 2-digit tag length. Example: key 9999, a 512-char hex cipher and RSA
		// index 5 give 8 + 0 + 16 + 4 + 256 + 2 = 286.
		int cmdLen = 8 + ((key.getKeyID() == 9999) ? 0 : (7 + keyTag.length())) + keyCipher.get("keyCV").length()
				+ 4 + keyCipher.get("keyCipher").length() / 2 + 2
				+ ((rsaPrivateKey.getKeyID() == 99) ? (4 + rsaPrivateKey.getKey().length) : 0);
		byte[] cmd = null, locBuf = null;
		SocketBuffer buffer = new SocketBuffer(cmdLen);
		try {
			buffer.WriteString("TW");
			buffer.WriteInteger(padMode, 2);
			buffer.WriteString(keyType);
			buffer.WriteByte((byte) keyFlag);
			if (key.getKeyID() != 9999) {
				buffer.WriteByte((byte) 0x4B);
				buffer.WriteInteger(key.getKeyID(), 4);
				// In TW the tag length and tag are sent only when a tag is given. TY always sends
				// them.
				if (keyTag.length() > 0) {
					buffer.WriteInteger(keyTag.length(), 2);
					buffer.WriteString(keyTag);
				}
			}
			buffer.WriteString(keyCipher.get("keyCV"));
			// The length field is the cipher's byte count, which is half its hex length, as 4 hex
			// digits.
			buffer.WriteHexInteger(keyCipher.get("keyCipher").length() / 2, 4);
			buffer.WriteByteArray(form.hexStringToByteArray(keyCipher.get("keyCipher")));
			buffer.WriteInteger(rsaPrivateKey.getKeyID(), 2);
			// Index 99 means the RSA key travels in the command, preceded by its 4-digit byte
			// length.
			if (rsaPrivateKey.getKeyID() == 99) {
				buffer.WriteInteger(rsaPrivateKey.getKey().length, 4);
				buffer.WriteByteArray(rsaPrivateKey.getKey());
			}

			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("importSymmKeyByRSAKey", e1);
		}

		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}

		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// only the command code is logged, the command carries key material
		logger.info("CMD to Send\uff1a" + (new String(cmd, 0, 2)));
		int res = ba.BaseCmd(false, cmd, 0, cmd.length, "TX".getBytes(), r);
		// With no reply, or one shorter than 2 bytes, res is returned as is and key is left
		// unchanged.
		if (res == 0 && r.size() != 0 && r.get(0).length >= 2) {
			locBuf = r.get(0);
			// The send buffer is reused to parse the reply, resized to the reply's length.
			buffer.reset(locBuf.length);
			try {
				buffer.WriteByteArray(locBuf);
			} catch (Exception e) {
				throw new TaHsmException("importSymmKeyByRSAKey ", e);
			}
			buffer.toHead();
			String recmd = buffer.ReadString(2);
			if (Arrays.equals(recmd.getBytes(), new String("TX").getBytes()) == false)
				throw new TaHsmException("importSymmKeyByRSAKey, Wrong ReCMD Received." + recmd);
			int ret = buffer.ReadInteger(2);
			if (ret != 0)
				return ret;
			// Reply layout: code(2) + status(2) + key + check value(16). The key length is what
			// remains, so a 52-byte reply yields a 32-byte key.
			key.setKey(buffer.ReadByteArray(locBuf.length - 4 - 16));
			key.setKeyCV(buffer.ReadByteArray(16));
			return ret;
		}
		return res;
	}

	/**
	 * Exports a symmetric key under an SM2 public key (command TX).
	 * 
	 * @param msghd
	 *            message header
	 * @param srcKeyType
	 * @param srcKey
	 * @param srcKeyDisper
	 * @param sm2PublicKey
	 * @param sm2KeyAuthData
	 * @param macPublicKey
	 * @param keyCipher
	 *            receives "keyCipher" and "keyCV"
	 * @return 0 on success, otherwise the error code
	 * @throws TaHsmException
	 */
	public int exportSymmKeyBySm2Key_TX(java.lang.String msghd, java.lang.String srcKeyType, TKey srcKey,
			java.lang.String srcKeyDisper, TKey sm2PublicKey, java.lang.String sm2KeyAuthData,
			java.lang.String macPublicKey, Map<String, String> keyCipher) throws TaHsmException {
		if (sm2KeyAuthData == null)
			sm2KeyAuthData = new String("");
		// The MAC must be 8 hex characters, which become 4 bytes after the 0x3B separator.
		if (macPublicKey == null || macPublicKey.length() != 8)
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, macPublicKey Invalid");
		if (srcKey.getKeyID() == 0)
			srcKey.setKeyID(9999);
		if (sm2PublicKey.getKeyID() == 0)
			sm2PublicKey.setKeyID(9999);

		if ((srcKey.getKeyID() < 0) || (srcKey.getKeyID() > 2048 && srcKey.getKeyID() != 9999)
				|| (sm2PublicKey.getKeyID() < 0) || (sm2PublicKey.getKeyID() > 64 && sm2PublicKey.getKeyID() != 9999))
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, keyID Invalid.");
		// Each derivation factor is 32 hex characters. Their count is sent as a 2-digit field.
		if (srcKeyDisper == null)
			srcKeyDisper = new String("");
		else if (srcKeyDisper.length() % 32 != 0)
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, srcKeyDisper Invalid.");
		if (srcKeyType == null || srcKeyType.length() != 3)
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, srcKeyType Invalid");
		// 7 = "TX07"(4) + srcKeyType(3). A stored key costs 5 = 'K' + 4 digits. Then come the
		// 2-digit factor count and the 4-digit SM2 index. When the SM2 key is carried, it adds its
		// bytes, the auth data bytes, one separator byte and 4 MAC bytes.
		int cmdLen = 7 + ((srcKey.getKeyID() == 9999) ? srcKey.getKey().length : 5) + 2 + 4 + srcKeyDisper.length()
				+ ((sm2PublicKey.getKeyID() == 9999) ? sm2PublicKey.getKey().length : 0)
				+ ((sm2PublicKey.getKeyID() == 9999 && (macPublicKey.length() == 8))
						? (sm2KeyAuthData.length() / 2 + 1 + 4) : 0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(cmdLen);
		try {
			buffer.WriteString("TX07");
			buffer.WriteString(srcKeyType);

			// Key Block
			if (srcKey.getKeyID() == 9999)
				buffer.WriteByteArray(srcKey.getKey());
			else {
				buffer.WriteByte((byte) 0x4B);
				buffer.WriteInteger(srcKey.getKeyID(), 4);
			}

			// DeriveKey
			buffer.WriteInteger(srcKeyDisper.length() / 32, 2);
			buffer.WriteString(srcKeyDisper);

			// Security Key Block
			buffer.WriteInteger(sm2PublicKey.getKeyID(), 4);
			if (sm2PublicKey.getKeyID() == 9999) {
				buffer.WriteByteArray(sm2PublicKey.getKey());
				if (macPublicKey.length() != 8)
					throw new TaHsmException("exportSymmKeyBySm2Key_TX, macPublicKey Invalid.");
				buffer.WriteByteArray(form.hexStringToByteArray(sm2KeyAuthData));
				buffer.WriteByte((byte) 0x3B);
				buffer.WriteByteArray(form.hexStringToByteArray(macPublicKey));
			}
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("exportSymmKeyBySm2Key_TX", e1);
		}

		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}

		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// only the command code is logged, the command carries key material
		logger.info("CMD to Send\uff1a" + (new String(cmd, 0, 2)));
		int res = ba.BaseCmd(false, cmd, 0, cmd.length, "TY".getBytes(), r);
		byte[] locBuf = null;
		if (res == 0 && r.size() != 0 && r.get(0).length >= 2) {
			locBuf = r.get(0);
			buffer.reset(locBuf.length);
			try {
				buffer.WriteByteArray(locBuf);
			} catch (Exception e) {
				throw new TaHsmException("exportSymmKeyBySm2Key_TX ", e);
			}
			buffer.toHead();
			String recmd = buffer.ReadString(2);
			if (Arrays.equals(recmd.getBytes(), new String("TY").getBytes()) == false)
				throw new TaHsmException("exportSymmKeyBySm2Key_TX, Wrong ReCMD Received." + recmd);
			int ret = buffer.ReadInteger(2);
			if (ret != 0)
				return ret;
			// Key Block
			keyCipher.put("keyCipher",
					form.byteToHexString(buffer.ReadByteArray(buffer.ReadInteger(4, 16))));
			keyCipher.put("keyCV", buffer.ReadString(16));

			return ret;
		}
		return res;
	}

	/**
	 * Imports a symmetric key that is wrapped under an SM2 key (command TY).
	 * 
	 * @param msghd
	 *            message header
	 * @param keyCipher
	 *            holds "keyCipher" and optionally "keyCV"
	 * @param keyType
	 * @param keyFlag
	 * @param sm2PrivateKey
	 * @param keyTag
	 * @param key
	 *            receives the imported key and its check value
	 * @return 0 on success, otherwise the error code
	 * @throws TaHsmException
	 */
	public int importSymmKeyBySM2Key_TY(java.lang.String msghd, Map<String, String> keyCipher, java.lang.String keyType,
			char keyFlag, TKey sm2PrivateKey, java.lang.String keyTag, TKey key) throws TaHsmException {

		if (keyTag == null)
			keyTag = new String("");
		if (keyTag.length() > 16)
			keyTag = keyTag.substring(0, 16);
		if (key.getKeyID() == 0)
			key.setKeyID(9999);

		if (sm2PrivateKey.getKeyID() == 0)
			sm2PrivateKey.setKeyID(9999);

		if ((key.getKeyID() < 0) || (key.getKeyID() > 2048 && key.getKeyID() != 9999) || (sm2PrivateKey.getKeyID() < 0)
				|| (sm2PrivateKey.getKeyID() > 64 && sm2PrivateKey.getKeyID() != 9999))
			throw new TaHsmException("importSymmKeyBySM2Key_TY, keyID Invalid.");

		switch (keyFlag) {
			case 'X':
			case 'Y':
			case 'Z':
			case 'L':
			case 'T':
			case 'P':
			case 'U':
			case 'R':
				break;
			default:
				throw new TaHsmException("importSymmKeyBySM2Key_TY, Parameter keyMark Inviad. ");
		}
		if (keyCipher.get("keyCV") == null)
			keyCipher.put("keyCV", "0000000000000000");
		if (keyCipher.get("keyCV").length() != 16)
			throw new TaHsmException("importSymmKeyBySM2Key_TY, Invalid keyCV.");

		// This matches the TW layout, but "TY07" replaces "TW" plus padMode. The private key index
		// takes 4 digits instead of 2, hence 4 instead of 2.
		int cmdLen = 8 + ((key.getKeyID() == 9999) ? 0 : (7 + keyTag.length())) + keyCipher.get("keyCV").length()
				+ 4 + keyCipher.get("keyCipher").length() / 2 + 4
				+ ((sm2PrivateKey.getKeyID() == 9999) ? (4 + sm2PrivateKey.getKey().length) : 0);
		byte[] cmd = null, locBuf = null;
		SocketBuffer buffer = new SocketBuffer(cmdLen);
		try {
			buffer.WriteString("TY07");
			buffer.WriteString(keyType);
			buffer.WriteByte((byte) keyFlag);
			if (key.getKeyID() != 9999) {
				buffer.WriteByte((byte) 0x4B);
				buffer.WriteInteger(key.getKeyID(), 4);
				buffer.WriteInteger(keyTag.length(), 2);
				buffer.WriteString(keyTag);
			}
			buffer.WriteString(keyCipher.get("keyCV"));
			buffer.WriteHexInteger(keyCipher.get("keyCipher").length() / 2, 4);
			buffer.WriteByteArray(form.hexStringToByteArray(keyCipher.get("keyCipher")));

			buffer.WriteInteger(sm2PrivateKey.getKeyID(), 4);
			if (sm2PrivateKey.getKeyID() == 9999) {
				buffer.WriteInteger(sm2PrivateKey.getKey().length, 4);
				buffer.WriteByteArray(sm2PrivateKey.getKey());
			}

			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("importSymmKeyBySM2Key_TY", e1);
		}

		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}

		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// only the command code is logged, the command carries key material
		logger.info("CMD to Send\uff1a" + (new String(cmd, 0, 2)));
		int res = ba.BaseCmd(false, cmd, 0, cmd.length, "TZ".getBytes(), r);
		if (res == 0 && r.size() != 0 && r.get(0).length >= 2) {

			locBuf = r.get(0);
			buffer.reset(locBuf.length);
			try {
				buffer.WriteByteArray(locBuf);
			} catch (Exception e) {
				throw new TaHsmException("importSymmKeyBySM2Key_TY ", e);
			}
			buffer.toHead();
			String recmd = buffer.ReadString(2);
			if (Arrays.equals(recmd.getBytes(), new String("TZ").getBytes()) == false)
				throw new TaHsmException("importSymmKeyBySM2Key_TY, Wrong ReCMD Received." + recmd);
			int ret = buffer.ReadInteger(2);
			if (ret != 0)
				return ret;
			key.setKey(buffer.ReadByteArray(locBuf.length - 4 - 16));
			key.setKeyCV(buffer.ReadByteArray(16));
			return ret;
		}
		return res;
	}

	/**
	 * Encrypts data with a symmetric key (command S3).
	 * 
	 * @param msghd
	 *            message header
	 * @param key
	 * @param keyType
	 * @param encMode
	 * @param disper
	 * @param factMode
	 * @param factor
	 * @param padMode
	 * @param IV
	 * @param pucData
	 *            holds the plain text and receives the cipher text
	 * @return 0 on success, otherwise the error code
	 * @throws TaHsmException
	 */
	public int encrypt(java.lang.String msghd, TKey key, java.lang.String keyType, int encMode, java.lang.String disper,
			int factMode, java.lang.String factor, int padMode, java.lang.String IV, TCipher pucData)
			throws TaHsmException {
		// Here key ID 0 means the key bytes travel in the command, so they must be present. There
		// is no 9999 sentinel, and stored indexes go up to 2048.
		if ((key.getKeyID() < 0) || (key.getKeyID() > 2048) || (key.getKeyID() == 0 && key.getKey() == null))
			throw new TaHsmException("encrypt, Parameter key Invalid");
		if (keyType == null)
			throw new TaHsmException("encrypt, Parameter keyType Invalid");
		if (keyType.length() != 3)
			throw new TaHsmException("encrypt, Parameter keyType Invalid");
		if (disper == null)
			disper = "";
		if (disper.length() % 32 != 0)
			throw new TaHsmException("encrypt, Length of disper Invalid.");
		if (encMode != 0 && encMode != 1)
			throw new TaHsmException("encrypt, Parameter encMode Invalid.");
		if (factMode < 0 || factMode > 5)
			throw new TaHsmException("encrypt, Parameter factMode Invalid.");
		if (factor == null)
			factor = "";
		// Factor modes 1, 2 and 5 need a non-empty factor whose length is a multiple of 16. Other
		// modes send no factor.
		if ((factMode == 1 || factMode == 2 || factMode == 5)
				&& ((factor.length() % 16 != 0) || factor.length() == 0))
			throw new TaHsmException("encrypt, Parameter factor Invalid.");
		if (encMode == 1) { // mode with IV
			if (IV == null || IV.length() % 16 != 0)
				throw new TaHsmException("encrypt, Parameter IV Invalid.");
		}
		if (pucData.getPlainText() == null)
			throw new TaHsmException("encrypt, Parameter pucData Invalid.");
		if (padMode < 0 || padMode > 5)
			throw new TaHsmException("encrypt, Parameter padMode Invalid.");
		// The IV is only sent in mode 1. A null IV becomes empty so the length sum below can use
		// it.
		if (IV == null)
			IV = "";
		// 7 = "S3"(2) + encMode(2) + keyType(3). The 2s are the factor count, factMode and padMode
		// fields, and 4 is the data length. Example: stored key, no factors, mode 0, 16 data bytes
		// give 7 + 5 + 2 + 0 + 2 + 2 + 4 + 16 = 38.
		int cmdLen = 7 + ((key.getKeyID() == 0) ? key.getKey().length : 5) + 2 + disper.length() + 2
				+ ((factMode == 1 || factMode == 2 || factMode == 5) ? factor.length() : 0) + 2 + 4
				+ pucData.getPlainText().length + ((encMode == 1) ? IV.length() : 0);
		byte[] cmd = null, locBuf = null;
		int res = -1;
		try {
			SocketBuffer buffer = new SocketBuffer(cmdLen);
			buffer.WriteString("S3");
			buffer.WriteHexInteger(encMode, 2);
			buffer.WriteString(keyType);
			// Key Block
			switch (key.getKeyID()) {
				case 0:
					buffer.WriteByteArray(key.getKey());
					break;
				default:
					buffer.WriteByte((byte) 'K');
					buffer.WriteInteger(key.getKeyID(), 4);
					break;
			}
			buffer.WriteHexInteger(disper.length() / 32, 2);
			buffer.WriteString(disper);
			buffer.WriteHexInteger(factMode, 2);
			if (factMode == 1 || factMode == 2 || factMode == 5)
				buffer.WriteString(factor);
			buffer.WriteHexInteger(padMode, 2);
			buffer.WriteHexInteger(pucData.getPlainText().length, 4);
			buffer.WriteByteArray(pucData.getPlainText());
			// IV
			if (encMode == 1)
				buffer.WriteString(IV);
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("encrypt", e1);
		}

		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}

		ArrayList<byte[]> r = new ArrayList<byte[]>();
		byte[] tmp;

		// only the command code is logged, the command carries the plain text
		logger.info("CMD to Send\uff1a" + (new String(cmd, 0, 2)));
		res = ba.BaseCmd(false, cmd, 0, cmd.length, "S4".getBytes(), r);
		if (res == 0 && r.size() != 0 && r.get(0).length >= 2) {
			locBuf = r.get(0);
			tmp = new byte[2];
			System.arraycopy(locBuf, 0, tmp, 0, 2);
			if (!Arrays.equals(tmp, "S4".getBytes()))
				throw new TaHsmException("encrypt, Wrong ReCMD Received." + (new String(tmp)));
			// Status "00" means success. Any other status is parsed as a decimal number and
			// returned, and non-digit characters make parseInt throw NumberFormatException.
			System.arraycopy(locBuf, 2, tmp, 0, 2);
			if (!Arrays.equals(tmp, "00".getBytes()))
				return Integer.parseInt(new String(tmp));
			tmp = new byte[4];
			System.arraycopy(locBuf, 4, tmp, 0, 4);
			// The length is 4 hex digits and must cover exactly the bytes after the 8-byte header.
			// For example, "0010" needs a 24-byte reply.
			int leng = Integer.parseInt(new String(tmp), 16);
			if (leng + 8 != locBuf.length)
				throw new TaHsmException("encrypt, Wrong ReBuffer Received.");
			byte[] cipher = new byte[leng];
			System.arraycopy(locBuf, 8, cipher, 0, leng);
			pucData.setCipherText(cipher);
			return 0;
		} else
			return res;
	}

}
