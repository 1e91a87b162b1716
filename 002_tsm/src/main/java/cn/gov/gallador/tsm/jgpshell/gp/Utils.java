package cn.gov.gallador.tsm.jgpshell.gp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * APDU headers, hex text, SHA-1 and BER lengths.
 */
public class Utils {

	public static byte[] buildHeader(byte cla, byte ins, byte p1, byte p2, byte p3) {
		return new byte[] { cla, ins, p1, p2, p3 };
	}

	/** Uppercase hex, the bytes separated by blanks. */
	public static String toHexString(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(i == 0 ? "" : " ").append(toHexStringNoBlank(new byte[] { b[i] }));
		return sb.toString();
	}

	public static String toHexStringNoBlank(byte[] b) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
			sb.append(Integer.toHexString((b[i] & 0xff) | 0x100).substring(1));
		return sb.toString().toUpperCase();
	}

	/** The bytes of hex text; an odd length is refused. */
	public static byte[] bytesFromHexStringNoBlank(String s) {
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd hex string: " + s);
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static byte[] SHA1(byte[] data) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-1").digest(data);
	}

	/** A BER length: one byte below 128, else 81 or 82 and the length. */
	public static byte[] getBERLen(int len) {
		if (len < 0x80)
			return new byte[] { (byte) len };
		if (len < 0x100)
			return new byte[] { (byte) 0x81, (byte) len };
		return new byte[] { (byte) 0x82, (byte) (len >> 8), (byte) len };
	}
}
