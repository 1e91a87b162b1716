/*
 * Checked exception for rejected ciphertext; Symmetrical catches it around doFinal and rethrows a
 * plain Exception.
 */
package cn.com.torbenia.hsm.crypto;

public class InvalidCipherTextException extends CryptoException {
	private static final long serialVersionUID = -3412390158985614118L;

	/**
	 * 构造一个错误密文的异常,默认消息
	 */
	public InvalidCipherTextException() {
	}

	/**
	 * 构造一个指定消息的异常
	 */
	public InvalidCipherTextException(String message) {
		super(message);
	}
}
