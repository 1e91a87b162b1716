/*
 * Stand-in for the certificate authority SDK (which cannot be had): the factory of RA connections.
 */
package com.obrenor.raapi;

public class RaFactory {
	public static RaCertManager getRaCertManager(String RAO, String RAOU) {
		return new RaCertManager(RAO, RAOU);
	}
}
