package cn.com.torbenia.util;

import java.math.BigInteger;

/**
 * Conversions between bytes, hex text, integers and 32-byte big numbers.
 */
public class form {

	/** Uppercase hex text of the bytes; null for null. */
	public static String byteToHexString(byte[] b) {
		if (b == null)
			return null;
		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xf, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b[i] & 0xf, 16)));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String s) {
		if (s == null)
			return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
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
