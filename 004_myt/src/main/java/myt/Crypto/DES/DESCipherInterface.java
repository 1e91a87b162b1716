package myt.Crypto.DES;

/**
 * A CBC cipher fed in pieces: CBCUpdate returns the bytes it wrote to out, CBCFinal the bytes of the
 * last block (padding added when encrypting, removed when decrypting); a negative value is an error.
 */
public interface DESCipherInterface {
	int CBCUpdate(byte[] in, int inOff, int len, byte[] out, int outOff);

	int CBCFinal(byte[] out, int outOff);
}
