package cn.com.torbenia.hsm.crypto;

/**
 * 块加密模式通用接口,提供块加解密功能
 * 
 */
public interface BlockCipher {
	/**
	 * 初始化块加解密方法
	 * 
	 * @param forEncryption
	 *            真时表示加密,假时表示解密
	 * @param params
	 *            密钥,算法参数等
	 * @throws IllegalArgumentException
	 *             加解密算法无效时,抛出此异常
	 */
	public void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException;

	/**
	 * 获得加解密的名称.
	 */
	public String getAlgorithmName();

	/**
	 * 获得块的的大小
	 */
	public int getBlockSize();

	/**
	 * 加解密块
	 * 
	 * @param in
	 *            输入数据buffer
	 * @param inOff
	 *            输入Buffer的偏移
	 * @param out
	 *            输出数据buffer
	 * @param outOff
	 *            输出buffer的偏移
	 * @return 加解密的字节数
	 * @throws DataLengthException
	 * @throws IllegalStateException
	 */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws DataLengthException, IllegalStateException;

	/**
	 * 重置加解密算法.
	 */
	public void reset();
}
