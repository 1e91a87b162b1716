/*
 * Accepts a string only when every GBK byte appears in a fixed ASCII set of letters, digits,
 * punctuation, space and line breaks.
 */
package cn.gov.gallador.tsm.utils;

import java.io.UnsupportedEncodingException;

import javax.validation.ConstraintValidatorContext;

public class NpcXcharValidator {
	private static final String SbyteSets = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,-_()/=+?!&*<>;@#\n\r: ";
	
  public static boolean isXsets(byte b){
	  // Linear scan; the set is all ASCII, so each character gives one byte.
	  for (byte set : SbyteSets.getBytes()) {
			if (b == set) {
				return true;
			}
		}
	  
	  return false;
  }

  /**
   * 验证字符
   * 
   * @param value
   * @param context
   * @return
   */
  public boolean isValid(String value, ConstraintValidatorContext context) {
    try {
      // Null passes, and so does an empty string.
      if (value == null) {
        return true;
      }
      byte[] chars = value.getBytes("GBK");

      int i = 0;
      for (i = 0; i < chars.length; i++) {
        if (isXsets(chars[i])) {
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


}
