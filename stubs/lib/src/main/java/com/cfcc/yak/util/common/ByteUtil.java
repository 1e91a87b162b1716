/*
 * Stand-in for the financial software maker's framework (which cannot be had): its byte helpers.
 */
package com.cfcc.yak.util.common;

public class ByteUtil {
	/** Uppercase hex; null for null. */
	public static String byteArrayToHexString(byte[] b) {
		if (b == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return sb.toString().toUpperCase();
	}

	/** The bytes of hex text; null for null, an odd length or a character that is not hex. */
	public static byte[] hexStringToByteArray(String s) {
		if (s == null || s.length() % 2 != 0)
			return null;
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			b[i] = (byte) (hi << 4 | lo);
		}
		return b;
	}

	/** A copy of len bytes from off. */
	public static byte[] selfCopy(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}
}
