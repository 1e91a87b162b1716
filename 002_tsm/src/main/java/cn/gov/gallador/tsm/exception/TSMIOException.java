/*
 * Adds nothing to TSMBaseException: each constructor passes its code, message or cause straight
 * through, and only the distinct type lets handlers separate it from its sibling subclasses.
 */
package cn.gov.gallador.tsm.exception;

public class TSMIOException extends TSMBaseException {
	
	private static final long serialVersionUID = 1L;

	public TSMIOException(String errcode, String errdesc, Exception e) {
		super(errcode, errdesc, e);
	}

	public TSMIOException(String errcode, String msg) {
		super(errcode,msg);
	}

	public TSMIOException(String errcode, Throwable cause) {
		super(errcode,cause);
	}

	public TSMIOException(String msg) {
		super(msg);
	}

	public TSMIOException(Throwable cause, String msg) {
		super(cause,msg);
	}

	public TSMIOException(Throwable cause) {
		super(cause);
	}

}
