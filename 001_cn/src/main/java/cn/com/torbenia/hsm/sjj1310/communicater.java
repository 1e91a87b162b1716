package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TKey;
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
 * Builds key management commands, sends them to the SJJ1310 HSM and parses the replies.
 */
public class communicater {
	private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
	private BaseAPI ba = null;
	private boolean isDebug = false;

	public communicater(String iniFile) throws TaHsmException {
		try {
			// Any failure while building BaseAPI is reported as one message, and the cause is not
			// kept.
			ba = new BaseAPI(logger,iniFile);		
		} catch (Exception e1) {
			throw new TaHsmException("Build BaseAPI Failed.");
		}
	}

	public communicater(Map<String,String> ConfigureContent) throws TaHsmException {
		// Entry "01" holds properties text with ';' in place of newlines. For example, "a=1;b=2"
		// loads as two keys.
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
	
	@Override
	public void finalize() {
		ba = null;
		return;
	}

	//密钥产生
	public int generateKey(String msghd,String keyType,char keyFlag,int keyIndex,String keyTag,TKey key) throws TaHsmException {
		if(keyType == null) throw new TaHsmException("generateKey, Parameter keyType Invalid");
		key.setKeyType(keyType);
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
		// Index 0 leaves out the 'K' storage section, so no tag is sent. Indexes 1 to 2048 write
		// it.
		if(keyIndex < 0 || keyIndex > 2048) throw new TaHsmException("generateKey, Parameter keyIndex Invalid");
		key.setKeyID(keyIndex);

		//组成产生密钥命令包
		int length = 6;
		// The storage section is 'K', 4 digits, 2 digits and the tag. With tag "ABC" the command
		// is 6+7+3 = 16 bytes.
		if(keyIndex != 0) length += 7+keyTag.length();

		SocketBuffer buffer = null;
		byte[] cmd = null;
		try {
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
		// A nonzero transport code from BaseCmd is returned unchanged, before the reply is
		// examined.
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "KS".getBytes(), r);
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);
		byte[] tmp = new byte[2];
		System.arraycopy(response, 0, tmp, 0, 2);
		if(!Arrays.equals(tmp, "KS".getBytes())) throw new TaHsmException("generateKey_internal, Wrong ReCMD Received."+new String(tmp));
		System.arraycopy(response, 2, tmp, 0, 2);
		// Any status other than "00" is returned as the method's result. Integer.parseInt throws
		// NumberFormatException if the two bytes are not digits.
		if(!Arrays.equals(tmp, "00".getBytes())) {
			key = null;
			return Integer.parseInt(new String(tmp));
		}
		// The reply is "KS", a 2-byte status, the key, and then a 16-byte check value. A 53-byte
		// reply gives a 33-byte key.
		int keyleng = response.length - 4 - 16;
		if(keyleng < 0) throw new TaHsmException("generateKey_internal, Wrong Buffer Received. ");
	
		byte[] baKey = new byte[keyleng];
		System.arraycopy(response, 4, baKey, 0, keyleng);
		key.setKey(baKey);
		key.setKeyID(keyIndex);

		byte[] keycv = new byte[16];		
		System.arraycopy(response, response.length - 16, keycv, 0, 16);
		key.setKeyCV(keycv);
		return 0;
	}

