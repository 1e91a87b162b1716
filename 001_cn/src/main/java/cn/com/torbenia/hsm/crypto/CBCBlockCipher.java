/*
 * Chains blocks of the wrapped cipher. Encrypting XORs each input block with the previous output
 * block and enciphers it; decrypting deciphers and then XORs with the previous input block. The
 * chain value is zeroed on init and on reset, so every run starts as if from an all-zero IV.
 */
package cn.com.torbenia.hsm.crypto;

/**
 * Cipher block chaining from an all-zero IV.
 */
public class CBCBlockCipher implements BlockCipher {
	private final BlockCipher cipher;
	private final byte[] cbcV;
	private boolean encrypting;

	public CBCBlockCipher(BlockCipher cipher) {
		this.cipher = cipher;
		this.cbcV = new byte[cipher.getBlockSize()];
	}

	public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
		encrypting = forEncryption;
		reset();
		cipher.init(forEncryption, params);
	}

	public String getAlgorithmName() {
		return cipher.getAlgorithmName() + "/CBC";
	}

	public int getBlockSize() {
		return cbcV.length;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
		int n = cbcV.length;
		if (inOff + n > in.length)
			throw new DataLengthException("CBC: input buffer too short");
		byte[] block = new byte[n];
		if (encrypting) {
			for (int i = 0; i < n; i++)
				block[i] = (byte) (in[inOff + i] ^ cbcV[i]);
			cipher.processBlock(block, 0, out, outOff);
			System.arraycopy(out, outOff, cbcV, 0, n);
		} else {
			// The ciphertext block is copied before deciphering so that it survives when in and
			// out are the same array; it then becomes the next chain value.
			System.arraycopy(in, inOff, block, 0, n);
			cipher.processBlock(block, 0, out, outOff);
			for (int i = 0; i < n; i++)
				out[outOff + i] ^= cbcV[i];
			System.arraycopy(block, 0, cbcV, 0, n);
		}
		return n;
	}

	public void reset() {
		java.util.Arrays.fill(cbcV, (byte) 0);
		cipher.reset();
	}
}
