package myt.Crypto.DES;

/**
 * Triple DES with a 16- or 24-byte key, in CBC as DESEngine does it.
 */
public class DESedeEngine extends DESEngine {
	public DESedeEngine(boolean encrypt, byte[] key) {
		super(new org.bouncycastle.crypto.engines.DESedeEngine(), key, encrypt);
	}
}
