package cn.com.torbenia.hsm.sjj1310;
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

public class communicater {
	private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
	private BaseAPI ba = null;
	private boolean isDebug = false;

	/**
	 * Only the 2-character command code is logged, so key material in the payload stays out of the
	 * log. Messages shorter than 2 bytes log what they have.
	 */
	private static String cmdCode(byte[] msg) {
		return new String(msg, 0, Math.min(2, msg.length));
	}
	
	public int importKeyByZMK_A6(String msghd, char keyFlagLmk, String keyType,
	  TKey keyZmk, TKey zmk, TKey keyLmk) throws TaHsmException {
	  // out-of-range index means the ZMK is passed as key data
	  if (zmk.getKeyID() <= 0 || zmk.getKeyID() > 2048) {
	    // Index 9999 marks the ZMK as inline data for the rest of this method, including the
	    // length calculation.
	    zmk.setKeyID(9999);
	  }

	  if (zmk.getKeyID() == 9999 && zmk.getKey() == null) {
	    throw new TaHsmException("importKeyByZMK_A6, Parameter zmk Invalid.");
	  }

	  if (keyZmk.getKey() == null) {
	    throw new TaHsmException("importKeyByZMK_A6, Parameter keyZmk Invalid.");
	  }

	  if (keyType.length() != 3) {
	    throw new TaHsmException("importKeyByZMK_A6, Parameter keyType Invalid.");
	  }

	  // The first 5 bytes are "A6" plus the 3-character key type. The ZMK takes 5 bytes by index
	  // ('K' and 4 digits) or its full data otherwise, and the final byte is the LMK flag. For
	  // example, index 12 with a 32-byte keyZmk gives 5 + 5 + 32 + 1 = 43.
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

	  // On a send failure, or a reply shorter than its 2-byte code, rc is returned and keyLmk is
	  // left unchanged.
	  if (rc != 0 || r.size() == 0 || r.get(0).length < 2) {
	    return rc;
	  }

	  byte[] response = r.get(0);
	    // The request buffer is reused to parse the reply.
	    buffer.reset(response.length);
	    try {
	      buffer.WriteByteArray(response);
	    } catch (Exception e) {
	      throw new TaHsmException("importKeyByZMK_A6 ", e);
	    }
	    buffer.toHead();
	    String retCode = buffer.ReadString(2);
	    if (!Arrays.equals(retCode.getBytes(), new String("A7").getBytes())) {
	      throw new TaHsmException("importKeyByZMK_A6, Wrong ReCMD Received."
	          + retCode);
	    }

	    int errcode = buffer.ReadInteger(2);
	    if (errcode != 0)
	      return errcode;
	    // The key is whatever lies between the 4-byte header ("A7" and the two-digit code) and the
	    // trailing 16-byte check value, so 20 bytes are subtracted. For example, a 52-byte reply
	    // yields a 32-byte key.
	    keyLmk.setKey(buffer.ReadByteArray(response.length - 20));
	    keyLmk.setKeyCV(buffer.ReadByteArray(16));
	    return errcode;
	    
	}
	protected int getKeyLeng(String msghd, int keyIndex)
		      throws TaHsmException {
			
			
			
			// Index 0 is accepted here and sent as "KG0000". getKeyFlag and getKeyInfo instead
			// treat 0 as key data.
			if (keyIndex < 0 || keyIndex > 2048 ) {
				throw new TaHsmException(
					"getKeyLeng, Parameter Invalid");
			}
			
			// key index as four zero-padded digits
			String outb = "KG" + Integer.toString(keyIndex + 10000).substring(1) ;
			
			ArrayList r = new ArrayList<byte[]>();
			String logInfo = "CMD to Send：" + new String(outb);
			logger.info(logInfo);
			int rc = ba.BaseCmd(false, outb.getBytes(), 0, outb.length(), "KH".getBytes(), r);
			
			// Unlike getKeyInfo, any failed exchange here throws instead of returning rc.
			if(rc != 0 || r.size() == 0 || ((byte[])r.get(0)).length < 2){
				throw new TaHsmException(
					"getKeyLeng, return " + rc);
			}
			byte[] bResV = (byte[])r.get(0);
			
			{
				byte[] tmp = new byte[2];
				System.arraycopy(bResV, 0, tmp, 0, 2);
				if(Arrays.equals(tmp, new String("KH").getBytes()) == false){
					throw new TaHsmException(
						"getKeyLeng, Wrong ReCMD Received." + new String(tmp));	
				}
				
				System.arraycopy(bResV, 2, tmp, 0, 2);
				if(Arrays.equals(tmp, new String("00").getBytes()) == false){
					throw new TaHsmException(
						"getKeyLeng, Wrong ReCode Received." 
						+ form.bytes2int(tmp, 0, 2));	
				}
				
				// Byte 7 is the key flag, which follows "KH", the 2-byte code and the 3-character
				// key type, as in getKeyInfo's parse. This assumes the reply is at least 8 bytes
				// long.
				byte mark = bResV[7];
				// Flags R, X, U, P and L mean 16 bytes, Y and T mean 24 bytes, and Z means 8
				// bytes. Any other flag is rejected.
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
		protected String getNewDipsersion(String dispersion){
			// A null dispersion is treated as empty.
			if(dispersion == null)
				dispersion = new String("");
			
			// each 8-byte block is followed by its bitwise complement
			int dspLevel = dispersion.length() / 16;
			// dspLevel counts whole 8-byte blocks (16 hex characters each). For example,
			// "0011223344556677" becomes "0011223344556677FFEEDDCCBBAA9988", so the output is
			// twice the input length.
			byte[] bSrcDsp = form.hexStringToByteArray(dispersion);
			byte[] bRetDsp = new byte[dispersion.length()];
			for(int i = 0, j = 0; dspLevel > 0; dspLevel--, j++){
				System.arraycopy(bSrcDsp, 8 * j, bRetDsp, 16 * j, 8);
				for(i = 0; i < 8; i++){
					bRetDsp[16 * j + 8 + i] = (byte) (bSrcDsp[8 * j + i] ^ 0xff);	
				}
			}
			
			
			return form.byteToHexString(bRetDsp);
		}
		
		protected char getKeyFlag(String msghd, TKey key)
			      throws TaHsmException {
				
				
					int keyIndex = key.getKeyID();
				// IDs 0 and 9999 mean the key is carried as data. If its length is a multiple of
				// 16 it is treated as 'Z'; otherwise its first byte is the flag.
				if(keyIndex == 0 || keyIndex == 9999){
					byte[] bKey_LMK = key.getKey();
					if(bKey_LMK.length % 16 == 0)
						return 'Z';
					else
						return (char) bKey_LMK[0];
				}
				
				// Past the key-data branch, only stored indexes 1 to 2048 are valid.
				if (keyIndex <= 0 || keyIndex > 2048 ) {
					throw new TaHsmException(
						"getKeyLeng, Parameter Invalid");
				}
				
				// The index is zero-padded to four digits, so 7 becomes 10007, which becomes
				// "0007".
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
					if(Arrays.equals(tmp, new String("KH").getBytes()) == false){
						throw new TaHsmException(
							"getKeyLeng, Wrong ReCMD Received." + new String(tmp));	
					}
					
					System.arraycopy(bResV, 2, tmp, 0, 2);
					if(Arrays.equals(tmp, new String("00").getBytes()) == false){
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
		protected int getKeyInfo(String msghd, TKey key, Map<String,String> info)
			      throws TaHsmException {
				
				
					int keyIndex = key.getKeyID();
				if(keyIndex == 0 || keyIndex == 9999){
					byte[] bKey_LMK = key.getKey();
					// Only an exactly 16-byte key maps to 'Z' here. getKeyFlag accepts any
					// multiple of 16, so a 32-byte key gets a different flag from each method.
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
				
				// Failures are returned as codes rather than thrown, and info is left untouched.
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
				    if (!Arrays.equals(retCode.getBytes(), new String("KH").getBytes())) {
				      throw new TaHsmException("getKeyInfo, Wrong ReCMD Received."
				          + retCode);
				    }

				    int errcode = buffer.ReadInteger(2);
				    if (errcode != 0)
				      return errcode;
				    
				    // The reply layout after the code is: type (3), flag (1), check value (16),
				    // then the length-prefixed tag and time. Entries are added to info only when
				    // the code is 0.
				    info.put("keyType", buffer.ReadString(3));
					info.put("keyFlag", buffer.ReadString(1));
					info.put("keyCV", buffer.ReadString(16));
					// tag and time are each preceded by a two-digit length
					info.put("keyTag", buffer.ReadString(buffer.ReadInteger(2)));
					info.put("keyTime", buffer.ReadString(buffer.ReadInteger(2)));
				    
			
					return errcode;
					
			}

	/**
	 * The reply code is the request code's next letter (G1 to G2, and so on). The reply stays in r
	 * for the caller, and rc is returned even when r is empty.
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

	public int SencJm_G4(boolean tbbz, String cmd, ArrayList<byte[]> r) {
		byte[] cmdb = cmd.getBytes();
		String logInfo = "CMD to Send：" + cmdCode(cmdb);
		logger.info(logInfo);
		// The tbbz argument is not used here; false is always passed.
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
