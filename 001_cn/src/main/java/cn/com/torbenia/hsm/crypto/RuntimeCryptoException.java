/*
 * Unchecked root for crypto errors, so subclasses such as DataLengthException propagate without
 * throws clauses.
 */
package cn.com.torbenia.hsm.crypto;

/**
 * 加密异常的基类
 */
public class RuntimeCryptoException extends RuntimeException {

	private static final long serialVersionUID = -6562156405663112860L;

	/**
	 * 构建一个默认信息的异常
	 */
	public RuntimeCryptoException() {
	}

	/**
	 * 构张一个指定信息的异常
	 * 
	 * @param message
	 */
	public RuntimeCryptoException(String message) {
		super(message);
	}
}
