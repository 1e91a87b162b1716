/*
 * Stand-in for the PC/SC card reader library (a device this machine lacks): its constants.
 */
package com.linuxnet.jpcsc;

public class PCSC {
	public static final int SCOPE_SYSTEM = 2;
	public static final int PROTOCOL_T0 = 1;
	public static final int PROTOCOL_T1 = 2;
}