	//密钥分散（密钥生成）
	//disMode, '0' => 将DISPER数据块分为每16字节一个分散块, '1' => 将DISPER数据块分为每32字节一个分散块
	//disper,  要分散的数据,需要为最小分散分块大小的整数倍
	public int disperKey(String msghd,TKey key_Src,String keyType_Src, TKey key_Dst,String keyType_Dst,char keyFlag,char disMode,String disper,String keyTag) throws TaHsmException {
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
		if(disper == null || disper.length() % 16 != 0) throw new TaHsmException("disperKey, Length of disper Invalid.");

		//判断密钥ID是否合法
		if(key_Src.getKeyID() < 0 || key_Src.getKeyID() > 2048 || key_Dst.getKeyID() < 0 ||key_Dst.getKeyID() > 2048) throw new TaHsmException("disperKey, Parameter keyIndex_Src or keyIndex_Des Invalid.");
		// A key given by value, with index 0, must be one more than a multiple of 16 bytes long,
		// such as 17 or 33. The other lengths are rejected before anything is sent.
		if(key_Src.getKeyID()==0 && (key_Src.getKey()==null || (key_Src.getKey().length - 1) % 16 != 0 )) throw new TaHsmException("disperKey, Parameter length of key_Src Ivalid.");

		//组成产生密钥命令包
		int length = 5+(key_Src.getKeyID()!=0?5:key_Src.getKey().length)+	3+1+	1+		2+disper.length()+	(key_Dst.getKeyID()!=0?7+keyTag.length():0);
		//									源密钥					目的密钥							分散源				分散数据		目的密钥保护
		//										头			明文或SK							头密钥				密钥标签				头密钥				名称TAG
		//									KD	源密钥类型	K+源密钥索引			目的密钥类型	目的密钥标志	分散源	数据块数	分散数据				K+密钥索引			名称长度	名称
		SocketBuffer buffer = null;
		byte[] cmd = null;
		try {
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
			switch(disMode){
				// The block count is 2 hex digits. A 64-character disper is "04" in mode '0' and
				// "02" in mode '1'.
				case '0':	buffer.WriteHexInteger(disper.length() / 16, 2);	break;
				case '1':	buffer.WriteHexInteger(disper.length() / 32, 2);	break;
				default:	throw new TaHsmException("disperKey, Parameter disMode Ivalid.");
			}
			buffer.WriteString(disper);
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
		// This has the same layout as generateKey: the "KE" echo, the status, the key, and a
		// 16-byte check value at the end.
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
		if(kek.getKeyID() < 0 || kek.getKeyID() > 2048) throw new TaHsmException("exportICKey, Parameter keyIndex Invalid.");
		if(ak.getKeyID() < 0 || ak.getKeyID() > 2048) throw new TaHsmException("exportICKey, Parameter keyIndex Invalid.");
		if(keyType_kek.length() != 3 || keyType_ak.length() != 3) throw new TaHsmException("exportICKey, Parameter keyType Invalid");
		// A null disper is treated as empty, which sends a block count of 0.
		if(disper_kek == null) disper_kek = "";
		if(disper_ak == null) disper_ak = "";
		if(disper_kek.length() % 16 != 0) throw new TaHsmException("exportICKey, Length of disper_kek Invalid.");
		if(disper_ak.length() % 16 != 0) throw new TaHsmException("exportICKey, Length of disper_ak Invalid.");
		if(encMode != 0 && encMode != 1) throw new TaHsmException("exportICKey, Parameter encMode Invalid.");
		if(macMode != 1 && macMode != 3) throw new TaHsmException("exportICKey, Parameter macMode Invalid.");

		// Header data and the random value are sent as hex text, so each takes twice its byte
		// length. An 8-byte random value adds 2+16 bytes.
		int length = 11+		(kek.getKeyID()==0?kek.getKey().length:5)+	2+disper_kek.length()+		3+	(ak.getKeyID()==0?ak.getKey().length:5)+	2+disper_ak.length()+		3+		2+keyMessage.getKeyHeader().length*2+	2+keyMessage.getCmdHeader().length*2	+2+keyMessage.getRandom().length*2;
		//									解密密钥						源密钥							分散源				分散数据		加密密钥	工具密钥			分散源				分散数据		计算MAC吗密钥	计算加密信息用的密钥长度
		//										头密钥	头密钥				K+头密钥索引			分散数据块数	分散数据		解密密钥	头密钥			K+密钥索引			分散数据块数	分散数据				应答包头(保密)	应答包头		随机数
		char kekFlag = getKeyFlag(msghd, kek);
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
			buffer.WriteString("08");
			/* 生成密钥头 */
			buffer.WriteString(keyType_kek);
								//密钥加密密钥
				switch(kek.getKeyID()){
					case 0:			buffer.WriteByteArray(kek.getKey());		break;
					default: 		buffer.WriteByte((byte)'K');										buffer.WriteInteger(kek.getKeyID(),4);		break;
				}
									//分散数据块数									//分散数据
				buffer.WriteHexInteger(disper_kek.length() / 16, 2);	buffer.WriteString(disper_kek);
				buffer.WriteString(keyType_ak);
				switch(ak.getKeyID()){
					case 0:			buffer.WriteByteArray(ak.getKey());			break;
					default: 		buffer.WriteByte((byte)'K');										buffer.WriteInteger(ak.getKeyID(),4);		break;
				}
									//分散数据块数									//分散数据
				buffer.WriteHexInteger(disper_ak.length() / 16, 2);		buffer.WriteString(disper_ak);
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
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "KI".getBytes(), r);
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);
		// The offset tracks the read position: 2 bytes for the echo, 2 for the status, 4 for the
		// length, then the key, then the MAC.
		int offset = 0;	byte[] tmp = new byte[2];
		System.arraycopy(response, offset, tmp, 0, 2);		offset += 2;
		if(!Arrays.equals(tmp, "KI".getBytes())) throw new TaHsmException("exportICKey, Wrong ReCMD Received."+new String(tmp));
		//判断返回错误代码
		System.arraycopy(response, offset, tmp, 0, 2);		offset += 2;
		if(!Arrays.equals(tmp, "00".getBytes())) {
			keyMessage = null;
			return Integer.parseInt(new String(tmp));
		}
		tmp = new byte[4];
		System.arraycopy(response, offset, tmp, 0, 4);		offset += 4;
		// The reply gives the key length as 4 hex digits counting bytes, but the key follows as
		// hex text. For example, "0010" means 16 bytes read as 32 characters.
		int keyleng = Integer.parseInt(new String(tmp),16);
		byte[] key = new byte[keyleng*2];
		System.arraycopy(response, offset, key, 0, key.length);		offset += key.length;
		keyMessage.setKey(form.hexStringToByteArray(new String(key)));
	
