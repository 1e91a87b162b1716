package cn.com.torbenia.hsm.sjj1310;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.util.form;
import cn.com.torbenia.util.printBuf;
import cn.com.torbenia.util.socket.SocketBuffer;
import cn.com.torbenia.util.socket.SocketException;
import java.util.ArrayList;

import myt.cahsm.BaseSJJ1310.BaseAPI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each method checks its arguments, builds an ASCII-framed command in a SocketBuffer, and sends it
 * through ba. It then checks the 2-character reply code and the 2-digit status before reading any
 * payload.
 */
public class communicater{
	private Log logger = LogFactory.getLog("MAV_SJJ1310_LOG");
	
	private BaseAPI ba = null;
	
	private boolean isDebug = false;
	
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
		// Key IDs 0 and 99 both mean the key bytes come from the caller, and both are rewritten to
		// 99 on the caller's TKey. IDs 1 to 64 select a key held in the device.
		if(rsaPriKey.getKeyID()==0 || rsaPriKey.getKeyID()==99)
			rsaPriKey.setKeyID(99);
		else if(rsaPriKey.getKeyID()<0 || (rsaPriKey.getKeyID()>64 && rsaPriKey.getKeyID()!=99))
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter rsaPriKey Invalid.");
		if(rsaPriKey.getKeyID() == 0 && rsaPriKey.getKey()==null)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter rsaPriKey Invalid. ");
		
		// KEK IDs 0 and 9999 mean the caller supplies the KEK and are rewritten to 9999. IDs 1 to
		// 2048 are sent as 'K' plus a 4-digit index.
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
		if(kekDisper.length()%32!=0)
			throw new TaHsmException("exportCipherRSAKeyPair, Length of disper Invalid.");
		if(encMode!=0&&encMode!=1)
			throw new TaHsmException("exportCipherRSAKeyPair, Parameter encMode Invalid.");
		
