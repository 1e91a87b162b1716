/*
 * Client for a hardware security module that speaks a two-letter ASCII command protocol. Most
 * public methods check their arguments, frame a command into a SocketBuffer sized by a
 * hand-computed length, and send it through the single BaseAPI held in ba. They then parse the
 * reply into a TKey, TKeyPair, TCipher or Map that the caller supplies. A constructor must build
 * ba before any command can run. Many methods rewrite the caller's key index in place (0 becomes
 * 9999 or 99) to mark inline key data. exportICKey and ascPinTranslate also call getKeyFlag, which
 * can send its own KG query around their main command. The G1–G7 methods forward raw command
 * strings unchanged.
 */
package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.hsm.crypto.params.taKeyParameter;
import cn.com.torbenia.util.form;
import cn.com.torbenia.util.printBuf;
import cn.com.torbenia.util.socket.SocketBuffer;
import cn.com.torbenia.util.socket.SocketException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import myt.cahsm.BaseSJJ1310.BaseAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class Function: client wrapper for hsm ， SJJ1310 Standard
 *
 * Each method checks its arguments, writes an ASCII-framed command into a SocketBuffer sized from a
 * precomputed length, and sends it through ba.BaseCmd with the two-character reply code it
 * expects. It then checks the reply code and the 2-digit status before reading any payload. A
 * transport failure, or a reply that is empty or shorter than 2 bytes, gives back rc unchanged and
 * leaves the output objects untouched; device error codes are returned, not thrown.
 */
public class communicater {
	/**
	 * A single log channel is shared by every method; most log only the command code or length,
	 * though generateKey, disperKey, exportICKey, exportSymmKeyByRSAKey and the SM2 key-generation
	 * and public-key queries log the whole framed command text.
	 */
	private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
	/**
	 * The only link to the device. It stays null until a constructor succeeds. Every command goes
	 * through ba.BaseCmd with the command bytes, the two-character reply code expected, and a list
	 * that receives the reply as its first element.
	 */
	private BaseAPI ba = null;
	/**
	 * When true, methods dump the framed command, and sometimes the reply, through printBuf and
	 * System.out in addition to the logger.
	 */
	private boolean isDebug = false;

	/**
	 * Builds the device link from an ini file path. Any failure, including a missing file, becomes
	 * a TaHsmException whose message does not carry the original cause.
	 */
	public communicater(String iniFile) throws TaHsmException {
		try {
			ba = new BaseAPI(logger,iniFile);		
		} catch (Exception e1) {
			throw new TaHsmException("Build BaseAPI Failed.");
		}
	}

	/**
	 * The configuration arrives as one string under map key "01", with ';' between entries.
	 * Replacing each ';' with a newline turns it into properties text, so "a=1;b=2" loads as two
	 * entries. If key "01" is absent, get returns null and replace throws a NullPointerException
	 * before the try block is reached.
	 */
	public communicater(Map<String,String> ConfigureContent) throws TaHsmException {
		// String.getBytes uses the platform charset while Properties.load reads ISO-8859-1, so
		// only plain ASCII configuration survives unchanged.
		String contentstr = ConfigureContent.get("01").replace(";", "\n");
		InputStream in = new ByteArrayInputStream(contentstr.getBytes());
		Properties p = new Properties();
		try {
			p.load(in);
			ba = new BaseAPI(logger,p);		
		} catch (Exception e1) {
			throw new TaHsmException("Build BaseAPI Failed.");
		}
	}
	
	/**
	 * Drops the reference to the device link when the object is collected.
	 */
	@Override
	public void finalize() {
		ba = null;
		return;
	}

	//密钥产生
	public int generateKey(String msghd,String keyType,char keyFlag,int keyIndex,String keyTag,TKey key) throws TaHsmException {
		// keyType is checked for null first because setKeyType and the length check below both use
		// it.
		if(keyType == null) throw new TaHsmException("generateKey, Parameter keyType Invalid");
		// The type is stored into key before the flag, length and index checks, so a later
		// exception still leaves key carrying this type.
		key.setKeyType(keyType);
		// The same eight flag letters are accepted by disperKey and the two import methods.
		// getKeyLeng maps 'Z' to 8 bytes, 'Y' and 'T' to 24, and the rest to 16.
		switch(keyFlag){
		case 'Z':
		case 'L':
		case 'T':
		case 'P':
		case 'U':
		case 'R':
		case 'X':	
		case 'Y':
		break;
			default:
				throw new TaHsmException("generateKey, Parameter keyMark Inviad. ");
		}
		//判断密钥类型及密钥标签
		if(keyType.length() != 3 || (keyTag != null && keyTag.length() > 16)) throw new TaHsmException("generateKey, Parameter Invalid");
		// Index 0 asks the device to generate the key without storing it; 1 to 2048 also stores it
		// under that index.
		if(keyIndex < 0 || keyIndex > 2048) throw new TaHsmException("generateKey, Parameter keyIndex Invalid");
		// A null tag is turned into an empty string so the tag-length arithmetic and WriteString
		// below never see null.
		if(keyTag == null) keyTag = "";
		key.setKeyID(keyIndex);

		//组成产生密钥命令包
		int length = 6;
		// The base 6 bytes are "KR"(2), key type(3) and flag(1). A stored key adds 'K', four index
		// characters, a two-character tag length and the tag, which is 7 plus the tag length.
		// Example: index 5 and tag "ABC" give 6 + 10 = 16 bytes, KR + type + flag + K0005 + 03 +
		// ABC.
		if(keyIndex != 0) length += 7+keyTag.length();

		SocketBuffer buffer = null;
		byte[] cmd = null;
		try {
			// The buffer is sized exactly to the computed length. Any SocketException raised while
			// framing is rethrown below as a TaHsmException, and nothing is sent.
			buffer = new SocketBuffer(length); 
			/* 生成密钥头 */
			buffer.WriteString("KR");
			buffer.WriteString(keyType);
			buffer.WriteByte((byte)keyFlag);
			if(keyIndex != 0) {
				buffer.WriteByte((byte)'K');
				buffer.WriteInteger(keyIndex,4);
				buffer.WriteInteger(keyTag.length(),2);
				buffer.WriteString(keyTag);
			}
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("disperKey",e1);
		}

		if(isDebug){
			printBuf.PrintBuf(1, cmd,"Buffer to Send");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		int rc = 0;
		logger.info("CMD to Send："+new String(cmd));
		// The first argument to BaseCmd is false here. A non-zero rc is a transport-level result
		// from BaseAPI and is handed back unchanged.
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "KS".getBytes(), r);
		// With no usable reply the caller's key keeps the type and index set above but gets no key
		// bytes or check value.
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);
		byte[] tmp = new byte[2];
		// The first two reply bytes must echo the expected reply code; anything else is treated as
		// a protocol error and thrown, not returned.
		System.arraycopy(response, 0, tmp, 0, 2);
		if(!Arrays.equals(tmp, "KS".getBytes())) throw new TaHsmException("generateKey_internal, Wrong ReCMD Received."+new String(tmp));
		// Bytes 2–3 hold the device status as two ASCII digits. "00" means success; other digits
		// are parsed and returned as the error code, and non-digit bytes would make parseInt
		// throw.
		System.arraycopy(response, 2, tmp, 0, 2);
		if(!Arrays.equals(tmp, "00".getBytes())) {
			key = null;
			return Integer.parseInt(new String(tmp));
		}
		// A successful reply is code(2) + status(2) + key bytes + a 16-byte check value, so the
		// key length is everything in between. Example: a 56-byte reply carries 56 − 4 − 16 = 36
		// key bytes. A reply shorter than 20 bytes is rejected.
		int keyleng = response.length - 4 - 16;
		if(keyleng < 0) throw new TaHsmException("generateKey_internal, Wrong Buffer Received. ");
	
		byte[] baKey = new byte[keyleng];
		System.arraycopy(response, 4, baKey, 0, keyleng);
		key.setKey(baKey);
		key.setKeyID(keyIndex);

