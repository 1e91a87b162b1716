/*
 * Checked exception for padding format errors, built on DataFormatException, with or without a
 * message.
 */
package cn.com.torbenia.hsm.crypto.padding;

import java.util.zip.DataFormatException;

public class PaddingException extends DataFormatException {
	private static final long serialVersionUID = 3697391742856912245L;

	public PaddingException() {
		super();
	}

	public PaddingException(String message) {
		super(message);
	}
}
