/*
 * Stand-in for the financial software maker's framework (which cannot be had): its common business error.
 */
package com.cfcc.yak.exception.common;

import com.cfcc.yak.exception.YakBaseException;

public class YakCommonException extends YakBaseException {
	private static final long serialVersionUID = 1L;

	public YakCommonException(String msg) {
		super(msg);
	}
}