		byte[] keycv = new byte[16];		
		// The check value is the last 16 bytes of the reply, copied as raw bytes.
		System.arraycopy(response, response.length - 16, keycv, 0, 16);
		key.setKeyCV(keycv);
		return 0;
	}

	//密钥分散（密钥生成）
	//disMode, '0' => 将DISPER数据块分为每16字节一个分散块, '1' => 将DISPER数据块分为每32字节一个分散块
	//disper,  要分散的数据,需要为最小分散分块大小的整数倍
	public int disperKey(String msghd,TKey key_Src,String keyType_Src, TKey key_Dst,String keyType_Dst,char keyFlag,char disMode,String disper,String keyTag) throws TaHsmException {
		// disMode chooses the dispersion block size: '0' uses 16-character blocks and '1' uses
		// 32-character blocks.
		if(keyType_Dst == null || keyType_Src == null || (disMode != '0' && disMode != '1')) throw new TaHsmException("disperKey, Parameter Invalid");
		if(keyType_Dst.length() != 3 || keyType_Src.length() != 3 || (keyTag != null && keyTag.length() > 16)) throw new TaHsmException("disperKey, Parameter Invalid");
		key_Dst.setKeyType(keyType_Dst);
		switch(keyFlag){
		case 'Z':
		case 'L':
		case 'T':
		case 'P':
		case 'U':
		case 'R':
		case 'X':	
		case 'Y':
		break;
			default:
				throw new TaHsmException("disperKey, Parameter keyMark Inviad. ");
		}
		// The dispersion data must be non-null and a multiple of 16 characters; the block count
		// written later divides by 16 or 32 depending on disMode.
		if(disper == null || disper.length() % 16 != 0) throw new TaHsmException("disperKey, Length of disper Invalid.");
		if(keyTag == null) keyTag = "";

		//判断密钥ID是否合法
		if(key_Src.getKeyID() < 0 || key_Src.getKeyID() > 2048 || key_Dst.getKeyID() < 0 ||key_Dst.getKeyID() > 2048) throw new TaHsmException("disperKey, Parameter keyIndex_Src or keyIndex_Des Invalid.");
		// An inline source key must have a length of one plus a multiple of 16, such as 17 or 33
		// bytes. This matches getKeyFlag, which reads the first byte of such a key as its flag. A
		// 32-byte key fails this check.
		if(key_Src.getKeyID()==0 && (key_Src.getKey()==null || (key_Src.getKey().length - 1) % 16 != 0 )) throw new TaHsmException("disperKey, Parameter length of key_Src Ivalid.");

		//组成产生密钥命令包
		int length = 5+(key_Src.getKeyID()!=0?5:key_Src.getKey().length)+	3+1+	1+		2+disper.length()+	(key_Dst.getKeyID()!=0?7+keyTag.length():0);
		//									源密钥					目的密钥							分散源				分散数据		目的密钥保护
		//										头			明文或SK							头密钥				密钥标签				头密钥				名称TAG
		//									KD	源密钥类型	K+源密钥索引			目的密钥类型	目的密钥标志	分散源	数据块数	分散数据				K+密钥索引			名称长度	名称
		SocketBuffer buffer = null;
		byte[] cmd = null;
		try {
			// The length sums "KD" and the source type (5), the source key (5 for 'K' plus an
			// index, otherwise the inline bytes), the destination type (3), flag (1), mode (1),
			// the two-character count, the dispersion text, and 7 plus the tag for a stored
			// destination. Example: an indexed source, 32 dispersion characters and an unstored
			// destination give 5+5+3+1+1+2+32 = 49.
			buffer = new SocketBuffer(length);
			/* 生成密钥头 */
			buffer.WriteString("KD");
			buffer.WriteString(keyType_Src);
			if(key_Src.getKeyID() != 0) {
				buffer.WriteByte((byte)'K');
				buffer.WriteInteger(key_Src.getKeyID(),4);
			} else
				buffer.WriteByteArray(key_Src.getKey());
			buffer.WriteString(keyType_Dst);
			buffer.WriteByte((byte)keyFlag);
			buffer.WriteByte((byte)disMode);
			// The block count is dispersion length over the block size. Example: 64 characters
			// give 4 in mode '0' and 2 in mode '1'.
			switch(disMode){
				case '0':	buffer.WriteHexInteger(disper.length() / 16, 2);	break;
				case '1':	buffer.WriteHexInteger(disper.length() / 32, 2);	break;
				default:	throw new TaHsmException("disperKey, Parameter disMode Ivalid.");
			}
			buffer.WriteString(disper);
			// The destination index decides whether the derived key is also stored. Index 0 omits
			// the whole 'K' block, tag included.
			if(key_Dst.getKeyID() != 0) {
				buffer.WriteByte((byte)'K');
				buffer.WriteInteger(key_Dst.getKeyID(),4);
				buffer.WriteInteger(keyTag.length(),2);		buffer.WriteString(keyTag);
			}
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("disperKey ",e1);
		}
		if(isDebug){
			printBuf.PrintBuf(1, cmd,"Buffer to Send");
			System.out.println(new String(cmd));
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		int rc = 0;
		logger.info("CMD to Send："+new String(cmd));
		// The reply is checked against "KE" and, on success, laid out like the generateKey reply:
		// key bytes followed by a 16-byte check value.
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "KE".getBytes(), r);
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);
		byte[] tmp = new byte[2];
		System.arraycopy(response, 0, tmp, 0, 2);
		if(!Arrays.equals(tmp, "KE".getBytes())) throw new TaHsmException("disperKey, Wrong ReCMD Received."+new String(tmp));
		//判断返回错误代码
		System.arraycopy(response, 2, tmp, 0, 2);
		if(!Arrays.equals(tmp, "00".getBytes())) {
			key_Dst = null;
			return Integer.parseInt(new String(tmp));
		}
		// The derived key is everything between the 4-byte header and the trailing 16-byte check
		// value; replies under 20 bytes are rejected.
		int keyleng = response.length - 4 - 16;
		if(keyleng < 0) throw new TaHsmException("generateKey_internal, Wrong Buffer Received. ");
	
		byte[] baKey = new byte[keyleng];
		System.arraycopy(response, 4, baKey, 0, keyleng);
		key_Dst.setKey(baKey);

		byte[] keycv = new byte[16];		
		System.arraycopy(response, response.length - 16, keycv, 0, 16);
		key_Dst.setKeyCV(keycv);
		return 0;
	}

	//导出IC卡密钥
	public int exportICKey(String msghd,TKey kek,String keyType_kek,String disper_kek, TKey ak,String keyType_ak,String disper_ak,int encMode,int macMode,taKeyParameter keyMessage) throws TaHsmException {
		// Both the key-encryption key and the application key accept index 0 for inline bytes or 1
		// to 2048 for stored keys.
		if(kek.getKeyID() < 0 || kek.getKeyID() > 2048) throw new TaHsmException("exportICKey, Parameter keyIndex Invalid.");
		if(ak.getKeyID() < 0 || ak.getKeyID() > 2048) throw new TaHsmException("exportICKey, Parameter keyIndex Invalid.");
		if(keyType_kek.length() != 3 || keyType_ak.length() != 3) throw new TaHsmException("exportICKey, Parameter keyType Invalid");
		// Missing dispersion data means no dispersion blocks; the count written later is length /
		// 16, so 32 characters give 2.
		if(disper_kek == null) disper_kek = "";
		if(disper_ak == null) disper_ak = "";
		if(disper_kek.length() % 16 != 0) throw new TaHsmException("exportICKey, Length of disper_kek Invalid.");
		if(disper_ak.length() % 16 != 0) throw new TaHsmException("exportICKey, Length of disper_ak Invalid.");
		// encMode is 0 or 1 and macMode is 1 or 3; macMode has the same range as genMac's.
		if(encMode != 0 && encMode != 1) throw new TaHsmException("exportICKey, Parameter encMode Invalid.");
		if(macMode != 1 && macMode != 3) throw new TaHsmException("exportICKey, Parameter macMode Invalid.");

		// The 11 bytes are "KH"(2), encMode(2), macMode(2), "08"(2) and the kek type(3). Then come
		// each key (5 for 'K'+index or its inline bytes), each two-character count plus
		// dispersion, the ak type(3), "999"(3), and three two-character counts. The header,
		// command header and random fields are each counted at twice their byte length because
		// they go out through byteToHexString.
		int length = 11+		(kek.getKeyID()==0?kek.getKey().length:5)+	2+disper_kek.length()+		3+	(ak.getKeyID()==0?ak.getKey().length:5)+	2+disper_ak.length()+		3+		2+keyMessage.getKeyHeader().length*2+	2+keyMessage.getCmdHeader().length*2	+2+keyMessage.getRandom().length*2;
		//									解密密钥						源密钥							分散源				分散数据		加密密钥	工具密钥			分散源				分散数据		计算MAC吗密钥	计算加密信息用的密钥长度
		//										头密钥	头密钥				K+头密钥索引			分散数据块数	分散数据		解密密钥	头密钥			K+密钥索引			分散数据块数	分散数据				应答包头(保密)	应答包头		随机数
		char kekFlag = getKeyFlag(msghd, kek);
		// The kek flag comes from getKeyFlag. For an inline kek that means its first byte, or 'Z'
		// when the length is a multiple of 16; for a stored kek it costs an extra KG round trip.
		// Flags L, P and R reserve 32 characters of zero fill, and any other flag reserves 16,
		// matching the fill written at the end of the command.
		switch(kekFlag){
			case 'L':
			case 'P':
			case 'R':	length += 32; 	break;
			default:	length += 16; 	break;
		}
		
		SocketBuffer buffer = null;
		byte[] cmd = null;
		try {
			buffer = new SocketBuffer(length); 

			buffer.WriteString("KH");
			buffer.WriteHexInteger(encMode,2);
			buffer.WriteHexInteger(macMode,2);
			// A fixed two-character field written between the modes and the kek type; genMac
			// writes the same literal in the same place.
			buffer.WriteString("08");
			/* 生成密钥头 */
			buffer.WriteString(keyType_kek);
								//密钥加密密钥
				switch(kek.getKeyID()){
					// Index 0 sends the inline kek bytes unchanged; any other index sends 'K'
					// followed by the four-character index.
					case 0:			buffer.WriteByteArray(kek.getKey());		break;
					default: 		buffer.WriteByte((byte)'K');										buffer.WriteInteger(kek.getKeyID(),4);		break;
				}
									//分散数据块数									//分散数据
				buffer.WriteHexInteger(disper_kek.length() / 16, 2);	buffer.WriteString(disper_kek);
				// The application key block follows the same inline-or-indexed rule as the kek
				// block.
				buffer.WriteString(keyType_ak);
				switch(ak.getKeyID()){
					case 0:			buffer.WriteByteArray(ak.getKey());			break;
					default: 		buffer.WriteByte((byte)'K');										buffer.WriteInteger(ak.getKeyID(),4);		break;
				}
									//分散数据块数									//分散数据
				buffer.WriteHexInteger(disper_ak.length() / 16, 2);		buffer.WriteString(disper_ak);
				// A fixed three-character literal. It is followed by three count-prefixed fields,
				// each holding a byte count and then that many bytes as hex text. Example: a
				// 4-byte key header is sent as count 4 and 8 hex characters.
				buffer.WriteString("999");
				/* 生成远程传递信息体 */
									//应答包头										//应答包头
				buffer.WriteHexInteger(keyMessage.getKeyHeader().length, 2);			buffer.WriteString(form.byteToHexString(keyMessage.getKeyHeader()));
									//发送包头										//发送包头
				buffer.WriteHexInteger(keyMessage.getCmdHeader().length, 2);			buffer.WriteString(form.byteToHexString(keyMessage.getCmdHeader()));
									//随机数长度									//随机数
				buffer.WriteHexInteger(keyMessage.getRandom().length, 2);					buffer.WriteString(form.byteToHexString(keyMessage.getRandom()));
				//按密钥加密密钥标志写入全零数据
				switch(kekFlag){
					case 'L':
					case 'P':
					case 'R':	buffer.WriteString(form.byteToHexString(new byte[16]));
								break;
					default:	buffer.WriteString(form.byteToHexString(new byte[8]));
								break;
				}
	
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("exportICKey",e1);
		}
		if(isDebug){
			printBuf.PrintBuf(1, cmd,"Buffer to Send");
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		int rc = 0;
		logger.info("CMD to Send："+new String(cmd));
		// The command sent is "KH" and the expected reply code is "KI".
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "KI".getBytes(), r);
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);
		int offset = 0;	byte[] tmp = new byte[2];
		// offset advances past each field so the reply is read strictly in order: code, status,
		// key length, key, MAC, check value.
		System.arraycopy(response, offset, tmp, 0, 2);		offset += 2;
		if(!Arrays.equals(tmp, "KI".getBytes())) throw new TaHsmException("exportICKey, Wrong ReCMD Received."+new String(tmp));
		//判断返回错误代码
		System.arraycopy(response, offset, tmp, 0, 2);		offset += 2;
		if(!Arrays.equals(tmp, "00".getBytes())) {
			keyMessage = null;
			return Integer.parseInt(new String(tmp));
		}
		// Four hex characters give the key length in bytes, and the key itself follows as hex text
		// twice that long. Example: "0010" means 16 bytes, read as 32 characters and then decoded.
		tmp = new byte[4];
		System.arraycopy(response, offset, tmp, 0, 4);		offset += 4;
		int keyleng = Integer.parseInt(new String(tmp),16);
		byte[] key = new byte[keyleng*2];
		System.arraycopy(response, offset, key, 0, key.length);		offset += key.length;
		keyMessage.setKey(form.hexStringToByteArray(new String(key)));
	
        // The MAC is 16 hex characters, decoded to 8 bytes before it is stored.
        byte[] mac = new byte[16];
		System.arraycopy(response, offset, mac, 0, mac.length );		offset += mac.length;
		keyMessage.setKeyMac(form.hexStringToByteArray(new String(mac)));

		// The check value is the next 16 reply bytes, stored raw rather than hex-decoded.
		byte[] cv = new byte[16];
		System.arraycopy(response, offset, cv, 0, 16 );			
		keyMessage.setKeyCV(cv);
		return 0;
	}

	/**
	 * Exports a symmetric key encrypted under an RSA public key.
	 * @param msghd      message header
	 * @param padMode    pad mode
	 * @param srcKeyType src key type
	 * @param srcKey     src key
	 * @param srcKeyDisper src key disper data
	 * @param rsaPublicKey rsa public key
	 * @param rsaKeyAuthData [in]RSA key Auth data
	 * @param macPublicKey mac public key
	 * @param keyCipher  [out]receives "keyCipher" and "keyCV"
	 * @return error code
	 * @throws TaHsmException on invalid parameters or a wrong reply
	 */
	public int exportSymmKeyByRSAKey(String msghd,int padMode,String srcKeyType,TKey srcKey,String srcKeyDisper,TKey rsaPublicKey,String rsaKeyAuthData,String macPublicKey,Map<String,String> keyCipher) throws TaHsmException {
		
		// Null header, authentication data and MAC are turned into empty strings so the length
		// arithmetic below can use them.
		if(msghd==null) 
			msghd = "";
		if(rsaKeyAuthData==null) 
			rsaKeyAuthData = "";
		if(macPublicKey==null) 
			macPublicKey = "";

		// Index 0 is rewritten to 9999 in the caller's own TKey to mean "key bytes supplied
		// inline". The caller sees 9999 after the call returns.
		if( srcKey.getKeyID()==0) 
			srcKey.setKeyID(9999);
		// For the RSA key the inline marker is 99, and it is written as a two-character index.
		if( rsaPublicKey.getKeyID()==0) 
			rsaPublicKey.setKeyID(99);

		// Stored symmetric keys run from 1 to 2048 and stored RSA keys from 1 to 64; only the
		// inline markers are allowed outside those ranges.
		if( srcKey.getKeyID() < 0 || ( srcKey.getKeyID() > 2048 && srcKey.getKeyID() !=9999 ) ) 
			throw new TaHsmException("exportSymmKeyByRSA, keyID Invalid.");
		if( rsaPublicKey.getKeyID()< 0 || (rsaPublicKey.getKeyID() > 64 && rsaPublicKey.getKeyID()!=99))
			throw new TaHsmException("exportSymmKeyByRSA, keyID Invalid.");
		if(srcKeyDisper == null) 
			srcKeyDisper = "";
		// Dispersion for this command is counted in 32-character blocks.
		if(srcKeyDisper.length() % 32 != 0) 
			throw new TaHsmException("exportSymmKeyByRSA, srcKeyDisper Invalid.");

		if(srcKeyType == null || srcKeyType.length() != 3) 
			throw new TaHsmException("exportSymmKeyByRSA, srcKeyType Invalid");
		// The 7 bytes are "TV"(2), padMode(2) and the source type(3). Then come the source key
		// (inline bytes or 5), the two-character count plus dispersion, and a two-character RSA
		// index. An inline RSA key adds its bytes, the decoded authentication data, ';' and 4 MAC
		// bytes. Example: auth "A1B2" adds 2 + 1 + 4 = 7.
		int length = 7+ (srcKey.getKeyID()==9999?srcKey.getKey().length:5) + 2+srcKeyDisper.length()+ 2+    (rsaPublicKey.getKeyID()==99?rsaPublicKey.getKey().length:0) +(rsaPublicKey.getKeyID()==99&&macPublicKey.length()== 8 ? rsaKeyAuthData.length()/2+1+4 : 0);
		// TV					填充模式	源密钥类型	源密钥(未提供时以标签索引)												分散数据换算												RSA密钥(明文或者标签索引)		RSA密钥认证数据长度			RSA密钥公钥标签		RSA密钥公钥
		byte[] cmd = null;
		// The same buffer is reset and reused later to hold and parse the reply.
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("TV");
			buffer.WriteInteger(padMode, 2);
			buffer.WriteString(srcKeyType);
			if(srcKey.getKeyID() == 9999) {buffer.WriteByteArray(srcKey.getKey());} else {buffer.WriteByte((byte)'K');buffer.WriteInteger(srcKey.getKeyID(), 4);}
	
			// Example: 64 dispersion characters give a block count of 2.
			buffer.WriteInteger(srcKeyDisper.length() / 32,2);		buffer.WriteString(srcKeyDisper);

			buffer.WriteInteger(rsaPublicKey.getKeyID(), 2);
			// An inline RSA key is followed by the hex-decoded authentication data, a ';' and the
			// 4-byte MAC. That 8-character MAC is the form generateRsaPublickeyMAC stores. A wrong
			// MAC length throws from inside the try, after part of the buffer is written but
			// before anything is sent.
			if(rsaPublicKey.getKeyID() == 99) {
				buffer.WriteByteArray(rsaPublicKey.getKey());
				if(macPublicKey.length() != 8 ) throw new TaHsmException("exportSymmKeyByRSA, macPublicKey Invalid.");
				buffer.WriteByteArray(form.hexStringToByteArray(rsaKeyAuthData));
				buffer.WriteByte((byte)';');
				buffer.WriteByteArray(form.hexStringToByteArray(macPublicKey));
			}
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("exportSymmKeyByRSA",e1);
		}
		if(isDebug){
			printBuf.PrintBuf(1, cmd,"Buffer to Send");
			System.out.println(new String(cmd));
		}

		ArrayList<byte[]> r = new ArrayList<byte[]>();
		int rc=0;

		logger.info("CMD to Send："+new String(cmd));
		// The command sent is "TV" and the expected reply code is "TW".
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "TW".getBytes(), r);
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);

		// The reply is copied into the reset buffer and rewound so the typed Read calls can walk
		// it field by field.
		buffer.reset(response.length);
		try {
			buffer.WriteByteArray(response);
		} catch (Exception e) {
			throw new TaHsmException("exportSymmKeyByRSA ",e);
		}
		buffer.toHead();

		String retCode = buffer.ReadString(2);
		if(! Arrays.equals(retCode.getBytes() , "TW".getBytes()) )
			throw new TaHsmException("exportSymmKeyByRSA, Wrong ReCMD Received."+retCode);
		// The status is read as a two-digit integer; any non-zero value is returned and keyCipher
		// is left untouched.
		int errcode = buffer.ReadInteger(2);
		if( errcode != 0 ) return errcode;

		// Four characters read with radix 16 give the cipher length in bytes; that many bytes
		// follow, and they are stored hex-encoded. Example: "0080" gives 128 bytes, stored as 256
		// characters.
		keyCipher.put("keyCipher",form.byteToHexString(buffer.ReadByteArray(buffer.ReadInteger(4,16))));
		keyCipher.put("keyCV",buffer.ReadString(16));
		return errcode;
	}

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
	public int importSymmKeyByRSAKey(String msghd, Map<String, String> keyCipher, int padMode,
			String keyType, char keyFlag, TKey rsaPrivateKey, String keyTag, TKey key)
			throws TaHsmException {
		// Null header and tag become empty strings. A tag longer than 16 characters is cut to 16
		// here instead of being rejected.
		if (msghd == null)
			msghd = "";
		if (keyTag == null)
			keyTag = "";
		if (keyTag.length() > 16)
			keyTag = keyTag.substring(0, 16);
		// Index 0 becomes 9999 in the caller's key, meaning the imported key is returned but not
		// stored. Index 0 on the RSA key becomes 99, meaning inline private key bytes.
		if (key.getKeyID() == 0)
			key.setKeyID(9999);

		if (rsaPrivateKey.getKeyID() == 0)
			rsaPrivateKey.setKeyID(99);

		if ((key.getKeyID() < 0) || (key.getKeyID() > 2048 && key.getKeyID() != 9999)
				|| (rsaPrivateKey.getKeyID() < 0) || (rsaPrivateKey.getKeyID() > 64 && rsaPrivateKey.getKeyID() != 99))
			throw new TaHsmException("importSymmKeyByRSAKey, keyID Invalid.");
		// The accepted flags are the same eight letters used by generateKey and disperKey.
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
		// A missing check value is filled with sixteen '0' characters, and that default is written
		// back into the caller's map.
		if (keyCipher.get("keyCV") == null)
			keyCipher.put("keyCV", "0000000000000000");
		if (keyCipher.get("keyCV").length() != 16)
			throw new TaHsmException("importSymmKeyByRSAKey, Invalid keyCV.");
		// The 8 bytes are "TW"(2), padMode(2), type(3) and flag(1). A stored key adds 7 plus the
		// tag, then come the 16-character check value, a 4-character length, the cipher as bytes
		// (half its hex length), a two-character RSA index, and 4 plus the key length for an
		// inline RSA key. Example: an unstored key, a 256-character cipher and RSA index 5 give
		// 8+16+4+128+2 = 158.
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
				// 0x4B is 'K', the prefix before a stored key index.
				buffer.WriteByte((byte) 0x4B);
				buffer.WriteInteger(key.getKeyID(), 4);
				// A stored index is followed by the tag length and tag, as in TY.
				buffer.WriteInteger(keyTag.length(), 2);
				buffer.WriteString(keyTag);
			}
			// The cipher arrives as hex text in the map, is sent as raw bytes, and is announced
			// with its byte count in a four-character hex field.
			buffer.WriteString(keyCipher.get("keyCV"));
			buffer.WriteHexInteger(keyCipher.get("keyCipher").length() / 2, 4);
			buffer.WriteByteArray(form.hexStringToByteArray(keyCipher.get("keyCipher")));
			buffer.WriteInteger(rsaPrivateKey.getKeyID(), 2);
			// An inline RSA private key travels as a four-character length followed by the key
			// bytes.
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
		// The command sent is "TW" and the expected reply code is "TX".
		int res = ba.BaseCmd(false, cmd, 0, cmd.length, "TX".getBytes(), r);
		if (res == 0 && r.size() != 0 && r.get(0).length >= 2) {
			locBuf = r.get(0);
			buffer.reset(locBuf.length);
			try {
				buffer.WriteByteArray(locBuf);
			} catch (Exception e) {
				throw new TaHsmException("importSymmKeyByRSAKey ", e);
			}
			buffer.toHead();
			String recmd = buffer.ReadString(2);
			if (Arrays.equals(recmd.getBytes(), "TX".getBytes()) == false)
				throw new TaHsmException("importSymmKeyByRSAKey, Wrong ReCMD Received." + recmd);
			int ret = buffer.ReadInteger(2);
			if (ret != 0)
				return ret;
			// After code and status, the key is everything but the trailing 16 check-value bytes.
			// Example: a 56-byte reply yields 36 key bytes and 16 check bytes.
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
	public int exportSymmKeyBySm2Key_TX(String msghd, String srcKeyType, TKey srcKey,
			String srcKeyDisper, TKey sm2PublicKey, String sm2KeyAuthData,
			String macPublicKey, Map<String, String> keyCipher) throws TaHsmException {
		if (sm2KeyAuthData == null)
			sm2KeyAuthData = "";
		// Unlike the RSA variant, the 8-character MAC is required here even when the SM2 key is
		// stored in the device.
		if (macPublicKey == null || macPublicKey.length() != 8)
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, macPublicKey Invalid");
		// Both the source key and the SM2 key use 9999 as the inline marker, and the SM2 index is
		// written with four characters, not two.
		if (srcKey.getKeyID() == 0)
			srcKey.setKeyID(9999);
		if (sm2PublicKey.getKeyID() == 0)
			sm2PublicKey.setKeyID(9999);

		if ((srcKey.getKeyID() < 0) || (srcKey.getKeyID() > 2048 && srcKey.getKeyID() != 9999)
				|| (sm2PublicKey.getKeyID() < 0) || (sm2PublicKey.getKeyID() > 64 && sm2PublicKey.getKeyID() != 9999))
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, keyID Invalid.");
		// A null dispersion string is replaced by an empty one without a length check; a non-null
		// one must be a multiple of 32 characters.
		if (srcKeyDisper == null)
			srcKeyDisper = "";
		else if (srcKeyDisper.length() % 32 != 0)
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, srcKeyDisper Invalid.");
		if (srcKeyType == null || srcKeyType.length() != 3)
			throw new TaHsmException("exportSymmKeyBySm2Key_TX, srcKeyType Invalid");
		// The 7 bytes are "TX07"(4) and the source type(3). Then come the source key, a
		// two-character count, a four-character SM2 index and the dispersion text. An inline SM2
		// key adds its bytes, the decoded authentication data, ';' and 4 MAC bytes.
		int cmdLen = 7 + ((srcKey.getKeyID() == 9999) ? srcKey.getKey().length : 5) + 2 + 4 + srcKeyDisper.length()
				+ ((sm2PublicKey.getKeyID() == 9999) ? sm2PublicKey.getKey().length : 0)
				+ ((sm2PublicKey.getKeyID() == 9999 && (macPublicKey.length() == 8))
						? (sm2KeyAuthData.length() / 2 + 1 + 4) : 0);
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(cmdLen);
		try {
			// The command code and its "07" field go out as one literal; the same pairing appears
			// in TY07, E707, E307 and TQ07.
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
				// 0x3B is ';', separating the authentication data from the MAC bytes.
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
		// The command sent is "TX" and the expected reply code is "TY".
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
			if (Arrays.equals(recmd.getBytes(), "TY".getBytes()) == false)
				throw new TaHsmException("exportSymmKeyBySm2Key_TX, Wrong ReCMD Received." + recmd);
			int ret = buffer.ReadInteger(2);
			if (ret != 0)
				return ret;
			// Key Block
			keyCipher.put("keyCipher",
					form.byteToHexString(buffer.ReadByteArray(buffer.ReadInteger(4, 16))));
			// The reply is parsed the same way as exportSymmKeyByRSAKey's: a four-character hex
			// byte count, the cipher stored hex-encoded, then a 16-character check value.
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
	public int importSymmKeyBySM2Key_TY(String msghd, Map<String, String> keyCipher, String keyType,
			char keyFlag, TKey sm2PrivateKey, String keyTag, TKey key) throws TaHsmException {

		// A tag longer than 16 characters is truncated, and index 0 on either key becomes the
		// inline marker 9999 in the caller's object.
		if (keyTag == null)
			keyTag = "";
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
		// As in the RSA import, a missing check value defaults to sixteen '0' characters and is
		// stored back into the caller's map.
		if (keyCipher.get("keyCV") == null)
			keyCipher.put("keyCV", "0000000000000000");
		if (keyCipher.get("keyCV").length() != 16)
			throw new TaHsmException("importSymmKeyBySM2Key_TY, Invalid keyCV.");

		// The 8 bytes are "TY07"(4), type(3) and flag(1). Then come an optional 7 plus the tag,
		// the 16-character check value, 4 plus the cipher bytes, a four-character SM2 index, and 4
		// plus the key length for an inline key.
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
			// The count is the cipher's byte count, half its hex length, in four hex characters.
			buffer.WriteHexInteger(keyCipher.get("keyCipher").length() / 2, 4);
			buffer.WriteByteArray(form.hexStringToByteArray(keyCipher.get("keyCipher")));

			// The private key index is four characters here, so 9999 marks inline bytes that
			// follow with a four-character length.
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
		// The command sent is "TY" and the expected reply code is "TZ".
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
			if (Arrays.equals(recmd.getBytes(), "TZ".getBytes()) == false)
				throw new TaHsmException("importSymmKeyBySM2Key_TY, Wrong ReCMD Received." + recmd);
			int ret = buffer.ReadInteger(2);
			if (ret != 0)
				return ret;
			// The key bytes are the reply minus the 4-byte header and the trailing 16-byte check
			// value.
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
	public int encrypt(String msghd, TKey key, String keyType, int encMode, String disper,
			int factMode, String factor, int padMode, String IV, TCipher pucData)
			throws TaHsmException {
		// Index 0 means inline key bytes and needs them present; 1 to 2048 refer to stored keys.
		if ((key.getKeyID() < 0) || (key.getKeyID() > 2048) || (key.getKeyID() == 0 && key.getKey() == null))
			throw new TaHsmException("encrypt, Parameter key Invalid");
		if (keyType == null)
			throw new TaHsmException("encrypt, Parameter keyType Invalid");
		if (keyType.length() != 3)
			throw new TaHsmException("encrypt, Parameter keyType Invalid");
		if (disper == null)
			disper = "";
		// Dispersion is counted in 32-character blocks; an empty string sends a count of zero.
		if (disper.length() % 32 != 0)
			throw new TaHsmException("encrypt, Length of disper Invalid.");
		if (encMode != 0 && encMode != 1)
			throw new TaHsmException("encrypt, Parameter encMode Invalid.");
		if (factMode < 0 || factMode > 5)
			throw new TaHsmException("encrypt, Parameter factMode Invalid.");
		if (factor == null)
			factor = "";
		// Factor modes 1, 2 and 5 carry factor data, which must be non-empty and a multiple of 16
		// characters; other modes send no factor even if one is given.
		if ((factMode == 1 || factMode == 2 || factMode == 5)
				&& ((factor.length() % 16 != 0) || factor.length() == 0))
			throw new TaHsmException("encrypt, Parameter factor Invalid.");
		// Only encMode 1 needs an IV, which must be a multiple of 16 characters; an empty IV
		// passes this check.
		if (encMode == 1) { // mode with IV
			if (IV == null || IV.length() % 16 != 0)
				throw new TaHsmException("encrypt, Parameter IV Invalid.");
		}
		if (pucData.getPlainText() == null)
			throw new TaHsmException("encrypt, Parameter pucData Invalid.");
		if (padMode < 0 || padMode > 5)
			throw new TaHsmException("encrypt, Parameter padMode Invalid.");
		// After validation a null IV becomes empty so that encMode 0 can skip it without null
		// checks.
		if (IV == null)
			IV = "";
		// The 7 bytes are "S3"(2), encMode(2) and type(3). Then come the key, count plus
		// dispersion, factor mode(2) plus factor, padMode(2), a 4-character length, the data, and
		// the IV in mode 1. Example: a stored key, no dispersion, factor mode 0, 16 data bytes and
		// mode 0 give 7+5+2+2+2+4+16 = 38.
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
			// The plaintext byte count goes in a four-character field written by WriteHexInteger.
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
		// The command sent is "S3" and the expected reply code is "S4".
		res = ba.BaseCmd(false, cmd, 0, cmd.length, "S4".getBytes(), r);
		if (res == 0 && r.size() != 0 && r.get(0).length >= 2) {
			locBuf = r.get(0);
			tmp = new byte[2];
			System.arraycopy(locBuf, 0, tmp, 0, 2);
			if (!Arrays.equals(tmp, "S4".getBytes()))
				throw new TaHsmException("encrypt, Wrong ReCMD Received." + (new String(tmp)));
			System.arraycopy(locBuf, 2, tmp, 0, 2);
			if (!Arrays.equals(tmp, "00".getBytes()))
				return Integer.parseInt(new String(tmp));
			// Four hex characters give the result length. The reply must be exactly that length
			// plus 8, so "0010" requires a 24-byte reply holding 16 cipher bytes; any mismatch
			// throws.
			tmp = new byte[4];
			System.arraycopy(locBuf, 4, tmp, 0, 4);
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

    /**
     * 解密数据
     *
     * @param msghd   消息头
     * @param key     密钥密文或序号，不能为Null
     * @param keyType 密钥类型
     * @param encMode 加密模式
     * @param disper  分散因子
     * @param factMode 填充因子模式
     * @param factor    填充因子
     * @param padMode    填充模式
     * @param IV          初始向量
     * @param pucData     数据内容
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int decrypt(String msghd, TKey key, String keyType, int encMode, String disper, int factMode, String factor, int padMode, String IV, TCipher pucData) throws TaHsmException {
        // 检查参数
        if (key.getKeyID() < 0 || key.getKeyID() > 2048
                || (key.getKeyID() == 0 && key.getKey() == null)) {
            // An inline key (index 0) must carry bytes; stored keys run from 1 to 2048.
            throw new TaHsmException("decrypt, Parameter key Invalid");
        }
        if (keyType == null) {
            throw new TaHsmException("decrypt, Parameter keyType Invalid");
        } else if (keyType.length() != 3) {
            throw new TaHsmException("decrypt, Parameter keyType Invalid");
        }
        if (disper == null) {
            disper = "";
        }
        if (disper.length() % 32 != 0) {
            throw new TaHsmException("decrypt, Length of disper Invalid.");
        }
        if (encMode != 0 && encMode != 1) {
            throw new TaHsmException("decrypt, Parameter encMode Invalid.");
        }
        // The same factor and IV rules as encrypt apply: modes 1, 2 and 5 need non-empty factor
        // data in 16-character multiples, and mode 1 needs an IV in 16-character multiples.
        if (factMode < 0 || factMode > 5) {
            throw new TaHsmException("decrypt, Parameter factMode Invalid.");
        }
        if (factor == null) {
            factor = "";
        }
        if (factMode == 1 || factMode == 2 || factMode == 5) {
            if (factor.length() % 16 != 0 || factor.length() == 0) {
                throw new TaHsmException("decrypt, Parameter factor Invalid.");
            }
        }
        if (encMode == 1) {
            if (IV == null || IV.length() % 16 != 0) {
                throw new TaHsmException("decrypt, Parameter IV Invalid.");
            }
        }
        // Decryption reads its input from the cipher-text slot and writes the result into the
        // plain-text slot of the same TCipher.
        if (pucData.getCipherText() == null) {
            throw new TaHsmException("decrypt, Parameter pucData Invalid.");

        }
        if (padMode < 0 || padMode > 5) {
            throw new TaHsmException("decrypt, Parameter padMode Invalid.");
        }
        if (IV == null) {
            IV = "";
        }
        // 拼发送报文
        int length = 7 + ((key.getKeyID() == 0) ? key.getKey().length : 5) + 2 + disper.length() + 2
                + ((factMode == 1 || factMode == 2 || factMode == 5) ? factor.length() : 0) + 2 + 4 + pucData.getCipherText().length
                + ((encMode == 1) ? IV.length() : 0);
        byte[] cmd = null;
        try {
            // The length uses the same layout as encrypt: "S4", encMode, type, key, count plus
            // dispersion, factor mode plus factor, padMode, 4-character length, cipher bytes, and
            // the IV for mode 1.
            SocketBuffer buffer = new SocketBuffer(length);
            buffer.WriteString("S4");
            // 拼加密解密标志 encMode
            buffer.WriteHexInteger(encMode, 2);
            // 拼密钥类型 keyType
            buffer.WriteString(keyType);
            // 拼密钥(密钥密文或密钥序号)
            switch (key.getKeyID()) {
                case 0:// 密钥密文
                    buffer.WriteByteArray(key.getKey());
                    break;
                default:// 密钥序号
                    buffer.WriteByte((byte) 'K');
                    buffer.WriteInteger(key.getKeyID(), 4);
                    break;
            }
            // 分散因子
            buffer.WriteHexInteger((disper.length() / 32), 2);
            buffer.WriteString(disper);
            // 填充因子模式
            buffer.WriteHexInteger(factMode, 2);
            // 填充因子
            if (factMode == 1 || factMode == 2 || factMode == 5) {
                buffer.WriteString(factor);
            }
            // 填充模式
            buffer.WriteHexInteger(padMode, 2);
            // 数据长度、数据及IV
            buffer.WriteHexInteger(pucData.getCipherText().length, 4);
            buffer.WriteByteArray(pucData.getCipherText());
            if (encMode == 1) {
                buffer.WriteString(IV);
            }
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("decrypt", e1);
        }
        if (isDebug) {
            printBuf.PrintBuf(1, cmd, "Buffer to Send");
            System.out.println(new String(cmd));
        }
        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 2));
        // The command sent is "S4" and the expected reply code is "S5".
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "S5".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "S5".getBytes())) {
                throw new TaHsmException("decrypt, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                return Integer.parseInt(new String(tmp));
            } else {
                tmp = new byte[4];
                System.arraycopy(response, 4, tmp, 0, 4);
                // The reply must be exactly the hex-encoded length plus 8 bytes, or it is rejected
                // before any plaintext is stored.
                int leng = Integer.parseInt(new String(tmp), 16);
                if (leng + 8 != response.length) {
                    throw new TaHsmException("decrypt, Wrong ReBuffer Received.");
                }
                byte[] cipher = new byte[leng];
                System.arraycopy(response, 8, cipher, 0, leng);
                pucData.setPlainText(cipher);
            }
            return 0;
        }
    }

    /**
     * 生产MAC数据
     *
     * @param msghd   消息头
     * @param key     密钥密文或序号，不能为Null
     * @param keyType 密钥类型
     * @param macMode MAC模式
     * @param disper  分散因子
     * @param factMode 填充因子模式
     * @param factor    填充因子
     * @param padMode    填充模式
     * @param IV          初始向量
     * @param pucData     数据内容
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int genMac(String msghd, TKey key, String keyType, int macMode, String disper, int factMode, String factor, int padMode, String IV, TCipher pucData) throws TaHsmException {
        // 检查参数
        if (key.getKeyID() < 0 || key.getKeyID() > 2048
                || (key.getKeyID() == 0 && key.getKey() == null)) {
            throw new TaHsmException("genMac, Parameter key Invalid");
        }
        if (keyType == null) {
            throw new TaHsmException("genMac, Parameter keyType Invalid");
        } else if (keyType.length() != 3) {
            throw new TaHsmException("genMac, Parameter keyType Invalid");
        }
        if (disper == null) {
            disper = "";
        }
        if (disper.length() % 32 != 0) {
            throw new TaHsmException("genMac, Length of disper Invalid.");
        }
        // Only MAC modes 1 and 3 are accepted, the same pair exportICKey allows.
        if (macMode != 1 && macMode != 3) {
            throw new TaHsmException("genMac, Parameter macMode Invalid.");
        }
        if (factMode < 0 || factMode > 5) {
            throw new TaHsmException("genMac, Parameter factMode Invalid.");
        }
        if (factor == null) {
            factor = "";
        }
        if (factMode == 1 || factMode == 2 || factMode == 5) {
            if (factor.length() % 16 != 0 || factor.length() == 0) {
                throw new TaHsmException("genMac, Parameter factor Invalid.");
            }
        }

        if (pucData.getPlainText() == null) {
            throw new TaHsmException("genMac, Parameter pucData Invalid.");

        }
        // padMode is limited to 0–4 here, one narrower than encrypt's 0–5.
        if (padMode < 0 || padMode > 4) {
            throw new TaHsmException("genMac, Parameter padMode Invalid.");
        }
        // An IV is always sent for a MAC and must be a multiple of 16 characters; an empty string
        // passes and sends nothing.
        if (IV == null || IV.length() % 16 != 0) {
            throw new TaHsmException("genMac, Parameter IV Invalid.");
        }

        // The 9 bytes are "S0"(2), macMode(2), "08"(2) and type(3). The rest follows encrypt's
        // layout with the IV always included.
        int length = 9 + ((key.getKeyID() == 0) ? key.getKey().length : 5) + 2 + disper.length() + 2
                + ((factMode == 1 || factMode == 2 || factMode == 5) ? factor.length() : 0) + 2 + 4 + pucData.getPlainText().length
                + IV.length();
        byte[] cmd = null;
        try {
            SocketBuffer buffer = new SocketBuffer(length);
            buffer.WriteString("S0");
            // 拼MAC模式 macMode
            buffer.WriteHexInteger(macMode, 2);
            buffer.WriteString("08");
            // 拼密钥类型 keyType
            buffer.WriteString(keyType);
            // 拼密钥(密钥密文或密钥序号)
            switch (key.getKeyID()) {
                case 0:// 密钥密文
                    buffer.WriteByteArray(key.getKey());
                    break;
                default:// 密钥序号
                    buffer.WriteByte((byte) 'K');
                    buffer.WriteInteger(key.getKeyID(), 4);
                    break;
            }
            // 分散因子
            buffer.WriteInteger((disper.length() / 32), 2);
            buffer.WriteString(disper);
            // 填充因子模式
            buffer.WriteInteger(factMode, 2);
            // 填充因子
            if (factMode == 1 || factMode == 2 || factMode == 5) {
                buffer.WriteString(factor);
            }
            // 填充模式
            buffer.WriteInteger(padMode, 2);
            // 数据长度、数据及IV
            buffer.WriteHexInteger(pucData.getPlainText().length, 4);
            buffer.WriteByteArray(pucData.getPlainText());
            buffer.WriteString(IV);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("genMac", e1);
        }
        if (isDebug) {
            printBuf.PrintBuf(1, cmd, "Buffer to Send");
            System.out.println(new String(cmd));
        }
        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 2));
        // The command sent is "S0" and the expected reply code is "S1".
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "S1".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "S1".getBytes())) {
                throw new TaHsmException("genMac, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                return Integer.parseInt(new String(tmp));
            } else {
                // A successful reply is exactly 20 bytes: 4 header bytes and a 16-byte MAC, which
                // is stored in the cipher-text slot.
                if (20 != response.length) {
                    throw new TaHsmException("genMac, Wrong ReBuffer Received.");
                }
                byte[] cipher = new byte[16];
                System.arraycopy(response, 4, cipher, 0, 16);
                pucData.setCipherText(cipher);
            }
            return 0;
        }
    }

    /**
     * 密码机自动生成 RSA密钥对
     * 相关命令 EI2
     *
     * @param msghd       消息头
     * @param index       密钥序号，为0时，只产生密钥，不输出
     * @param e           公钥指数，必须为奇数
     * @param modulusbits 密钥模长
     * @param keyTag      授权数据
     * @param keyPair     返回密钥对
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public synchronized int genKeyPair_rsa(String msghd, int index, int e, int modulusbits, String keyTag, TKeyPair keyPair) throws TaHsmException {
        // 检查参数
        if (index < 0 || index > 64) {
            // Index 0 generates a pair without storing it; 1 to 64 also store it.
            throw new TaHsmException("genKeyPair_rsa, Parameter index must between 0 and 64");
        }
        // 公钥指数必须为奇数
        if (e % 2 != 1) {
            // e % 2 is -1 for a negative odd e, so negative exponents are rejected as well as even
            // ones. Example: 65537 passes.
            throw new TaHsmException("genKeyPair_rsa, Parameter e Invalid");
        }
        // 密钥模长
        if (modulusbits % 8 != 0) {
            // The modulus size in bits must be a whole number of bytes.
            throw new TaHsmException("genKeyPair_rsa, Parameter modulusbits Invalid");
        }
        byte[] bE = form.int2bytes(e);

        // 组发送数据
        int length = 3 + 4 + 2 + 4 + bE.length;
        // The base is "EI2"(3), the modulus size(4), "01"(2), the exponent byte count(4) and the
        // exponent bytes. A stored pair adds 'K', four index characters, a two-character tag
        // length and the tag; keyTag must be non-null in that case.
        if (index != 0) {
            length = length + 1 + 4 + 2 + keyTag.length();
        }
        byte[] cmd = null;
        try {
            SocketBuffer buffer = new SocketBuffer(length);
            // 命令标识
            buffer.WriteString("EI2");
            // 密钥模长
            buffer.WriteInteger(modulusbits, 4);
            // 公钥指数
            buffer.WriteString("01");
            buffer.WriteInteger(bE.length, 4);
            buffer.WriteByteArray(bE);
            // 密钥序号及授权数据
            if (index != 0) {
                buffer.WriteByte((byte) 'K');
                buffer.WriteInteger(index, 4);
                buffer.WriteInteger(keyTag.length(), 2);
                buffer.WriteString(keyTag);
            }
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("genKeyPair_rsa", e1);
        }
        if (isDebug) {
            printBuf.PrintBuf(1, cmd, "Buffer to Send");
            System.out.println(new String(cmd));
        }
        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        // Only the three-character command code is logged.
        logger.info("CMD to Send：" + new String(cmd, 0, 3));
        // The expected reply code is "EJ".
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EJ".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0) {
            keyPair = null;
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "EJ".getBytes())) {
                throw new TaHsmException("genKeyPair_rsa, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                keyPair = null;
                return Integer.parseInt(new String(tmp));
            } else {
                if (isDebug) {
                    printBuf.PrintBuf(1, response, "Buffer to Send");
                }
                // The key material is the reply minus its 4-byte header: a DER public key, then a
                // four-digit private-key length, then the private key.
                byte[] kByteArray = new byte[response.length - 4];
                System.arraycopy(response, 4, kByteArray, 0, kByteArray.length);
                // A DER structure starts with the SEQUENCE tag 0x30; anything else is rejected.
                if (kByteArray[0] != (byte) 0x30) {
                    throw new TaHsmException("genKeyPair_rsa, Wrong Buffer Received.");
                }
                // DER length rules: if the second byte is at most 0x80 the total is that value
                // plus 2 for the tag and length bytes, so 30 59 gives 0x59 + 2 = 91 bytes.
                // Otherwise the value minus 0x80 counts the length bytes that follow, up to 3, and
                // the total adds 2, that count, and the decoded length.
                int iTmp = form.bytes2int(kByteArray, 1, 1);
                int pubLeng = 0;
                if (iTmp <= 128) {
                    pubLeng = form.bytes2int(kByteArray, 1, 1) + 2;
                } else {
                    if (iTmp - 128 > 3) {
                        throw new TaHsmException("genKeyPair_rsa, Wrong Buffer Received, too long.");
                    }
                    pubLeng = form.bytes2int(kByteArray, 2, iTmp - 128) + 2 + (iTmp - 128);
                }
                byte[] baPubKey = new byte[pubLeng];
                System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);

                tmp = new byte[4];
                System.arraycopy(kByteArray, pubLeng, tmp, 0, 4);
                // The private-key length is four decimal characters, parsed with radix 10.
                int priLeng = Integer.parseInt(new String(tmp));
                byte[] baPriKey = new byte[priLeng];
                System.arraycopy(kByteArray, pubLeng + 4, baPriKey, 0, priLeng);

                // Both halves get the requested index, so index 0 marks them as not stored.
                TKey priKey = new TKey("RSA_Private", baPriKey);
                priKey.setKeyID(index);
                TKey pubKey = new TKey("RSA_Public", baPubKey);
                pubKey.setKeyID(index);
                // The results are written into the caller's TKeyPair.
                keyPair.setPrivateKey(priKey);
                keyPair.setPublicKey(pubKey);
                return 0;
            }
        }
    }

    /**
     * 提取 RSA公钥
     * 相关命令 ERK
     *
     * @param msghd     消息头
     * @param rsaPubKey (密钥序号, 不能为Null)
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int getPubkey_rsa(String msghd, TKey rsaPubKey) throws TaHsmException {
        // 检查参数
        if (rsaPubKey.getKeyID() < 0 || rsaPubKey.getKeyID() > 64) {
            throw new TaHsmException("getPubkey_rsa, Parameter sm2PubKey Invalid, keyID must between 0 and 64");
        }
        // 组发送数据
        int length = 3 + 4;
        byte[] cmd = null;
        try {
            // The command is "ERK" and a four-character index, 7 bytes in all.
            SocketBuffer buffer = new SocketBuffer(length);
            // 命令标识
            buffer.WriteString("ERK");
            buffer.WriteInteger(rsaPubKey.getKeyID(), 4);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("getPubkey_rsa", e1);
        }

        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 3));
        // The expected reply code is "ES".
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "ES".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            byte[] tmp = new byte[2];
            System.arraycopy(response, 0, tmp, 0, 2);
            if (!Arrays.equals(tmp, "ES".getBytes())) {
                throw new TaHsmException("getPubkey_rsa, Wrong ReCMD Received." + new String(tmp));
            }
            System.arraycopy(response, 2, tmp, 0, 2);
            if (!Arrays.equals(tmp, "00".getBytes())) {
                return Integer.parseInt(new String(tmp));
            } else {
                // Only the DER public key is taken from the payload; its length comes from the
                // same DER rules as genKeyPair_rsa, and any trailing bytes are ignored.
                byte[] kByteArray = new byte[response.length - 4];
                System.arraycopy(response, 4, kByteArray, 0, kByteArray.length);
                if (isDebug) {
                    printBuf.PrintBuf(1, response, "Buffer to Send");
                }
                if (kByteArray[0] != (byte) 0x30) {
                    throw new TaHsmException("getPubkey_rsa, Wrong Buffer Received.");
                }
                int iTmp = form.bytes2int(kByteArray, 1, 1);
                int pubLeng = 0;
                if (iTmp <= 128) {
                    pubLeng = form.bytes2int(kByteArray, 1, 1) + 2;
                } else {
                    if (iTmp - 128 > 3) {
                        throw new TaHsmException("getPubkey_rsa, Wrong Buffer Received, too long.");
                    }
                    pubLeng = form.bytes2int(kByteArray, 2, iTmp - 128) + 2 + (iTmp - 128);
                }
                byte[] baPubKey = new byte[pubLeng];
                System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);
                rsaPubKey.setMechanism("RSA_Public");
                rsaPubKey.setKey(baPubKey);
                return 0;
            }
        }
    }

    /**
     * RSA 公钥授权
     * 相关命令 EO01
     *
     * @param msghd           消息头
     * @param rsaPublicKeyDer RSA公钥DER编码
     * @param rsaKeyAuthData  密钥授权数据
     * @param retMac          mac值
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int generateRsaPublickeyMAC(String msghd, byte[] rsaPublicKeyDer, byte[] rsaKeyAuthData, Map<String, String> retMac) throws TaHsmException {

        // Missing authentication data is sent as nothing, and at most 128 bytes are allowed.
        if (rsaKeyAuthData == null) {
            rsaKeyAuthData = new byte[0];
        }
        // 检查参数
        if (rsaKeyAuthData.length > 128) {
            throw new TaHsmException("generateRsaPublickeyMAC, rsaKeyAuthData Invalid.");
        }

        // 组发送数据
        int length = 2 + 2 + rsaPublicKeyDer.length + rsaKeyAuthData.length;
        // The command is "EO01" followed directly by the DER key and the authentication bytes,
        // with no separator or length field between them.
        SocketBuffer buffer = new SocketBuffer(length);
        byte[] cmd = new byte[length];
        try {
            buffer.WriteString("EO01");
            buffer.WriteByteArray(rsaPublicKeyDer);
            buffer.WriteByteArray(rsaKeyAuthData);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("generateRsaPublickeyMAC", e1);
        }

        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 4));
        // The expected reply code is "EP".
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EP".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            buffer.reset(response.length);
            try {
                buffer.WriteByteArray(response);
            } catch (Exception e) {
                throw new TaHsmException("generateRsaPublickeyMAC ", e);
            }
            buffer.toHead();
            String retCode = buffer.ReadString(2);
            if (!Arrays.equals(retCode.getBytes(), "EP".getBytes())) {
                throw new TaHsmException("generateRsaPublickeyMAC, Wrong ReCMD Received." + retCode);
            }
            int errcode = buffer.ReadInteger(2);
            if (errcode != 0) {
                return errcode;
            } else {
                // Four MAC bytes are stored hex-encoded as an 8-character string, the form
                // exportSymmKeyByRSAKey requires for macPublicKey.
                retMac.put("mac", form.byteToHexString(buffer.ReadByteArray(4)));
            }
            return errcode;
        }
    }

    /**
     * SM2 公钥授权
     * 相关命令 TQ07
     *
     * @param msghd          消息头
     * @param sm2PublicKeyDer SM2公钥DER编码
     * @param sm2KeyAuthData  密钥授权数据
     * @param retMac          mac值
     * @return BaseAPI类中定义的返回值
     * @throws TaHsmException
     */
    public int generateSM2PublickeyMAC(String msghd, byte[] sm2PublicKeyDer, byte[] sm2KeyAuthData, Map<String, String> retMac) throws TaHsmException {

        // Missing authentication data is sent as nothing, and at most 128 bytes are allowed.
        if (sm2KeyAuthData == null) {
            sm2KeyAuthData = new byte[0];
        }
        // 检查参数
        if (sm2KeyAuthData.length > 128) {
            throw new TaHsmException("generateSM2PublickeyMAC, sm2KeyAuthData Invalid.");
        }

        // 组发送数据
        int length = 4 + sm2PublicKeyDer.length + sm2KeyAuthData.length;
        // The command is "TQ07" followed directly by the DER key and the authentication bytes.
        SocketBuffer buffer = new SocketBuffer(length);
        byte[] cmd = new byte[length];
        try {
            buffer.WriteString("TQ07");
            buffer.WriteByteArray(sm2PublicKeyDer);
            buffer.WriteByteArray(sm2KeyAuthData);
            cmd = buffer.BufferComplete();
        } catch (SocketException e1) {
            throw new TaHsmException("generateSM2PublickeyMAC", e1);
        }

        // 发送数据
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send：" + new String(cmd, 0, 4));
        // The expected reply code is "TR".
        int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "TR".getBytes(), r);
        // 解析返回码
        if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
            return rc;
        } else {
            byte[] response = r.get(0);
            buffer.reset(response.length);
            try {
                buffer.WriteByteArray(response);
            } catch (Exception e) {
                throw new TaHsmException("generateSM2PublickeyMAC ", e);
            }
            buffer.toHead();
            String retCode = buffer.ReadString(2);
            if (!Arrays.equals(retCode.getBytes(), "TR".getBytes())) {
                throw new TaHsmException("generateSM2PublickeyMAC, Wrong ReCMD Received." + retCode);
            }
            int errcode = buffer.ReadInteger(2);
            if (errcode != 0) {
                return errcode;
            } else {
                // The 8-character hex MAC stored here is the form exportSymmKeyBySm2Key_TX
                // requires for macPublicKey.
                retMac.put("mac", form.byteToHexString(buffer.ReadByteArray(4)));
            }
            return errcode;
        }
    }

	/**
	 * rsa密钥对导出到外部
	 * 
	 * @param msgHd
	 *            消息头
	 * @param kek
	 *            密钥加密密钥，keyID为0或9999时使用外部传入的密钥
	 * @param kekType
	 *            密钥加密密钥类型，长度为3
	 * @param encMode
	 *            加密模式，0或1
	 * @param kekDisper
	 *            分散因子，可为空，长度须为32的倍数
	 * @param rsaPriKey
	 *             rsa私钥，keyID为0或99时使用外部传入的私钥
	 * @param retKeyPair
	 *            导出后的密钥对，公钥为ASN格式编码，公私钥的keyID均为99
	 * @return 错误代码 0：成功；非0为密码机返回的错误码
	 * @throws TaHsmException
	 *            参数非法或收到错误的响应时抛出
	 */
	public int exportCipherRSAKeyPair_TR(String msgHd,TKey kek,String kekType,int encMode,String kekDisper,TKey rsaPriKey,TKeyPair retKeyPair) throws TaHsmException
	{
		int rt = 0;
		// Private key index 0 or 99 is rewritten to 99, meaning inline key bytes; stored keys run
		// from 1 to 64.
		if(rsaPriKey.getKeyID()==0 || rsaPriKey.getKeyID()==99)
			rsaPriKey.setKeyID(99);
		else if(rsaPriKey.getKeyID()<0 || (rsaPriKey.getKeyID()>64 && rsaPriKey.getKeyID()!=99))
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter rsaPriKey Invalid.");
		if(rsaPriKey.getKeyID() == 0 && rsaPriKey.getKey()==null)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter rsaPriKey Invalid. ");
		
		// KEK index 0 or 9999 becomes 9999, meaning inline KEK bytes, which must then be present;
		// stored KEKs run from 1 to 2048.
		if(kek.getKeyID()==0 || kek.getKeyID()==9999)
			kek.setKeyID(9999);
		else if(kek.getKeyID()<0 || (kek.getKeyID()>2048 && kek.getKeyID()!=9999))
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter key Invalid");
		if(kek.getKeyID()==9999 && kek.getKey()==null)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter key Invalid");
		if(kekType==null)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter keyType Invalid");
		if(kekType.length()!=3)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter keyType Invalid");
		if(null==kekDisper)
			kekDisper="";
		// Dispersion is counted in 32-character blocks, and encMode must be 0 or 1.
		if(kekDisper.length()%32!=0)
			throw new TaHsmException("exportCipherRSAKeyPair, Length of disper Invalid.");
		if(encMode!=0&&encMode!=1)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter encMode Invalid.");
		
		// This is a size estimate for the buffer. The 7 is "TR"(2) + encMode(2) + kekType(3), and
		// an internal KEK takes 5 ('K' + 4 digits). An inline private key (index 99) adds its
		// 4-digit length and its bytes.
		int length = 7 + (kek.getKeyID()==9999?kek.getKey().length:5) + 2 + kekDisper.length() + 2 + (rsaPriKey.getKeyID()==99?4 + rsaPriKey.getKey().length:0);
		byte[] cmd=null;
		
		try
		{
			SocketBuffer buffer = new SocketBuffer(length);
			buffer.WriteString("TR");
			buffer.WriteInteger(encMode, 2);
			buffer.WriteString(kekType);
			if(kek.getKeyID()==9999)
				buffer.WriteByteArray(kek.getKey());
			else
            {
                buffer.WriteByte(( byte )'K');
				buffer.WriteInteger(kek.getKeyID(), 4);
            }
			// Example: 64 dispersion characters give a count of 2.
			buffer.WriteInteger(kekDisper.length()/32, 2);
			buffer.WriteString(kekDisper);
			// A two-character private key index, where 99 is followed by a four-character length
			// and the inline key bytes.
			buffer.WriteInteger(rsaPriKey.getKeyID(), 2);
            if (rsaPriKey.getKeyID() == 99)
            {
                buffer.WriteInteger(rsaPriKey.getKey().length, 4);
                buffer.WriteByteArray(rsaPriKey.getKey());
            }
			cmd = buffer.BufferComplete();
		}
		catch(SocketException e)
		{
			throw new TaHsmException("exportCipherRSAKeyPair", e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		// Only the command code and the total length are logged.
		logger.info("CMD to Send：TR, length "+cmd.length);
		// The expected reply code is "TS".
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "TS".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		byte[] Response = r.get(0);
		byte[] tmp=new byte[2];
		System.arraycopy(Response, 0, tmp, 0, 2);
		if(!java.util.Arrays.equals(tmp, "TS".getBytes()))
			throw new TaHsmException("exportCipherRSAKeyPair, Wrong ReCMD Received."+new String(tmp));
		
		System.arraycopy(Response, 2, tmp, 0, 2);
		if(!java.util.Arrays.equals(tmp, "00".getBytes()))
		{
			rt = Integer.parseInt(new String(tmp));
			return rt;
		}
		
		// The payload after the 4-byte header holds a DER public key, a four-character field and
		// the encrypted private key.
		byte[] kByteArray=new byte[Response.length-4];
		System.arraycopy(Response, 4, kByteArray, 0, kByteArray.length);
		
		if(isDebug)printBuf.PrintBuf(1,Response,"Buffer to Send");
		/*******************获取钥对******************************/
		if( kByteArray[0] != 0x30 )// 导出返回的公钥不是ASN格式
			throw new TaHsmException("exportCipherRSAKeyPair, Wrong Buffer Received.");
		/************获取公钥部分数据****************/
		int iTmp = form.bytes2int(kByteArray, 1, 1);
		// The public key length follows the same DER rules as genKeyPair_rsa: the second byte up
		// to 0x80 is the length itself, and above that it counts up to 3 length bytes.
		int pubLeng=0;
		if(iTmp<=0x80)
			pubLeng = 2 + (form.bytes2int(kByteArray, 1, 1));
		else
			if(iTmp-0x80<=3)
                pubLeng = 2 + iTmp - 0x80 + (form.bytes2int(kByteArray, 2, iTmp - 0x80));
			else
				throw new TaHsmException("exportCipherRSAKeyPair, Wrong Buffer Received, too long.");
		
		byte[] baPubKey = new byte[pubLeng];
		System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);
		
		tmp = new byte[4];
		System.arraycopy(kByteArray, pubLeng, tmp, 0, 4);
		
        // 私钥位于公钥和4字节长度域之后
        int priLeng = kByteArray.length - pubLeng - 4;
        // The private key is taken as all bytes left after the public key and the four-character
        // field. Example: a 1000-byte payload with a 270-byte public key leaves 726 bytes.
        byte[] baPriKey = new byte[priLeng];
        System.arraycopy(kByteArray, pubLeng+4, baPriKey, 0, priLeng);
        
		/******************创建密钥对************************/
        TKey priKey = new TKey("RSA_Private", baPriKey);
        // Both exported halves are marked 99 whatever index the caller passed.
        priKey.setKeyID(99);
        TKey pubKey = new TKey("RSA_Public", baPubKey);
        pubKey.setKeyID(99);
		retKeyPair.setPrivateKey(priKey);
		retKeyPair.setPublicKey(pubKey);
		
		return rt;
	}
	
	/**
	 * rsa公钥加密
	 * 
	 * @param msgHd
	 *            消息头
	 * @param rsaPublickey
	 *            rsa公钥，keyID为0、99或9999时使用外部传入的公钥
	 * @param padMode
	 *            填充模式，不能为负
	 * @param pucData
	 *            要加密的数据明文，长度不超过256；成功时写入密文
	 * @return 错误代码 0：成功；非0为密码机返回的错误码
	 * @throws TaHsmException
	 *  
	 */
	public int rsaPublicKeyEncrypt_3A( String msgHd , TKey rsaPublickey , int padMode , TCipher pucData) throws TaHsmException
	{
		// Index 0, 99 or 9999 all become 99, meaning an inline public key; stored keys run from 1
		// to 64.
		if(rsaPublickey.getKeyID()==0 || rsaPublickey.getKeyID()==99 || rsaPublickey.getKeyID() == 9999)
			rsaPublickey.setKeyID(99);
		else if(rsaPublickey.getKeyID()<0 || (rsaPublickey.getKeyID()>64 && rsaPublickey.getKeyID()!=99))
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Parameter rsaPriKey Invalid.");
		
		// At most 256 plaintext bytes are accepted.
		if(pucData.getPlainText()==null || pucData.getPlainText().length>256)
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Parameter pucData Invalid.");
		if(padMode<0)
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Parameter padMode Invalid.");
		int rt = 0;
		// The 10 bytes are "3A01"(4), padMode(2) and the data length(4). Then come the data,
		// ';'(1) and a two-character index, plus 4 and the key length for an inline key.
		int length = 10 + pucData.getPlainText().length +1 + 2 +(rsaPublickey.getKeyID()==99?4 + rsaPublickey.getKey().length:0);
		byte[] cmd=null;
		SocketBuffer buffer = new SocketBuffer(length);
		try
		{
			buffer.WriteString("3A01");
			buffer.WriteInteger(padMode, 2);
			buffer.WriteInteger(pucData.getPlainText().length, 4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte) ';');
			buffer.WriteInteger(rsaPublickey.getKeyID(), 2);
            if (rsaPublickey.getKeyID() == 99)
            {
                buffer.WriteInteger(rsaPublickey.getKey().length, 4);
                buffer.WriteByteArray(rsaPublickey.getKey());
            }
			cmd = buffer.BufferComplete();
		}
		catch(SocketException e)
		{
			throw new TaHsmException("rsaPublicKeyEncrypt_3A", e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：3A, length "+cmd.length);
		// The expected reply code is "3B".
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "3B".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		
		byte[] Response = r.get(0);
		buffer.reset(Response.length);
		try
		{
			buffer.WriteByteArray(Response);
		}
		catch(Exception e)
		{
			throw new TaHsmException("rsaPublicKeyEncrypt_3A ",e);
		}
		buffer.toHead();
		
		String retCode;
		retCode = buffer.ReadString(2);
		if(!java.util.Arrays.equals(retCode.getBytes(), ("3B").getBytes()))
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Wrong ReCMD Received."+retCode);
		int errcode = buffer.ReadInteger(2);
        if (errcode != 0)
            return errcode;
        // The cipher-text length is read as a four-character integer with ReadInteger(4), without
        // the radix argument used in other replies here, and that many bytes follow.
        pucData.setCipherText(buffer.ReadByteArray( buffer.ReadInteger( 4 ) ));
	
		return rt;
	}
	
	/**
	 * rsa私钥解密
	 * 
	 * @param msgHd
	 *            消息头
	 * @param rsaPriKey
	 *            rsa私钥，keyID为0、99或9999时使用外部传入的私钥
	 * @param padMode
	 * 			  填充模式，不能为负
	 * @param pucData
	 *            要解密的密文，长度128～256；成功时写入明文
	 * @return 错误代码 0：成功；非0为密码机返回的错误码
	 */
	public int rsaPrivateKeyDecrypt_3B( String msgHd , TKey rsaPriKey , int padMode , TCipher pucData ) throws TaHsmException
	{
		if(rsaPriKey.getKeyID()==0 || rsaPriKey.getKeyID()==99 || rsaPriKey.getKeyID() == 9999)
			rsaPriKey.setKeyID(99);
		else if(rsaPriKey.getKeyID()<0 || (rsaPriKey.getKeyID()>64 && rsaPriKey.getKeyID()!=99))
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Parameter rsaPriKey Invalid.");
		
		// Cipher text must be between 128 and 256 bytes.
		if(pucData.getCipherText()==null || pucData.getCipherText().length>256 || pucData.getCipherText().length<128)
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Parameter pucData Invalid.");
		if(padMode<0)
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Parameter padMode Invalid.");
		
		int rt = 0;
		// The layout mirrors rsaPublicKeyEncrypt_3A with "3B01" and the cipher text in place of
		// the plaintext.
		int length = 10 + pucData.getCipherText().length + 1 + 2 + (rsaPriKey.getKeyID()==99?4 + rsaPriKey.getKey().length:0);
		byte[] cmd=null;
		SocketBuffer buffer = new SocketBuffer(length);
		try
		{
			buffer.WriteString("3B01");
			buffer.WriteInteger(padMode, 2);
			buffer.WriteInteger(pucData.getCipherText().length, 4);
			buffer.WriteByteArray(pucData.getCipherText());
			buffer.WriteByte((byte) ';');
			buffer.WriteInteger(rsaPriKey.getKeyID(), 2);
	        if (rsaPriKey.getKeyID() == 99)
	        {
	            buffer.WriteInteger(rsaPriKey.getKey().length, 4);
	            buffer.WriteByteArray(rsaPriKey.getKey());
	        }
			cmd = buffer.BufferComplete();
		}
		catch(SocketException e)
		{
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B", e);
		}
		
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：3B, length "+cmd.length);
		// The expected reply code is "3C".
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "3C".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		
		byte[] Response = r.get(0);
		buffer.reset(Response.length);
		try
		{
			buffer.WriteByteArray(Response);
		}
		catch(Exception e)
		{
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B ",e);
		}
		buffer.toHead();
		String retCode;
		retCode = buffer.ReadString(2);
		if(!java.util.Arrays.equals(retCode.getBytes(), ("3C").getBytes()))
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Wrong ReCMD Received."+retCode);
		int errcode = buffer.ReadInteger(2);
        if (errcode != 0)
            return errcode;
        // The plaintext length is read with ReadInteger(4) and that many bytes are stored as the
        // plaintext.
        pucData.setPlainText(buffer.ReadByteArray( buffer.ReadInteger( 4 ) ));
	
		return rt;
	}
	
	/**
	 * RSA信息签名
	 * 
	 * @param msgHd
	 *            消息头
	 * @param rsaPriKey
	 *            rsa私钥，keyID=0时使用外部传入的私钥，1～64为内部索引
	 * @param hashMode
	 *            哈希算法标识，2个字符
	 * @param pucData
	 *            明文为待签名的数据；成功时签名写入密文
	 * @return 错误代码 0：成功；非0为密码机返回的错误码
	 * @throws TaHsmException
	 */
	public int sign_rsa(String msgHd,TKey rsaPriKey,String hashMode,TCipher pucData) throws TaHsmException
	{
		// Index 0 means an inline private key, which must be present; 1 to 64 are stored keys.
		if(rsaPriKey.getKeyID()<0  || rsaPriKey.getKeyID()>64)
			throw new TaHsmException("sign_rsa, Parameter rsaPriKey Invalid.");
		if(rsaPriKey.getKeyID()==0 && rsaPriKey.getKey()==null)
			throw new TaHsmException("sign_rsa, Parameter rsaPriKey Invalid. ");
		if(pucData.getPlainText()==null)
			throw new TaHsmException("sign_rsa, Parameter pucData Invalid.");
		if(hashMode==null || hashMode.length()!=2)
			throw new TaHsmException("sign_rsa, Parameter hashMode Invalid.");
		
		int rt = 0;
		// The 12 bytes are "EW"(2), hashMode(2), "01"(2), a two-character field(2) and the data
		// length(4). Then come the data, ';' and two index characters, plus 4 and the key length
		// for an inline key. Example: hash "01", 20 bytes and index 3 give 12+20+1+2 = 35.
		int length = 12 + pucData.getPlainText().length + 1 + 2;
		if(rsaPriKey.getKeyID()==0)
			length=length+4+rsaPriKey.getKey().length;
		byte[] cmd = null;
		try
		{
			SocketBuffer buffer = new SocketBuffer(length);
			buffer.WriteString("EW"+hashMode+"01");
			// hashMode "04" (in any letter case) sends "00" in this field; every other hash sends
			// "01".
			if(hashMode.equalsIgnoreCase("04"))
				buffer.WriteString("00");
			else
				buffer.WriteString("01");
			buffer.WriteInteger(pucData.getPlainText().length,4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte)';');
			// An inline private key goes out as the marker "99", a four-character length and the
			// key bytes; a stored key goes out as its two-character index.
			if(rsaPriKey.getKeyID()==0)
			{   
				buffer.WriteString("99");
				buffer.WriteInteger(rsaPriKey.getKey().length,4);
				buffer.WriteByteArray(rsaPriKey.getKey());
			}
			else
				buffer.WriteInteger(rsaPriKey.getKeyID(),2);
			cmd = buffer.BufferComplete();
		}
		catch(SocketException e)
		{
			throw new TaHsmException("sign_rsa", e);
		}
		if(isDebug)printBuf.PrintBuf(1,cmd,"Buffer to Send");
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：EW, length "+cmd.length);
		// The expected reply code is "EX".
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "EX".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		
		byte[] Response = r.get(0);
		byte[] tmp = new byte[2];
		System.arraycopy(Response, 0, tmp, 0, 2);
		if(!java.util.Arrays.equals(tmp, "EX".getBytes()))
			throw new TaHsmException("sign_rsa, Wrong ReCMD Received."+new String(tmp));
		
		System.arraycopy(Response, 2, tmp, 0, 2);
		if(!java.util.Arrays.equals(tmp, "00".getBytes()))
		{
			return Integer.parseInt(new String(tmp));
		}
		
		tmp = new byte[4];
		System.arraycopy(Response, 4, tmp, 0, 4);
		// The signature length is four decimal characters, and the signature bytes start at offset
		// 8.
		int sigleng = Integer.parseInt(new String(tmp));
		byte[] cipher = new byte[sigleng];
		System.arraycopy(Response, 8, cipher, 0, sigleng);
		
		pucData.setCipherText(cipher);
		
		return 0;
	}
	
	/**
	 * RSA验签
	 * 
	 * @param msgHd
	 *            消息头
	 * @param rsaPubKey
	 *            rsa公钥，keyID=0时使用外部传入的公钥，1～64为内部索引
	 * @param hashMode
	 *            哈希算法标识，2个字符
	 * @param pucData
	 *            密文为数字签名，明文为被签名的数据
	 * @return 错误代码 0：验签成功；非0为密码机返回的错误码
	 * @throws TaHsmException
	 */
	public int verify_rsa(String msgHd,TKey rsaPubKey,String hashMode,TCipher pucData) throws TaHsmException
	{
		if(rsaPubKey.getKeyID()<0  || rsaPubKey.getKeyID()>64)
			throw new TaHsmException("verify_rsa, Parameter rsaPriKey Invalid.");
		if(rsaPubKey.getKeyID()==0 && rsaPubKey.getKey()==null)
			throw new TaHsmException("verify_rsa, Parameter rsaPriKey Invalid. ");
		if(pucData.getCipherText()==null || pucData.getPlainText()==null)
			throw new TaHsmException("verify_rsa, Parameter pucData Invalid.");
		if(hashMode==null || hashMode.length()!=2)
			throw new TaHsmException("verify_rsa, Parameter hashMode Invalid.");
		
		int rt = 0;
		// The fields are the 12-byte head, the signature with its four-character length, ';', the
		// data with its four-character length, ';' and two index characters; an inline public key
		// adds its raw bytes.
		int length = 12 + pucData.getPlainText().length + 1 + 4 + pucData.getCipherText().length + 1 + 2;
		if(rsaPubKey.getKeyID()==0)
			length=length+rsaPubKey.getKey().length;
		byte[] cmd = null;
		try
		{
			SocketBuffer buffer = new SocketBuffer(length);
			buffer.WriteString("EY"+hashMode+"01");
			if(hashMode.equalsIgnoreCase("04"))
				buffer.WriteString("00");
			else
				buffer.WriteString("01");
			// The signature is sent before the signed data, each with a four-character length
			// prefix.
			buffer.WriteInteger(pucData.getCipherText().length,4);
			buffer.WriteByteArray(pucData.getCipherText());
			buffer.WriteByte((byte)';');
			buffer.WriteInteger(pucData.getPlainText().length,4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte)';');
			// An inline public key follows "99" directly with no length prefix, unlike sign_rsa's
			// inline private key.
			if(rsaPubKey.getKeyID()==0)
			{   
				buffer.WriteString("99");
				buffer.WriteByteArray(rsaPubKey.getKey());
			}
			else
				buffer.WriteInteger(rsaPubKey.getKeyID(), 2);
			cmd = buffer.BufferComplete();
		}
		catch(SocketException e)
		{
			throw new TaHsmException("verify_rsa", e);
		}
		if(isDebug)printBuf.PrintBuf(1,cmd,"Buffer to Send");
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：EY, length "+cmd.length);
		// The expected reply code is "EZ".
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "EZ".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		
		byte[] Response = r.get(0);
		byte[] tmp = new byte[2];
		System.arraycopy(Response, 0, tmp, 0, 2);
		if(!java.util.Arrays.equals(tmp, "EZ".getBytes()))
			throw new TaHsmException("sign_rsa, Wrong ReCMD Received."+new String(tmp));
		
		System.arraycopy(Response, 2, tmp, 0, 2);
		
		// The status digits are the result: 0 means the signature verified, and any other value is
		// the device's error code.
		return Integer.parseInt(new String(tmp));
	}

    /**
     * 函数功能： 根据SM2算法生成ECC公钥对
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sKeyNo  密钥对索引号，0-64，非0时随命令送出索引号和标签
     * @param keyTag  密钥标签，索引号非0时使用
     * @param retKeyPair  输出的公私钥对
     * @return 返回0成功，否则为错误码。
     */
    public int genKeyPair_sm2(String sKeyType, int sKeyNo, String keyTag, TKeyPair retKeyPair)
            throws TaHsmException {
        // Parameters’ Check
        if (sKeyNo < 0 || sKeyNo > 64) {
            // Index 0 generates an unstored pair; 1 to 64 also store it.
            throw new TaHsmException("genKeyPair_sm2, Parameter index must between 0 and 64");
        }
        // The command is "E707"(4) alone, or with 'K', four index characters, a two-character tag
        // length and the tag when stored; keyTag must be non-null in that case.
        int len = 4;
        if ( sKeyNo != 0 )
            len += 7 + keyTag.length();
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E707");
            if ( sKeyNo != 0 ) {
                sb.WriteByte((byte)'K');
                sb.WriteInteger(sKeyNo, 4);
                sb.WriteInteger(keyTag.length(), 2);
                sb.WriteString(keyTag);
            }
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("genKeyPair_sm2", e);
        }
        if ( isDebug )  printBuf.PrintBuf(1, sbuf, "Buffer to Send");
        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf));
        // The expected reply code is "E8".
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E8".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        {
            if ( isDebug )  {
                printBuf.PrintBuf(1, rbuf, "Buffer Recvd");
                System.out.println(new String(rbuf));
            }
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E8".getBytes())){
                throw new TaHsmException("genKeyPair_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt( new String(bRet) );
            }
            // The payload after the header is a DER public key, a four-character decimal
            // private-key length, and the private key.
            byte[] kByteArray = new byte[rbuf.length - 4];
            System.arraycopy(rbuf, 4, kByteArray, 0, kByteArray.length);
            if( isDebug ) printBuf.PrintBuf(1, rbuf, "Buffer to Send");
            int iTmp = 0, pubLeng = 0;
            if(kByteArray[0] != 0x30){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received.");
            }
            // The public key length is worked out with the same DER short and long length forms as
            // in genKeyPair_rsa.
            iTmp = form.bytes2int(kByteArray, 1, 1);
            if( iTmp <= 0x80 )
               pubLeng = form.bytes2int(kByteArray, 1, 1)+2;
            else if( (iTmp - 0x80) > 3 ){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received, too long.");
            }
            else  pubLeng = form.bytes2int(kByteArray, 2, iTmp-0x80) + 2 + (iTmp-0x80);
            byte[] baPubKey = new byte[pubLeng];
            System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);

            bRet = new byte[4];
            System.arraycopy(kByteArray, pubLeng, bRet, 0, 4);
            int priLeng = Integer.parseInt( new String(bRet) );
            byte[] baPriKey = new byte[priLeng];
            System.arraycopy(kByteArray, pubLeng + 4, baPriKey, 0, priLeng);

            // Both halves are tagged as ECC keys and carry the requested index.
            TKey priKey = new TKey("ECC_Private", baPriKey);
            priKey.setKeyID(sKeyNo);
            TKey pubKey = new TKey("ECC_Public", baPubKey);
            pubKey.setKeyID(sKeyNo);
            retKeyPair.setPrivateKey( priKey );
            retKeyPair.setPublicKey( pubKey );
            return 0;
        }
    }

    /**
     * 函数功能： 根据SM2算法获取ECC公钥
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sM2PubKey  按其密钥对索引号(0-64)读取公钥，结果写回该对象
     * @return 返回0成功，否则为错误码。
     */
    public int getPubkey_sm2(String sKeyType, TKey sM2PubKey) throws TaHsmException {
        // Parameters’ Check
        if ((sM2PubKey.getKeyID() < 0) || (sM2PubKey.getKeyID() > 64)) {
            throw new TaHsmException("getPubkey_sm2, Parameter sm2PubKey Invalid, keyID must between 0 and 64");
        }
        // The command is "E2K" and a four-character index, 7 bytes.
        int len = 7;
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E2K");
            sb.WriteInteger(sM2PubKey.getKeyID(), 4);
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("getPubkey_sm2", e);
        }
        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf));
        // The expected reply code is "E3".
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E3".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }
        {
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E3".getBytes())){
                throw new TaHsmException("getPubkey_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt( new String(bRet) );
            }
            byte[] kByteArray = new byte[rbuf.length - 4];
            System.arraycopy(rbuf, 4, kByteArray, 0, kByteArray.length);
            if( isDebug ) printBuf.PrintBuf(1, rbuf, "Buffer to Send");
            int iTmp = 0, pubLeng = 0;
            if(kByteArray[0] != 0x30){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received.");
            }
            iTmp = form.bytes2int(kByteArray, 1, 1);
            if( iTmp <= 0x80 ) pubLeng = form.bytes2int(kByteArray, 1, 1) + 2;
            else if( (iTmp - 0x80) > 3 ){
                throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received, too long.");
            }
            else pubLeng = form.bytes2int(kByteArray, 2, iTmp-0x80) + 2 + (iTmp-0x80);
            byte[] baPubKey = new byte[pubLeng];
            System.arraycopy(kByteArray, 0, baPubKey, 0, pubLeng);
            // Only the DER public key is kept; the mechanism is set and the key bytes are replaced
            // in the caller's TKey.
            sM2PubKey.setMechanism("ECC_Public");
            sM2PubKey.setKey(baPubKey);
            return 0;
        }
    }

    /**
     * 函数功能： 用保护密钥加密导出SM2密钥对
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sKEK  保护密钥索引号或明文密钥，1-2048，0或9999 表示外部送密钥
     * @param sKEKFormat  保护密钥类型，3个字符，必须
     * @param iEncMode  加密方式，0-ECB  1-CBC
     * @param sIV  分散因子，长度32的倍数，可为空
     * @param sM2Key  SM2密钥对，私钥索引号0-64或99
     * @param retKeyPair  输出的公钥和加密后的私钥
     * @return 返回0成功，否则为错误码。
     */
    public int exportCipherSM2KeyPair_TT(String sKeyType, TKey sKEK, String sKEKFormat,
                                         int iEncMode, String sIV, TKeyPair sM2Key,
                                         TKeyPair retKeyPair)
            throws TaHsmException{
        // Private key index 0 becomes 9999, meaning inline key bytes, written with four
        // characters; stored keys run from 1 to 64.
        if( sM2Key.getPrivateKey().getKeyID() == 0 || sM2Key.getPrivateKey().getKeyID() == 9999)
            sM2Key.getPrivateKey().setKeyID(9999);
        if( sM2Key.getPrivateKey().getKeyID() < 0
                || (sM2Key.getPrivateKey().getKeyID() > 64
                && sM2Key.getPrivateKey().getKeyID() != 9999)){
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter rsaPriKey Invalid.");
        }
        if( sM2Key.getPrivateKey().getKeyID() == 0 && sM2Key.getPrivateKey().getKey() == null){
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter rsaPriKey Invalid. ");
        }

        // KEK index 0 becomes 9999, meaning inline KEK bytes, which must then be present; stored
        // KEKs run from 1 to 2048.
        if( sKEK.getKeyID() == 0 || sKEK.getKeyID() == 9999)
            sKEK.setKeyID(9999);
        if( (sKEK.getKeyID() < 0) || (sKEK.getKeyID() > 2048 && sKEK.getKeyID() != 9999)
            || (sKEK.getKeyID() == 9999 && sKEK.getKey() == null ) ){
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter key Invalid");
        }
        if( sKEKFormat == null)
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter keyType Invalid");
        if( sKEKFormat.length() != 3)
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter keyType Invalid");

        if( sIV == null  ) sIV = "";
        // sIV is used as dispersion data counted in 32-character blocks, not as an initialisation
        // vector.
        if( sIV.length() % 32 != 0 )
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Length of disper Invalid.");

        // 加密模式，0-ECB  1-CBC
        if((iEncMode != 0) && (iEncMode != 1))
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Parameter encMode Invalid.");

        // The 7 bytes are "TT"(2), encMode(2) and format(3). Then come the KEK, count plus
        // dispersion, "07"(2) and a four-character index. An inline pair adds the public key
        // bytes, a four-character length and the private key bytes.
        int len = 7 + (sKEK.getKeyID()==9999?sKEK.getKey().length:5) + 2 + sIV.length() + 2 + 4 +
                (sM2Key.getPrivateKey().getKeyID()==9999?(sM2Key.getPublicKey().getKey().length+4+sM2Key.getPrivateKey().getKey().length):0);

        int rt = 0;
        byte[] sbuf = null;
        SocketBuffer sb = new SocketBuffer(len);
        try{
            // 命令代码
            sb.WriteString("TT");
            // 加密方式，0-ECB  1-CBC
            sb.WriteInteger(iEncMode,2);
            //密钥方案
            sb.WriteString( sKEKFormat );
            if( sKEK.getKeyID() == 9999)
                sb.WriteByteArray(sKEK.getKey());
            else{
                sb.WriteByte((byte)'K');
                sb.WriteInteger( sKEK.getKeyID(), 4);
            }
            // 分散因子
            sb.WriteInteger(sIV.length()/32, 2);
            sb.WriteString(sIV);
            // 要导出的密钥
            sb.WriteString("07");
            sb.WriteInteger(sM2Key.getPrivateKey().getKeyID(), 4);
            // For an inline pair the public key goes out raw, with no length, and the private key
            // is preceded by its four-character length.
            if( sM2Key.getPrivateKey().getKeyID() == 9999 ){
                sb.WriteByteArray(sM2Key.getPublicKey().getKey());
                sb.WriteInteger(sM2Key.getPrivateKey().getKey().length, 4);
                sb.WriteByteArray(sM2Key.getPrivateKey().getKey());
            }
            sbuf = sb.BufferComplete();
        }catch( SocketException e){
            throw new TaHsmException("getPubkey_sm2", e);
        }

        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf, 0, 2));
        // The expected reply code is "TU".
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "TU".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        sb.reset( rbuf.length );
        try{
            sb.WriteByteArray(rbuf);
        }catch( Exception e){
            throw new TaHsmException("exportCipherSM2KeyPair_TT ", e);
        }
        sb.toHead();

        //first 2 bytes is response code
        String respCmd = sb.ReadString(2);
        if (!Arrays.equals(respCmd.getBytes(), ("TU").getBytes())) {
            throw new TaHsmException("exportCipherSM2KeyPair_TT, Wrong ReCMD Received." + respCmd);
        }
        int errcode = sb.ReadInteger(2);
        if( errcode != 0 )  return errcode;

        // The DER public key starts at reply byte 4, right after code and status. That is where
        // the buffer's read position already sits, so the next ReadByteArray takes exactly the
        // measured public key.
        int iTmp = 0, pubLeng = 0;
        if(rbuf[4] != 0x30){
            throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received.");
        }
        iTmp = form.bytes2int(rbuf, 5, 1);
        if( iTmp <= 0x80 ) pubLeng = form.bytes2int(rbuf, 5, 1) + 2;
        else if( (iTmp - 0x80) > 3 ){
            throw new TaHsmException("genKeyPair_sm2, Wrong Buffer Received, too long.");
        }
        else pubLeng = form.bytes2int(rbuf, 6, iTmp-0x80) + 2 + (iTmp-0x80);
        TKey sPubKey = new TKey("ECC_Public", sb.ReadByteArray(pubLeng) );
        // After the public key come a four-character length and that many encrypted private-key
        // bytes.
        TKey sPriKey = new TKey("ECC_Private", sb.ReadByteArray(sb.ReadInteger(4)) );

        // The new TKeys carry no index, and the method returns 0 on this path.
        retKeyPair.setPublicKey(sPubKey);
        retKeyPair.setPrivateKey(sPriKey);
        return rt;
    }

    /**
     * 函数功能： 根据SM2算法加密明文数据，输出密文数据
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sM2PubKey  密钥对索引号或明文公钥，0-64，0-公钥明文，1-64密钥对索引号
     * @param pucData  输入数据，明文最长136Bytes
     * @return 返回0成功，否则为错误码。
     */
    public int encrypt_sm2(String sKeyType, TKey sM2PubKey, TCipher pucData) throws TaHsmException{
        // Parameters’ Check
        if( (sM2PubKey.getKeyID() < 0) || (sM2PubKey.getKeyID() > 64) ){
            // Index 0 means an inline public key, which must be present; 1 to 64 are stored keys.
            throw new TaHsmException("encrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        if( (sM2PubKey.getKeyID() == 0) && (sM2PubKey.getKey() == null) ){
            throw new TaHsmException("encrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        // At most 136 plaintext bytes; an empty array passes.
        if( (pucData.getPlainText() == null) || pucData.getPlainText().length > 136 )
            throw new TaHsmException("encrypt_sm2, Parameter pucData Invalid, Length of PlainText must be 1-136 Bytes.");

        // The command is "E307"(4), a four-character length, the data, ';', 'K', four index
        // characters, any inline key bytes, and a trailing '0'.
        int len = 4 + 4 + pucData.getPlainText().length
                + 1 + 1 + 4
                + ((sM2PubKey.getKeyID()==0)?(sM2PubKey.getKey().length):0)
                + 1;
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E307");
            sb.WriteInteger(pucData.getPlainText().length, 4);
            sb.WriteByteArray(pucData.getPlainText());
            sb.WriteByte((byte)';');
            sb.WriteByte((byte)'K');
            // An inline key is sent as 'K' + "9999" followed by the raw key bytes with no length
            // prefix.
            if( sM2PubKey.getKeyID() == 0 ){
                sb.WriteString("9999");
                sb.WriteByteArray(sM2PubKey.getKey());
            }else{
                sb.WriteInteger(sM2PubKey.getKeyID(), 4);
            }
            sb.WriteByte((byte)'0');
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("encrypt_sm2", e);
        }
        if ( isDebug )  {
            printBuf.PrintBuf(1, sbuf, "Buffer to Send");
            System.out.println( new String(sbuf) );
        }

        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf, 0, 4));
        // The expected reply code is "E4".
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E4".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        {
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E4".getBytes())){
                throw new TaHsmException("encrypt_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt(new String(bRet));
            }
            bRet = new byte[4];
            System.arraycopy(rbuf, 4, bRet, 0, bRet.length);
            // The cipher length is four decimal characters, and the reply must be exactly that
            // length plus 8 bytes.
            int cipherLength = Integer.parseInt(new String(bRet));
            if( cipherLength + 8 != rbuf.length ) {
                throw new TaHsmException("encrypt_sm2, Wrong Buffer Received.");
            }
            bRet = new byte[cipherLength];
            System.arraycopy(rbuf, 8, bRet, 0, cipherLength);
            pucData.setCipherText(bRet);
            return 0;
        }
    }

    /**
     * 函数功能： 根据SM2算法解密密文数据，输出明文数据
     *
     * @param sKeyType  消息头，本方法未使用
     * @param sM2PriKey  密钥对索引号或明文私钥，0-64，0-私钥明文，1-64密钥对索引号
     * @param pucData  输入数据，密文97-232Bytes
     * @return 返回0成功，否则为错误码。
     */
    public int decrypt_sm2(String sKeyType, TKey sM2PriKey, TCipher pucData) throws TaHsmException{
        // Parameters’ Check
        if( (sM2PriKey.getKeyID() < 0) || (sM2PriKey.getKeyID() > 64) ){
            throw new TaHsmException("decrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        if( (sM2PriKey.getKeyID() == 0) && (sM2PriKey.getKey() == null) ){
            throw new TaHsmException("decrypt_sm2, Parameter sm2PubKey Invalid.");
        }
        // Cipher text must be 97 to 232 bytes.
        if( (pucData.getCipherText() == null)
                || (pucData.getCipherText().length > 232 || pucData.getCipherText().length < 97) )
            throw new TaHsmException("decrypt_sm2, Parameter pucData Invalid, Length of CipherText must be 97-232 Bytes");

        // The command is "E4070"(5), a four-character length, the cipher, ';', 'K', four index
        // characters, and for an inline key a four-character length plus the key bytes.
        int len = 5 + 4 + pucData.getCipherText().length
                + 1 + 1 + 4
                + ((sM2PriKey.getKeyID()==0)?(4 + sM2PriKey.getKey().length):0);
        byte[] sbuf = null;
        try {
            SocketBuffer sb = new SocketBuffer(len);
            sb.WriteString("E4070");
            sb.WriteInteger(pucData.getCipherText().length, 4);
            sb.WriteByteArray(pucData.getCipherText());
            sb.WriteByte((byte)';');
            sb.WriteByte((byte)'K');
            if( sM2PriKey.getKeyID() == 0 ){
                sb.WriteString("9999");
                sb.WriteInteger(sM2PriKey.getKey().length, 4);
                sb.WriteByteArray(sM2PriKey.getKey());
            }else{
                sb.WriteInteger(sM2PriKey.getKeyID(), 4);
            }
            sbuf = sb.BufferComplete();
        } catch (SocketException e) {
            throw new TaHsmException("decrypt_sm2", e);
        }
        if ( isDebug )  printBuf.PrintBuf(1, sbuf, "Buffer to Send");

        byte[] rbuf = (byte[]) null;
        ArrayList<byte[]> r = new ArrayList<byte[]>();
        logger.info("CMD to Send："+new String(sbuf, 0, 5));
        // The expected reply code is "E5".
        int rc = ba.BaseCmd(false, sbuf, 0, sbuf.length, "E5".getBytes(), r);
        if ((rc == 0) && (r.size() != 0) && (r.get(0).length >= 2)) {
            rbuf = r.get(0);
        } else {
            return rc;
        }

        {
            byte[] bRet = new byte[2];
            System.arraycopy(rbuf, 0, bRet, 0, 2);
            if (!Arrays.equals(bRet, "E5".getBytes())){
                throw new TaHsmException("decrypt_sm2, Wrong ReCMD Received." + new String(bRet));
            }
            System.arraycopy(rbuf, 2, bRet, 0, 2);
            if (!Arrays.equals(bRet, "00".getBytes())){
                return Integer.parseInt(new String(bRet));
            }
            bRet = new byte[4];
            System.arraycopy(rbuf, 4, bRet, 0, bRet.length);
            int plainLength = Integer.parseInt(new String(bRet));
            // The plaintext length is four decimal characters, and the reply must be exactly that
            // length plus 8 bytes.
            if( plainLength + 8 != rbuf.length ) {
                throw new TaHsmException("decrypt_sm2, Wrong Buffer Received.");
            }
            bRet = new byte[plainLength];
            System.arraycopy(rbuf, 8, bRet, 0, plainLength);
            pucData.setPlainText(bRet);
            return 0;
        }
    }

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
		// Index 0 becomes 9999, meaning inline key bytes, which must then be present; stored keys
		// run from 1 to 64.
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
		// Exactly 32 input bytes are required.
		if (pucData.getPlainText() == null || pucData.getPlainText().length != 32) {
			throw new TaHsmException(
					"halfSignSM2_ED, Parameter pucData Invalid. ");
		}
		if (encodeMode != 0 && encodeMode != 1) {
			throw new TaHsmException(
					"halfSignSM2_ED, Parameter encodeMode Invalid.");
		}
		int rt = 0;
		// The 41 bytes are "ED07"(4), the 32 data bytes, 'K' and four index characters. An inline
		// key adds a four-character length and the key, and the final 1 is the encodeMode digit.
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
			// encodeMode is written as a single character, 0 or 1.
			buffer.WriteInteger(encodeMode, 1);
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("halfSignSM2_ED", e1);
		}
		if (isDebug)
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send：" + cmd);
		// The expected reply code is "EE".
		int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "EE".getBytes(), r);
		if (rc != 0 || r.size() == 0 || (r.get(0)).length < 2) {
			return rc;
		}
		byte rebuf[] = r.get(0);
		buffer.reset(rebuf.length);
		try {
			buffer.WriteByteArray(rebuf);
		} catch (Exception e) {
			throw new TaHsmException("exportKey_SH ", e);
		}
		buffer.toHead();
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), ("EE").getBytes()))
			throw new TaHsmException(
					"halfSignSM2_ED, Wrong ReCMD Received." + retCode);
		int errcode = buffer.ReadInteger(2);
		if (errcode != 0) {
			return errcode;
		}
		// A four-character length and that many signature bytes are stored in the cipher-text
		// slot.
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
		// The public and private halves must carry the same index, since only one index or inline
		// marker is sent.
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
		// Index 0 needs both halves inline, because the command carries the public key as well as
		// the private key.
		if (sm2KeyPair.getPrivateKey().getKeyID() == 0
				&& (sm2KeyPair.getPrivateKey().getKey() == null
						|| sm2KeyPair.getPublicKey() == null || sm2KeyPair
						.getPublicKey().getKey() == null)) {
			throw new TaHsmException(
					"sign_sm2, Parameter sm2KeyPair Invalid.");
		}
		// A null message becomes an empty array stored back into the caller's TCipher; messages up
		// to 1984 bytes are accepted.
		if (null == pucData.getPlainText()) {
			pucData.setPlainText(new byte[0]);
		}
		if (pucData.getPlainText().length < 0
				|| pucData.getPlainText().length > 1984) {
			throw new TaHsmException(
					"sign_sm2, Parameter pucData Invalid, Length of PlainText must be 0-1984 Bytes.");
		}
		// A null user ID is sent as zero bytes, and at most 32 bytes are allowed.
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
		// The 10 bytes are "E52007"(6) and the user-ID length(4). Then come the ID, ';', the data
		// length(4) and data, ';', 'K' and four index characters. Inline keys add the public
		// bytes, 4, and the private bytes, and the final 1 is the encodeMode digit.
		int length = 10 + UserID.length + 1 + 4 + pucData.getPlainText().length
				+ 1 + 1 + 4;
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
			// Inline keys go out as "9999", the raw public key, then a four-character length and
			// the private key.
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
		// The expected reply code is "E6".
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
		System.arraycopy(rebuf, 2, tmp, 0, 2);
		if (!Arrays.equals(tmp, "00".getBytes())) {
			rc = Integer.parseInt(new String(tmp));
			return rc;
		}
		tmp = new byte[4];
		System.arraycopy(rebuf, 4, tmp, 0, tmp.length);
		// The signature length is four decimal characters, and the reply must be exactly that
		// length plus 8 bytes. Example: "0064" requires a 72-byte reply.
		int cipherLength = Integer.parseInt(new String(tmp));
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
		// A null message becomes an empty array; the message may be at most 80 bytes and the
		// signature 64 to 80 bytes.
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
		// The fields are "E62007", the four-character ID length and ID, ';', the encodeMode digit,
		// the signature with its four-character length, ';', the data with its four-character
		// length, ';', 'K' and four index characters, plus any inline key bytes.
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
			// encodeMode is 0 or 1, so its decimal string is exactly one character.
			buffer.WriteByteArray(Integer.toString(encodeMode).getBytes());
			buffer.WriteInteger(pucData.getCipherText().length, 4);
			buffer.WriteByteArray(pucData.getCipherText());
			buffer.WriteByte((byte) ';');
			buffer.WriteInteger(pucData.getPlainText().length, 4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte) ';');
			buffer.WriteByte((byte) 'K');
			// A stored key is sent as its four-character index; an inline key is sent as "9999"
			// followed by the raw public key.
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
		// The expected reply code is "E7".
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
		System.arraycopy(rebuf, 2, tmp, 0, 2);
		// The status digits are the result: 0 means verified, otherwise the device error code.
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
		// Index 0 on either key becomes 9999 in the caller's object, meaning inline key bytes.
		if (privateKey.getKeyID() == 0) {
			privateKey.setKeyID(9999);
		}
		if (zpk.getKeyID() == 0) {
			zpk.setKeyID(9999);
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

		// The PAN must be 1 to 24 characters, and null is not allowed.
		if (pan.length() > 24 || pan.length() < 1) {
			throw new TaHsmException(
					"ascpinTranslate, Parameter pan length Invalid. ");
		}
		// MAC mode and padding are checked only when a MAC is requested; otherwise they are
		// ignored.
		if (needMac) {
			if ((macMode != 1 && macMode != 3) || macPadFlag < 0
					|| macPadFlag > 5)
				throw new TaHsmException(
						"ascpinTranslate, Mac Parameter Invalid. ");
		}

		// The base 8 bytes are "N6"(2), algmech(2) and a four-character private index. Then come 4
		// plus the key for an inline private key, pinMode(2), padMode(2) for algmech 1, the ZPK
		// (inline bytes or 5), 4 for the ZPK PIN mode and PAN length, the PAN, 4 plus the PIN
		// bytes, and 5 for 'T' plus the two MAC fields.
		int length = 8;
		if (privateKey.getKeyID() == 9999)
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
			// The private key index has no 'K' prefix: inline keys go out as "9999", a
			// four-character length and the key bytes.
			switch (privateKey.getKeyID()) {
			case 9999:
				buffer.WriteString("9999");
				buffer.WriteInteger(privateKey.getKey().length, 4);
				buffer.WriteByteArray(privateKey.getKey());
				break;
			default:
				buffer.WriteInteger(privateKey.getKeyID(), 4);
				break;
			}
			buffer.WriteInteger(pinMode_pubkey, 2);
			// algmech 1 adds a pad-mode field and 7 adds nothing. Any other value throws in the
			// middle of framing, before anything is sent.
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

			// A ZPK with KeyID 9999 is sent as its raw key bytes with no 'K' prefix. Any other
			// KeyID goes as 'K' plus four digits.
			switch (zpk.getKeyID()) {
			case 9999:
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
			// The 'T' marker plus MAC mode and padding flag ask the device to return a MAC as
			// well.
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
		// The expected reply code is "N7".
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
		if (!Arrays.equals(retCode.getBytes(), ("N7").getBytes()))
			throw new TaHsmException("ascpinTranslate, Wrong ReCMD Received."
					+ retCode);
		int errcode = buffer.ReadInteger(2);
		if (errcode != 0) {
			return errcode;
		}
		// The PIN plain length is kept as its two-character text, not parsed.
		ret.put("pinPlainLength", buffer.ReadString(2));
		int len = 0;
		// The two-digit count gives bytes, and the field holds twice as many characters. Example:
		// 08 means a 16-character PIN block.
		len = buffer.ReadInteger(2);
		ret.put("cipherPin", buffer.ReadString(len * 2));
		// The ID field is read only for caller pad modes 0 and 2, based on the padMode_pubkey
		// argument and not on anything in the reply.
		if (padMode_pubkey == 0 || padMode_pubkey == 2) {
			len = buffer.ReadInteger(2);
			ret.put("ID", buffer.ReadString(len * 2));
		}
		if (needMac) {
			// the MAC length in the reply depends on the ZPK's key flag
			switch (getKeyFlag(null, zpk)) {
			// Flags U, X and Z read a 16-character MAC and L, P and R read 32 characters; any
			// other flag leaves no "mac" entry. For a stored ZPK, getKeyFlag sends its own KG
			// query after the N6 exchange.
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

 /**
	 * 公钥加密的PIN转为ZPK加密
 * @throws TaHsmException 
    */
   
    public int binaryPinTranslate(String msghead, int algmech,
			TKey privateKey, int pinMode_pubkey, int padMode_pubkey,
			TKey zpk, int pinblockMode, String pan, byte[] pin_pubkey,
			Map<String, String> ret) 
	throws TaHsmException {
		// Index 0 on either key becomes 9999, meaning inline key bytes.
		if(privateKey.getKeyID()==0)
			privateKey.setKeyID(9999);
		if(zpk.getKeyID()==0)
			zpk.setKeyID(9999);

		if (privateKey.getKeyID() < 0 || (privateKey.getKeyID() > 64 && privateKey.getKeyID() != 9999))
			throw new TaHsmException("binaryPinTranslate, Parameter privateKey Invalid, KeyID must be 0-64.");
		
		if (privateKey.getKeyID()==0 &&privateKey.getKey() == null)
			throw new TaHsmException("binaryPinTranslate, Parameter privateKey Invalid, Key cannot be null.");

		// The PAN must be 1 to 24 characters.
		if (pan.length() > 24 || pan.length() < 1)
			throw new TaHsmException("binaryPinTranslate, Parameter pan length Invalid. ");

		// The 8 bytes are "N8"(2), algmech(2) and a four-character index; the rest follows
		// ascPinTranslate's layout without the MAC tail.
		int length = 2+6;

		if (privateKey.getKeyID() == 9999)
			length = length + 4 + privateKey.getKey().length;

		length = length + 2;

		if (algmech == 1)
			length = length + 2;

		switch (zpk.getKeyID()) {
		case 0:
		case 9999:
			length = length + zpk.getKey().length;
			break;

		default:
			length = length + 5;
			break;
		}

		length = length + 4 + pan.length() + 4 + pin_pubkey.length;
		byte[] cmd = null;

		SocketBuffer buffer = new SocketBuffer(length);	

		try {
			buffer.WriteString("N8");
			buffer.WriteInteger(algmech, 2);

			switch (privateKey.getKeyID()) {
			case 0:
			case 9999:
				buffer.WriteString("9999");
				buffer.WriteInteger(privateKey.getKey().length, 4);
				buffer.WriteByteArray(privateKey.getKey());
				break;
			default:
				buffer.WriteInteger(privateKey.getKeyID(), 4);
				break;
			}

			buffer.WriteInteger(pinMode_pubkey, 2);

			// algmech 1 adds a pad-mode field, 7 adds nothing, and anything else throws before
			// sending.
			switch (algmech) {
			case 1:
				buffer.WriteInteger(padMode_pubkey, 2);
				break;
			case 7:
				break;
			default:
				throw new TaHsmException("binaryPinTranslate, Parameter algmech Invalid.");
			}

			switch (zpk.getKeyID()) {
			case 0:
			case 9999:
				buffer.WriteByteArray(zpk.getKey());
				break;
			default:
				buffer.WriteByte((byte) 0x4B);
				buffer.WriteInteger(zpk.getKeyID(), 4);
				break;
			}

			buffer.WriteInteger(pinblockMode, 2);
			buffer.WriteInteger(pan.length(), 2);
			buffer.WriteString(pan);
			buffer.WriteInteger(pin_pubkey.length, 4);
			buffer.WriteByteArray(pin_pubkey);

			cmd = buffer.BufferComplete();
			
		} catch (SocketException e1) {
			throw new TaHsmException("binaryPinTranslate", e1);
		}

		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}

		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send："+new String(cmd, 0, 2)+", length "+cmd.length);
		int rc = 0;
		// The expected reply code is "N9".
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "N9".getBytes(), r);

		/**
		 * Resolve error return
		 */
		if (rc != 0) return rc;
		if (r.size() == 0) return rc;
		if (r.get(0).length < 2) return rc;
	

		byte[] response = r.get(0);
		buffer.reset(response.length);
		
		try {
			buffer.WriteByteArray(response);
		} catch (Exception e) {
			throw new TaHsmException("binaryPinTranslate ", e);
		}
		
		buffer.toHead();

		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), "N9".getBytes())) {
			throw new TaHsmException("binaryPinTranslate, Wrong ReCMD Received." + retCode);
		}

		int errcode = buffer.ReadInteger(2);
		

		/**
		 * Resolve success return
		 */
		if (errcode != 0) {
			return errcode;
		} else {
			// The plain-length key in the result map is "pinPlaintextLength" here, not the
			// "pinPlainLength" used by ascPinTranslate.
			ret.put("pinPlaintextLength", buffer.ReadString(2));

			// The inner ReadInteger(2) runs first and gives the byte count; twice that many
			// characters are then read as the PIN block.
			ret.put("cipherPin", buffer.ReadString(buffer.ReadInteger(2) * 2));
			
			if (padMode_pubkey == 0 || padMode_pubkey == 2) {
				ret.put("ID", buffer.ReadString(buffer.ReadInteger(2) * 2));
			}

			return 0;
		}

	}
    
  
    /**
     * 密钥导出
     * @throws TaHsmException 
     * 
     */
		public int exportKey_SH(String msghead, int encMode, String kekType, TKey kek,
				String kekDisper, int processMode, String process, String dstKeyType, TKey dstKey,
				String dstDisper, String keyHead, Map<String, String> outKey) throws TaHsmException {
		// encMode must be 0 or 1.
		if (encMode != 0 && encMode != 1) {
			throw new TaHsmException("exportKey_SH, Parameter encMode Invalid.");
		}
		//kek
		if(kek.getKeyID() <= 0 || kek.getKeyID() > 2048) {
			kek.setKeyID(9999);
		}
		if (kek.getKeyID() > 9999 && kek.getKey() == null)
			throw new TaHsmException("exportKey_SH, Parameter kek Invalid.");
		if (kek.getKeyID() == 9999 && kek.getKey() == null)
			throw new TaHsmException("exportKey_SH, Parameter kek Invalid.");
		// A null dispersion string means none; a non-null one must be a multiple of 32 characters.
		if (kekDisper == null) {
			kekDisper = "";
		} else if (kekDisper.length() % 32 != 0) {
			throw new TaHsmException("exportKey_SH, Parameter kekDisper Invalid.");
		}
		//kek处理区
		if (process == null) {
			process = "";
		}
		// processMode 0–5 is accepted. Mode 1 needs 16 process characters, modes 2 and 5 need 32,
		// and other modes send whatever process text is given.
		if (processMode < 0 || processMode > 5) {
			throw new TaHsmException("exportKey_SH, Parameter processMode Invalid.");
		}
		if (processMode == 1 && process.length() != 16) {
			throw new TaHsmException("exportKey_SH, Parameter process Invalid.");
		}
		if ((processMode == 2 || processMode == 5) && process.length() != 32) {
			throw new TaHsmException("exportKey_SH, Parameter process Invalid.");
		}
		//new key
		
		if(dstKey.getKeyID() <= 0 || dstKey.getKeyID() > 2048) {
			// The destination key follows the same rule: outside 1 to 2048 it becomes 9999 and
			// must carry inline bytes.
			dstKey.setKeyID(9999);
		}
		if (dstKey.getKeyID() == 9999 && dstKey.getKey() == null)
			throw new TaHsmException("exportKey_SH, Parameter dstKey Invalid.");
		if (dstDisper == null) {
			dstDisper = "";
		} else if (dstDisper.length() % 32 != 0) {
			throw new TaHsmException("exportKey_SH, Parameter dstDisper Invalid.");
		}
		// The key header may be up to 64 characters; its count field later carries half its
		// length.
		if (keyHead == null) {
			keyHead = "";
		} else if (keyHead.length() > 64) {
			throw new TaHsmException("exportKey_SH, parameter keyHead Invalid.");
		}
		int length=7; //指令码2字节，加密模式2字节，KEK类型3字节
		//kek
		switch (kek.getKeyID()) {
		case 9999:
			length += kek.getKey().length;
			break;
		default:
			length += 1+4;
			break;
		}
		//分散数据数量2字节 + 分散数据 + 处理模式2字节 + 处理数据
		length += 2+kekDisper.length() + 2+process.length();
		//new key
		length +=3; //目标密钥类型3字节
		switch (dstKey.getKeyID()) {
		case 9999:
			length += dstKey.getKey().length;
			break;
		default:
			length += 1+4;
			break;
		}
		//分散数据数量2字节 + 分散数据 + 键头长度2字节 + 键头
		length += 2+dstDisper.length() + 2+keyHead.length();

		byte[] cmd = null;
		// Example: a stored KEK and destination, no dispersion, process mode 0 and no header give
		// 7+5+2+2+3+5+2+2 = 28 bytes.
		SocketBuffer buffer = new SocketBuffer(length);
		
		try {
			buffer.WriteString("SH");
			buffer.WriteInteger(encMode, 2);
			buffer.WriteString(kekType);
			switch (kek.getKeyID()) {
			case 9999:
				buffer.WriteByteArray(kek.getKey());
				break;
			default:
				buffer.WriteString("K");
				buffer.WriteInteger(kek.getKeyID(), 4);
				break;
			}
			
			buffer.WriteInteger(kekDisper.length()/32, 2);
			buffer.WriteString(kekDisper);
			// The process data follows its mode directly with no length field, so its length comes
			// only from the mode rules checked above.
			buffer.WriteInteger(processMode, 2);
			buffer.WriteString(process);
			buffer.WriteString(dstKeyType);
			switch (dstKey.getKeyID()) {
			case 9999:
				buffer.WriteByteArray(dstKey.getKey());
				break;
			default:
				buffer.WriteString("K");
				buffer.WriteInteger(dstKey.getKeyID(), 4);
				break;
			}
			buffer.WriteInteger(dstDisper.length()/32, 2);
			buffer.WriteString(dstDisper);
			// The count is the header length in characters divided by two. Example: 8 characters
			// send 04.
			buffer.WriteInteger(keyHead.length() / 2, 2);
			buffer.WriteString(keyHead);
			cmd = buffer.BufferComplete();
		} catch (SocketException e1) {
			throw new TaHsmException("exportKey_SH", e1);
		}

		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		
		logger.info("CMD to Send："+new String(cmd, 0, 2)+", length "+cmd.length);
		int rc = 0;
		// The command sent is "SH" and the expected reply code is "SI".
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "SI".getBytes(), r);

		/**
		 * Resolve error return
		 */
		if (rc != 0)
			return rc;

		if (r.size() == 0)
			return rc;

		if (r.get(0).length < 2)
			return rc;

		byte[] response = r.get(0);
		buffer.reset(response.length);
		
		try {
			buffer.WriteByteArray(response);
		} catch (Exception e) {
			throw new TaHsmException("exportKey_SH ", e);
		}
		
		buffer.toHead();

		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), "SI".getBytes())) {
			throw new TaHsmException("exportKey_SH, Wrong ReCMD Received." + retCode);
		}
		
		int errcode = buffer.ReadInteger(2);

		/**
		 * Resolve success return
		 */
		if (errcode != 0) {
			return errcode;
		} else {
	
			// The first field, read with radix 16, is the cipher byte count; the cipher follows as
			// hex text twice as long. Example: "0010" gives 32 characters.
			int cipherleng = buffer.ReadInteger(4,16);
			String sOutKey = new String(buffer.ReadByteArray(cipherleng*2));
			// The bytes returned by the no-argument ReadByteArray after the cipher are stored as
			// the check value.
			String sOutKeyCV = new String(buffer.ReadByteArray());
			outKey.put("keyCipher", sOutKey);
			outKey.put("keyCV", sOutKeyCV);

		}

		return 0;
	}
 /**
  * 密钥导入  
  */
		public int importKey_SI(String msghd, int encMode, String kekType, TKey kek, String kekDisper,
			int processMode, String process,Map<String,String> inKey,
			String dstDisper, String keyHead, String keyTag, char keyFlag, TKey outKey) throws TaHsmException {
		// encMode must be 0 or 1.
		if (encMode != 0 && encMode != 1) {
			throw new TaHsmException("importKey_SI, encMode Invalid.");
		}
			// case值为KeyTypes的ordinal加1
			switch (TA_TYPES.typeTable.get(kekType).ordinal() + 1) {
			case 2:
			case 12:
			case 21:
				// The target type is taken from outKey.getKeyType(), so the caller must set it
				// before the call. The same string is sent as the key type in the command.
				switch (TA_TYPES.typeTable.get(outKey.getKeyType()).ordinal() + 1) {
				case 2:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 18:
				case 21:
					break;
				default:
					throw new TaHsmException("importKey_SI, outKey keyType Invalid.");
				
				}
				break;
			default:	
				throw new TaHsmException("importKey_SI, kekType Invalid.");
			}

		//kek
		if (kek.getKeyID() == 0 )
			kek.setKeyID(9999);
		// Index 0 was rewritten to 9999 just above, so only 1 to 2048 or inline bytes remain
		// valid.
		if (kek.getKeyID() < 0 || (kek.getKeyID() > 2048 && kek.getKeyID() != 9999))
			throw new TaHsmException("importKey_SI, kek keyID Invalid.");
		if (kek.getKeyID() == 9999 && kek.getKey() == null)
			throw new TaHsmException("importKey_SI, kek Invalid.");
		if (kekDisper == null) {
			kekDisper = "";
		} else if (kekDisper.length() % 32 != 0) {
			throw new TaHsmException("importKey_SI, kekDisper Invalid.");
		}
		// Modes 0, 3 and 4 discard any process text the caller passed. Modes 1, 2 and 5 require
		// non-null process data of 16 or 32 characters.
		switch (processMode) {
		case 0:
		case 3:
		case 4:
			process = "";
			break;
		case 1:
			if (process.length() != 16)
				throw new TaHsmException("importKey_SI, process Invalid.");
			break;
			
		case 2:
		case 5:
			if (process.length() != 32)
				throw new TaHsmException("importKey_SI, process Invalid.");
			break;
		default:
			throw new TaHsmException("importKey_SI, processMode Invalid.");
		}
	
		// A null tag becomes empty, a longer tag is cut to 16 characters, and a null key header
		// becomes empty.
		if (keyTag == null) {
			keyTag = "";
		}
		if (keyTag.length() > 16) {
			keyTag = keyTag.substring(0, 16);
		}
		if (keyHead == null) {
			keyHead = "";
		}

		int length=7;	//指令码2字节，加密模式2字节，KEK类型3字节
		length+=kek.getKeyID() == 9999 ? kek.getKey().length:5;
		length += (2+kekDisper.length()+2+process.length());	//分散数据数量2字节，分散数据，处理模式2字节，处理数据
		length += 3+1+4+inKey.get("keyCipher").length();	//密钥类型3字节，标志1字节，密文长度4字节，密钥密文
		// Only indices 1 to 2048 store the imported key, adding 'K', four index characters, a
		// two-character tag length and the tag.
		if(outKey.getKeyID() > 0 && outKey.getKeyID() <= 2048)
			length += 7+keyTag.length();	//K，索引4字节，标签长度2字节，标签
		length += 2+keyHead.length();	//键头长度为2字节，键头本身。

		SocketBuffer buffer = new SocketBuffer(length);
		byte[] cmd = null;
		try {
			buffer.WriteString("SI");
			
			buffer.WriteInteger(encMode, 2);
			buffer.WriteString(kekType);
			if (kek.getKeyID() == 9999) {
				buffer.WriteByteArray(kek.getKey());
			} else {
				buffer.WriteByte((byte) 'K');
				buffer.WriteInteger(kek.getKeyID(), 4);
			}
			buffer.WriteInteger(kekDisper.length()/32, 2);
			buffer.WriteString(kekDisper);
			buffer.WriteInteger(processMode, 2);
			buffer.WriteString(process);
			buffer.WriteString(outKey.getKeyType());
			buffer.WriteByte((byte) keyFlag);
			// The cipher is sent as its hex text, not decoded, with its byte count (half the text
			// length) in four hex characters. Example: 32 characters go out as "0010" and the 32
			// characters.
			buffer.WriteHexInteger(inKey.get("keyCipher").length()/2,4);
			buffer.WriteString(inKey.get("keyCipher"));
			if (outKey.getKeyID() != 9999 && outKey.getKeyID() != 0) {
				buffer.WriteByte((byte) 'K');
				buffer.WriteInteger(outKey.getKeyID(), 4);
				buffer.WriteInteger(keyTag.length(), 2);
				buffer.WriteString(keyTag);
			}
			// The header count is half its character length, as in exportKey_SH.
			buffer.WriteInteger(keyHead.length()/2, 2);
			buffer.WriteString(keyHead);
			cmd = buffer.BufferComplete();

		} catch (SocketException e1) {
			throw new TaHsmException("importKey_SI", e1);
		}
		
		if (isDebug) {
			printBuf.PrintBuf(1, cmd, "Buffer to Send");
			System.out.println(new String(cmd));
		}
		ArrayList<byte[]> r = new ArrayList<byte[]>();
		logger.info("CMD to Send："+new String(cmd, 0, 2)+", length "+cmd.length);

		int rc = 0;
		// The command sent is "SI" and the expected reply code is "SJ".
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "SJ".getBytes(), r);

		/**
		 * Resolve error return
		 */
		if (rc != 0)
			return rc;

		if (r.size() == 0)
			return rc;

		if (r.get(0).length < 2)
			return rc;

		
		byte[] response = r.get(0);
		buffer.reset(response.length);
		
		try {
			buffer.WriteByteArray(response);
		} catch (Exception e) {
			throw new TaHsmException("importKey_SI ", e);
		}

		buffer.toHead();
	
		String retCode = buffer.ReadString(2);
		if (!Arrays.equals(retCode.getBytes(), "SJ".getBytes())) {
			throw new TaHsmException("importKey_SI, Wrong ReCMD Received." + retCode);
		}

		int errcode = buffer.ReadInteger(2);

		/**
		 * Resolve success return
		 */
		if (errcode != 0) {
			return errcode;
		} else {
			// 密钥密文后跟16字节校验值
			outKey.setKey(buffer.ReadByteArray(response.length - 4 - 16));
			outKey.setKeyCV(buffer.ReadByteArray());
		}
		
		return 0;
	}
		
	
		/**
		 * 任意密钥导出，使用ZMK加密
		 * @throws TaHsmException 
		 * 
		 */
				public int exportKeyByZMK_A8(String msghd, char keyFlagZmk, String srcKeyType,
						TKey srcKey, TKey zmk, TKey keyZmk) throws TaHsmException {
					//zmk
					if(zmk.getKeyID() <= 0 || zmk.getKeyID() > 2048) {
						// A ZMK index outside 1 to 2048 becomes 9999 and must carry inline bytes;
						// the source key follows the same rule.
						zmk.setKeyID(9999);
					}
					if (zmk.getKeyID() == 9999 && zmk.getKey() == null)
						throw new TaHsmException("exportKeyByZMK, Parameter zmk Invalid.");
					//srcKey
					if(srcKey.getKeyID() <= 0 || srcKey.getKeyID() > 2048) {
						srcKey.setKeyID(9999);
					}
					if (srcKey.getKeyID() == 9999 && srcKey.getKey() == null)
						throw new TaHsmException("exportKeyByZMK, Parameter srcKey Invalid.");

					// The source key type must be exactly 3 characters.
					if (srcKeyType.length() != 3)
						throw new TaHsmException("exportKeyByZMK, Parameter srcKeyType Invalid.");
					int length = 5; //指令码2字节，密钥类型3字节。
					length += zmk.getKeyID() == 9999 ? zmk.getKey().length : 5;
					length +=(srcKey.getKeyID() == 9999 ? srcKey.getKey().length : 5); //密钥密文或K加索引4字节。
					length +=1;
					byte[] cmd = null;
					// Example: a stored ZMK and a stored source key give 5 + 5 + 5 + 1 = 16 bytes,
					// the last being the ZMK flag character.
					SocketBuffer buffer = new SocketBuffer(length);
					try {
						// The field order is command, source type, ZMK, source key and flag.
						buffer.WriteString("A8");
						buffer.WriteString(srcKeyType);
						if (zmk.getKeyID() == 9999) {
							buffer.WriteByteArray(zmk.getKey());
						} else {
							buffer.WriteByte((byte) 'K');
							buffer.WriteInteger(zmk.getKeyID(), 4);
						}
						if (srcKey.getKeyID() == 9999) {
							buffer.WriteByteArray(srcKey.getKey());
						} else {
							buffer.WriteByte((byte) 'K');
							buffer.WriteInteger(srcKey.getKeyID(), 4);
						}
						buffer.WriteByte((byte) keyFlagZmk);
						cmd = buffer.BufferComplete();
					} catch (SocketException e1) {
						throw new TaHsmException("exportKeyByZMK", e1);
					}
					if (isDebug) {
						printBuf.PrintBuf(1, cmd, "Buffer to Send");
						System.out.println(new String(cmd));
					}
					ArrayList<byte[]> r = new ArrayList<byte[]>();
					
					logger.info("CMD to Send："+new String(cmd, 0, 2)+", length "+cmd.length);
					int rc = 0;
					// The command sent is "A8" and the expected reply code is "A9".
					rc = ba.BaseCmd(false, cmd, 0, cmd.length, "A9".getBytes(), r);
					/**
					 * Resolve error return
					 */
					if (rc != 0)
						return rc;
					if (r.size() == 0)
						return rc;
					if (r.get(0).length < 2)
						return rc;
					byte[] response = r.get(0);
					buffer.reset(response.length);
					
					try {
						buffer.WriteByteArray(response);
					} catch (Exception e) {
						throw new TaHsmException("exportKeyByZMK ", e);
					}
					
					buffer.toHead();

					String retCode = buffer.ReadString(2);
					if (!Arrays.equals(retCode.getBytes(), "A9".getBytes())) {
						throw new TaHsmException("exportKeyByZMK, Wrong ReCMD Received." + retCode);
					}
					int errcode = buffer.ReadInteger(2);
					/**
					 * Resolve success return
					 */
					if (errcode != 0) {
						return errcode;
					} else {
						// The key is the reply minus 20 bytes: code(2), status(2) and the 16-byte
						// check value read next. Example: a 52-byte reply yields 32 key bytes.
						keyZmk.setKey(buffer.ReadByteArray(response.length - 20));
						keyZmk.setKeyCV(buffer.ReadByteArray(16));
						
					}
				
					return errcode;
				}

	/**
	 * Returns at most the first two characters of a message so logs show the command code without
	 * the body; Math.min keeps one-byte or empty arrays from overrunning.
	 */
	private static String cmdCode(byte[] msg) {
		return new String(msg, 0, Math.min(2, msg.length));
	}
	
	/**
	 * Imports a key wrapped under a ZMK with command "A6" and reply "A7", and writes the key and
	 * check value into keyLmk.
	 */
	public int importKeyByZMK_A6(String msghd, char keyFlagLmk, String keyType,
	  TKey keyZmk, TKey zmk, TKey keyLmk) throws TaHsmException {
	  // out-of-range index means the ZMK is passed as key data
	  if (zmk.getKeyID() <= 0 || zmk.getKeyID() > 2048) {
	    zmk.setKeyID(9999);
	  }

	  if (zmk.getKeyID() == 9999 && zmk.getKey() == null) {
	    throw new TaHsmException("importKeyByZMK_A6, Parameter zmk Invalid.");
	  }

	  // The wrapped key must be supplied as bytes; they are sent as-is after the ZMK block.
	  if (keyZmk.getKey() == null) {
	    throw new TaHsmException("importKeyByZMK_A6, Parameter keyZmk Invalid.");
	  }

	  if (keyType.length() != 3) {
	    throw new TaHsmException("importKeyByZMK_A6, Parameter keyType Invalid.");
	  }

	  // The size is "A6" plus the type (5), the ZMK (inline bytes or 5), the wrapped key bytes,
	  // and 1 for the flag.
	  int length = 5 + (zmk.getKeyID() == 9999 ? zmk.getKey().length : 5)
	      + keyZmk.getKey().length + 1;
	  SocketBuffer buffer = new SocketBuffer(length);
	  byte[] cmd = null;
	  try {
	    buffer.WriteString("A6");
	    buffer.WriteString(keyType);
	    if (zmk.getKeyID() == 9999)
	      buffer.WriteByteArray(zmk.getKey());
	    else {
	      buffer.WriteByte((byte) 'K');
	      buffer.WriteInteger(zmk.getKeyID(), 4);
	    }
	    buffer.WriteByteArray(keyZmk.getKey());
	    buffer.WriteByte((byte) keyFlagLmk);
	    cmd = buffer.BufferComplete();
	  } catch (SocketException e1) {
	    throw new TaHsmException("importKeyByZMK_A6", e1);
	  }
	  if(this.isDebug){
	    printBuf.PrintBuf(1, cmd,"Buffer to Send");
	    System.out.println(new String(cmd));
	  }
	  
	  ArrayList<byte[]> r = new ArrayList<byte[]>();
	  String logInfo = "CMD to Send：" + cmdCode(cmd);
	  logger.info(logInfo);
	  int rc = ba.BaseCmd(false, cmd, 0, cmd.length, "A7".getBytes(), r);

	  if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
	    return rc;
	  }

	  byte[] response = r.get(0);
	    buffer.reset(response.length);
	    try {
	      buffer.WriteByteArray(response);
	    } catch (Exception e) {
	      throw new TaHsmException("importKeyByZMK_A6 ", e);
	    }
	    buffer.toHead();
	    String retCode = buffer.ReadString(2);
	    if (!Arrays.equals(retCode.getBytes(), "A7".getBytes())) {
	      throw new TaHsmException("importKeyByZMK_A6, Wrong ReCMD Received."
	          + retCode);
	    }

	    int errcode = buffer.ReadInteger(2);
	    if (errcode != 0)
	      return errcode;
	    // As in exportKeyByZMK_A8, the key is the reply minus 20 bytes and is followed by 16
	    // check-value bytes.
	    keyLmk.setKey(buffer.ReadByteArray(response.length - 20));
	    keyLmk.setKeyCV(buffer.ReadByteArray(16));
	    return errcode;
	    
	}
	/**
	 * Asks the device for a stored key's details with "KG" and a four-digit index, then maps the
	 * flag byte to a key length in bytes: 8, 16 or 24. Every failure, including a transport error
	 * or a non-zero status, throws instead of being returned.
	 */
	protected int getKeyLeng(String msghd, int keyIndex)
		      throws TaHsmException {
			
			
			
			if (keyIndex < 0 || keyIndex > 2048 ) {
				throw new TaHsmException(
					"getKeyLeng, Parameter Invalid");
			}
			
			// key index as four zero-padded digits
			String outb = "KG" + Integer.toString(keyIndex + 10000).substring(1) ;
			
			ArrayList r = new ArrayList<byte[]>();
			String logInfo = "CMD to Send：" + new String(outb);
			logger.info(logInfo);
			// outb.length() is the byte count because the command is plain ASCII.
			int rc = ba.BaseCmd(false, outb.getBytes(), 0, outb.length(), "KH".getBytes(), r);
			
			if(rc != 0 || r.size() == 0 || ((byte[])r.get(0)).length < 2){
				throw new TaHsmException(
					"getKeyLeng, return " + rc);
			}
			byte[] bResV = (byte[])r.get(0);
			
			{
				byte[] tmp = new byte[2];
				System.arraycopy(bResV, 0, tmp, 0, 2);
				if(Arrays.equals(tmp, "KH".getBytes()) == false){
					throw new TaHsmException(
						"getKeyLeng, Wrong ReCMD Received." + new String(tmp));	
				}
				
				System.arraycopy(bResV, 2, tmp, 0, 2);
				if(Arrays.equals(tmp, "00".getBytes()) == false){
					throw new TaHsmException(
						"getKeyLeng, Wrong ReCode Received." 
						+ form.bytes2int(tmp, 0, 2));	
				}
				
				// Byte 7 is the flag because the reply is code(2), status(2) and key type(3)
				// first, the same order getKeyInfo reads.
				byte mark = bResV[7];
				switch(mark){
				case 'R':
				case 'X'://double
		          return 16;//double
				case 'U':
		        case 'P'://double
		          return 16;//double
		        case 'L':
		          return 16;//double
				case 'Y':
				case 'T':
					return 24;//triple
				case 'Z':
					return 8;//Single
				default:
					throw new TaHsmException(
							"getKeyLeng, Wrong mark Received: " + (char)mark);	
				}
			}
		}
		/**
		 * Turns each 8-byte dispersion block into 16 bytes by appending its bitwise complement.
		 * Example: bytes 00 11 22 33 44 55 66 77 become those eight followed by FF EE DD CC BB AA
		 * 99 88. A null input is treated as empty and yields an empty string.
		 */
		protected String getNewDipsersion(String dispersion){
			if(dispersion == null)
				dispersion = "";
			
			// each 8-byte block is followed by its bitwise complement
			int dspLevel = dispersion.length() / 16;
			byte[] bSrcDsp = form.hexStringToByteArray(dispersion);
			byte[] bRetDsp = new byte[dispersion.length()];
			// Block j is copied from offset 8j to 16j, and its complement fills 16j+8 to 16j+15;
			// the output array has one byte per input character, enough for every full block.
			for(int i = 0, j = 0; dspLevel > 0; dspLevel--, j++){
				System.arraycopy(bSrcDsp, 8 * j, bRetDsp, 16 * j, 8);
				for(i = 0; i < 8; i++){
					bRetDsp[16 * j + 8 + i] = (byte) (bSrcDsp[8 * j + i] ^ 0xff);	
				}
			}
			
			
			return form.byteToHexString(bRetDsp);
		}
		
		/**
		 * Finds a key's flag letter. An inline key (index 0 or 9999) whose length is a multiple of
		 * 16 counts as 'Z'; otherwise its first byte is the flag, so a 33-byte key starting with
		 * 'X' gives 'X'. A stored key costs a KG round trip and returns byte 7 of the reply.
		 * Failures throw.
		 */
		protected char getKeyFlag(String msghd, TKey key)
			      throws TaHsmException {
				
				
					int keyIndex = key.getKeyID();
				if(keyIndex == 0 || keyIndex == 9999){
					byte[] bKey_LMK = key.getKey();
					if(bKey_LMK.length % 16 == 0)
						return 'Z';
					else
						return (char) bKey_LMK[0];
				}
				
				// Index 0 was handled above, so only values above 2048 or negative ones reach this
				// check.
				if (keyIndex <= 0 || keyIndex > 2048 ) {
					throw new TaHsmException(
						"getKeyLeng, Parameter Invalid");
				}
				
				String sKeyIndex = Integer.toString(keyIndex + 10000).substring(1);
				String outb = "KG" + sKeyIndex;

				ArrayList r = new ArrayList<byte[]>();
				String logInfo = "CMD to Send：" + new String(outb);
				logger.info(logInfo);
				int rc = ba.BaseCmd(false, outb.getBytes(), 0, outb.length(), "KH".getBytes(), r);
				
				if (rc != 0 || r.size() == 0 || ((byte[]) r.get(0)).length < 2) {
					throw new TaHsmException("getKeyFlag return " + rc);
				}
				byte[] bResV = (byte[])r.get(0);
				
				{
					byte[] tmp = new byte[2];
					System.arraycopy(bResV, 0, tmp, 0, 2);
					if(Arrays.equals(tmp, "KH".getBytes()) == false){
						throw new TaHsmException(
							"getKeyLeng, Wrong ReCMD Received." + new String(tmp));	
					}
					
					System.arraycopy(bResV, 2, tmp, 0, 2);
					if(Arrays.equals(tmp, "00".getBytes()) == false){
						throw new TaHsmException(
							"getKeyLeng, Wrong ReCode Received." 
							+ form.bytes2int(tmp, 0, 2));	
					}
					
					byte mark = bResV[7];
					switch(mark){
					case 'R':
					case 'X'://double
					case 'U':
			        case 'P'://double
			        case 'L':
			        case 'Y':
					case 'T':
					case 'Z':
						return (char) mark;
					default:
						throw new TaHsmException(
								"getKeyLeng, Wrong mark Received: " + (char)mark);	
					}
				}
			}
		/**
		 * Fills info with a key's details. Inline keys give only keyFlag: exactly 16 bytes means
		 * 'Z', otherwise the first character, which differs from getKeyFlag's multiple-of-16 rule.
		 * Stored keys send KG and read type(3), flag(1), check value(16), then tag and time.
		 * Transport failures and device errors are returned, not thrown.
		 */
		protected int getKeyInfo(String msghd, TKey key, Map<String,String> info)
			      throws TaHsmException {
				
				
					int keyIndex = key.getKeyID();
				if(keyIndex == 0 || keyIndex == 9999){
					byte[] bKey_LMK = key.getKey();
					if(bKey_LMK.length == 16)
						info.put("keyFlag", "Z");
					else
						info.put("keyFlag", new String(bKey_LMK).substring(0, 1));
					return 0;
				}
				
				if (keyIndex <= 0 || keyIndex > 2048 ) {
					throw new TaHsmException(
						"getKeyInfo, Parameter Invalid");
				}
				
				String sKeyIndex = Integer.toString(keyIndex + 10000).substring(1);
				String outb = "KG" + sKeyIndex;

				ArrayList<byte[]> r = new ArrayList<byte[]>();
				String logInfo = "CMD to Send：" + new String(outb);
				logger.info(logInfo);
				int rc = ba.BaseCmd(false, outb.getBytes(), 0, outb.length(), "KH".getBytes(), r);
				
				if (rc != 0 || r.size() == 0 || ((byte[]) r.get(0)).length < 2) {
					return rc;
				}
				byte[] bResV = (byte[])r.get(0);
				
				    SocketBuffer buffer = new SocketBuffer(bResV.length);
				    try {
				      buffer.WriteByteArray(bResV);
				    } catch (Exception e) {
				      throw new TaHsmException("getKeyInfo ", e);
				    }
				    buffer.toHead();
				    String retCode = buffer.ReadString(2);
				    if (!Arrays.equals(retCode.getBytes(), "KH".getBytes())) {
				      throw new TaHsmException("getKeyInfo, Wrong ReCMD Received."
				          + retCode);
				    }

				    int errcode = buffer.ReadInteger(2);
				    if (errcode != 0)
				      return errcode;
				    
				    info.put("keyType", buffer.ReadString(3));
					info.put("keyFlag", buffer.ReadString(1));
					info.put("keyCV", buffer.ReadString(16));
					// tag and time are each preceded by a two-digit length
					info.put("keyTag", buffer.ReadString(buffer.ReadInteger(2)));
					info.put("keyTime", buffer.ReadString(buffer.ReadInteger(2)));
				    
			
					return errcode;
					
			}

	/**
	 * Sends a caller-built command string unchanged, expecting reply code "G2", and leaves the raw
	 * reply in r. tbbz is passed through to BaseCmd, and only the transport result is returned,
	 * with no reply-code or status check.
	 */
	public int CSKmcDcFXSKmc3Kpmy_G1(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(tbbz, cmdb, 0, cmdb.length,"G2".getBytes(), r);
		
		byte[] outb = null;
		if(r.size() > 0){
			outb = (byte[]) r.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}

	/**
	 * Same pass-through as CSKmcDcFXSKmc3Kpmy_G1, expecting reply code "G3", with the reply left
	 * in outData and tbbz forwarded.
	 */
	public int KdekDcDthhmy_G2(boolean tbbz, String cmd, ArrayList<byte[]> outData) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(tbbz, cmdb, 0, cmdb.length,
				"G3".getBytes(), outData);
		
		byte[] outb = null;
		if(outData.size() > 0){
			outb = (byte[]) outData.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}

	/**
	 * Same pass-through, expecting reply code "G4", with tbbz forwarded to BaseCmd.
	 */
	public int KdekJmmgsj_G3(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(tbbz, cmdb, 0, cmdb.length,
				"G4".getBytes(), r);
		
		byte[] outb = null;
		if(r.size() > 0){
			outb = (byte[]) r.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}

	/**
	 * Same pass-through, expecting reply code "G5"; here BaseCmd always gets false whatever tbbz
	 * is.
	 */
	public int SencJm_G4(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(false, cmdb, 0, cmdb.length,"G5".getBytes(), r);
		
		byte[] outb = null;
		if(r.size() > 0){
			outb = (byte[]) r.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}

	/**
	 * Same pass-through, expecting reply code "G6"; BaseCmd gets false regardless of tbbz.
	 */
	public int SencJsCMAC_G5(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(false, cmdb, 0, cmdb.length,"G6".getBytes(), r);
		
		byte[] outb = null;
		if(r.size() > 0){
			outb = (byte[]) r.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}

	/**
	 * Same pass-through, expecting reply code "G7"; BaseCmd gets false regardless of tbbz.
	 */
	public int SrmacJsRMAC_G6(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(false, cmdb, 0, cmdb.length, "G7".getBytes(), r);
		
		byte[] outb = null;
		if(r.size() > 0){
			outb = (byte[]) r.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}

	/**
	 * Same pass-through, expecting reply code "G8"; BaseCmd gets false regardless of tbbz, and the
	 * reply code is logged when a reply arrives.
	 */
	public int Wbrz_G7(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		int rc = ba.BaseCmd(false, cmdb, 0, cmdb.length, "G8".getBytes(), r);
		
		byte[] outb = null;
		if(r.size() > 0){
			outb = (byte[]) r.get(0);
			cmd = new String(outb);
			logInfo = "CMD to Recv：" + cmdCode(outb);
			logger.info(logInfo);
		}
		return rc;
	}
}
