/*
 * Stand-in for the certificate authority SDK (which cannot be had): its X.509 certificate, a real
 * certificate (read by the JDK) with the SDK's extra accessors.
 */
package com.obrenor.cert;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;

/**
 * Wraps a certificate that the JDK's X.509 CertificateFactory parses from DER in getInstance (the
 * private constructor leaves no other way to build one) and answers every accessor from that
 * wrapped certificate, adding the serial number as uppercase hex and the subject and issuer names
 * as strings.
 */
public class X509Certificate extends java.security.cert.X509Certificate {
	private final java.security.cert.X509Certificate cert;

	private X509Certificate(java.security.cert.X509Certificate cert) {
		this.cert = cert;
	}

	public static X509Certificate getInstance(byte[] der) throws CertificateException {
		CertificateFactory f = CertificateFactory.getInstance("X.509");
		return new X509Certificate((java.security.cert.X509Certificate) f.generateCertificate(new ByteArrayInputStream(der)));
	}

	/** The serial number in uppercase hex. */
	public String getICASerialNumber() {
		return cert.getSerialNumber().toString(16).toUpperCase();
	}

	public String getSubjectDNString() {
		return cert.getSubjectX500Principal().getName();
	}

	public String getIssuerDNString() {
		return cert.getIssuerX500Principal().getName();
	}

	public void checkValidity() throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, java.security.NoSuchAlgorithmException, java.security.InvalidKeyException, java.security.NoSuchProviderException, java.security.SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
