/*
 * Stand-in for the financial software maker's framework (which cannot be had): its Base64 helper, worked by bcprov.
 */
package com.cfcc.jaf.common.util;

import org.bouncycastle.util.encoders.Base64;

public class Base64Util {
	public static String encodeBytes(byte[] b) {
		return new String(Base64.encode(b));
	}

	public static byte[] decode(String s) {
		return Base64.decode(s);
	}
}
