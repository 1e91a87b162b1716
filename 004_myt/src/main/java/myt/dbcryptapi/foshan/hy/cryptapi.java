/*
 * Provides two DES paths. DESCBCInit picks and sets up an engine, which DESCBCUpdate and
 * DESCBCFinal then feed, in that order, for streamed CBC. The static DataBlockCrypt does
 * single-DES CBC on one buffer with a fixed IV and byte-count padding. main round-trips a file
 * through the streaming path.
 */
package myt.dbcryptapi.foshan.hy;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import myt.Crypto.DES.DESCipherInterface;
import myt.Crypto.DES.DESEngine;
import myt.Crypto.DES.DESedeEngine;
import myt.cahsm.tyl.Hex;

public class cryptapi {


	private static final int MAXBLOCKSIZE = 0x8000;
	private static byte[] desiv={1,3,1,3,1,3,1,3 };
	private DESCipherInterface des = null;
	
	/**
	 * Type 0 selects DES, any other value triple-DES; des is replaced only when CBCInit returns 0.
	 */
	public int DESCBCInit(boolean encrypt, int type, byte[] key, byte[] iv, int dataLen) {
		if (type==0){  // DES
			DESEngine desx = new DESEngine(key,encrypt);
			int rc = desx.CBCInit(iv, dataLen);
			if (rc!=0) return rc;
			des = desx;
		} else { // DES_3
			DESedeEngine desx = new DESedeEngine(encrypt,key);
			int rc = desx.CBCInit(iv, dataLen);
			if (rc!=0) return rc;
			des = desx;
		}
		return 0;
	}

	public int DESCBCUpdate(byte[] in, int inOff, int inLen, byte[] out,
			int outOff) {
		if (des==null) return -10;
		return des.CBCUpdate(in, inOff, inLen, out, outOff);
	}

	public int DESCBCFinal(byte[] out, int outOff) {
		if (des==null) return -10;
		return des.CBCFinal(out, outOff);
	}
	
	
	/* 数据加密接口
	 * flg:操作  模式,true:加密,false:解密
	 * mode:加密模式,0：自动分配密钥，1：密钥经过输入，输出
	 * 入：
	 *   	in:待加密或解密数据
	 * 		inOff:偏移
	 *		len:加解密数据长度
	 * 出：
	 *		key:8个字节的数据密钥，加密时写回
	 * 		out:加密或解密后数据 
	 * outOff:数据加密或解密偏移
	 * 
	 * 返回，-1，参数错误，-2，填充错误，其他，>0，加密或解密数据长度
	 */
	public static int DataBlockCrypt(boolean flg ,int mode,
			byte[] in,int inOff,int len,
			byte[] out,int outOff,
			byte[] key,int keyOff){

		// Encryption output must hold the padded length: len 13 needs 16 bytes, and len 16 needs
		// 24, because a full block of padding is added.
		if( len > MAXBLOCKSIZE -1
			|| len < 0
			|| key == null
			|| in == null
			|| out == null
			|| out.length - outOff < len + (flg ? 8 - len % 8 : 0) ) return -1;
		// Padding count f is 1 to 8 when encrypting and 0 when decrypting, so decryption handles
		// only the whole 8-byte blocks of len.
		byte f = flg?(byte)(8-len%8):0;
		int loop = (len+f)/8 ;
		byte xkey[] = new byte[8];
		byte iv[] = new byte[8];
		System.arraycopy(desiv, 0, iv, 0, 8);
		if(flg)
			if(mode == 0)
			{//随机产生密钥
				SecureRandom rd = new SecureRandom();
				rd.nextBytes(xkey);
			}else
				System.arraycopy(key, keyOff,xkey, 0, 8);
		else
			System.arraycopy(key, keyOff,xkey, 0, 8);
		for(int i=0;i<loop;i++)
		{
			byte[] tmp = new byte[8];
			for(int j=0;flg&&(j<8);j++)
				if(i*8+j < len)
					tmp[j] = (byte)(iv[j]^in[inOff+i*8+j]);
				else
					tmp[j] = (byte)(iv[j]^f);
			if(!flg)
				System.arraycopy(in, inOff+i*8, tmp, 0, 8);
			DESEngine des = new DESEngine(xkey,flg);
			try {des.processBlock(tmp, 0, tmp, 0);} catch(Exception e){}
			for(int j=0;!flg&&(j<8);j++)
				tmp[j]= (byte)(iv[j]^tmp[j]);		
			if(i == loop-1 && !flg)
			{
				// The last decrypted byte is the padding count; outside 1 to 8 it fails with -2,
				// otherwise 8 minus that count bytes are copied.
				if(tmp[7]>8 || tmp[7]<1)
					return -2;
				f = tmp[7];
				System.arraycopy(tmp,0,out,outOff+i*8,8-tmp[7]);
			}
			else
				System.arraycopy(tmp,0,out,outOff+i*8,8);
			
			// The next IV is this block's ciphertext: the fresh output when encrypting, the input
			// block when decrypting.
			if(flg)
				System.arraycopy(tmp, 0, iv, 0, 8);
			else
				System.arraycopy(in, inOff+i*8, iv, 0, 8);
		}
		if(flg)
		{
			System.arraycopy(xkey,0,key,keyOff,8);
			// E.g. len 13 returns 16 when encrypting; decrypting those 16 bytes with padding 3
			// returns 13.
			return len+f;
		}
		else
		{
			return len - f;
		}
	}
	public static void main(String[] args) throws Exception {
		byte[] in = new byte[2000];
		byte[] out  =new byte[2000] ;
		byte[] key  = new  byte[8];
		int BLOCK_SIZE = 9;
		FileInputStream fin  = new FileInputStream("d:/pfx.rar");
		int size = fin.available();
		FileOutputStream fout = new FileOutputStream("d:/base64.sec");
		cryptapi capi  =new cryptapi();
		capi.DESCBCInit(true,1,Hex.decode("010301030103010303010301030103010103010301030103"),Hex.decode("0101010101010101"),size);
		int rcx = 0;
		byte[] inBuf = new byte[BLOCK_SIZE];
		// a CBC step can give back two blocks
		byte[] outBuf = new byte[BLOCK_SIZE + 8];
		// Reads 9 bytes at a time, so chunks never align with 8-byte blocks.
		while((rcx = fin.read(inBuf))>0)
		{
			int rc = capi.DESCBCUpdate(inBuf, 0, rcx, outBuf, 0);
			if(rc < 0) return;
			fout.write(outBuf,0,rc);
		}
		int rc = capi.DESCBCFinal(outBuf, 0);
		if(rc < 0) return;
		fout.write(outBuf,0,rc);
		fin.close();
		fout.close();
		
		 fin  = new FileInputStream("d:/base64.sec");
		 size = fin.available();
		 fout = new FileOutputStream("d:/base64_1.exe");
		 capi  =new cryptapi();
		capi.DESCBCInit(false,1,Hex.decode("010301030103010303010301030103010103010301030103"),Hex.decode("0101010101010101"),size);
		rcx = 0;
		while((rcx = fin.read(inBuf))>0)
		{
			rc = capi.DESCBCUpdate(inBuf, 0, rcx, outBuf, 0);
			if(rc < 0) return;
			fout.write(outBuf,0,rc);
		}
		rc = capi.DESCBCFinal(outBuf, 0);
		if(rc < 0) return;
		fout.write(outBuf,0,rc);
		fin.close();
		fout.close();
	}
}
