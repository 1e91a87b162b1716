/*
 * Root of this package's exception types: every constructor hands its error code, message and/or
 * cause unchanged to the matching constructor of the exception it extends, and it adds no state or
 * behaviour.
 */
package cn.gov.gallador.tsm.exception;

import com.cfcc.yak.exception.YakBaseException;

public class TSMBaseException extends YakBaseException {
	
	private static final long serialVersionUID = 1L;


	public TSMBaseException(String errcode, String errdesc, Exception e) {
		super(errcode, errdesc, e);
	}

	public TSMBaseException(String errcode, String msg) {
		super(errcode,msg);
	}

	public TSMBaseException(String errcode, Throwable cause) {
		super(errcode,cause);
	}

	public TSMBaseException(String msg) {
		super(msg);
	}

	public TSMBaseException(Throwable cause, String msg) {
		super(cause,msg);
	}

	public TSMBaseException(Throwable cause) {
		super(cause);
	}

}
