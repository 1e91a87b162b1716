package cn.com.torbenia.util;

import java.math.BigInteger;

import myt.cahsm.BaseSJJ1310.BaseAPI;

/**
 * Conversions between bytes, hex text, integers and 32-byte big numbers.
 */
public class form {

	/** Uppercase hex text of the bytes; null for null. */
	public static String byteToHexString(byte[] b) {
		return BaseAPI.byteToHexString(b);
	}

	public static byte[] hexStringToByteArray(String s) {
		return s == null ? null : BaseAPI.hexStringToByteArray(s);
	}

	/** The unsigned big-endian number in len bytes at off. */
	public static int bytes2int(byte[] b, int off, int len) {
		int v = 0;
		for (int i = off; i < off + len; i++)
			v = (v << 8) | (b[i] & 0xff);
		return v;
	}

	/** Four bytes, big-endian. */
	public static byte[] int2bytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	/** The number as exactly 32 unsigned big-endian bytes. */
	public static byte[] BigInteger32Byte(BigInteger n) {
		byte[] b = n.toByteArray();
		byte[] r = new byte[32];
		if (b.length > 32)
			System.arraycopy(b, b.length - 32, r, 0, 32);
		else
			System.arraycopy(b, 0, r, 32 - b.length, b.length);
		return r;
	}

	public static BigInteger Byte32BigInteger(byte[] b) {
		return new BigInteger(1, b);
	}

	public static BigInteger Byte2BigInteger(byte[] b, int off, int len) {
		byte[] v = new byte[len];
		System.arraycopy(b, off, v, 0, len);
		return new BigInteger(1, v);
	}
}
