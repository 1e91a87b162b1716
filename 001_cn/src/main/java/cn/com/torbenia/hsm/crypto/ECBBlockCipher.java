/*
 * Passes every call straight to the wrapped cipher and adds "/ECB" to its name. Blocks are never
 * chained, so equal input blocks under one key give equal output blocks.
 */
package cn.com.torbenia.hsm.crypto;

/**
 * Electronic code book: each block on its own.
 */
public class ECBBlockCipher implements BlockCipher {
	private final BlockCipher cipher;

	public ECBBlockCipher(BlockCipher cipher) {
		this.cipher = cipher;
	}

	public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
		cipher.init(forEncryption, params);
	}

	public String getAlgorithmName() {
		return cipher.getAlgorithmName() + "/ECB";
	}

	public int getBlockSize() {
		return cipher.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
		return cipher.processBlock(in, inOff, out, outOff);
	}

	public void reset() {
		cipher.reset();
	}
}
