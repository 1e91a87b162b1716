/*
 * Adds and removes padding in which every pad byte holds the pad length. The private counters
 * return -1 for malformed input, and the public methods turn that into null.
 */
package cn.com.torbenia.hsm.crypto.padding;

public class PKCS5Padding {
	public String getPaddingName() {
		return null;
	}

	public byte[] addPadding(byte[] inBytes, int blockLength) {
		int padLength = padCount(inBytes, blockLength);

		if (padLength < 0)
			return null;
		else if (padLength == 0)
			padLength = blockLength;

		byte padData = (byte) padLength;
		byte[] outBytes = new byte[inBytes.length + padLength];

		System.arraycopy(inBytes, 0, outBytes, 0, inBytes.length);

		for (int i = inBytes.length; i < outBytes.length; i++)
			outBytes[i] = padData;

		return outBytes;
	}

	public byte[] unPadding(byte[] inBytes, int blockLength) {
		int unpadLength = unpadCount(inBytes, blockLength);

		if (unpadLength <= 0)
			return null;

		byte[] outBytes = new byte[inBytes.length - unpadLength];
		System.arraycopy(inBytes, 0, outBytes, 0, inBytes.length - unpadLength);

		return outBytes;
	}

	// -1:Form Error; >=0 OK;
	private int padCount(byte[] inBytes, int blockLength) {
		int padCount = 0;

		if (blockLength >= 0xff)
			return -1;

		// Yields 1 to blockLength; for example, 13 bytes with block length 8 give 3, and aligned
		// data gets a full extra block.
		padCount = blockLength - inBytes.length % blockLength;

		return padCount;
	}

	private int unpadCount(byte[] inBytes, int blockLength) {
		int unpadCount = 0;

		if (inBytes[inBytes.length - 1] > blockLength
				|| inBytes[inBytes.length - 1] <= 0
				|| inBytes[inBytes.length - 1] > inBytes.length)
			return -1;

		unpadCount = inBytes[inBytes.length - 1];
		// Besides the last byte, the first pad byte must also equal the count.
		if (inBytes[inBytes.length - unpadCount] != unpadCount)
			return -1;

		return unpadCount;
	}
}
