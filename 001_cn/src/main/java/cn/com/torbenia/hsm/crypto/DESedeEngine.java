/*
 * On each init, builds a new bcprov DES engine for an 8-byte key or a triple-DES engine for a 16-
 * or 24-byte key, taking the key from a taKeyParameter. Each processBlock call then enciphers or
 * deciphers one 8-byte block on its own, so reset has nothing to clear.
 */
package cn.com.torbenia.hsm.crypto;

import cn.com.torbenia.hsm.crypto.params.taKeyParameter;

import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES (8-byte key) or triple DES (16- or 24-byte key) on one block, worked by bcprov's engines.
 */
public class DESedeEngine implements BlockCipher {
	private org.bouncycastle.crypto.BlockCipher engine;

	public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException {
		if (!(params instanceof taKeyParameter))
			throw new IllegalArgumentException("DESede: a taKeyParameter is needed");
		byte[] key = ((taKeyParameter) params).getKey();
		if (key == null || (key.length != 8 && key.length != 16 && key.length != 24))
			throw new IllegalArgumentException("DESede: the key must be 8, 16 or 24 bytes");
		engine = key.length == 8 ? new org.bouncycastle.crypto.engines.DESEngine()
				: new org.bouncycastle.crypto.engines.DESedeEngine();
		engine.init(forEncryption, new KeyParameter(key));
	}

	public String getAlgorithmName() {
		return "DESede";
	}

	public int getBlockSize() {
		return 8;
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException {
		if (engine == null)
			throw new IllegalStateException("DESede not initialised");
		// Both buffers are checked here, so a short one raises DataLengthException before the
		// engine is called.
		if (inOff + 8 > in.length || outOff + 8 > out.length)
			throw new DataLengthException("DESede: buffer too short");
		return engine.processBlock(in, inOff, out, outOff);
	}

	public void reset() {
	}
}
