/*
 * Stand-in for the financial software maker's framework (which cannot be had): its string test.
 */
package com.cfcc.jaf.common.util;

public class StringUtil {
	/** True when s holds a character that is not white space. */
	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}
}
