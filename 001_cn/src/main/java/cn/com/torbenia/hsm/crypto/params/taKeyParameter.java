/*
 * Carries key material as a CipherParameters value in one of two shapes. One is a raw key, which
 * the byte-array constructors copy into a private array. The other is a random value with command
 * and key headers, which is held as passed. Getters for the shape that was not built return null
 * until a setter fills them.
 */
package cn.com.torbenia.hsm.crypto.params;

import cn.com.torbenia.hsm.crypto.CipherParameters;

public class taKeyParameter implements CipherParameters
{ 
	private byte[] random = null;
	private byte[] cmdHeader = null; 
	private byte[] keyHeader = null;
	private byte[] key = null;
	private byte[] keyCV = null;
	private byte[] keyMac = null;
    
	public taKeyParameter(byte[] key)
	{
		this(key,0,key.length);
	}

	public taKeyParameter(byte[] pSrc, byte[] cmdHeader, byte[] keyHeader)
	{
		// Unlike the key constructors, these three arrays are stored as passed, so later changes
		// the caller makes to them show through the getters.
		this.random = pSrc;
		this.cmdHeader = cmdHeader;
		this.keyHeader = keyHeader;
	}
	
	public taKeyParameter(byte[] key, int keyOff, int keyLen)
	{
		this.key = new byte[keyLen];
		System.arraycopy(key, keyOff, this.key, 0, keyLen);
	}

	public void setKey(byte[] key)
	{
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
	}
	
	public byte[] getKey()
	{
		return this.key;
	}

	public void setKeyCV(byte[] keycv)
	{
		// Exactly the first 4 bytes are kept; input shorter than 4 bytes makes arraycopy throw.
		this.keyCV = new byte[4];
		System.arraycopy(keycv, 0, this.keyCV, 0, 4);
	}
	
	public void setKeyMac(byte[] keyMac)
	{
		this.keyMac = new byte[keyMac.length];
		System.arraycopy(keyMac, 0, this.keyMac, 0, keyMac.length);
	}
	

	public byte[] getKeyCV()
	{
		return this.keyCV;
	}
	
	public byte[] getRandom()
	{
		return this.random;
	}
	
	public byte[] getCmdHeader()
	{
		return this.cmdHeader;
	}
	public byte[] getKeyHeader()
	{
		return this.keyHeader;
	}

}
