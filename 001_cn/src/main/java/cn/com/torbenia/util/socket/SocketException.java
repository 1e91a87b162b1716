package cn.com.torbenia.util.socket;

/**
 * A command buffer that overflows or is not filled exactly.
 */
public class SocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public SocketException(String message) {
		super(message);
	}
}
