/*
 * Stand-in for the PC/SC card reader library (a device this machine lacks): a command buffer.
 */
package com.linuxnet.jpcsc;

public class Apdu {
	private final int capacity;
	byte[] bytes = new byte[0];

	public Apdu(int capacity) {
		this.capacity = capacity;
	}

	public void set(byte[] command) {
		if (command.length > capacity)
			throw new IllegalArgumentException("APDU longer than " + capacity + " bytes");
		bytes = command.clone();
	}
}
