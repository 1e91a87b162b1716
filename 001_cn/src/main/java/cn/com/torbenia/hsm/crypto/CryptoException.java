/*
 * Checked base for crypto failures; InvalidCipherTextException extends it, so callers must catch
 * or declare it.
 */
package cn.com.torbenia.hsm.crypto;

/**
 * 加密异常的基类
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1481033712177713324L;

	/**
	 * 构造函数,创建默认消息的实例
	 */
	public CryptoException() {
	}

	/**
	 * 构建制定信息的异常
	 * 
	 * @param message
	 *            关于异常的信息
	 */
	public CryptoException(String message) {
		super(message);
	}
}
