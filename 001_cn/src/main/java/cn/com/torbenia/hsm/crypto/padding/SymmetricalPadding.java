/*
 * Static helpers pad and unpad data by a padflag scheme from 0 to 5. Padding returns null for
 * unknown flags, and for flag 5 when the data is not aligned. _unPadData handles flags 0 to 4 and
 * returns its input unchanged when the trailing bytes fail its check.
 */
package cn.com.torbenia.hsm.crypto.padding;

public class SymmetricalPadding {
	/** 对数据填充 */
	public static byte[] _PadData(int padflag, int blocklen, byte[] indata) {
		int outbuflen;
		int offset;
		byte[] outbuf;

		switch (padflag) {
		case 0: /* 0x80 后补 0x00,长度已对齐时不填充 */
			if ((indata.length % blocklen) == 0) {
				return indata;
			} else {
				// Rounds up past the data to the next multiple; for example, 13 bytes with
				// blocklen 8 give 16, and 16 aligned bytes give 24.
				outbuflen = ( (indata.length + blocklen) / blocklen)
						* blocklen;
				outbuf = new byte[outbuflen];
				offset = indata.length;
				System.arraycopy(indata, 0, outbuf, 0, indata.length);
				outbuf[offset++] = (byte) 0x80;
				for (; offset < outbuflen; offset++)
					outbuf[offset] = 0;
				return outbuf;
			}
		case 1: /* 0x80 后补 0x00,始终填充 */
			outbuflen = ( (indata.length + blocklen) / blocklen) * blocklen;
			outbuf = new byte[outbuflen];
			offset = indata.length;
			System.arraycopy(indata, 0, outbuf, 0, indata.length);
			outbuf[offset++] = (byte) 0x80;
			for (; offset < outbuflen; offset++)
				outbuf[offset] = 0;
			return outbuf;
		case 2: /* 补 0x00,长度已对齐时不填充 */
			if ((indata.length % blocklen) == 0) {
				return indata;
			} else {
				outbuflen = ( (indata.length + blocklen) / blocklen)
						* blocklen;
				outbuf = new byte[outbuflen];
				System.arraycopy(indata, 0, outbuf, 0, indata.length);
				return outbuf;
			}
		case 3: /* 补 0x00,最后一字节为填充长度 */
			outbuflen = ( (indata.length + blocklen) / blocklen) * blocklen;
			outbuf = new byte[outbuflen];
			System.arraycopy(indata, 0, outbuf, 0, indata.length);
			// For example, 13 bytes with blocklen 8 end in 0x00 0x00 0x03.
			outbuf[outbuflen - 1] = (byte) (outbuflen - indata.length);
			return outbuf;
		case 4: /* 每个填充字节均为填充长度 */
			outbuflen = ( (indata.length + blocklen) / blocklen) * blocklen;
			outbuf = new byte[outbuflen];
			int addlen = outbuflen - indata.length;
			offset = indata.length;
			System.arraycopy(indata, 0, outbuf, 0, indata.length);
			for (; offset < outbuflen; offset++)
				outbuf[offset] = (byte) addlen;
			return outbuf;
		case 5: /* 不填充,长度须为分组长度的整数倍 */
			if ((indata.length % blocklen) == 0)
				return indata;
			else
				return null;
		default:
			return null;
		}

	}

	/** 去除填充数据 */
	public static byte[] _unPadData(int padflag, int blocklen, byte[] indata) {
		int outlen, i;
		byte[] outdata;

		switch (padflag) {
		case 0:
		case 1:
			outlen = 0;
			// A last byte other than 0x00 or 0x80 means there is no padding, so the data comes
			// back as is.
			if ((indata[indata.length - 1] != 0x00)
					&& (indata[indata.length - 1] != (byte) 0x80))
				return indata;
			i = 1;
			// Walks back over zeros to the 0x80. For an 8-byte input with 0x80 at index 5, i
			// reaches 2 and outlen becomes 5. Any other byte returns the input, and if no 0x80
			// appears within blocklen bytes, outlen stays 0 and an empty array results.
			while (i <= blocklen) {
				if (indata[indata.length - i] == (byte) 0x80) {
					outlen = indata.length - i;
					break;
				} else if ( (indata[indata.length - i] == 0x00)
						&& (indata[indata.length - i - 1] != (byte) 0x80)) {
					i++;
				} else if ( (indata[indata.length - i] == 0x00)
						&& (indata[indata.length - i - 1] == (byte) 0x80)) {
					outlen = indata.length - i - 1;
					break;
				} else
					return indata;
			}

			outdata = new byte[outlen];
			System.arraycopy(indata, 0, outdata, 0, outlen);

			return outdata;
		case 2:
			outlen = indata.length - blocklen;
			// Strips up to one block of trailing zeros, including any the data itself ended with.
			// An all-zero last block is removed whole.
			for (i = 1; i <= blocklen; i++) {
				if (indata[indata.length - i] != 0x00) {
					outlen = indata.length - i + 1;
					break;
				}
			}

			outdata = new byte[outlen];
			System.arraycopy(indata, 0, outdata, 0, outlen);

			return outdata;
		case 3:
			// The count is the signed last byte. For example, a last byte of 3 keeps all but 3
			// bytes, and the two bytes before it must be zero.
			outlen = indata.length - indata[indata.length - 1];
			if ((indata[indata.length - 1] & 0xff) > blocklen)
				return indata;
			for (i = 0; i < indata[indata.length - 1] - 1; i++) {
				if (indata[outlen + i] != 0x00)
					return indata;
			}

			outdata = new byte[outlen];
			System.arraycopy(indata, 0, outdata, 0, outlen);

			return outdata;
		case 4:
			outlen = indata.length - indata[indata.length - 1];
			if ((indata[indata.length - 1] & 0xff) > blocklen)
				return indata;
			// Compares each pad byte with the next one, so every pad byte must equal the last.
			for (i = 0; i < indata[indata.length - 1] - 1; i++) {
				if (indata[outlen + i] != indata[outlen + i + 1])
					return indata;
			}

			outdata = new byte[outlen];
			System.arraycopy(indata, 0, outdata, 0, outlen);

			return outdata;
		}

		// Flag 5 and unknown flags return the input unchanged.
		return indata;
	}

}
