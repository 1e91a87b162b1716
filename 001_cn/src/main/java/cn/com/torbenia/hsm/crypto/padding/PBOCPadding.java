/*
 * Adds and strips 0x80-then-zeros padding. addPadding(byte[], int) fills one block in place, while
 * the padflag methods build new arrays: flag 0 leaves aligned data unpadded and flag 1 always
 * pads.
 */
package cn.com.torbenia.hsm.crypto.padding;

import cn.com.torbenia.hsm.crypto.InvalidCipherTextException;

import java.security.SecureRandom;

public class PBOCPadding implements BlockCipherPadding {

	public void init(SecureRandom random) throws IllegalArgumentException {
	}

	public String getPaddingName() {
		return "PBOC";
	}

	public int addPadding(byte[] in, int inOff) {
		// The pad length is taken before inOff advances, and inOff must be below in.length. For
		// example, an 8-byte block with inOff 5 gets 0x80 at index 5 and zeros at 6 and 7, and the
		// method returns 3.
		byte code = (byte) (in.length - inOff);
		byte padByte = (byte) 0x80;
		byte zero = 0x00;
		in[inOff++] = padByte;

		while (inOff < in.length) {
			in[inOff] = zero;
			inOff++;
		}

		return code;
	}

	public int padCount(byte[] in) throws InvalidCipherTextException {
		int flag = in.length;
		int count = (in[in.length - 1] & 0xff);

		if (flag != 8) {
			throw new InvalidCipherTextException("pad block corrupted");
		}

		// Scans from the end for the first 0x80; if none is found, the unsigned last byte is
		// returned as the count.
		for (int i = flag; i > 0; i--) {
			if (in[i - 1] == (byte) 0x80) {
				count = flag - i + 1;
				break;
			}
		}

		return count;
	}

	public byte[] addPadding(int padflag, int blocklen, byte[] in) {
		byte[] out = null;
		switch (padflag) {
		case 0: {
			// addL runs from 1 to blocklen; for example, 5 bytes with blocklen 8 give addL 3. addL
			// equal to blocklen means the input is aligned, and it is returned as is.
			int addL = blocklen - in.length % blocklen;
			out = new byte[addL + in.length];

			System.arraycopy(in, 0, out, 0, in.length);

			if (addL % blocklen == 0)
				return in;

			out[in.length] = (byte) 0x80;
			for (int i = 0; i < addL - 1; i++) {
				out[in.length + i + 1] = (byte) 0x0;
			}

			return out;
		}
		case 1: {
			int addL = blocklen - in.length % blocklen;
			out = new byte[addL + in.length];

			System.arraycopy(in, 0, out, 0, in.length);
			out[in.length] = (byte) 0x80;

			if (addL % blocklen == 0)
				return out;

			for (int i = 0; i < addL - 1; i++) {
				out[in.length + i + 1] = (byte) 0x0;
			}

			return out;
		}
		default:
			return in;
		}
	}

	public byte[] unPadding()
	{
		return null;
	}

	public byte[] unPadding(int padflag, int blocklen, byte[] in)
			throws InvalidCipherTextException {
		switch (padflag) {
		case 0: {
			int count = 0;
			int flag = in.length;

			if ((flag % blocklen) != 0)
				throw new InvalidCipherTextException("pad block corrupted");

			// Skips trailing zeros back to a 0x80. Any other byte ends the scan with count 0, and
			// a count of blocklen or more strips nothing.
			for (int i = flag; i > 0; i--) {
				if (in[i - 1] == (byte) 0x80) {
					count = flag - i + 1;
					break;
				}
				if (in[i - 1] != (byte) 0x0)
					break;
			}

			if (count >= blocklen)
				count = 0;

			byte[] out = new byte[in.length - count];
			System.arraycopy(in, 0, out, 0, in.length - count);

			return out;
		}
		case 1: {
			if ((in.length % blocklen) != 0)
				throw new InvalidCipherTextException("pad block corrupted");

			int flag = in.length - 1;
			// Drops the first 0x80 found among the last blocklen bytes, along with everything
			// after it. If none is found, control falls into default and in is returned.
			for (int i = 1; i <= blocklen; i++) {
				if ((in[flag] != (byte) 0x0)
						&& (in[flag] == (byte) 0x80)) {
					byte[] out = new byte[in.length - i];
					System.arraycopy(in, 0, out, 0, in.length - i);

					return out;
				}

				flag--;
			}

		}
		default:
			return in;
		}
	}
}
