/*
 * Another pass-through subtype of TSMBaseException: each constructor forwards code, message or
 * cause untouched, and the class carries no state, so it differs from its siblings only in type.
 */
package cn.gov.gallador.tsm.exception;

public class TSMSecretException extends TSMBaseException {
	public TSMSecretException(String errcode, String errdesc, Exception e) {
		super(errcode, errdesc, e);
	}

	public TSMSecretException(String errcode, String msg) {
		super(errcode,msg);
	}

	public TSMSecretException(String errcode, Throwable cause) {
		super(errcode,cause);
	}

	public TSMSecretException(String msg) {
		super(msg);
	}

	public TSMSecretException(Throwable cause, String msg) {
		super(cause,msg);
	}

	public TSMSecretException(Throwable cause) {
		super(cause);
	}
}
