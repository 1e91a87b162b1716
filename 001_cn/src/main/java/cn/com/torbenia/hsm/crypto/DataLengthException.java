/*
 * Unchecked length error, declared by BlockCipher.processBlock and caught around doFinal in
 * Symmetrical; no throws clause is needed.
 */
package cn.com.torbenia.hsm.crypto;

/**
 * 当前以及到达密文输出最大长度时抛出的异常.
 */
public class DataLengthException extends RuntimeCryptoException {

	private static final long serialVersionUID = -5282105525375551292L;

	/**
	 * 构建一个默认信息的异常
	 */
	public DataLengthException() {
	}

	/**
	 * 构张一个指定信息的异常
	 * 
	 * @param message
	 */
	public DataLengthException(String message) {
		super(message);
	}
}
