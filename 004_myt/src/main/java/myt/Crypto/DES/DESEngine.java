package myt.Crypto.DES;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * DES with an 8-byte key: one block at a time (processBlock), or CBC over data of a length given to
 * CBCInit, padded with n bytes of value n (1..8) as cryptapi.DataBlockCrypt pads.
 */
public class DESEngine implements DESCipherInterface {
	private final BlockCipher engine;
	private final boolean encrypt;
	private byte[] iv;
	private byte[] buf;
	private int bufLen;
	private int dataLen;

	public DESEngine(byte[] key, boolean encrypt) {
		this(new org.bouncycastle.crypto.engines.DESEngine(), key, encrypt);
	}

	DESEngine(BlockCipher engine, byte[] key, boolean encrypt) {
		this.engine = engine;
		this.encrypt = encrypt;
		engine.init(encrypt, new KeyParameter(key));
	}

	public void processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		engine.processBlock(in, inOff, out, outOff);
	}

	/** Returns 0, or -1 for an IV that is not 8 bytes or a length that cannot be this mode's data. */
	public int CBCInit(byte[] iv, int dataLen) {
		if (iv == null || iv.length != 8 || dataLen < 0 || (!encrypt && (dataLen == 0 || dataLen % 8 != 0)))
			return -1;
		this.iv = (byte[]) iv.clone();
		this.buf = new byte[8];
		this.bufLen = 0;
		this.dataLen = dataLen;
		return 0;
	}

	public int CBCUpdate(byte[] in, int inOff, int len, byte[] out, int outOff) {
		if (iv == null || len < 0 || len > dataLen)
			return -1;
		dataLen -= len;
		int n = 0;
		for (int i = 0; i < len; i++) {
			// when decrypting, a full block waits for the next byte, so that CBCFinal has the last one
			if (bufLen == 8) {
				cbcBlock(out, outOff + n);
				n += 8;
			}
			buf[bufLen++] = in[inOff + i];
			if (encrypt && bufLen == 8) {
				cbcBlock(out, outOff + n);
				n += 8;
			}
		}
		return n;
	}

	public int CBCFinal(byte[] out, int outOff) {
		if (iv == null || dataLen != 0)
			return -1;
		if (encrypt) {
			byte pad = (byte) (8 - bufLen);
			while (bufLen < 8)
				buf[bufLen++] = pad;
			cbcBlock(out, outOff);
			iv = null;
			return 8;
		}
		byte[] block = new byte[8];
		cbcBlock(block, 0);
		iv = null;
		int pad = block[7];
		if (pad < 1 || pad > 8)
			return -2;
		System.arraycopy(block, 0, out, outOff, 8 - pad);
		return 8 - pad;
	}

	private void cbcBlock(byte[] out, int outOff) {
		if (encrypt) {
			for (int i = 0; i < 8; i++)
				buf[i] ^= iv[i];
			engine.processBlock(buf, 0, iv, 0);
			System.arraycopy(iv, 0, out, outOff, 8);
		} else {
			byte[] plain = new byte[8];
			engine.processBlock(buf, 0, plain, 0);
			for (int i = 0; i < 8; i++)
				out[outOff + i] = (byte) (plain[i] ^ iv[i]);
			System.arraycopy(buf, 0, iv, 0, 8);
		}
		bufLen = 0;
	}
}
