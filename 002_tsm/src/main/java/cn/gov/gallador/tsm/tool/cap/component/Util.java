package cn.gov.gallador.tsm.tool.cap.component;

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

	public static int bytesToInt(byte[] buf, int off, int len) {
		int v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | (buf[off + i] & 0xff);
		return v;
	}

	public static void intToBytes(int v, int len, byte[] buf, int off) {
		for (int i = len - 1; i >= 0; i--, v >>= 8)
			buf[off + i] = (byte) v;
	}

	public static String bytesToString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return sb.toString().toUpperCase();
	}

	public static byte[] stringToBytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static boolean bytesEqual(byte[] a, int aOff, byte[] b, int bOff, int len) {
		for (int i = 0; i < len; i++)
			if (a[aOff + i] != b[bOff + i])
				return false;
		return true;
	}
}