        // The MAC arrives as 16 hex characters and is stored as 8 bytes. The check value that
        // follows is kept as the raw 16 reply bytes.
        byte[] mac = new byte[16];
		System.arraycopy(response, offset, mac, 0, mac.length );		offset += mac.length;
		keyMessage.setKeyMac(form.hexStringToByteArray(new String(mac)));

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
		
		if(msghd==null) 
			msghd = new String("");
		if(rsaKeyAuthData==null) 
			rsaKeyAuthData = new String("");
		if(macPublicKey==null) 
			macPublicKey = new String("");

		// Index 0 is rewritten to the marker 9999 for a source key sent by value, and to 99 for an
		// RSA key sent by value. This changes the caller's TKey objects, and the range checks
		// below accept these markers.
		if( srcKey.getKeyID()==0) 
			srcKey.setKeyID(9999);
		if( rsaPublicKey.getKeyID()==0) 
			rsaPublicKey.setKeyID(99);

		if( srcKey.getKeyID() < 0 || ( srcKey.getKeyID() > 2048 && srcKey.getKeyID() !=9999 ) ) 
			throw new TaHsmException("exportSymmKeyByRSA, keyID Invalid.");
		if( rsaPublicKey.getKeyID()< 0 || (rsaPublicKey.getKeyID() > 64 && rsaPublicKey.getKeyID()!=99))
			throw new TaHsmException("exportSymmKeyByRSA, keyID Invalid.");
		if(srcKeyDisper == null) 
			srcKeyDisper = new String("");
		// This must be a multiple of 32 characters, and an empty string sends a count of 0.
		if(srcKeyDisper.length() % 32 != 0) 
			throw new TaHsmException("exportSymmKeyByRSA, srcKeyDisper Invalid.");

		if(srcKeyType == null || srcKeyType.length() != 3) 
			throw new TaHsmException("exportSymmKeyByRSA, srcKeyType Invalid");
		// The auth data, the ';' and 4 MAC bytes are counted only when the key is sent by value
		// and macPublicKey has 8 hex characters, because 8 hex characters decode to 4 bytes.
		int length = 7+ (srcKey.getKeyID()==9999?srcKey.getKey().length:5) + 2+srcKeyDisper.length()+ 2+    (rsaPublicKey.getKeyID()==99?rsaPublicKey.getKey().length:0) +(rsaPublicKey.getKeyID()==99&&macPublicKey.length()== 8 ? rsaKeyAuthData.length()/2+1+4 : 0);
		// TV					填充模式	源密钥类型	源密钥(未提供时以标签索引)												分散数据换算												RSA密钥(明文或者标签索引)		RSA密钥认证数据长度			RSA密钥公钥标签		RSA密钥公钥
		byte[] cmd = null;
		SocketBuffer buffer = new SocketBuffer(length);
		try {
			buffer.WriteString("TV");
			buffer.WriteInteger(padMode, 2);
			buffer.WriteString(srcKeyType);
			if(srcKey.getKeyID() == 9999) {buffer.WriteByteArray(srcKey.getKey());} else {buffer.WriteByte((byte)'K');buffer.WriteInteger(srcKey.getKeyID(), 4);}
	
			// The block count here is written as 2 decimal digits, not hex, with one block per 32
			// characters. For example, 64 characters are written as "02".
			buffer.WriteInteger(srcKeyDisper.length() / 32,2);		buffer.WriteString(srcKeyDisper);

			buffer.WriteInteger(rsaPublicKey.getKeyID(), 2);
			if(rsaPublicKey.getKeyID() == 99) {
				buffer.WriteByteArray(rsaPublicKey.getKey());
				// This is thrown inside the try, but only SocketException is caught, so it reaches
				// the caller unchanged.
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
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "TW".getBytes(), r);
		if(rc != 0 || r.size() == 0 || r.get(0).length < 2) return rc;
		byte[] response  = r.get(0);

		// The command buffer is reused to hold the reply, so the reads below start from its head.
		buffer.reset(response.length);
		try {
			buffer.WriteByteArray(response);
		} catch (Exception e) {
			throw new TaHsmException("exportSymmKeyByRSA ",e);
		}
		buffer.toHead();

		String retCode = buffer.ReadString(2);
		if(! Arrays.equals(retCode.getBytes() , new String("TW").getBytes()) )
			throw new TaHsmException("exportSymmKeyByRSA, Wrong ReCMD Received."+retCode);
		// The status is read as 2 decimal digits. A nonzero value is returned and keyCipher is not
		// filled.
		int errcode = buffer.ReadInteger(2);
		if( errcode != 0 ) return errcode;

		// The cipher length is 4 hex digits. The bytes are stored as hex text, followed by the
		// check value as a 16-character string.
		keyCipher.put("keyCipher",form.byteToHexString(buffer.ReadByteArray(buffer.ReadInteger(4,16))));
		keyCipher.put("keyCV",buffer.ReadString(16));
		return errcode;
	}

}
