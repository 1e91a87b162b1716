/*
 * Tests certificate issuance from a request built in two steps: CAUtil builds the request body,
 * the test signs those exact bytes with its own private key, and CAUtil turns body and signature
 * into a certificate. The tests check that status goes from good to revoked, and that a comma in a
 * field stays inside one subject value. They also check that a signature by another key or an
 * unknown serial raises TSMSecretException, and that the PKCS#1 block CAUtil pads matches a
 * library RSA signature. The helpers are static and keep no state between tests.
 */
package cn.gov.gallador.tsm;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x509.X509Name;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.junit.Test;

import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.CertificateReqInfo;
import cn.gov.gallador.tsm.utils.security.CertificateResInfo;
import cn.gov.gallador.tsm.utils.security.ca.CAUtil;
import cn.gov.gallador.tsm.utils.security.thirdsys.CAHandlerImpl;
import cn.gov.gallador.tsm.utils.security.thirdsys.MtpsCaHandlerImpl;

/** CAUtil over the CA replacement, and CAHandlerImpl over the RA replacement. */
public class CertificateAuthorityTest {

    /**
     * Each call makes a fresh 1024-bit RSA pair, so a test that needs an unrelated key just calls
     * it again.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /**
     * SHA1withRSA over the exact unsigned bytes, the same scheme named later when the request is
     * re-encoded with its signature.
     */
    static byte[] sign(KeyPair kp, byte[] data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(kp.getPrivate());
        s.update(data);
        return s.sign();
    }

    static byte[] unsignedCsr(KeyPair kp) throws Exception {
        return unsignedCsr(kp, "RSA");
    }

    /**
     * Name and email are fixed; the algorithm string becomes the request's method, "RSA" or "ECC"
     * in these tests.
     */
    static byte[] unsignedCsr(KeyPair kp, String algorithm) throws Exception {
        CertificateReqInfo info = new CertificateReqInfo();
        info.setPublicKey(kp.getPublic().getEncoded());
        info.setEncryptMeth(algorithm);
        info.setUserName("alice");
        info.setEmail("alice@example.org");
        return CAUtil.getCertificateCSRwithoutSign(info);
    }

    @Test
    public void csrIssueStatusRevokeStatus() throws Exception {
        KeyPair kp = keyPair();
        byte[] unsigned = unsignedCsr(kp);
        byte[] sig = sign(kp, unsigned);
        // The public key is passed both inside the request and beside it; the user name is
        // expected to come back wrapped as "@@alice@@@" in the DN.
        CertificateResInfo cert = CAUtil.generatorCertificate(unsigned, sig, "RSA", kp.getPublic().getEncoded(), "alice");
        assertTrue(cert.getCertDN().contains("CN=@@alice@@@"));
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey());
        // Status is looked up by the certificate text but revocation by serial number, so both
        // must reach the same record.
        assertEquals("good", CAUtil.queryCertStatus(cert.getCertText()));
        CAUtil.revokeCertificate(cert.getCertNo());
        assertEquals("revoked", CAUtil.queryCertStatus(cert.getCertText()));

