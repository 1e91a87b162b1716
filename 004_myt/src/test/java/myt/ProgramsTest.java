/*
 * Runs four of the project's main programs the way a user would. runMain redirects standard input
 * and output, lines feeds one line per read, and input files are written into the d: folder that
 * the programs' fixed paths name. Results are checked from the captured output or from the files
 * the programs leave behind, using a freshly generated RSA key and certificate.
 */
package myt;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import javax.security.auth.x500.X500Principal;

import myt.ConversionOpt.CertOpt.CertOpt;
import myt.Crypto.CryptUtil;
import myt.dbcryptapi.foshan.hy.cryptapi;
import myt.test.pooltest.main;
import myt.util.DataOpt;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;

/** The programs of 004_myt, run through their own main methods (the working folder is target/). */
public class ProgramsTest {

    /**
     * Swaps System.in (only when in is not null) and System.out, runs the program and restores
     * both in finally, so a throwing main leaves no redirected stream behind. The captured bytes
     * are read back as UTF-8, the encoding the capture stream writes.
     */
    static String runMain(InputStream in, ThrowingRunnable r) throws Exception {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (in != null)
                System.setIn(in);
            System.setOut(new PrintStream(out, true, "UTF-8"));
            r.run();
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        return out.toString("UTF-8");
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Gives one line a read, as a terminal does. */
    static InputStream lines(final String... lines) {
        // Only the bulk read is supported. Each call hands out exactly one whole line, and -1
        // after the last, so a program that reads byte by byte fails at once.
        return new InputStream() {
            int next = 0;

            public int read() {
                throw new UnsupportedOperationException();
            }

            public int read(byte[] b, int off, int len) {
                if (next == lines.length)
                    return -1;
                byte[] l = lines[next++].getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
                System.arraycopy(l, 0, b, off, l.length);
                return l.length;
            }
        };
    }

    static X509Certificate makeCert(KeyPair kp) throws Exception {
        // The provider is registered because generate asks for it by the name BC. The certificate
        // is valid from one minute ago for one day.
        Security.addProvider(new BouncyCastleProvider());
        X509V1CertificateGenerator g = new X509V1CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(0x1234567));
        g.setIssuerDN(new X500Principal("CN=Test CA"));
        g.setSubjectDN(new X500Principal("CN=Test"));
        g.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        g.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        g.setPublicKey(kp.getPublic());
        g.setSignatureAlgorithm("SHA1withRSA");
        return g.generate(kp.getPrivate(), "BC");
    }

    @Test
    public void poolTestMainPrintsEachLineAsAnOid() throws Exception {
        // lines encodes with ISO-8859-1, one byte per char, so the newline stays in the data and
        // shows up as the final arc 10.
        String out = runMain(lines("*\u0086H\n", "\n"), () -> main.main(new String[0]));
        // the end of input ends it too
        runMain(lines("*\u0086H\n"), () -> main.main(new String[0]));
        assertTrue(out, out.contains("1_2_840_10"));
        // Worked example: 0x2a = 40*1+2 gives 1.2; 86 48 gives 6*128+72 = 840; 86 f7 0d gives
        // 6*16384+119*128+13 = 113549.
        assertEquals("1.2.840.113549", DataOpt.byte2OID(new byte[] { 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d }, 0, 6));
        // an arc of 70 bits, as the typed line "中文测" gives
        byte[] wide = "中文测\n".getBytes(StandardCharsets.UTF_8);
        assertEquals("2.926398211058257708346", DataOpt.byte2OID(wide, 0, wide.length));
    }

    @Test
    public void cryptapiMainEncryptsAndDecryptsTheFile() throws Exception {
        new File("d:").mkdirs();
        byte[] data = new byte[1001];
        // A fixed seed keeps the 1001 input bytes the same on every run.
        new Random(1).nextBytes(data);
        Files.write(new File("d:/pfx.rar").toPath(), data);
        cryptapi.main(new String[0]);
        byte[] sec = Files.readAllBytes(new File("d:/base64.sec").toPath());
        // The 1001 bytes are padded up to the next multiple of 8, which is 1008.
        assertEquals(1008, sec.length);
        assertArrayEquals(data, Files.readAllBytes(new File("d:/base64_1.exe").toPath()));
    }

    @Test
    public void certOptMainWritesTheCertificatesKey() throws Exception {
        new File("d:").mkdirs();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        Files.write(new File("d:/g.cer").toPath(), makeCert(kp).getEncoded());
        String out = runMain(null, () -> CertOpt.main(new String[0]));
        assertTrue(out.startsWith("30243022a020a01e861c"));
        byte[] spki = kp.getPublic().getEncoded();
        byte[] key = Files.readAllBytes(new File("d:/g.cer.dat").toPath());
        // A 1024-bit key's SubjectPublicKeyInfo has 22 bytes in front of its PKCS#1 RSAPublicKey:
        // 3 for the SEQUENCE header, 15 for the algorithm identifier, 3 for the BIT STRING header
        // and 1 unused-bits byte. The 140 bytes after that must be written out unchanged.
        assertEquals(140, key.length);
        for (int i = 0; i < 140; i++)
            assertEquals(spki[22 + i], key[i]);
    }

    @Test
    public void cryptUtilMainPrintsNoPvvForAnEmptyKey() throws Exception {
        // trim drops surrounding whitespace such as a line ending.
        assertEquals("null", runMain(null, () -> CryptUtil.main(new String[0])).trim());
    }
}
