/*
 * Provides DES helpers for raw CBC and ECB encryption and decryption and for an 8-byte MAC over
 * block-aligned data. CBC encryption uses the JCE Cipher. CBC decryption and both ECB methods go
 * through BufferedBlockCipher, wrapping a chain mode around DESedeEngine keyed by a
 * taKeyParameter. The MAC methods call CBC encryption, and with a 16-byte key they also call ECB
 * decryption and then ECB encryption. The class has no fields, so calls share no state.
 */
package cn.com.torbenia.hsm.crypto;

import cn.com.torbenia.hsm.crypto.params.taKeyParameter;
import cn.com.torbenia.pki.PKIException;

import java.io.FileInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Symmetrical {
	public Symmetrical() {
	}

	/**
	 * DES CBC加密
	 */
	public int DesEncryptDataCBC_Raw(byte[] key, byte[] iv, byte[] inBuf,
			byte[] outBuf) throws Exception {
		IvParameterSpec desiv = new IvParameterSpec(iv);
		SecretKey deskey = new SecretKeySpec(key, "DES");
		desiv = new IvParameterSpec(iv);
		// NoPadding means inBuf must be a whole number of 8-byte blocks or doFinal throws; the
		// ciphertext has the same length as the input and is copied into outBuf, which must be at
		// least that long.
		Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, deskey, desiv);
		byte[] enc = c.doFinal(inBuf);
		System.arraycopy(enc, 0, outBuf, 0, enc.length);
		return enc.length;
	}

	/**
	 * DES CBC解密
	 */
	public int DesDecryptDataCBC_Raw(byte[] key, byte[] iv, byte[] inBuf,
			byte[] outBuf) throws Exception {
		BufferedBlockCipher cipher = new BufferedBlockCipher(new CBCBlockCipher(
				new DESedeEngine()));
		cipher.init(false, new taKeyParameter(key));
		int inBlockSize = inBuf.length;
		// getOutputSize sizes the work buffer. outL adds the bytes from processBytes and doFinal,
		// and that count, not the buffer size, is returned.
		int outBlockSize = cipher.getOutputSize(inBlockSize);
		byte[] outblock = new byte[outBlockSize];
		int inL = inBuf.length;
		int outL = cipher.processBytes(inBuf, 0, inL, outblock, 0);
		try {
			outL += cipher.doFinal(outblock, outL);
			// The cipher chains from a zero vector, so the first block takes iv here.
			for (int i = 0; i < iv.length && i < outL; i++)
				outblock[i] ^= iv[i];
		} catch (DataLengthException e) {
			// Each library failure is rethrown as a plain Exception with only a message, so the
			// original exception is not attached.
			throw new Exception("DesCBC Decrypt. DataLength error!!!");
		} catch (IllegalStateException e) {
			throw new Exception("DesCBC Decrypt. IllegalState!!!");
		} catch (InvalidCipherTextException e) {
			throw new Exception("DesCBC Decrypt. IllegalState!!!");
		}
		if (outBuf != null) {
			System.arraycopy(outblock, 0, outBuf, 0, outblock.length);
		} else {
			outBuf = new byte[outBlockSize];
			System.arraycopy(outblock, 0, outBuf, 0, outblock.length);
		}
		return outL;
	}

	/**
	 * 计算MAC,DES中使用.
	 * 
	 * @param key
	 *            byte[] 内部密钥 16或8 byte
	 * @param inBuf
	 *            byte[] 计算MAC的数据
	 * @throws Exception
	 * @return byte[] 返回mac数据
	 */
	public byte[] GenereateDESMac(byte[] key, byte[] inBuf) throws Exception {
		// The length checks run before any cipher work, so a bad key or unaligned data fails fast
		// with a PKIException code and no output.
		if ((key.length != 16) && (key.length != 8))
			throw new PKIException("4215",
					"Key Data Invalid.");
		if (inBuf.length % 8 != 0) {
			throw new PKIException("8",
					"Parameters input Invalid.");
		}
		// The CBC vector is all zeros, so the MAC depends only on the key and the data.
		byte[] iv = new byte[8];
		byte[] mac = new byte[8];
		// Single-key case: the MAC is the last CBC block. For example, 24 bytes of input give 24
		// bytes of ciphertext, and the MAC is bytes 16 to 23.
		if (key.length == 8) // SEK of length 8 byte
		{
			byte[] outbuf = new byte[inBuf.length];
			byte[] keyL = new byte[8];
			System.arraycopy(key, 0, keyL, 0, 8);
			int outL = DesEncryptDataCBC_Raw(keyL, iv, inBuf, outbuf);
			System.arraycopy(outbuf, outL - 8, mac, 0, 8);
		} else if (key.length == 16) { // SEK of length 16 byte
			byte[] outbuf = new byte[inBuf.length];
			byte[] keyL = new byte[8];
			System.arraycopy(key, 0, keyL, 0, 8);
			int outL = DesEncryptDataCBC_Raw(keyL, iv, inBuf, outbuf);
			byte[] out = new byte[outL];
			System.arraycopy(outbuf, 0, out, 0, outL);

			byte[] keyR = new byte[8];
			System.arraycopy(key, 8, keyR, 0, 8);
			byte[] lastData = new byte[8];
			System.arraycopy(out, out.length - 8, lastData, 0, 8);
			// outbuf is reused as scratch, so its CBC contents are overwritten here; the earlier
			// copy into out keeps the last block available.
			outL = DesDecryptDataECB_Raw(keyR, lastData, outbuf);
			byte[] ecbData = new byte[outL];
			System.arraycopy(outbuf, 0, ecbData, 0, outL);

			outL = DesEncryptDataECB_Raw(keyL, ecbData, outbuf);
			System.arraycopy(outbuf, 0, mac, 0, outL);

		} else {
			throw new PKIException("4215",
					"Key Data Invalid.");
		}
		return mac;
	}

	/**
	 * Same steps as GenereateDESMac, except the caller's iv replaces the zero vector in the CBC
	 * stage; it goes straight into IvParameterSpec for DES/CBC, so it must be 8 bytes.
	 */
	public byte[] GenereateDESMac_Ex(byte[] key, byte[] iv, byte[] inBuf)
			throws Exception {
		if ((key.length != 16) && (key.length != 8))
			throw new PKIException("4215",
					"Key Data Invalid.");
		if (inBuf.length % 8 != 0) {
			throw new PKIException("8",
					"Parameters input Invalid.");
		}
		byte[] mac = new byte[8];
		if (key.length == 8) // SEK of length 8 byte
		{
			byte[] outbuf = new byte[inBuf.length];
			byte[] keyL = new byte[8];
			System.arraycopy(key, 0, keyL, 0, 8);
			int outL = DesEncryptDataCBC_Raw(keyL, iv, inBuf, outbuf);
			System.arraycopy(outbuf, outL - 8, mac, 0, 8);
		} else if (key.length == 16) { // SEK of length 16 byte
			byte[] outbuf = new byte[inBuf.length];
			byte[] keyL = new byte[8];
			System.arraycopy(key, 0, keyL, 0, 8);
			int outL = DesEncryptDataCBC_Raw(keyL, iv, inBuf, outbuf);
			byte[] out = new byte[outL];
			System.arraycopy(outbuf, 0, out, 0, outL);

			byte[] keyR = new byte[8];
			System.arraycopy(key, 8, keyR, 0, 8);
			byte[] lastData = new byte[8];
			System.arraycopy(out, out.length - 8, lastData, 0, 8);
			outL = DesDecryptDataECB_Raw(keyR, lastData, outbuf);
			byte[] ecbData = new byte[outL];
			System.arraycopy(outbuf, 0, ecbData, 0, outL);

			outL = DesEncryptDataECB_Raw(keyL, ecbData, outbuf);
			System.arraycopy(outbuf, 0, mac, 0, outL);

		} else {
			throw new PKIException("4215",
					"Key Data Invalid.");
		}
		return mac;
	}

	/**
	 * DES ECB加密
	 */
	public int DesEncryptDataECB_Raw(byte[] key, byte[] inBuf, byte[] outBuf)
			throws Exception {
		// ECB encryption runs each 8-byte block independently through the same BufferedBlockCipher
		// setup as the decrypt helpers.
		BufferedBlockCipher cipher = new BufferedBlockCipher(new ECBBlockCipher(
				new DESedeEngine()));
		cipher.init(true, new taKeyParameter(key));
		int inBlockSize = inBuf.length;
		int outBlockSize = cipher.getOutputSize(inBlockSize);
		byte[] outblock = new byte[outBlockSize];
		int inL = inBuf.length;
		int outL = cipher.processBytes(inBuf, 0, inL, outblock, 0);
		try {
			outL = cipher.doFinal(outblock, outL);
		} catch (DataLengthException e) {
			throw new Exception("DesECB Encrypt. DataLength error!!!");
		} catch (IllegalStateException e) {
			throw new Exception("DesECB Encrypt. IllegalState!!!");
		} catch (InvalidCipherTextException e) {
			throw new Exception("DesECB Encrypt. IllegalState!!!");
		}
		if (outBuf != null) {
			System.arraycopy(outblock, 0, outBuf, 0, outblock.length);
		} else {
			outBuf = new byte[outBlockSize];
			System.arraycopy(outblock, 0, outBuf, 0, outblock.length);
		}
		// Returns the size getOutputSize reported for the input. GenereateDESMac uses this as the
		// number of bytes to copy into mac.
		return outBlockSize;
	}

	/**
	 * DES ECB解密
	 */
	public int DesDecryptDataECB_Raw(byte[] key, byte[] inBuf, byte[] outBuf)
			throws Exception {
		// ECB decryption mirrors the encrypt helper with init(false, ...). Its result length is
		// the sum of the processBytes and doFinal counts.
		BufferedBlockCipher cipher = new BufferedBlockCipher(new ECBBlockCipher(
				new DESedeEngine()));
		cipher.init(false, new taKeyParameter(key));
		int inBlockSize = inBuf.length;
		int outBlockSize = cipher.getOutputSize(inBlockSize);
		byte[] outblock = new byte[outBlockSize];
		int inL = inBuf.length;
		int outL = cipher.processBytes(inBuf, 0, inL, outblock, 0);
		try {
			outL += cipher.doFinal(outblock, outL);
		} catch (DataLengthException e) {
			throw new Exception("DesECB Decrypt. DataLength error!!!");
		} catch (IllegalStateException e) {
			throw new Exception("DesECB Decrypt. IllegalState!!!");
		} catch (InvalidCipherTextException e) {
			throw new Exception("DesECB Decrypt. IllegalState!!!");
		}
		if (outBuf != null) {
			System.arraycopy(outblock, 0, outBuf, 0, outblock.length);
		} else {
			outBuf = new byte[outBlockSize];
			System.arraycopy(outblock, 0, outBuf, 0, outblock.length);
		}
		return outL;
	}

	/**
	 * Manual round trip: reads a key from a local file, ECB-encrypts a fixed string, then decrypts
	 * it and prints the text. Each stage prints its exception and carries on, so a failed
	 * encryption leaves encBuf null for the decryption stage.
	 */
	public static void main(String[] args) throws InvalidCipherTextException {
		byte[] key = null;
		try {
			FileInputStream bin1 = null;
			bin1 = new FileInputStream("d:/key.dat");
			// available() sets the key length to the whole file size, so the key is exactly the
			// file's bytes.
			key = new byte[bin1.available()];
			bin1.read(key);
			bin1.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// getBytes() encrypts the characters of this literal as they are; they are not parsed as
		// hex.
		byte[] src = "C9A67E8F6819429AE1BB3E092D66E517C9A67E8F6819429A"
				.getBytes();

		// Both buffers have 8 spare bytes beyond the input length.
		byte[] outBuf = new byte[src.length + 8];
		byte[] decBuf = new byte[src.length + 8];

		Symmetrical des = new Symmetrical();
		byte[] encBuf = null;
		int outblocklen;
		try {
			outblocklen = des.DesEncryptDataECB_Raw(key, src, outBuf);
			encBuf = new byte[outblocklen];
			System.arraycopy(outBuf, 0, encBuf, 0, outblocklen);
			PrintBuf(1, encBuf, encBuf.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			int declen = des.DesDecryptDataECB_Raw(key, encBuf, decBuf);
			byte[] decblock = new byte[declen];
			System.arraycopy(decBuf, 0, decblock, 0, declen);
			System.out.println(new String(decblock));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void PrintBuf(int flag, byte[] data, int length) {
	}
}
