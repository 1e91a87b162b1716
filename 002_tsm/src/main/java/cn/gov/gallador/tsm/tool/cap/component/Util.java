/*
 * Static helpers for reading CAP component bytes: big-endian reads and writes of 2-byte and n-byte
 * integers at an offset, a byte-range comparison, and hex conversion passed through to Utils.
 */
package cn.gov.gallador.tsm.tool.cap.component;

import cn.gov.gallador.tsm.jgpshell.gp.Utils;

/**
 * Big-endian numbers in CAP component bytes, and AIDs as hex text.
 */
public class Util {

	public static short bytesToShort(byte[] buf, int off) {
		return (short) ((buf[off] & 0xff) << 8 | (buf[off + 1] & 0xff));
	}

	public static void shortToBytes(short v, byte[] buf, int off) {
		buf[off] = (byte) (v >> 8);
		buf[off + 1] = (byte) v;
	}

	/**
	 * Reads len bytes, most significant first, so 01 02 gives 258. For len above 4 the earliest
	 * bytes shift out of the int.
	 */
	public static int bytesToInt(byte[] buf, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | (buf[off + i] & 0xff);
		return v;
	}

	/**
	 * Writes the low len bytes of v, last byte first, so len 2 and v 258 gives 01 02.
	 */
	public static void intToBytes(int v, int len, byte[] buf, int off) {
		for (int i = len - 1; i >= 0; i--, v >>= 8)
			buf[off + i] = (byte) v;
	}

	public static String bytesToString(byte[] b) {
		return Utils.toHexStringNoBlank(b);
	}

	public static byte[] stringToBytes(String hex) {
		return Utils.bytesFromHexStringNoBlank(hex);
	}

	public static boolean bytesEqual(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++)
			if (a[aOff + i] != b[bOff + i])
				return false;
		return true;
	}
}
