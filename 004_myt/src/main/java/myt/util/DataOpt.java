package myt.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

import org.bouncycastle.util.encoders.Base64;

/**
 * Base64, DER and string helpers.
 */
public class DataOpt {

	public static byte[] Decode64(String s) {
		return Base64.decode(s);
	}

	public static String Encode64(byte[] buf) {
		return new String(Base64.encode(buf));
	}

	/**
	 * The whole TLV found by a path of child indexes, "i,j,k": child i of the outer object, its child j,
	 * and so on; null where the path leads nowhere.
	 */
	public static byte[] getValueFromDer(byte[] der, String path) {
		int off = 0;
		int end = der.length;
		String[] steps = path.split(",");
		for (int s = 0; s < steps.length; s++) {
			int[] outer = readTL(der, off, end);
			if (outer == null)
				return null;
			int pos = outer[0];
			end = outer[0] + outer[1];
			int[] child = null;
			for (int i = Integer.parseInt(steps[s].trim()); i >= 0; i--) {
				child = readTL(der, pos, end);
				if (child == null)
					return null;
				off = pos;
				pos = child[0] + child[1];
			}
			end = pos;
		}
		byte[] tlv = new byte[end - off];
		System.arraycopy(der, off, tlv, 0, tlv.length);
		return tlv;
	}

	/** The contents of one TLV, without its tag and length. */
	public static byte[] rmDerObjheader(byte[] tlv) {
		int[] tl = readTL(tlv, 0, tlv.length);
		byte[] v = new byte[tl[1]];
		System.arraycopy(tlv, tl[0], v, 0, v.length);
		return v;
	}

	public static String getDerUtf8String(byte[] value) throws UnsupportedEncodingException {
		return new String(value, "UTF-8");
	}

	/** True when every character of s is one of allowed. */
	public static boolean strInRange(String s, String allowed) {
		for (int i = 0; i < s.length(); i++)
			if (allowed.indexOf(s.charAt(i)) < 0)
				return false;
		return true;
	}

	public static byte[] BaseDerEncode(byte tag, byte[] content) {
		int lenBytes = 0;
		for (int l = content.length; l > 0; l >>= 8)
			lenBytes++;
		int head = content.length < 128 ? 2 : 2 + lenBytes;
		byte[] out = new byte[head + content.length];
		out[0] = tag;
		if (content.length < 128)
			out[1] = (byte) content.length;
		else {
			out[1] = (byte) (0x80 | lenBytes);
			for (int i = 0; i < lenBytes; i++)
				out[2 + i] = (byte) (content.length >> (8 * (lenBytes - 1 - i)));
		}
		System.arraycopy(content, 0, out, head, content.length);
		return out;
	}

	/** The item as a DER octet string, followed by rest (if any). */
	public static byte[] addItemValue(byte[] item, byte[] rest) {
		byte[] encoded = BaseDerEncode((byte) 4, item);
		if (rest == null)
			return encoded;
		byte[] out = new byte[encoded.length + rest.length];
		System.arraycopy(encoded, 0, out, 0, encoded.length);
		System.arraycopy(rest, 0, out, encoded.length, rest.length);
		return out;
	}

	/**
	 * Nothing in the code says what this checks, and it may be a licence check: it makes no key and
	 * passes nothing.
	 */
	public static void verify() {
		throw new IllegalStateException("DataOpt.verify: no check is known here, so nothing is passed");
	}

	/** The arcs of an OID whose DER contents are len bytes at off, joined with dots. */
	public static String byte2OID(byte[] buf, int off, int len) {
		StringBuffer sb = new StringBuffer();
		BigInteger v = BigInteger.ZERO;
		boolean first = true;
		for (int i = off; i < off + len; i++) {
			v = v.shiftLeft(7).or(BigInteger.valueOf(buf[i] & 0x7f));
			if ((buf[i] & 0x80) != 0 && i < off + len - 1)
				continue;
			if (first) {
				int x = v.compareTo(BigInteger.valueOf(80)) < 0 ? v.intValue() / 40 : 2;
				sb.append(x).append('.').append(v.subtract(BigInteger.valueOf(40 * x)));
				first = false;
			} else
				sb.append('.').append(v);
			v = BigInteger.ZERO;
		}
		return sb.toString();
	}

	/** {offset of the contents, length of the contents} of the TLV at off, or null if none fits before end. */
	private static int[] readTL(byte[] der, int off, int end) {
		if (off + 2 > end)
			return null;
		int len = der[off + 1] & 0xff;
		int pos = off + 2;
		if (len > 0x80) {
			int n = len & 0x7f;
			if (n > 4 || pos + n > end)
				return null;
			len = 0;
			for (int i = 0; i < n; i++)
				len = (len << 8) | (der[pos++] & 0xff);
		}
		if (len < 0 || pos + len > end)
			return null;
		return new int[] { pos, len };
	}
}
