/*
 * Stand-in for the financial software maker's remote-call framework and for the CA cluster behind
 * it, neither of which can be had. It contacts no host: it does the CA's work itself, in this
 * process, with a CA key made once per process:
 *   ca.002.01  issues a certificate from the PKCS#10 request (the request's subject and key);
 *   ca.005.01  revokes by serial number (additional field serialNum, decimal; an unknown serial is refused);
 *   ca.007.01  answers an OCSP request with the status ("good" or "revoked") of the serial it asks
 *              about, or reject code 10012 for a serial it never issued.
 */
package com.cfcc.yak.remotecall;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class RemoteCallYakUtil {
	private static KeyPair caKeys;
	private static X500Principal caName = new X500Principal("CN=CA Replacement");
	private static final Map<BigInteger, X509Certificate> issued = new HashMap<BigInteger, X509Certificate>();
	private static final Set<BigInteger> revoked = new HashSet<BigInteger>();
	private static final SecureRandom random = new SecureRandom();

	public static synchronized CallResponseBean doClusterCall(String cluster, String[] hosts, int heartBeatInterval, int timeOut,
			RemoteRequestBean request) throws Exception {
		if (hosts == null || hosts.length == 0 || hosts[0].trim().length() == 0)
			throw new IllegalArgumentException("no host for cluster " + cluster);
		if (caKeys == null) {
			if (Security.getProvider("BC") == null)
				Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			caKeys = g.generateKeyPair();
		}
		String code = request.getFunctionCode();
		if ("ca.002.01".equals(code))
			return issue(request.getRequestData());
		if ("ca.005.01".equals(code)) {
			BigInteger serial = new BigInteger((String) request.getAdditionalData().get("serialNum"));
			if (!issued.containsKey(serial))
				return new CallResponseBean("F", "10012", "no certificate " + serial, null);
			revoked.add(serial);
			return new CallResponseBean("S", null, null, null);
		}
		if ("ca.007.01".equals(code)) {
			BigInteger serial = new OCSPReq(request.getRequestData()).getRequestList()[0].getCertID().getSerialNumber();
			if (!issued.containsKey(serial))
				return new CallResponseBean("F", "10012", "no certificate " + serial, null);
			CallResponseBean res = new CallResponseBean("S", null, null, null);
			res.getAdditionalData().put("status", revoked.contains(serial) ? "revoked" : "good");
			return res;
		}
		return new CallResponseBean("F", "10001", "unknown function code " + code, null);
	}

	private static CallResponseBean issue(byte[] csrBytes) throws Exception {
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(csrBytes);
			if (!csr.verify("BC"))
				return new CallResponseBean("F", "10002", "the request's signature does not verify", null);
		} catch (Exception e) {
			return new CallResponseBean("F", "10002", "not a certificate request: " + e.getMessage(), null);
		}
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		BigInteger serial = new BigInteger(63, random).add(BigInteger.ONE);
		g.setSerialNumber(serial);
		g.setIssuerDN(caName);
		g.setSubjectDN(new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded()));
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		g.setPublicKey(csr.getPublicKey("BC"));
		g.setSignatureAlgorithm("SHA1withRSA");
		X509Certificate cert = g.generate(caKeys.getPrivate(), "BC");
		issued.put(serial, cert);
		return new CallResponseBean("S", null, null, cert.getEncoded());
	}
}
