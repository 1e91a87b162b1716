/*
 * Carries an error code, with or without a description and a causing exception, to PKIException;
 * the four constructors differ only in which of these they pass on.
 */
package cn.com.torbenia.hsm.exception;

import cn.com.torbenia.pki.PKIException;

/**
 * Base of the cipher errors.
 */
public class CipherException extends PKIException {
	private static final long serialVersionUID = 1L;

	public CipherException(String errCode) {
		super(errCode);
	}

	public CipherException(String errCode, Exception history) {
		super(errCode, history);
	}

	public CipherException(String errCode, String errDesc) {
		super(errCode, errDesc);
	}

	public CipherException(String errCode, String errDesc, Exception history) {
		super(errCode, errDesc, history);
	}
}
