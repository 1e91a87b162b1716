package cn.com.torbenia.hsm.sjj1310;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.util.printBuf;
import cn.com.torbenia.util.socket.SocketBuffer;
import cn.com.torbenia.util.socket.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import myt.cahsm.BaseSJJ1310.BaseAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class communicater {
    private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
    private BaseAPI ba = null;
    private boolean isDebug = false;
    private static int[] $SWITCH_TABLE$cn$com$tass$hsm$sjj1310$TA_TYPES$KeyTypes;

 /**
	 * 公钥加密的PIN转为ZPK加密
 * @throws TaHsmException 
    */
   
    public int binaryPinTranslate(String msghead, int algmech,
			TKey privateKey, int pinMode_pubkey, int padMode_pubkey,
			TKey zpk, int pinblockMode, String pan, byte[] pin_pubkey,
			Map<String, String> ret) 
	throws TaHsmException {
		// An index of 0 means the key is passed inline and is sent under the reserved index 9999.
		if(privateKey.getKeyID()==0)
			privateKey.setKeyID(9999);
		if(zpk.getKeyID()==0)
			zpk.setKeyID(9999);

		if (privateKey.getKeyID() < 0 || privateKey.getKeyID() > 64)
			throw new TaHsmException("binaryPinTranslate, Parameter privateKey Invalid, KeyID must be 0-64.");
		
		if (privateKey.getKeyID()==0 &&privateKey.getKey() == null)
			throw new TaHsmException("binaryPinTranslate, Parameter privateKey Invalid, Key cannot be null.");

		if (pan.length() > 24 || pan.length() < 1)
			throw new TaHsmException("binaryPinTranslate, Parameter pan length Invalid. ");

		// Counts the 2-byte command code, the 2-byte algorithm field and the 4-byte key index.
		int length = 2+6;

		if (privateKey.getKeyID() == 0)
			length = length + 4 + privateKey.getKey().length;

		length = length + 2;

		// Only algorithm 1 carries the 2-byte padding mode written below.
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

			// Only algorithms 1 and 7 are accepted; any other value fails here, before anything is
			// sent.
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
				// 0x4B is 'K', the marker that a 4-digit stored key index follows.
				buffer.WriteByte((byte) 0x4B);
				buffer.WriteInteger(zpk.getKeyID(), 4);
				break;
			}

			buffer.WriteInteger(pinblockMode, 2);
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
		// Only the two-byte command code and the total length are logged, not the key or PIN
		// fields; the full buffer is printed only when isDebug is set.
		logger.info("CMD to Send："+new String(cmd, 0, 2)+", length "+cmd.length);
		int rc = 0;
		// The expected reply code is passed along with the command; each command pairs with the
		// next code (N8/N9, SH/SI, SI/SJ, A8/A9).
		rc = ba.BaseCmd(false, cmd, 0, cmd.length, "N9".getBytes(), r);

		/**
		 * Resolve error return
		 */
		if (rc != 0) return rc;
		// An empty or too-short reply returns rc, which is 0 here, with nothing written to the
		// output.
		if (r.size() == 0) return rc;
		if (r.get(0).length < 2) return rc;
	

		byte[] response = r.get(0);
		// The send buffer is reused for parsing the reply; toHead below rewinds it so reading
		// starts at the reply code.
		buffer.reset(response.length);
		
		try {
			buffer.WriteByteArray(response);
		} catch (Exception e) {
			throw new TaHsmException("binaryPinTranslate ", e);
		}
		
		buffer.toHead();

		String retCode = buffer.ReadString(2);
		// A reply carrying a different command code is an error, not a status to pass back.
		if (!Arrays.equals(retCode.getBytes(), new String("N9").getBytes())) {
			throw new TaHsmException("binaryPinTranslate, Wrong ReCMD Received." + retCode);
		}

		int errcode = buffer.ReadInteger(2);
		

		/**
		 * Resolve success return
		 */
		if (errcode != 0) {
			// A nonzero device error code is returned as is, and the output map is left untouched.
			return errcode;
		} else {
			ret.put("pinPlaintextLength", buffer.ReadString(2));

			// The length field counts bytes, and the cipher text is read as twice that many
			// characters.
			ret.put("cipherPin", buffer.ReadString(buffer.ReadInteger(2) * 2));
			
			// The ID field is present only for pad modes 0 and 2; for other modes the reply ends
			// after cipherPin.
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
		if (kekDisper == null) {
			kekDisper = new String("");
		} else if (kekDisper.length() % 32 != 0) {
			throw new TaHsmException("exportKey_SH, Parameter kekDisper Invalid.");
		}
		//kek处理区
		if (process == null) {
			process = new String("");
		}
		if (processMode < 0 || processMode > 5) {
			throw new TaHsmException("exportKey_SH, Parameter processMode Invalid.");
		}
		// Mode 1 needs 16 characters of process data, and modes 2 and 5 need 32; modes 0, 3 and 4
		// take whatever is given.
		if (processMode == 1 && process.length() != 16) {
			throw new TaHsmException("exportKey_SH, Parameter process Invalid.");
		}
		if ((processMode == 2 || processMode == 5) && process.length() != 32) {
			throw new TaHsmException("exportKey_SH, Parameter process Invalid.");
		}
		//new key
		
		if(dstKey.getKeyID() <= 0 || dstKey.getKeyID() > 2048) {
			dstKey.setKeyID(9999);
		}
		if (dstKey.getKeyID() == 9999 && dstKey.getKey() == null)
			throw new TaHsmException("exportKey_SH, Parameter dstKey Invalid.");
		if (dstDisper == null) {
			dstDisper = new String("");
		} else if (dstDisper.length() % 32 != 0) {
			throw new TaHsmException("exportKey_SH, Parameter dstDisper Invalid.");
		}
		if (keyHead == null) {
			keyHead = new String("");
		} else if (keyHead.length() > 64) {
			// The key head may be at most 64 characters.
			throw new TaHsmException("exportKey_SH, parameter keyHead Invalid.");
		}
		// The length is summed field by field and must match exactly what the write block below
		// puts into the buffer.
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
			
			// The count field holds the number of 32-character dispersion blocks, so 64 characters
			// are sent as a count of 2.
			buffer.WriteInteger(kekDisper.length()/32, 2);
			buffer.WriteString(kekDisper);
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
			// The key head length goes out as half its character count; 8 characters are sent as
			// 4.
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
		if (!Arrays.equals(retCode.getBytes(), new String("SI").getBytes())) {
			throw new TaHsmException("exportKey_SH, Wrong ReCMD Received." + retCode);
		}
		
		int errcode = buffer.ReadInteger(2);

		/**
		 * Resolve success return
		 */
		if (errcode != 0) {
			return errcode;
		} else {
	
			// The four-character length field counts bytes, so the key text spans twice that many
			// characters; a field of 16 bytes means 32 characters are read.
			int cipherleng = buffer.ReadInteger(4,16);
			String sOutKey = new String(buffer.ReadByteArray(cipherleng*2));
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
		if (encMode != 0 && encMode != 1) {
			throw new TaHsmException("importKey_SI, encMode Invalid.");
		}
			// case值为KeyTypes的ordinal加1
			switch ($SWITCH_TABLE$cn$com$tass$hsm$sjj1310$TA_TYPES$KeyTypes()[TA_TYPES.typeTable.get(kekType).ordinal()]) {
			// The outer cases are the KEK types accepted here; the inner list names the target key
			// types each of them may wrap.
			case 2:
			case 12:
			case 21:
				switch ($SWITCH_TABLE$cn$com$tass$hsm$sjj1310$TA_TYPES$KeyTypes()[TA_TYPES.typeTable.get(outKey.getKeyType()).ordinal()]) {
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
		if (kek.getKeyID() < 0 || (kek.getKeyID() > 2048 && kek.getKeyID() != 9999))
			throw new TaHsmException("importKey_SI, kek keyID Invalid.");
		if (kek.getKeyID() == 9999 && kek.getKey() == null)
			throw new TaHsmException("importKey_SI, kek Invalid.");
		if (kekDisper == null) {
			kekDisper = new String("");
		} else if (kekDisper.length() % 32 != 0) {
			throw new TaHsmException("importKey_SI, kekDisper Invalid.");
		}
		// Modes 0, 3 and 4 carry no process data, so any value passed in is dropped; mode 1 needs
		// 16 characters, and modes 2 and 5 need 32.
		switch (processMode) {
		case 0:
		case 3:
		case 4:
			process = new String("");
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
	
		if (keyTag == null) {
			keyTag = new String("");
		}
		// Tags longer than 16 characters are cut to 16 instead of being rejected.
		if (keyTag.length() > 16) {
			keyTag = keyTag.substring(0, 16);
		}
		if (keyHead == null) {
			keyHead = new String("");
		}

		int length=7;	//指令码2字节，加密模式2字节，KEK类型3字节
		length+=kek.getKeyID() == 9999 ? kek.getKey().length:5;
		length += (2+kekDisper.length()+2+process.length());	//分散数据数量2字节，分散数据，处理模式2字节，处理数据
		length += 3+1+4+inKey.get("keyCipher").length();	//密钥类型3字节，标志1字节，密文长度4字节，密钥密文
		// The index, tag length and tag are counted only for an index in 1-2048, the range in
		// which the target key is stored in the device.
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
			// The cipher length goes out as a byte count, half the character count, as a
			// 4-character hex field; 32 characters are sent as 16.
			buffer.WriteHexInteger(inKey.get("keyCipher").length()/2,4);
			buffer.WriteString(inKey.get("keyCipher"));
			if (outKey.getKeyID() != 9999 && outKey.getKeyID() != 0) {
				buffer.WriteByte((byte) 'K');
				buffer.WriteInteger(outKey.getKeyID(), 4);
				buffer.WriteInteger(keyTag.length(), 2);
				buffer.WriteString(keyTag);
			}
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
		if (!Arrays.equals(retCode.getBytes(), new String("SJ").getBytes())) {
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

					// The key type must be exactly 3 characters, because the length computed below
					// counts it as 3.
					if (srcKeyType.length() != 3)
						throw new TaHsmException("exportKeyByZMK, Parameter srcKeyType Invalid.");
					int length = 5; //指令码2字节，密钥类型3字节。
					length += zmk.getKeyID() == 9999 ? zmk.getKey().length : 5;
					length +=(srcKey.getKeyID() == 9999 ? srcKey.getKey().length : 5); //密钥密文或K加索引4字节。
					// One byte for the ZMK key flag written last.
					length +=1;
					byte[] cmd = null;
					SocketBuffer buffer = new SocketBuffer(length);
					try {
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
					if (!Arrays.equals(retCode.getBytes(), new String("A9").getBytes())) {
						throw new TaHsmException("exportKeyByZMK, Wrong ReCMD Received." + retCode);
					}
					int errcode = buffer.ReadInteger(2);
					/**
					 * Resolve success return
					 */
					if (errcode != 0) {
						return errcode;
					} else {
						// The 20 bytes left out are the 4 header bytes (reply code and error code)
						// and the 16-byte check value read next; a 52-byte reply leaves 32 bytes
						// of key.
						keyZmk.setKey(buffer.ReadByteArray(response.length - 20));
						keyZmk.setKeyCV(buffer.ReadByteArray(16));
						
					}
				
					return errcode;
				}
				
		}
