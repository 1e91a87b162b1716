/*
 * A TSMBaseException subtype with no fields or logic; its constructors mirror the parent's one for
 * one and forward their arguments unchanged, so catch blocks can single it out by type alone.
 */
package cn.gov.gallador.tsm.exception;

public class TSMBizException extends TSMBaseException {
	
	private static final long serialVersionUID = 1L;

	public TSMBizException(String errcode, String errdesc, Exception e) {
		super(errcode, errdesc, e);
	}

	public TSMBizException(String errcode, String msg) {
		super(errcode,msg);
	}

	public TSMBizException(String errcode, Throwable cause) {
		super(errcode,cause);
	}

	public TSMBizException(String msg) {
		super(msg);
	}

	public TSMBizException(Throwable cause, String msg) {
		super(cause,msg);
	}

	public TSMBizException(Throwable cause) {
		super(cause);
	}

}