		// This is a size estimate for the buffer. The 7 is "TR"(2) + encMode(2) + kekType(3), and
		// an internal KEK takes 5 ('K' + 4 digits). rsaPriKey.getKey() is read here
		// unconditionally, so it must be non-null even for an internal index.
		int length = 7 + (kek.getKeyID()==9999?kek.getKey().length:5) + 2 + kekDisper.length() + 2 + 4 + rsaPriKey.getKey().length;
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
			// The diversification data is sent as a count of 32-character blocks, so 64 characters
			// give "02".
			buffer.WriteInteger(kekDisper.length()/32, 2);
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
		logger.info("CMD to Send：TR, length "+cmd.length);
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "KS".getBytes(), r);
		// A non-zero rt, no response, or a response under 2 bytes returns rt unchanged. When rt is
		// 0 in that case, retKeyPair is left untouched.
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		byte[] Response = r.get(0);
		byte[] tmp=new byte[2];
		System.arraycopy(Response, 0, tmp, 0, 2);
		// The reply must start with "TS". Anything else is treated as a protocol error rather than
		// a device error code.
		if(!java.util.Arrays.equals(tmp, "TS".getBytes()))
			throw new TaHsmException("exportCipherRSAKeyPair, Wrong ReCMD Received."+new String(tmp));
		
		System.arraycopy(Response, 2, tmp, 0, 2);
		// Status "00" means success. Any other two characters are parsed as the decimal error
		// code, and non-digits throw NumberFormatException.
		if(!java.util.Arrays.equals(tmp, "00".getBytes()))
		{
			rt = Integer.parseInt(new String(tmp));
			return rt;
		}
		
		byte[] kByteArray=new byte[Response.length-4];
		System.arraycopy(Response, 4, kByteArray, 0, kByteArray.length);
		
		if(isDebug)printBuf.PrintBuf(1,Response,"Buffer to Send");
		/*******************获取钥对******************************/
		if( kByteArray[0] != 0x30 )// 导出返回的公钥不是ASN格式
			throw new TaHsmException("exportCipherRSAKeyPair, Wrong Buffer Received.");
		/************获取公钥部分数据****************/
		int iTmp = form.bytes2int(kByteArray, 1, 1);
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
		// These 4 bytes after the public key are copied but not used. The private key is taken as
		// everything from pubLeng+4 to the end of the response.
		System.arraycopy(kByteArray, pubLeng, tmp, 0, 4);
		
        // 私钥位于公钥和4字节长度域之后
        int priLeng = kByteArray.length - pubLeng - 4;
        byte[] baPriKey = new byte[priLeng];
        System.arraycopy(kByteArray, pubLeng+4, baPriKey, 0, priLeng);
        
		/******************创建密钥对************************/
        TKey priKey = new TKey("RSA_Private", baPriKey);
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
		// Unlike the export, 9999 is also accepted here as a caller-supplied key and is rewritten
		// to 99.
		if(rsaPublickey.getKeyID()==0 || rsaPublickey.getKeyID()==99 || rsaPublickey.getKeyID() == 9999)
			rsaPublickey.setKeyID(99);
		else if(rsaPublickey.getKeyID()<0 || (rsaPublickey.getKeyID()>64 && rsaPublickey.getKeyID()!=99))
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Parameter rsaPriKey Invalid.");
		
		if(pucData.getPlainText()==null || pucData.getPlainText().length>256)
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Parameter pucData Invalid.");
		if(padMode<0)
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Parameter padMode Invalid.");
		int rt = 0;
		// The 10 is "3A01"(4) + padMode(2) + 4-digit length, followed by ';' and the 2-digit key
		// ID.
		int length = 10 + pucData.getPlainText().length +1 + 2 +(rsaPublickey.getKeyID()==99?rsaPublickey.getKey().length:0);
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
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "3B".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		
		byte[] Response = r.get(0);
		// The same buffer is reused to parse the reply. reset, write, then toHead make the reads
		// start at the response's first byte.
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
		if(!java.util.Arrays.equals(retCode.getBytes(), (new String("3B")).getBytes()))
			throw new TaHsmException("rsaPublicKeyEncrypt_3A, Wrong ReCMD Received."+retCode);
		int errcode = buffer.ReadInteger(2);
        if (errcode != 0)
            return errcode;
        // A 4-digit length is followed by that many ciphertext bytes.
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
		
		// 128 to 256 bytes covers moduli from 1024 to 2048 bits.
		if(pucData.getCipherText()==null || pucData.getCipherText().length>256 || pucData.getCipherText().length<128)
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Parameter pucData Invalid.");
		if(padMode<0)
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Parameter padMode Invalid.");
		
		int rt = 0;
		int length = 10 + pucData.getCipherText().length + 1 + 2 + (rsaPriKey.getKeyID()==99?rsaPriKey.getKey().length:0);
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
		if(!java.util.Arrays.equals(retCode.getBytes(), (new String("3C")).getBytes()))
			throw new TaHsmException("rsaPrivateKeyDecrypt_3B, Wrong ReCMD Received."+retCode);
		int errcode = buffer.ReadInteger(2);
        if (errcode != 0)
            return errcode;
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
		// Only 0 to 64 are accepted here, and 99 is rejected. ID 0 is sent as "99" followed by the
		// key.
		if(rsaPriKey.getKeyID()<0  || rsaPriKey.getKeyID()>64)
			throw new TaHsmException("sign_rsa, Parameter rsaPriKey Invalid.");
		if(rsaPriKey.getKeyID()==0 && rsaPriKey.getKey()==null)
			throw new TaHsmException("sign_rsa, Parameter rsaPriKey Invalid. ");
		if(pucData.getPlainText()==null)
			throw new TaHsmException("sign_rsa, Parameter pucData Invalid.");
		if(hashMode==null || hashMode.length()!=2)
			throw new TaHsmException("sign_rsa, Parameter hashMode Invalid.");
		
		int rt = 0;
		// The 12 is "EW"(2) + hashMode(2) + "01"(2) + flag(2) + 4-digit data length, followed by
		// ';' and a 2-digit key field.
		int length = 12 + pucData.getPlainText().length + 1 + 2;
		if(rsaPriKey.getKeyID()==0)
			length=length+4+rsaPriKey.getKey().length;
		byte[] cmd = null;
		try
		{
			SocketBuffer buffer = new SocketBuffer(length);
			buffer.WriteString("EW"+hashMode+"01");
			// The flag after the header is "00" only for hash mode "04" and "01" for every other
			// mode.
			if(hashMode.equalsIgnoreCase("04"))
				buffer.WriteString("00");
			else
				buffer.WriteString("01");
			buffer.WriteInteger(pucData.getPlainText().length,4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte)';');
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
		// The signature length is 4 ASCII digits at offset 4, and the signature starts at offset
		// 8. For example, "0256" takes 256 bytes.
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
		// The signature and the data each take a 4-digit length, a body and a ';', and then come 2
		// key-ID characters.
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
			buffer.WriteInteger(pucData.getCipherText().length,4);
			buffer.WriteByteArray(pucData.getCipherText());
			buffer.WriteByte((byte)';');
			buffer.WriteInteger(pucData.getPlainText().length,4);
			buffer.WriteByteArray(pucData.getPlainText());
			buffer.WriteByte((byte)';');
			if(rsaPubKey.getKeyID()==0)
			{   
				buffer.WriteString("99");
				// The public key bytes follow "99" directly, with no 4-digit length field, unlike
				// sign_rsa.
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
		rt = ba.BaseCmd(false, cmd,0,cmd.length, "EZ".getBytes(), r);
		if( 0 != rt || 0 == r.size() || r.get(0).length < 2)
			return rt;
		
		byte[] Response = r.get(0);
		byte[] tmp = new byte[2];
		System.arraycopy(Response, 0, tmp, 0, 2);
		if(!java.util.Arrays.equals(tmp, "EZ".getBytes()))
			throw new TaHsmException("sign_rsa, Wrong ReCMD Received."+new String(tmp));
		
		System.arraycopy(Response, 2, tmp, 0, 2);
		
		// The two status digits are the result, so "00" returns 0 for a verified signature.
		// Non-digits throw NumberFormatException.
		return Integer.parseInt(new String(tmp));
	}
}
