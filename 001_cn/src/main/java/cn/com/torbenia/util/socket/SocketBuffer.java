/*
 * A fixed-size byte buffer for building or parsing a message, with one cursor, offset, that every
 * read and write method starts from. Writes are checked against size and throw SocketException
 * when the data would not fit. Reads are checked against the array length and return null or -1
 * instead. To send, fill the buffer with Write calls and then take the array from BufferComplete.
 * To receive, rewind with toHead or move before reading fields in order.
 */
package cn.com.torbenia.util.socket;

import java.math.BigInteger;

public class SocketBuffer {

	private byte[] buffer;
	private int size;
	private int offset; // offset指向下一个需要写入或读出位置

	public SocketBuffer(int size) {
		this.size = size;
		offset = 0;
		buffer = new byte[size];
	}

	/**
	 * Returns the internal array itself, and only when the cursor has reached size; a partly
	 * filled buffer throws.
	 */
	public byte[] BufferComplete() throws SocketException{
		if (offset == this.size) {
			return this.buffer;
		}
		else {
			throw new SocketException("BufferComplete, error.");
		}
	}

	public void reset(int size) {
		this.size = size;
		offset = 0;
		buffer = new byte[size];
	}

	public void toHead() {
		offset = 0;
	}

	public void move(int offset) {
		this.offset = offset;
	}

	public byte[] ReadByteArray(int length) {
		if (offset + length > buffer.length)
			return null;
		byte[] retBuff = new byte[length];
		System.arraycopy(buffer, offset, retBuff, 0, length);
		offset += length;
		return retBuff;
	}
	
	public byte[] ReadByteArray() {
		int length = buffer.length - offset;
		byte[] retBuff = new byte[length];
		System.arraycopy(buffer, offset, retBuff, 0, length);
		offset += length;
		return retBuff;
	}

	/**
	 * Decodes with the platform default charset, so length counts bytes, not characters.
	 */
	public String ReadString(int length) {
		if (offset + length > buffer.length)
			return null;
		byte[] tmp = new byte[length];
		System.arraycopy(buffer, offset, tmp, 0, length);
		String retString = new String(tmp);
		offset+=length;
		return retString;
	}

	/**
	 * Parses the bytes as ASCII decimal, so "0042" gives 42. A returned -1 may mean too few bytes
	 * or a field that holds -1. Non-digit bytes make parseInt throw before the cursor moves.
	 */
	public int ReadInteger(int length) {
		if (offset + length > buffer.length)
			return -1;
		byte[] tmp = new byte[length];
		System.arraycopy(buffer, offset, tmp, 0, length);
		int retInteger = Integer.parseInt(new String(tmp));
		offset+=length;
		return retInteger;

	}

	public int ReadInteger(int length, int radix) {
		if (offset + length > buffer.length)
			return -1;
		byte[] tmp = new byte[length];
		System.arraycopy(buffer, offset, tmp, 0, length);
		int retInteger = Integer.parseInt(new String(tmp), radix);
		offset+=length;		
		return retInteger;
		
	}

	public void WriteByte(byte addByte) throws SocketException{
		if (offset + 1 > size)
			throw new SocketException("WriteByte, Data too long.");
		buffer[offset] = addByte;
		offset += 1;
	}

	public void WriteByteArray(byte[] addBytes) throws SocketException{
		if (addBytes == null)
			return;
		if (offset + addBytes.length > size)
			throw new SocketException("WriteByteArray,  Data too long.");
		System.arraycopy(addBytes, 0, this.buffer, this.offset, addBytes.length);
		this.offset += addBytes.length;
	}

	public void WriteString(String addString) throws SocketException{
		byte[] bytes = addString.getBytes();
		if (offset + bytes.length > size)
			throw new SocketException("WriteString,  Data too long.");
		System.arraycopy(bytes, 0, this.buffer, this.offset, bytes.length);
		this.offset += bytes.length;
	}
	public void WriteInteger(int addInteger, int length) throws SocketException{
		if (length <= 0 || length > 8)
			throw new SocketException("WriteInteger, error.");
		if (offset + length > size)
			throw new SocketException("WriteInteger,  Data too long.");
		// iTmp becomes 10^length. Adding it to the value and dropping the leading '1' gives zero
		// padding, so 42 with length 4 becomes 10042 and then "0042".
		int iTmp = 10;
		for (int i = 1; i < length; i++)
			iTmp *= 10;
		byte[] bTmp = Integer.toString(addInteger + iTmp).substring(1)
				.getBytes();
		// A value needing more digits fails, and so does a negative one: -5 with length 2 gives
		// 95, then "5", one byte short.
		if (bTmp.length!=length || addInteger >= iTmp)
			throw  new SocketException("WriteInteger, error.");
		System.arraycopy(bTmp, 0, this.buffer, this.offset, length);
		offset += length;
	}

	/**
	 * Same scheme as WriteInteger, using lowercase hex. iTmp is a long because 16^8 exceeds int,
	 * so 255 with length 4 becomes 0x100ff and then "00ff".
	 */
	public void WriteHexInteger(int addInteger, int length) throws SocketException{
		if (length <= 0 || length > 8)
			throw new SocketException("WriteHexInteger, error.");
		if (offset + length > size)
			throw new SocketException("WriteHexInteger,  Data too long.");
		long iTmp = 16;
		for (int i = 1; i < length; i++)
			iTmp *= 16;
		byte[] bTmp = Long.toHexString(addInteger + iTmp).substring(1)
				.getBytes();
		if (bTmp.length!=length || addInteger >= iTmp)
			throw new SocketException("WriteHexInteger, error.");
		System.arraycopy(bTmp, 0, this.buffer, this.offset, length);
		offset += length;
	}
	/**
	 * Writes raw big-endian bytes, right-aligned in a zero-filled field of length bytes, so 1 with
	 * length 4 gives 00 00 00 01.
	 */
	public void WriteHexBigInteger(BigInteger addBI, int length) throws SocketException{
		if (offset + length > size)
			throw new SocketException("WriteHexBigInteger,  Data too long.");
		byte[] ret = new byte[length];
		// toByteArray includes a sign byte, so 255 gives 00 ff; with length 1 the 00 is dropped,
		// leaving ff.
		byte[] tmp = addBI.toByteArray();
		// 去掉正数补码中多出的前导0字节
		if (tmp.length > 1 && tmp[0] == 0 && (tmp[1] < 0) && tmp.length == length + 1)
			System.arraycopy(tmp, 1, ret, 0, length);
		else {
			if (tmp.length > length)
				throw new SocketException("WriteHexBigInteger, Data too long.");
			System.arraycopy(tmp, 0, ret, length - tmp.length, tmp.length);
		}
		System.arraycopy(ret, 0, this.buffer, this.offset, length);
		return;
	}
}
