package cn.gov.gallador.tsm.utils.security;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The JCE provider the certificate readers use: bcprov, registered on first use.
 */
public class SecurityProvider {
	public static String getProvierName() {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		return "BC";
	}
}
