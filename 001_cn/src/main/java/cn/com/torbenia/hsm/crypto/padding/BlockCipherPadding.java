package cn.com.torbenia.hsm.crypto.padding;

import cn.com.torbenia.hsm.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

/**
 * Contract for padders that fill the tail of one fixed-size block in place. addPadding reports how
 * many bytes it wrote, and padCount how many to strip after decryption.
 */
public interface BlockCipherPadding {
	/**
	 * Initialise the padder.
	 * 
	 * @param random
	 *            a SecureRandom if available.
	 */
	public void init(SecureRandom random) throws IllegalArgumentException;

	/**
	 * Return the name of the algorithm the padder implements.
	 * 
	 * @return the name of the algorithm the padder implements.
	 */
	public String getPaddingName();

	/**
	 * add the pad bytes to the passed in block, returning the number of bytes
	 * added.
	 * <p>
	 * Note: this assumes that the last block of plain text is always passed to
	 * it inside in. i.e. if inOff is zero, indicating the entire block is to be
	 * overwritten with padding the value of in should be the same as the last
	 * block of plain text.
	 */
	public int addPadding(byte[] in, int inOff);

	/**
	 * return the number of pad bytes present in the block.
	 */
	public int padCount(byte[] in) throws InvalidCipherTextException;
}
