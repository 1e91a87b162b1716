/*
 * Stand-in for the financial software maker's framework (which cannot be had): the root of its
 * checked exceptions, with an error code and a message.
 */
package com.cfcc.yak.exception;

public class YakBaseException extends Exception {
	private static final long serialVersionUID = 1L;

	private String errcode;

	public YakBaseException(String errcode, String errdesc, Exception e) {
		super(errdesc, e);
		this.errcode = errcode;
	}

	public YakBaseException(String errcode, String msg) {
		super(msg);
		this.errcode = errcode;
	}

	public YakBaseException(String errcode, Throwable cause) {
		super(errcode, cause);
		this.errcode = errcode;
	}

	public YakBaseException(String msg) {
		super(msg);
	}

	public YakBaseException(Throwable cause, String msg) {
		super(msg, cause);
	}

	public YakBaseException(Throwable cause) {
		super(cause);
	}

}
