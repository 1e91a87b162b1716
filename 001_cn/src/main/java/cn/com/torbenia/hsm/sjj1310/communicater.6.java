package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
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
 * Each method checks its arguments, writes a command into a SocketBuffer sized from a precomputed
 * length, and hands it to ba.BaseCmd along with the two-character reply code checked below. Device
 * error codes are returned, not thrown.
 */
public class communicater {

	private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
	private BaseAPI ba = null;
	/**
	 * When true, outgoing commands and replies are dumped through printBuf and printed to standard
	 * output.
	 */
	private boolean isDebug = false;

	/**
	 * The Method halfSignSM2_ED.
	 * 
	 * @param msghd
	 *            Message Header
	 * @param sm2PriKey
	 *            SM2 PrivateKey, KeyID 0-64 or 9999 (0 is treated as 9999),
	 *            the Key value is sent when KeyID is 9999
	 * @param encodeMode
	 *            int :content:[0,1]
	 * @param pucData
	 *            byte[] length 32 bytes
	 * @return int return code
	 */
	public int halfSignSM2_ED(String msghd, TKey sm2PriKey, int encodeMode,
			TCipher pucData) throws TaHsmException {
		// KeyID 0 is rewritten to 9999 on the caller's TKey, so the change is still visible after
		// the call.
		if (sm2PriKey.getKeyID() == 0)
			sm2PriKey.setKeyID(9999);
		if (sm2PriKey.getKeyID() < 0
				|| (sm2PriKey.getKeyID() > 64 && sm2PriKey.getKeyID() != 9999)) {
			throw new TaHsmException(
					"halfSignSM2_ED, Parameter sm2PriKey Invalid. ");
		}
		if (sm2PriKey.getKeyID() == 9999 && sm2PriKey.getKey() == null) {
			throw new TaHsmException(
					"halfSignSM2_ED, Parameter sm2PriKey Invalid. ");
		}
		if (pucData.getPlainText() == null || pucData.getPlainText().length != 32) {
			throw new TaHsmException(
					"halfSignSM2_ED, Parameter pucData Invalid. ");
		}
		if (encodeMode != 0 && encodeMode != 1) {
			throw new TaHsmException(
					"halfSignSM2_ED, Parameter encodeMode Invalid.");
		}
		int rt = 0;
		// The size is 4 for "ED07", 32 for the data, 1 for 'K' and 4 for the KeyID, which makes
		// 41. Add 4 plus the key length when the key travels inline, and 1 for encodeMode. KeyID 5
		// gives 42; KeyID 9999 with a 32-byte key gives 78.
		int length = 41
				+ (sm2PriKey.getKeyID() == 9999 ? 4 + sm2PriKey.getKey().length
						: 0) + 1;
		byte cmd[] = (byte[]) null;

		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("ED07");
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte) 'K');
			buffer.WriteInteger(sm2PriKey.getKeyID(), 4);
			if (sm2PriKey.getKeyID() == 9999) {
				buffer.WriteInteger(sm2PriKey.getKey().length, 4);
				buffer.WriteByteArray(sm2PriKey.getKey());
			}
			buffer.WriteInteger(encodeMode, 1);
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("halfSignSM2_ED", e1);
		}
		if (isDebug)
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：" + cmd);
		int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EE".getBytes(), r);
		// A failure code from BaseCmd, or a reply shorter than two bytes, is returned as is, and
		// pucData keeps no new cipher text.
		if (rc != 0 || r.size() == 0 || (r.get(0)).length < 2) {
			return rc;
		}
		byte rebuf[] = r.get(0);
		// The send buffer is reused to parse the reply. It is reset to the reply size, filled,
		// then rewound with toHead before reading.
		buffer.reset(rebuf.length);
		try {
			buffer.WriteByteArray(rebuf);
		} catch (Exception e) {
			throw new TaHsmException("exportKey_SH ", e);
		}
		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), (new String("EE")).getBytes()))
			throw new TaHsmException(
					"halfSignSM2_ED, Wrong ReCMD Received." + retCode);
		int errcode = buffer.ReadInteger(2);
		if (errcode != 0) {
			return errcode;
		}
		// A success reply carries a four-digit length and then that many bytes, which are stored
		// as the cipher text.
		pucData.setCipherText(buffer.ReadByteArray(buffer.ReadInteger(4)));
		return rt;
	}

	/**
	 * The Method sign_sm2.
	 *
	 * @param msghd
	 *            Message Header
	 * @param sm2KeyPair
	 *            SM2KeyPair : PublicKey and PrivateKey
	 * @param UserID
	 *            byte[],length 0-32 bytes
	 * @param encodeMode
	 *            int, content:[0,1]
	 * @param pucData
	 *            PlainText : byte[] data length 0-1984;CipherText : byte[] sign
	 *            data
	 * @return int return code
	 */
	public int sign_sm2(String msghd, TKeyPair sm2KeyPair, byte[] UserID,
			int encodeMode, TCipher pucData) throws TaHsmException {
		// Both halves must name the same KeyID. KeyID 0 means both key values are sent inline, so
		// neither may be null.
		if (sm2KeyPair.getPrivateKey().getKeyID() != sm2KeyPair.getPublicKey()
				.getKeyID()) {
			throw new TaHsmException(
					"sign_sm2, Parameter sm2KeyPair Invalid, must be equal for KeyID of PublicKey and PrivateKey ");
		}

		if (sm2KeyPair.getPrivateKey().getKeyID() < 0
				|| sm2KeyPair.getPrivateKey().getKeyID() > 64) {
			throw new TaHsmException(
					"sign_sm2, Parameter sm2KeyPair Invalid.");
		}
		if (sm2KeyPair.getPrivateKey().getKeyID() == 0
				&& (sm2KeyPair.getPrivateKey().getKey() == null
						|| sm2KeyPair.getPublicKey() == null || sm2KeyPair
						.getPublicKey().getKey() == null)) {
			throw new TaHsmException(
					"sign_sm2, Parameter sm2KeyPair Invalid.");
		}
		// A null PlainText is replaced by an empty array on the caller's TCipher, so an empty
		// message is signed.
		if (null == pucData.getPlainText()) {
			pucData.setPlainText(new byte[0]);
		}
		if (pucData.getPlainText().length < 0
				|| pucData.getPlainText().length > 1984) {
			throw new TaHsmException(
					"sign_sm2, Parameter pucData Invalid, Length of PlainText must be 0-1984 Bytes.");
		}
		if (null == UserID) {
			UserID = new byte[0];
		}
		if (UserID.length < 0 || UserID.length > 32) {
			throw new TaHsmException(
					"sign_sm2, Parameter UserID Invalid, Length of UserID must be 0-32 Bytes.");
		}
		if (encodeMode != 0 && encodeMode != 1) {
			throw new TaHsmException(
					"sign_sm2, Parameter encodeMode Invalid.");
		}

		byte tmp[] = (byte[]) null;
		// The size counts "E52007" and the 4-digit UserID length (10), the UserID, ';', the
		// 4-digit data length, the data, ';', 'K' and the 4-digit KeyID. A 16-byte UserID, 32
		// bytes of data and KeyID 3 come to 70 once the encodeMode byte is added below.
		int length = 10 + UserID.length + 1 + 4 + pucData.getPlainText().length
				+ 1 + 1 + 4;
		// With KeyID 0, "9999" fills the KeyID slot and is followed by the public key, the private
		// key length and the private key.
		if (sm2KeyPair.getPrivateKey().getKeyID() == 0) {
			length += sm2KeyPair.getPublicKey().getKey().length + 4
					+ sm2KeyPair.getPrivateKey().getKey().length;
		}
		length += 1;
		byte cmd[] = (byte[]) null;
		try {
			SocketBuffer buffer = new SocketBuffer(length);
			buffer.WriteString("E52007");
			buffer.WriteInteger(UserID.length, 4);
			buffer.WriteByteArray(UserID);
			buffer.WriteByte((byte) ';');
			buffer.WriteInteger(pucData.getPlainText().length, 4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte) ';');
			buffer.WriteByte((byte) 'K');
			if (sm2KeyPair.getPrivateKey().getKeyID() == 0) {
				buffer.WriteString("9999");
				buffer.WriteByteArray(sm2KeyPair.getPublicKey().getKey());
				buffer.WriteInteger(sm2KeyPair.getPrivateKey().getKey().length,
						4);
				buffer.WriteByteArray(sm2KeyPair.getPrivateKey().getKey());
			} else {
				buffer.WriteInteger(sm2KeyPair.getPrivateKey().getKeyID(), 4);
			}
			buffer.WriteInteger(encodeMode, 1);
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("sign_sm2", e1);
		}
		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：" + cmd.length + " bytes");
		int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "E6".getBytes(), r);
		if (rc != 0 || r.size() == 0 || (r.get(0)).length < 2) {
			return rc;
		}
		byte rebuf[] = r.get(0);
		if (isDebug) {
			printBuf.PrintBuf(1, rebuf, "Buffer Recvd");
			System.out.println(new String(rebuf));
		}
		tmp = new byte[2];
		System.arraycopy(rebuf, 0, tmp, 0, 2);
		if (!Arrays.equals(tmp, "E6".getBytes())) {
			throw new TaHsmException("sign_sm2, Wrong ReCMD Received."
					+ new String(tmp));
		}
		// Any code other than "00" is parsed and returned, and the cipher text is left untouched.
		System.arraycopy(rebuf, 2, tmp, 0, 2);
		if (!Arrays.equals(tmp, "00".getBytes())) {
			rc = Integer.parseInt(new String(tmp));
			return rc;
		}
		tmp = new byte[4];
		System.arraycopy(rebuf, 4, tmp, 0, tmp.length);
		int cipherLength = Integer.parseInt(new String(tmp));
		// The reply is "E6", a two-digit code, a four-digit length and the signature. The length
		// must cover everything after the first 8 bytes, so a 64-byte signature needs a 72-byte
		// reply.
		if (cipherLength + 8 != rebuf.length) {
			throw new TaHsmException("sign_sm2, Wrong Buffer Received.");
		}
		tmp = new byte[cipherLength];
		System.arraycopy(rebuf, 8, tmp, 0, tmp.length);
		pucData.setCipherText(tmp);
		return 0;
	}

	/**
	 * The Method verify_sm2.
	 * 
	 * @param msghd
	 *            Message Header
	 * @param sm2PubKey
	 *            SM2Key : KeyID 0-64; the PublicKey value is sent when KeyID
	 *            is 0
	 * @param UserID
	 *            byte[]
	 * @param encodeMode
	 *            int, content:[0,1]
	 * @param pucData
	 *            PlainText : byte[] data length 0-80;CipherText : byte[] sign
	 *            data length 64-80 bytes
	 * @return int return code
	 */
	public int verify_sm2(String msghd, TKey sm2PubKey, byte[] UserID,
			int encodeMode, TCipher pucData) throws TaHsmException {

		if (sm2PubKey.getKeyID() < 0 || sm2PubKey.getKeyID() > 64) {
			throw new TaHsmException(
					"verify_sm2, Parameter sm2PubKey Invalid, KeyID must be 0-64.");
		}

		if (sm2PubKey.getKeyID() == 0 && sm2PubKey.getKey() == null) {
			throw new TaHsmException(
					"verify_sm2, Parameter sm2PubKey Invalid, Key cannot be null when KeyID is 0.");
		}
		if (null == pucData.getPlainText()) {
			pucData.setPlainText(new byte[0]);
		}
		if (pucData.getPlainText().length < 0
				|| pucData.getPlainText().length > 80) {
			throw new TaHsmException(
					"verify_sm2, Parameter pucData Invalid, Length of PlainText must be 0-1984 Bytes.");
		}
		if (pucData.getCipherText() == null
				|| pucData.getCipherText().length < 64
				|| pucData.getCipherText().length > 80) {
			throw new TaHsmException(
					"verify_sm2, Parameter pucData Invalid, Length of CipherText must be 64-80 Bytes.");
		}
		if (encodeMode != 0 && encodeMode != 1) {
			throw new TaHsmException(
					"verify_sm2, Parameter UserID Invalid, Parameter encodeMode Invalid.");
		}
		if (UserID == null) {
			UserID = new byte[0];
		}
		// The size covers "E62007" and the 4-digit UserID length (10), the UserID, ';', the
		// one-digit encodeMode, the 4-digit signature length, the signature, ';', the 4-digit data
		// length, the data, ';', 'K' and the 4-digit KeyID. A 16-byte UserID, a 64-byte signature,
		// 32 bytes of data and KeyID 2 give 139.
		int length = 10 + UserID.length + 1 + 1 + 4 + pucData.getCipherText().length	+ 1 + 4 + pucData.getPlainText().length
				+ 1 + 1 + 4;
		if (sm2PubKey.getKeyID() == 0) {
			length += sm2PubKey.getKey().length;
		}
		byte cmd[] = (byte[]) null;
		try {
			SocketBuffer buffer = new SocketBuffer(length);
			buffer.WriteString("E62007");
			buffer.WriteInteger(UserID.length, 4);
			buffer.WriteByteArray(UserID);
			buffer.WriteByte((byte) ';');
			// Here encodeMode is one ASCII digit placed right after the UserID, unlike sign_sm2,
			// which sends it last.
			buffer.WriteByteArray(Integer.toString(encodeMode).getBytes());
			buffer.WriteInteger(pucData.getCipherText().length, 4);
			buffer.WriteByteArray(pucData.getCipherText());
			buffer.WriteByte((byte) ';');
			buffer.WriteInteger(pucData.getPlainText().length, 4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte) ';');
			buffer.WriteByte((byte) 'K');
			if (sm2PubKey.getKeyID() != 0) {
				buffer.WriteInteger(sm2PubKey.getKeyID(), 4);
			} else {
				buffer.WriteString("9999");
				buffer.WriteByteArray(sm2PubKey.getKey());
			}
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("verify_sm2", e1);
		}
		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：" + cmd.length + " bytes");
		int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "E7".getBytes(), r);
		if (rc != 0 || r.size() == 0 || (r.get(0)).length < 2) {
			return rc;
		}
		byte rebuf[] = r.get(0);
		if (isDebug) {
			printBuf.PrintBuf(1, rebuf, "Buffer Recvd");
			System.out.println(new String(rebuf));
		}
		byte tmp[] = new byte[2];
		System.arraycopy(rebuf, 0, tmp, 0, 2);
		if (!Arrays.equals(tmp, "E7".getBytes())) {
			throw new TaHsmException("verify_sm2, Wrong ReCMD Received."
					+ new String(tmp));
		}
		// The two digits after "E7" are returned as the result, and nothing is written back to
		// pucData.
		System.arraycopy(rebuf, 2, tmp, 0, 2);
		rc = Integer.parseInt(new String(tmp));
		return rc;
	}

	/**
	 * The Method ascPinTranslate.
	 * 
	 * @param msghead
	 *            Message Header
	 * @param algmech
	 *            int ,content[1,7]
	 * @param privateKey
	 *            TKey : KeyID 0-64 or 9999 (0 is treated as 9999)
	 * @param pinMode_pubkey
	 *            int
	 * @param padMode_pubkey
	 *            int, sent when algmech is 1
	 * @param zpk
	 *            TKey : the ZPK, its value is sent when KeyID is 0
	 * @param pinMode_zpk
	 *            int
	 * @param pan
	 *            String :length:1-24
	 * @param pin_pubkey
	 *            byte[] the PIN cipher data under the public key
	 * @param needMac
	 *            boolean true:need mac false:no mac
	 * @param macMode
	 *            int, content:[1,3]
	 * @param macPadFlag
	 *            int, content:[0-5]
	 * @param ret
	 *            receives pinPlainLength, cipherPin, ID and mac
	 * @return int return code
	 */
	public int ascPinTranslate(String msghead, int algmech, TKey privateKey,
			int pinMode_pubkey, int padMode_pubkey, TKey zpk, int pinMode_zpk,
			String pan, byte[] pin_pubkey, boolean needMac, int macMode,
			int macPadFlag, Map<String, String> ret) throws TaHsmException {
		if (privateKey.getKeyID() == 0) {
			privateKey.setKeyID(9999);
		}
		if (zpk.getKeyID() == 0) {
			privateKey.setKeyID(9999);
		}
		if (privateKey.getKeyID() < 0
				|| (privateKey.getKeyID() > 64 && privateKey.getKeyID() != 9999)) {
			throw new TaHsmException(
					"ascpinTranslate, Parameter privateKey Invalid, KeyID must be 0-64.");
		}
		if (privateKey.getKeyID() == 0 && privateKey.getKey() == null) {
			throw new TaHsmException(
					"ascpinTranslate, Parameter privateKey Invalid, Key cannot be null.");
		}

		// pan must be 1 to 24 characters long. A null pan throws NullPointerException here.
		if (pan.length() > 24 || pan.length() < 1) {
			throw new TaHsmException(
					"ascpinTranslate, Parameter pan length Invalid. ");
		}
		if (needMac) {
			if ((macMode != 1 && macMode != 3) || macPadFlag < 0
					|| macPadFlag > 5)
				throw new TaHsmException(
						"ascpinTranslate, Mac Parameter Invalid. ");
		}

		int length = 8;
		if (privateKey.getKeyID() == 0)
			length += 4 + privateKey.getKey().length;
		length += 2;
		if (algmech == 1)
			length += 2;
		switch (zpk.getKeyID()) {
		case 0:
		case 9999:
			length += zpk.getKey().length;
			break;
		default:
			length += 5;
			break;
		}
		length += 4 + pan.length() + 4 + pin_pubkey.length;
		if (needMac)
			length += 5;
		byte cmd[] = (byte[]) null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("N6");
			buffer.WriteInteger(algmech, 2);
			switch (privateKey.getKeyID()) {
			case 0:
				buffer.WriteString("9999");
				buffer.WriteInteger(privateKey.getKey().length, 4);
				buffer.WriteByteArray(privateKey.getKey());
				break;
			default:
				buffer.WriteInteger(privateKey.getKeyID(), 4);
				break;
			}
			buffer.WriteInteger(pinMode_pubkey, 2);
			// Only algmech 1 and 7 are accepted, and 1 also sends padMode_pubkey. The check sits
			// inside the write sequence, so an invalid value throws before anything is sent.
			switch (algmech) {
			case 1:
				buffer.WriteInteger(padMode_pubkey, 2);
				break;
			case 7:
				break;
			default:
				throw new TaHsmException(
						"ascpinTranslate, Parameter algmech Invalid.");
			}

			// A ZPK with KeyID 0 is sent as its raw key bytes with no 'K' prefix. Any other KeyID
			// goes as 'K' plus four digits.
			switch (zpk.getKeyID()) {
			case 0:
				buffer.WriteByteArray(zpk.getKey());
				break;
			default:
				buffer.WriteByte((byte) 'K');
				buffer.WriteInteger(zpk.getKeyID(), 4);
				break;
			}
			buffer.WriteInteger(pinMode_zpk, 2);
			buffer.WriteInteger(pan.length(), 2);
			buffer.WriteString(pan);
			buffer.WriteInteger(pin_pubkey.length, 4);
			buffer.WriteByteArray(pin_pubkey);
			// The MAC request is 'T', a two-digit macMode and a two-digit macPadFlag.
			if (needMac) {
				buffer.WriteByte((byte) 'T');
				buffer.WriteInteger(macMode, 2);
				buffer.WriteInteger(macPadFlag, 2);
			}
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("ascpinTranslate", e1);
		}
		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：" + cmd.length + " bytes");
		int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "N7".getBytes(), r);
		if (rc != 0 || r.size() == 0 || (r.get(0)).length < 2) {
			return rc;
		}
		byte rebuf[] = r.get(0);
		buffer.reset(rebuf.length);
		try {
			buffer.WriteByteArray(rebuf);
		} catch (Exception e) {
			throw new TaHsmException("ascpinTranslate ", e);
		}
		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), (new String("N7")).getBytes()))
			throw new TaHsmException("ascpinTranslate, Wrong ReCMD Received."
					+ retCode);
		int errcode = buffer.ReadInteger(2);
		if (errcode != 0) {
			return errcode;
		}
		ret.put("pinPlainLength", buffer.ReadString(2));
		int len = 0;
		len = buffer.ReadInteger(2);
		// The preceding two-digit count is doubled to get the field width, so a count of 8 reads
		// 16 characters.
		ret.put("cipherPin", buffer.ReadString(len * 2));
		// The ID field is parsed only when padMode_pubkey is 0 or 2, so the reply layout follows
		// the value that was sent.
		if (padMode_pubkey == 0 || padMode_pubkey == 2) {
			len = buffer.ReadInteger(2);
			ret.put("ID", buffer.ReadString(len * 2));
		}
		// Flags other than the six listed leave "mac" out of the map.
		if (needMac) {
			// the MAC length in the reply depends on the ZPK's key flag
			switch (getKeyFlag(null, zpk)) {
			case 'U':
			case 'X':
			case 'Z':
				ret.put("mac", buffer.ReadString(16));
				break;
			case 'L':
			case 'P':
			case 'R':
				ret.put("mac", buffer.ReadString(32));
				break;
			}
		}
		return 0;
	}
}
