/*
 * Stand-in for the certificate authority SDK's RA client. The RA server cannot be had, so this does
 * the RA's work itself, in this process: it makes a CA key once, enrolls users, issues certificates
 * (with a key it makes, for a given key pair, or from a PKCS#10 request), renews them, and keeps
 * what it issued to answer queries. It contacts no host: addRaService only records the address.
 */
package com.obrenor.raapi;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;

public class RaCertManager {
	public static final String VALID = "VALID";
	public static final String ENROLLED = "ENROLLED";

	private static KeyPair caKeys;
	private static X509Certificate caCert;
	/** serial (uppercase hex) -> {certificate, user name} */
	private static final Map issued = new HashMap();
	/** user name -> {UserInfo, PIN} waiting for pickup */
	private static final Map enrolled = new HashMap();
	private static final SecureRandom random = new SecureRandom();

	private final String rao, raou;
	private final List services = new ArrayList();

	RaCertManager(String rao, String raou) {
		this.rao = rao;
		this.raou = raou;
	}

	/** The CA certificate of this process, made with its key on first use. */
	public static synchronized X509Certificate getCACertificate() {
		if (caCert == null) {
			try {
				if (Security.getProvider("BC") == null)
					Security.addProvider(new BouncyCastleProvider());
				caKeys = newKeyPair();
				X500Principal dn = new X500Principal("CN=RA Replacement CA");
				caCert = sign(dn, caKeys.getPublic(), 3650);
			} catch (Exception e) {
				throw new IllegalStateException("cannot make the CA key", e);
			}
		}
		return caCert;
	}

	public void addRaService(String url) {
		services.add(url);
	}

	private void check() throws RaServiceUnavailable {
		if (services.isEmpty())
			throw new RaServiceUnavailable("no RA service added");
		getCACertificate();
	}

	public synchronized OperationResult enrollCert(UserInfo ui) throws RaServiceUnavailable {
		check();
		if (ui.getUserName() == null || ui.getCertReqChallenge() == null)
			return new EnrollResult(false, "user name and password are needed");
		String pin = String.valueOf(100000 + random.nextInt(900000));
		enrolled.put(ui.getUserName(), new Object[] { ui, pin });
		return new EnrollResult(true, pin);
	}

	public synchronized PickupResult pickupCert(String pin, String pwd, String userName) throws Exception {
		check();
		Object[] e = (Object[]) enrolled.get(userName);
		if (e == null || !e[1].equals(pin) || !((UserInfo) e[0]).getCertReqChallenge().equals(pwd))
			return new PickupResult("no enrollment of " + userName + " with this PIN and password");
		enrolled.remove(userName);
		return generatePfx((UserInfo) e[0]);
	}

	public PickupResult generatePfx(UserInfo ui) throws Exception {
		return generatePfx(ui, newKeyPair());
	}

