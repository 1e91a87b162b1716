/*
 * Stand-in for the financial software maker's framework (which cannot be had): its string helper.
 */
package com.cfcc.yak.util.common;

public class StringHelper {
	/** s preceded by as many c as make it len characters long. */
	public static String fillPreWithChar(String s, String c, int len) {
		StringBuffer sb = new StringBuffer();
		for (int i = s.length(); i < len; i++)
			sb.append(c);
		return sb.append(s).toString();
	}
}
