/*
 * Builds and strips PKCS#1 v1.5 blocks for a modulus given in bits: EME uses random nonzero filler
 * under header 00 02, and EMSA uses 0xFF filler under header 00 01. Both unpad methods return
 * their input unchanged when the header or length does not match. addPadding and padCount only
 * return 0.
 */
package cn.com.torbenia.hsm.crypto.padding;

import java.security.SecureRandom;

public class PKCS1_encode implements BlockCipherPadding {
	public void init(SecureRandom random) throws IllegalArgumentException {
	}

	public String getPaddingName() {
		return "EME-PKCS1-v1_5";
	}

	public int addPadding(byte[] in, int inOff) {
		return 0;
	}

	public int padCount(byte[] in) {
		return 0;
	}

	// P=(0x00)||(0x02)||PS||(0x00)||M,其中M为明文消息,从左至右
	public byte[] EME_padding(byte[] inData, int modulus) {
		if (modulus % 8 != 0)
			return null;
		byte[] ps;
		byte head[] = { (byte) 0x00, (byte) 0x02 };

		// k is the block size in bytes. For example, modulus 1024 gives k 128, so at most 117 data
		// bytes fit, and the filler length is 125 minus the data length.
		int k = modulus / 8;
		int flag = inData.length;
		int psl = k - 3 - flag;

		if (flag > k - 11)
			return null;

		byte[] outData = new byte[k];

		SecureRandom sRan = new SecureRandom();
		ps = sRan.generateSeed(psl);
		// 伪随机数中的0值需要替换成非0数
		for (int i = 0; i < psl; i++) {
			if (ps[i] == (byte) 0x0)
				ps[i]++;
		}

		System.arraycopy(head, 0, outData, 0, 2);
		System.arraycopy(ps, 0, outData, 2, psl);

		// This separator is the first zero after the header, because the filler holds no zeros,
		// and it is the byte EME_unPadding searches for.
		outData[2 + psl] = (byte) 0x0;
		System.arraycopy(inData, 0, outData, psl + 3, flag);

		return outData;
	}

	public byte[] EME_unPadding(byte[] inData, int modulus) {
		if (inData[0] != (byte) 0x0 || inData[1] != (byte) 0x2
				|| modulus % 8 != 0 || inData.length != modulus / 8)
			return inData;

		int flag = 0;

		// flag becomes the index just after the first zero found from index 2 on. If there is no
		// zero, flag stays 0 and the whole block is copied.
		for (int i = 2; i < inData.length; i++) {
			if (inData[i] == (byte) 0x0) {
				flag = i + 1;
				break;
			}
		}

		byte[] outData = new byte[inData.length - flag];

		System.arraycopy(inData, flag, outData, 0, outData.length);

		return outData;
	}

	// P=(0x00)||(0x01)||(0xFF)||(0xFF)...(0xFF)||(0x00)||M,其中M为明文消息,从左至右
	public byte[] EMSA_padding(byte[] inData, int modulus) {
		if (modulus % 8 != 0)
			return null;
		byte[] ps;
		byte head[] = { (byte) 0x00, (byte) 0x01 };

		int k = modulus / 8;
		int flag = inData.length;
		int psl = k - 3 - flag;

		if (flag > k - 11)
			return null;

		byte[] outData = new byte[k];

		// The filler is all 0xFF, so the same input always yields the same block.
		ps = new byte[psl];
		for (int i = 0; i < psl; i++)
			ps[i] = (byte) 0xFF;

		System.arraycopy(head, 0, outData, 0, 2);
		System.arraycopy(ps, 0, outData, 2, psl);

		outData[2 + psl] = (byte) 0x0;
		System.arraycopy(inData, 0, outData, psl + 3, flag);

		return outData;
	}

	public byte[] EMSA_unPadding(byte[] inData, int modulus) {
		// Same checks as EME_unPadding, but with block type 01 and a padding string of at least
		// eight 0xFF bytes.
		if (inData[0] != (byte) 0x0 || inData[1] != (byte) 0x1
				|| modulus % 8 != 0 || inData.length != modulus / 8)
			return inData;

		int flag = 0;

		for (int i = 2; i < inData.length; i++) {
			if (inData[i] == (byte) 0x0) {
				flag = i + 1;
				break;
			}
			// Any byte other than 0xFF before the separator rejects the block, which is returned
			// unchanged.
			if (inData[i] != (byte) 0xFF)
				return inData;
		}
		if (flag < 11)
			return inData;

		byte[] outData = new byte[inData.length - flag];

		System.arraycopy(inData, flag, outData, 0, outData.length);

		return outData;
	}
}
