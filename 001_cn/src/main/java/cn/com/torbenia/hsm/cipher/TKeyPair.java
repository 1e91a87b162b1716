package cn.com.torbenia.hsm.cipher;

/**
 * 密钥对产生结构。<br>
 * 
 * @see TKey
 * 
 */
public class TKeyPair {
	/**
	 * 公钥
	 */
	private TKey pubKey;
	/**
	 * 私钥
	 */
	private TKey prvKey;

	/**
	 * 构造函数
	 * <p>
	 * 
	 * @param pub
	 *            公钥
	 * @param prv
	 *            私钥
	 */
	public TKeyPair(TKey pub, TKey prv) {
		this.pubKey = pub;
		this.prvKey = prv;
	}

	/**
	 * 获取公钥
	 * <p>
	 * 
	 */
	public TKey getPublicKey() {
		return this.pubKey;
	}

	/**
	 * 获取私钥
	 * <p>
	 * 
	 */
	public TKey getPrivateKey() {
		return this.prvKey;
	}

	/**
	 * 设置公钥密钥
	 * <p>
	 * 
	 * @param pub
	 *            公钥 key
	 */
	public void setPublicKey(TKey pub) {
		this.pubKey = pub;
	}

	/**
	 * 设置私钥密钥
	 * <p>
	 * 
	 * @param prv
	 *            私钥 key
	 */
	public void setPrivateKey(TKey prv) {
		this.prvKey = prv;
	}
}
