package cn.com.torbenia.hsm.crypto.hash;

/**
 * SM3 state: the bit count (2 words), the chaining value (8 words), the round constants (64 words)
 * and the 64-byte block being filled.
 */
public class HASHContext {
	private final int[] count = new int[2];
	private final int[] stateIV = new int[8];
	private final int[] t = new int[64];
	private final byte[] buffer = new byte[64];

	public int[] getCount() {
		return count;
	}

	public int[] getStateIV() {
		return stateIV;
	}

	public int[] getT() {
		return t;
	}

	public byte[] getBuffer() {
		return buffer;
	}
}
