/*
 * Drives one CertServerImpl set up with a loopback RA address and the names "Org" and "Unit",
 * which the asserted subjects show added after CN. The server returns certificates as Base64
 * PKCS#12 strings, which certOf opens with a password. clientFile instead stores the container
 * encrypted by MobilePfx under key "k", the form CertClientImpl reads. Each test uses its own user
 * names.
 */
package com.obrenor.android;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

import com.obrenor.cert.X509Certificate;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.util.MobilePfx;

/** CertServerImpl and CertClientImpl over the RA replacement. */
public class CertServerClientTest {
    /**
     * JUnit makes a new test instance for each method, so every test gets its own CertServerImpl.
     */
    final CertServerImpl server = new CertServerImpl("127.0.0.1", 5501, "Org", "Unit");

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    static UserInfo user(String name) {
        UserInfo ui = new UserInfo();
        ui.setUserName(name);
        ui.setCertReqChallenge("pw");
        return ui;
    }

    /**
     * Decodes the Base64 text, opens it as PKCS#12 with pwd and returns the first alias's
     * certificate; a wrong password makes load throw.
     */
    static X509Certificate certOf(String p12, String pwd) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new java.io.ByteArrayInputStream(Base64.decode(p12)), pwd.toCharArray());
        return X509Certificate.getInstance(ks.getCertificate(ks.aliases().nextElement()).getEncoded());
    }

    /**
     * The file sits in the working folder under the user's name, encrypted with key "k", which
     * CertClientImpl gets as its third argument.
     */
    File clientFile(String p12, String name) throws Exception {
        File f = new File(name + ".pfx");
        Files.write(f.toPath(), new MobilePfx().cryptCertFile(Base64.decode(p12), "k"));
        return f;
    }

    @Test
    public void enrollThenPickupAndStatuses() throws Exception {
        assertEquals("NOENROLL", server.getEnrollStatus("bob", null, null));
        // The result's message is the reference later passed to pickupCert.
        EnrollResult e = (EnrollResult) server.enrollCert("bob", "B", "bob@example.org", "pw");
        assertTrue(e.isSuccess());
        assertEquals("ENROLLED", server.getEnrollStatus("bob", null, null));
        // A wrong password still yields a non-null string, but the next line shows it won't open
        // with "pw".
        assertNotNull(server.pickupCert("bob", "wrong", e.getMessage()));
        assertNull(certOrNull(server.pickupCert("bob", "wrong", e.getMessage())));
        String p12 = server.pickupCert("bob", "pw", e.getMessage());
        X509Certificate cert = certOf(p12, "pw");
        assertEquals("CN=bob,OU=Unit,O=Org", cert.getSubjectDNString());
        // Status goes NOENROLL, then ENROLLED, then VALID after pickup.
        assertEquals("VALID", server.getEnrollStatus("bob", null, null));
        assertEquals("VALID", server.getCertStatus(cert.getICASerialNumber()));
        assertNotEquals("VALID", server.getCertStatus("ABCDEF"));
    }

    /**
     * Any failure, a null input included, gives null, so null means the text did not open with
     * "pw".
     */
    static X509Certificate certOrNull(String p12) {
        try {
            return certOf(p12, "pw");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void downloadsWithAndWithoutAKeyPairAndRenews() throws Exception {
        // "10" is the validity in days; 86400000 ms is one day, so the check below expects the end
        // under 11 days away.
        String p12 = server.downloadCert("carol", "C", "c@example.org", "pw", "10");
        X509Certificate old = certOf(p12, "pw");
        assertTrue(old.getNotAfter().getTime() - System.currentTimeMillis() < 11L * 86400000);
        KeyPair kp = keyPair();
        // With a caller's key pair, the certificate must carry that public key, and the result
        // reports its serial.
        PickupResult r = server.downloadCert(user("dave"), kp);
        assertEquals(kp.getPublic(), certOf(r.getCertSignBufP12(), "pw").getPublicKey());
        assertEquals(r.getCertSerialNumber(), certOf(r.getCertSignBufP12(), "pw").getICASerialNumber());
        assertTrue(server.downloadCert(user("erin")).isSuccess());

        // Renewal keeps the public key but must issue a new serial.
        String renewed = server.renewCert(p12, "carol", "pw");
        X509Certificate fresh = certOf(renewed, "pw");
        assertNotEquals(old.getSerialNumber(), fresh.getSerialNumber());
        assertEquals(old.getPublicKey(), fresh.getPublicKey());
        assertEquals("CN=carol,OU=Unit,O=Org", fresh.getSubjectDNString());
        // The subject comes from the old certificate, not from the name passed in.
        assertEquals("CN=carol,OU=Unit,O=Org", certOf(server.renewCert(p12, "mallory", "pw"), "pw").getSubjectDNString());
        assertNull(server.renewCert(p12, "carol", ""));
    }

    @Test
    public void usbKeyAndAdminEnrollFromARequest() throws Exception {
        KeyPair kp = keyPair();
        // The request's subject is only CN=frank and the issued subject must equal it, so here Org
        // and Unit are not added.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA1withRSA", new X500Principal("CN=frank"), kp.getPublic(), null, kp.getPrivate());
        UserInfo ui = user("frank");
        ui.setCertReqBuffer(new String(Base64.encode(csr.getEncoded())));
        for (PickupResult r : new PickupResult[] { server.USBKeyEnrollCert(ui), server.adminEnrollCert(ui) }) {
            X509Certificate cert = X509Certificate.getInstance(Base64.decode(r.getCertSignBuf()));
            assertEquals(kp.getPublic(), cert.getPublicKey());
            assertEquals("CN=frank", cert.getSubjectDNString());
        }
        byte[] bad = csr.getEncoded();
        // Flipping the last bit corrupts the end of the signature, so the request no longer
        // verifies and admin enrollment must fail.
        bad[bad.length - 1] ^= 1;
        ui.setCertReqBuffer(new String(Base64.encode(bad)));
        assertFalse(server.adminEnrollCert(ui).isSuccess());
    }

    @Test
    public void signVerifyEncryptDecrypt() throws Exception {
        String p12 = server.downloadCert("gina", "G", "g@example.org", "pw", null);
        File plain = new File("gina-plain.pfx");
        // signMessage takes the path of a plain PKCS#12 file, unlike CertClientImpl's encrypted
        // file.
        Files.write(plain.toPath(), Base64.decode(p12));
        String sig = server.signMessage(plain.getPath(), "hello", "pw");
        // With a certificate verifyMessage answers "OK", and without one (null last argument) it
        // answers lower-case "ok".
        assertEquals("OK", server.verifyMessage(p12, "hello", sig, "pw"));
        assertNotEquals("OK", server.verifyMessage(p12, "hellO", sig, "pw"));
        assertEquals("ok", server.verifyMessage("hello", sig, null));
        assertNotEquals("ok", server.verifyMessage("hellO", sig, null));
        String other = server.downloadCert("ivan", "I", "i@example.org", "pw", null);
        // Gina's signature must not verify against ivan's certificate.
        assertNotEquals("OK", server.verifyMessage(other, "hello", sig, "pw"));
        assertNull(server.signMessage(plain.getPath(), "", "pw"));
        assertNull(server.signMessage(plain.getPath(), "hello", ""));

        X509Certificate cert = server.getUserCert(plain.getPath(), "pw");
        byte[] sealed = server.encryptMessage("secret text", cert);
        assertEquals("secret text", server.decryptMessage(sealed, plain.getPath(), "pw"));
        // A wrong password gives null rather than an exception.
        assertNull(server.decryptMessage(sealed, plain.getPath(), "wrong"));
    }

    @Test
    public void clientReadsSignsAndResetsItsPassword() throws Exception {
        String p12 = server.downloadCert("hank", "H", "h@example.org", "pw", "20");
        X509Certificate cert = certOf(p12, "pw");
        File f = clientFile(p12, "hank");
        CertClientImpl client = new CertClientImpl(f.getPath(), "pw", "k");
        assertEquals(cert.getICASerialNumber(), client.getCertSerialNumber());
        assertEquals("CN=hank,OU=Unit,O=Org", client.getCertSubject());
        assertEquals("CN=RA Replacement CA", client.getCertIssue());
        assertEquals(cert.getNotBefore(), client.getCertBeginTime());
        assertEquals(cert.getNotAfter(), client.getCertEndTime());
        // For a 20-day certificate the reminder is expected to be 19.
        assertEquals(19, client.certExpireRemind());
        assertEquals(cert, certOf(client.getCertBufP12(), "pw"));
        Certificate c = cert;
        assertEquals(cert.getICASerialNumber(), client.getUserCertSerialNumber(c));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new java.io.ByteArrayInputStream(Base64.decode(p12)), "pw".toCharArray());
        // Chain element 1 is the issuer; basic constraints of 0 or more mark it as a CA, and its
        // key must verify the user certificate.
        Certificate ca = ks.getCertificateChain(ks.aliases().nextElement())[1];
        assertTrue(((java.security.cert.X509Certificate) ca).getBasicConstraints() >= 0);
        cert.verify(ca.getPublicKey());

        String sig = client.signMessage("to sign", "pw");
        assertEquals("OK", server.verifyMessage(p12, "to sign", sig, "pw"));
        assertNull(client.signMessage("", "pw"));
        assertNull(client.signMessage("to sign", "wrong"));

        // 0 means a wrong old password and 1 success; afterwards the file opens only with the new
        // password.
        assertEquals(0, client.resetPassword("wrong", "new"));
        assertEquals(1, client.resetPassword("pw", "new"));
        // A password that doesn't open the file yields a null subject rather than an exception.
        assertNull(new CertClientImpl(f.getPath(), "pw", "k").getCertSubject());
        assertEquals("CN=hank,OU=Unit,O=Org", new CertClientImpl(f.getPath(), "new", "k").getCertSubject());
    }
}
