/*
 * Collects bytes until one block of the wrapped cipher is full and passes each full block on at
 * once, so data may arrive in any split, with nothing padded. init clears the partial block and
 * keys the cipher, processBytes does the work, and doFinal ends a run with a reset and refuses any
 * partial block left over.
 */
package cn.com.torbenia.hsm.crypto;

/**
 * Feeds a block cipher whole blocks from data given in any pieces; no padding is added, so the data
 * must end on a block boundary.
 */
public class BufferedBlockCipher {
	private final BlockCipher cipher;
	private final byte[] buf;
	private int bufOff;

	public BufferedBlockCipher(BlockCipher cipher) {
		this.cipher = cipher;
		this.buf = new byte[cipher.getBlockSize()];
	}

	public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
		bufOff = 0;
		cipher.init(forEncryption, params);
	}

	/**
	 * Bytes held plus bytes given. For example, 3 + 6 = 9 with 8-byte blocks, of which
	 * processBytes writes only the one full block of 8.
	 */
	public int getOutputSize(int len) {
		return len + bufOff;
	}

	public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
		if (len < 0)
			throw new IllegalArgumentException("Can't have a negative input length!");
		int n = 0;
		for (int i = 0; i < len; i++) {
			buf[bufOff++] = in[inOff + i];
			if (bufOff == buf.length) {
				if (outOff + n + buf.length > out.length)
					throw new DataLengthException("output buffer too short");
				n += cipher.processBlock(buf, 0, out, outOff + n);
				bufOff = 0;
			}
		}
		return n;
	}

	public int doFinal(byte[] out, int outOff) throws DataLengthException, IllegalStateException, InvalidCipherTextException {
		if (bufOff != 0) {
			bufOff = 0;
			cipher.reset();
			throw new DataLengthException("data not block size aligned");
		}
		cipher.reset();
		return 0;
	}
}
