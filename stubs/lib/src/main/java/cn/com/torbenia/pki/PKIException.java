/*
 * Stand-in for PKIException of the HSM maker's PKI library, which cannot be had: a checked
 * exception with an error code (and a description in its message).
 */
package cn.com.torbenia.pki;

public class PKIException extends Exception {
	private static final long serialVersionUID = 1L;

	protected String errCode;

	public PKIException(String errCode) {
		super(errCode);
		this.errCode = errCode;
	}

	public PKIException(String errCode, String errDesc) {
		super(errCode + " " + errDesc);
		this.errCode = errCode;
	}

	public PKIException(String errCode, Exception history) {
		super(errCode, history);
		this.errCode = errCode;
	}

	public PKIException(String errCode, String errDesc, Exception history) {
		super(errCode + " " + errDesc, history);
		this.errCode = errCode;
	}

}
