/*
 * Mirrors every TSMBaseException constructor and forwards the arguments unchanged; with no fields
 * or methods of its own, it matters only as a type that callers can throw and catch separately.
 */
package cn.gov.gallador.tsm.exception;

public class TSMTransformerException extends TSMBaseException {
	
	public TSMTransformerException(String errcode, String errdesc, Exception e) {
		super(errcode, errdesc, e);
	}

	public TSMTransformerException(String errcode, String msg) {
		super(errcode,msg);
	}

	public TSMTransformerException(String errcode, Throwable cause) {
		super(errcode,cause);
	}

	public TSMTransformerException(String msg) {
		super(msg);
	}

	public TSMTransformerException(Throwable cause, String msg) {
		super(cause,msg);
	}

	public TSMTransformerException(Throwable cause) {
		super(cause);
	}
}
