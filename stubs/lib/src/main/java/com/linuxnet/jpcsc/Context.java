/*
 * Stand-in for the PC/SC card reader library (a device this machine lacks): a context that connects to the
 * one stand-in card, whatever reader is named.
 */
package com.linuxnet.jpcsc;

public class Context {
	private boolean established;

	public void EstablishContext(int scope, String a, String b) {
		established = true;
	}

	public Card Connect(String reader) {
		if (!established)
			throw new IllegalStateException("no context established");
		return new Card();
	}

	public void ReleaseContext() {
		established = false;
	}
}
