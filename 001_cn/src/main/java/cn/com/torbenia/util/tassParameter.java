package cn.com.torbenia.util;

import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;

/**
 * Mutable holder for call results. Defaults: errNum 0, buffer null, handle -1 and a key pair with
 * both keys null.
 */
public class tassParameter 
{
	// 错误码
	private int errNum = 0;
	// 流数据
	private byte[] buffer = null;
	// 布尔类型的数据
	private boolean bool = false;
	// 数值类型
	private int integer = 0;
	// 句柄
	private int handle = -1;
	// 密钥对数据
	private TKeyPair keyPair = new TKeyPair(null, null);
	/**
	 * 默认构造函数
	 */
	public tassParameter() 
	{
	}
	/**
	 * 重置所有数据
	 */
	public void reset()
	{
		errNum = 0;
		buffer = null;
		bool = false;
		integer = 0;
		handle = -1;
		// reset swaps in a fresh pair, so a TKeyPair returned earlier by getKeyPair is not the one
		// held afterwards.
		keyPair = new TKeyPair(null, null);
	}
	/**
	 * 设置错误码
	 * @param errNum
	 * 错误码
	 */
	public void setErrNum(int errNum)
	{
		this.errNum = errNum;
	}
	/**
	 * 设置流数据
	 * @param buffer
	 * 流数据
	 * @param offset
	 * 起始位置
	 * @param length
	 * 长度
	 */
	public void setBuffer(byte[] buffer, int offset, int length)
	{
		// Copies the slice into a new array. If offset+length runs past the source,
		// System.arraycopy throws IndexOutOfBoundsException.
		this.buffer = new byte[length];
		System.arraycopy(buffer, offset, this.buffer, 0, length);
	}
	/**
	 * 设置流长度(设置为空值)
	 * @param length
	 * 长度
	 */
	public void setBufferLeng(int length)
	{
		// Allocates a zero-filled array of the given length and discards the old contents.
		this.buffer = new byte[length];
	}
	/**
	 * 设置布尔类型的数据
	 * @param bool
	 * 布尔类型的数据
	 */
	public void setBoolean(boolean bool)
	{
		this.bool = bool;
	}
	/**
	 * 设置数值类型
	 * @param integer
	 * 数值类型
	 */
	public void setInteger(int integer)
	{
		this.integer = integer;
	}
	/**
	 * 设置句柄
	 * @param handle
	 * 句柄
	 */
	public void setHandle(int handle)
	{
		this.handle = handle;
	}
	/**
	 * 设置公钥数据
	 * @param keyType
	 * 密钥类型
	 * @param pubKeyBytes
	 * 密钥数据
	 */
	public void setPublicKey(String keyType,byte[] pubKeyBytes)
	{
		// Goes through the currently held pair object, whereas setKeyPair and reset replace that
		// object.
		this.keyPair.setPublicKey(new TKey(keyType,pubKeyBytes));
	}
	
	/**
	 * 设置私钥数据
	 * @param keyType
	 * 密钥类型
	 * @param priKeyBytes
	 * 密钥数据
	 */
	public void setPrivateKey(String keyType,byte[] priKeyBytes)
	{
		this.keyPair.setPrivateKey(new TKey(keyType,priKeyBytes));
	}
	/**
	 * 设置密钥对
	 * @param pubKey
	 * 公钥
	 * @param priKey
	 * 私钥
	 */
	public void setKeyPair(TKey pubKey,TKey priKey)
	{
		this.keyPair = new TKeyPair(pubKey, priKey);
	}
	/**
	 * 获得错误码
	 * @return
	 */
	public int getErrNum()
	{
		return this.errNum;
	}
	/**
	 * 获得流数据
	 * @return
	 */
	public byte[] getBuffer()
	{
		// Returns the held array itself, not a copy.
		return this.buffer;
	}
	/**
	 * 获得流数据长度
	 * @return
	 */
	public int getBufferLeng()
	{
		// Throws NullPointerException while buffer is null, as after construction or reset.
		return this.buffer.length;
	}
	/**
	 * 获得布尔类型数据
	 * @return
	 */
	public boolean getBoolean()
	{
		return this.bool;
	}
	/**
	 * 获得数值类型数据
	 * @return
	 */
	public int getInteger()
	{
		return this.integer;
	}
	/**
	 * 获得句柄
	 * @return
	 */
	public int getHandle()
	{
		return this.handle;
	}
	/**
	 * 获得公钥数据
	 * @return
	 */
	public TKey getPublicKey()
	{
		return this.keyPair.getPublicKey();
	}
	/**
	 * 获得私钥数据
	 * @return
	 */
	public TKey getPrivateKey()
	{
		return this.keyPair.getPrivateKey();
	}
	/**
	 * 获得密钥对
	 * @return
	 */
	public TKeyPair getKeyPair()
	{
		return this.keyPair;
	}
	
}