	public synchronized PickupResult generatePfx(UserInfo ui, KeyPair kp) throws Exception {
		check();
		if (ui.getUserName() == null || ui.getCertReqChallenge() == null)
			return new PickupResult("user name and password are needed");
		X509Certificate cert = issue(subject(ui.getUserName()), kp.getPublic(), ui);
		char[] pwd = ui.getCertReqChallenge().toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, pwd);
		ks.setKeyEntry(ui.getUserName(), kp.getPrivate(), pwd, new java.security.cert.Certificate[] { cert, caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ks.store(out, pwd);
		return result(cert, new String(Base64.encode(out.toByteArray())));
	}

	public PickupResult USBKeyEnrollCert(UserInfo ui) throws Exception {
		return fromRequest(ui.getCertReqBuffer(), ui, null);
	}

	public PickupResult adminEnrollCert(UserInfo ui) throws Exception {
		return fromRequest(ui.getCertReqBuffer(), ui, null);
	}

	/**
	 * Issues at once from the request, when it is signed with the certificate that it renews: the
	 * new certificate keeps the renewed one's subject and takes only the key from the request.
	 */
	public synchronized OperationResult renewCert(RenewInfo ri) throws Exception {
		check();
		Object[] orig = (Object[]) issued.get(ri.getOrigCertSerialNumber());
		if (orig == null)
			return new PickupResult("unknown certificate " + ri.getOrigCertSerialNumber());
		X509Certificate signer;
		try {
			signer = (X509Certificate) new RecipientBcImpl().verifySignature(
					("LOGONDATA:" + ri.getCertReqBuf()).getBytes("UTF-8"), ri.getPkcsInformation().getBytes());
		} catch (Exception e) {
			return new PickupResult("the logon data does not verify: " + e.getMessage());
		}
		if (!signer.getSerialNumber().equals(((X509Certificate) orig[0]).getSerialNumber()))
			return new PickupResult("the logon data is not signed by the certificate renewed");
		UserInfo ui = new UserInfo();
		ui.setUserName((String) orig[1]);
		return fromRequest(ri.getCertReqBuf(), ui, ((X509Certificate) orig[0]).getSubjectX500Principal());
	}

	public synchronized QueryResult queryCertBySerialNumber(String serial, Object cvmClient) throws RaServiceUnavailable {
		check();
		if (!issued.containsKey(serial))
			return new QueryResult(false, "no certificate " + serial, null);
		List l = new ArrayList();
		l.add(new CertInfo(VALID));
		return new QueryResult(true, "", l);
	}

	/** The user's certificates, and an enrollment still waiting for pickup (the page and dates are not used). */
	public synchronized QueryResult queryCerts(UserInfo ui, int page, int size, String queryType, Object a, Object b) throws RaServiceUnavailable {
		check();
		List l = new ArrayList();
		for (Object o : issued.values())
			if (((Object[]) o)[1].equals(ui.getUserName()))
				l.add(new CertInfo(VALID));
		if (enrolled.containsKey(ui.getUserName()))
			l.add(new CertInfo(ENROLLED));
		return new QueryResult(true, "", l);
	}

	/** A certificate for the request's key, named dn, or as the request names it when dn is null. */
	private synchronized PickupResult fromRequest(String base64Csr, UserInfo ui, X500Principal dn) throws Exception {
		check();
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(Base64.decode(base64Csr));
			if (!csr.verify("BC"))
				return new PickupResult("the certificate request does not verify");
		} catch (Exception e) {
			return new PickupResult("not a certificate request: " + e.getMessage());
		}
		if (dn == null)
			dn = new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded());
		return result(issue(dn, csr.getPublicKey("BC"), ui), null);
	}

	private X500Principal subject(String userName) {
		return new X500Principal("CN=" + userName + ", OU=" + raou + ", O=" + rao);
	}

	private X509Certificate issue(X500Principal dn, PublicKey key, UserInfo ui) throws Exception {
		String days = ui.getCertReqOverrideValidity();
		X509Certificate cert = sign(dn, key, days == null || days.length() == 0 ? 365 : Integer.parseInt(days));
		issued.put(cert.getSerialNumber().toString(16).toUpperCase(), new Object[] { cert, ui.getUserName() });
		return cert;
	}

	private static X509Certificate sign(X500Principal dn, PublicKey key, int days) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(new BigInteger(63, random).add(BigInteger.ONE));
		g.setIssuerDN(caCert == null ? dn : caCert.getSubjectX500Principal());
		g.setSubjectDN(dn);
		g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
		g.setNotAfter(new Date(System.currentTimeMillis() + days * 86400000L));
		g.setPublicKey(key);
		g.setSignatureAlgorithm("SHA1withRSA");
		if (caCert == null)
			g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		return g.generate(caKeys.getPrivate(), "BC");
	}

	private static PickupResult result(X509Certificate cert, String p12) throws Exception {
		return new PickupResult(true, "issued", new String(Base64.encode(cert.getEncoded())), p12,
				cert.getSerialNumber().toString(16).toUpperCase());
	}

	private static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

}
