package cn.com.torbenia.hsm.cipher;

/**
 * 密文PIN产生结构。
 * <p>
 * 
 */
public class TCipherPin {
	/**
	 * PIN明文长度
	 */
	private int pinLength;
	/**
	 * PIN密文数据
	 */
	private byte[] CipherPin;
	/**
	 * 身份标识
	 */
	private byte[] ID;

	/**
	 * 构造函数
	 * <p>
	 * 
	 */
	public TCipherPin() {
		this.pinLength = 0;
		this.CipherPin = null;
		this.ID = null;
	}

	/**
	 * 构造函数
	 * <p>
	 * 
	 */
	public TCipherPin(int pinleng, byte[] pin, byte[] id) {
		this.pinLength = pinleng;
		this.CipherPin = pin;
		this.ID = id;
	}

	/**
	 * 添加PIN密文数据
	 * <p>
	 * 
	 * @param pin
	 */
	public void setCipherPin(byte[] pin) {
		this.CipherPin = pin;
	}

	/**
	 * 添加密码身份标识
	 * <p>
	 * 
	 * @param id
	 */
	public void setID(byte[] id) {
		this.ID = id;
	}

	/**
	 * 添加长度
	 * <p>
	 * 
	 * @param length
	 */
	public void setPinLength(int length) {
		this.pinLength = length;

	}

	/**
	 * 获取PIN密文数据
	 * <p>
	 * 
	 * @return byte[]
	 */
	public byte[] getCipherPin() {
		return this.CipherPin;
	}

	/**
	 * 获取身份标识数据
	 * <p>
	 * 
	 * @return byte[]
	 */
	public byte[] getID() {
		return this.ID;
	}

	/**
	 * 获取长度
	 * <p>
	 * 
	 * @return int
	 */
	public int getPinLength() {
		return this.pinLength;
	}
}
