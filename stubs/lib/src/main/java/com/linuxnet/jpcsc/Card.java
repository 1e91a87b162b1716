/*
 * Stand-in for the PC/SC card reader library (a device this machine lacks): a card that answers each APDU with
 * a status word worked out from it: 6700 for a length that does not match its Lc, 6E00 for the
 * invalid class FF, 9000 otherwise. It holds no applications and returns no data.
 */
package com.linuxnet.jpcsc;

public class Card {
	private boolean connected = true;

	public byte[] Transmit(Apdu apdu) {
		if (!connected)
			throw new IllegalStateException("card disconnected");
		byte[] c = apdu.bytes;
		if (c.length < 4 || (c.length > 5 && c.length != 5 + (c[4] & 0xff) && c.length != 6 + (c[4] & 0xff)))
			return new byte[] { 0x67, 0x00 };
		if ((c[0] & 0xff) == 0xff)
			return new byte[] { 0x6E, 0x00 };
		return new byte[] { (byte) 0x90, 0x00 };
	}

	public void Disconnect() {
		connected = false;
	}
}
