package cn.com.torbenia.hsm.cipher;

/**
 * 密文产生结构。 <br>
 * 
 */
public class TCipher {
	/**
	 * 密文数据
	 */
	private byte[] cipherText;
	/**
	 * 明文数据
	 */
	private byte[] plainText;

	/**
	 * 构造函数 <br>
	 * 
	 * @param plain
	 *            明文数据
	 * @param cipher
	 *            密文数据
	 */
	public TCipher(byte[] plain, byte[] cipher) {
		this.cipherText = cipher;
		this.plainText = plain;
	}

	/**
	 * 获取密文数据 <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getCipherText() {
		return this.cipherText;
	}

	/**
	 * 获取明文数据 <br>
	 * 
	 * @return byte[]
	 */
	public byte[] getPlainText() {
		return this.plainText;
	}

	/**
	 * 设置密文数据 <br>
	 * 
	 * @param cipher
	 *            密文数据
	 */
	public void setCipherText(byte[] cipher) {
		this.cipherText = cipher;
	}

	/**
	 * 设置明文数据 <br>
	 * 
	 * @param plain
	 *            明文数据
	 */
	public void setPlainText(byte[] plain) {
		this.plainText = plain;
	}
}