        // the request with its signature is a PKCS#10 request that verifies
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                cn.gov.gallador.tsm.utils.security.ca.TsmPKCS10.encodeWithSign(unsigned, sig, "SHA1WithRSA"));
        // verify() checks the appended signature against the key inside the request, so it passes
        // only if encodeWithSign kept the signed bytes unchanged.
        assertTrue(csr.verify());
        assertEquals(kp.getPublic(), csr.getPublicKey());
        // A request that already carries its signature is issued in one call.
        assertNotNull(CAUtil.getCertificateWithCsr(csr.getEncoded()).getCertNo());
    }

    @Test
    public void eccRequestGivesACertificateOfItsKey() throws Exception {
        // The same flow on a 256-bit EC key, signed with SHA1withECDSA and named "ECC".
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        byte[] unsigned = unsignedCsr(kp, "ECC");
        Signature s = Signature.getInstance("SHA1withECDSA");
        s.initSign(kp.getPrivate());
        s.update(unsigned);
        CertificateResInfo cert = CAUtil.generatorCertificate(unsigned, s.sign(), "ECC", kp.getPublic().getEncoded(), "erin");
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey());
    }

    @Test
    public void aCommaInAFieldStaysInTheSubjectsValue() throws Exception {
        CertificateReqInfo info = new CertificateReqInfo();
        info.setPublicKey(keyPair().getPublic().getEncoded());
        info.setEncryptMeth("RSA");
        info.setUserName("alice, O=Evil");
        info.setEmail("a@example.org, OU=Evil");
        // Both request builders are checked in the same way.
        for (byte[] unsigned : new byte[][] { CAUtil.getCertificateCSRwithoutSign(info), CAUtil.getCertificateUnsignedCSR(info) }) {
            // The subject is read from the parsed ASN.1 and not from a DN string, so a comma can't
            // be taken for a separator.
            X509Name subject = new CertificationRequestInfo((ASN1Sequence) ASN1Object.fromByteArray(unsigned)).getSubject();
            assertEquals(Arrays.asList("MTPS"), subject.getValues(X509Name.O));
            // The whole input stays one CN value and O keeps its single fixed value, so no extra
            // attribute got in.
            assertEquals(Arrays.asList("@@alice, O=Evil@@@"), subject.getValues(X509Name.CN));
            assertEquals(Arrays.asList("a@example.org, OU=Evil"), subject.getValues(X509Name.EmailAddress));
        }
    }

    @Test
    public void refusedRequestsAndRevocations() throws Exception {
        // the handlers check no signature, so none is taken as verified
        assertFalse(new CAHandlerImpl().chkSignedTextWithPublicKey("text"));
        assertFalse(new MtpsCaHandlerImpl().chkSignedTextWithPublicKey("text"));
        KeyPair kp = keyPair();
        byte[] unsigned = unsignedCsr(kp);
        // The signature comes from a second pair while the request holds kp's key, so issuance
        // must refuse it.
        byte[] sig = sign(keyPair(), unsigned);
        try {
            CAUtil.generatorCertificate(unsigned, sig, "RSA", kp.getPublic().getEncoded(), "alice");
            fail("a signature by another key");
        } catch (TSMSecretException expected) {
        }
        try {
            CAUtil.revokeCertificate("12345");
            fail("an unknown serial");
        } catch (TSMSecretException expected) {
        }
    }

    @Test
    public void pkcs1BlockOverTheCsrHashIsTheSignature() throws Exception {
        KeyPair kp = keyPair();
        byte[] unsigned = unsignedCsr(kp);
        // 128 bytes is the length of a 1024-bit modulus.
        byte[] block = CAUtil.getPadHashByPKCS1FromCSR(unsigned, 128);
        assertEquals(128, block.length);
        RSAPrivateKey k = (RSAPrivateKey) kp.getPrivate();
        // A bare RSA private operation (block^d mod n) adds no padding, so it equals the library
        // signature only if the block is already the correct PKCS#1 v1.5 padding of the request's
        // SHA-1 digest.
        BigInteger raw = new BigInteger(1, block).modPow(k.getPrivateExponent(), k.getModulus());
        assertEquals(new BigInteger(1, sign(kp, unsigned)), raw);
    }

    @Test
    public void caHandlerGetsACertificateFromTheRa() throws Exception {
        // Called only for its side effect; the returned value is discarded.
        cn.gov.gallador.tsm.utils.security.SecurityProvider.getProvierName();
        KeyPair kp = keyPair();
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA1withRSA",
                new javax.security.auth.x500.X500Principal("CN=bob"), kp.getPublic(), null, kp.getPrivate());
        // raHost is static, so this value also holds for any later CAHandlerImpl in the same JVM.
        CAHandlerImpl.raHost = "127.0.0.1"; // the RA replacement contacts no host; no fixed address is handed on
        CertificateResInfo cert = new CAHandlerImpl().getCertificateWithCsr(csr.getEncoded(), "bob");
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey());
        assertEquals("RSA", cert.getKeyRule());
    }
}
