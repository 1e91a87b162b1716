/*
 * Accepts a string whose GBK bytes are double-byte pairs with an allowed second byte, or single
 * bytes in NpcXcharValidator's set; null passes.
 */
package cn.gov.gallador.tsm.utils;

import java.io.UnsupportedEncodingException;

public class NpcGcharValidator {
	/**
	 * 验证是否是国标字符
	 * 
	 * @param value
	 * @return
	 */
	public static boolean isValid(String value) {
		try {
			if (value == null) {
				return true;
			}
			byte[] chars = value.getBytes("GBK");

			int i = 0;
			for (i = 0; i < chars.length; i++) {

				// High bit set marks a lead byte; its follower fails if 0x7f, '{', '}', or a byte
				// below 0x40 with high bit clear.
				if ((chars[i] & ~0x7f) == -128) { // 如果是汉字
					if (chars[i + 1] == (byte) 0x7f
							|| chars[i + 1] == (byte) 0x7b
							|| chars[i + 1] == (byte) 0x7d
							|| (chars[i + 1] & ~0x7f) != -128
							&& chars[i + 1] < 0x40) {
						return false;
					}
					i++;
				} else if (NpcXcharValidator.isXsets(chars[i])) { // 如果是数字字母
					continue;
				} else {
					return false;
				}
			}

			return true;
		} catch (UnsupportedEncodingException e) {
			return false;
		}

	}
	public static void main(String[] args){
		NpcGcharValidator validator= new NpcGcharValidator();
		System.out.println(validator.isValid("行:"));
	}
}
