/*
 * Checks the offline card tooling with no card commands sent to an HSM. A three-component CAP is
 * assembled byte by byte, zipped into a directory under the working directory, and fed both to
 * ModifyPkg through a replaced System.in and to Cap's parser. The GlobalPlatform command builders
 * are compared with hand-made headers and with CryptographyUtil or JCE results computed here. The
 * certificate readers read a certificate and a PKCS#12 store generated at run time. The only
 * shared state is KEY and System.in, which is restored in a finally block.
 */
package cn.gov.gallador.tsm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Test;

import cn.gov.gallador.tsm.jgpshell.bean.CardKeyInfo;
import cn.gov.gallador.tsm.jgpshell.gp.ApplicationInfo;
import cn.gov.gallador.tsm.jgpshell.gp.ApplicationOnCard;
import cn.gov.gallador.tsm.jgpshell.gp.Cap;
import cn.gov.gallador.tsm.jgpshell.gp.ResponseOnCard;
import cn.gov.gallador.tsm.jgpshell.gp.SecureChannel10;
import cn.gov.gallador.tsm.jgpshell.gp.SpecialApduOnCard;
import cn.gov.gallador.tsm.jgpshell.gp.Token;
import cn.gov.gallador.tsm.jgpshell.gp.Utils;
import cn.gov.gallador.tsm.smartcard.NewSmartCard;
import cn.gov.gallador.tsm.tool.cap.capmodify.ModifyPkg;
import cn.gov.gallador.tsm.tool.cap.component.CapFile;
import cn.gov.gallador.tsm.utils.NpcGcharValidator;
import cn.gov.gallador.tsm.utils.NpcXcharValidator;
import cn.gov.gallador.tsm.utils.security.CertificatePkcs12Resolver;
import cn.gov.gallador.tsm.utils.security.CertificateX509Resolver;
import cn.gov.gallador.tsm.utils.security.CryptographyUtil;

/** The CAP tool, the GlobalPlatform command builders, the validators, the readers and the card reader. */
public class CardToolsTest {
    /**
     * A 16-byte 3DES key, 40 to 4F, used as the ENC key and as the token key.
     */
    static final byte[] KEY = Utils.bytesFromHexStringNoBlank("404142434445464748494A4B4C4D4E4F");

    static byte[] hex(String s) {
        return Utils.bytesFromHexStringNoBlank(s);
    }

    static String hex(byte[] b) {
        return Utils.toHexStringNoBlank(b);
    }

    /**
     * Big-endian u2, the way CAP components store sizes and offsets.
     */
    static byte[] s16(int v) {
        return new byte[] { (byte) (v >> 8), (byte) v };
    }

    /** A CAP (format 2.1) with package AID A000000001 and ten applets, A00000000101 to A0000000010A. */
    static byte[][] components() {
        // The Header body is 15 bytes: the magic DECAFFED, CAP minor 1 and major 2, flags 04,
        // package minor 0 and major 1, AID length 5, and A000000001.
        byte[] header = concat(hex("01000F" + "DECAFFED" + "010204" + "000105A000000001"));
        ByteArrayOutputStream applets = new ByteArrayOutputStream();
        applets.write(10);
        for (int i = 1; i <= 10; i++)
            applets.write(concat(hex(String.format("06A000000001%02X", i)), s16(0x10)), 0, 9);
        byte[] applet = concat(hex("03"), s16(applets.size()), applets.toByteArray());
        // The Directory body is 31 bytes: the sizes of Header (15), Directory (31) and Applet
        // (91), sixteen zero bytes for the other eight component sizes, six zero bytes of static
        // field sizes, and three count bytes.
        byte[] dir = concat(hex("02001F"), s16(15), s16(31), s16(applets.size()), new byte[16], new byte[6], hex("000100"));
        return new byte[][] { header, dir, applet };
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /**
     * Passing false for withHeader leaves out Header.cap, for the parser's case with no package
     * AID. Every entry sits under one package folder.
     */
    static File makeCap(File dir, boolean withHeader) throws Exception {
        File cap = new File(dir, "t.cap");
        String[] names = { "Header.cap", "Directory.cap", "Applet.cap" };
        byte[][] c = components();
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(cap.toPath()))) {
            for (int i = withHeader ? 0 : 1; i < 3; i++) {
                z.putNextEntry(new ZipEntry("com/ex/javacard/" + names[i]));
                z.write(c[i]);
                z.closeEntry();
            }
        }
        return cap;
    }

    static File tempDir() throws Exception {
        return Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "cap").toFile();
    }

    @Test
    public void modifyPkgWritesTheNewAids() throws Exception {
        File dir = tempDir();
        File cap = makeCap(dir, true);
        String aid = "A0000000020000000000000000000000";
        InputStream in = System.in;
        try {
            // ModifyPkg reads two answers from standard input: first the CAP path, then the new
            // package AID.
            System.setIn(new ByteArrayInputStream((cap.getPath() + "\n" + aid + "\n").getBytes()) {
                // one line a read, as a terminal gives it
                public synchronized int available() {
                    return 0;
                }

                public synchronized int read(byte[] b, int off, int len) {
                    int n = 0;
                    int c;
                    // Stops after a newline, so each read returns at most one line; it returns -1
                    // only when nothing is left.
                    while (n < len && (c = read()) >= 0) {
                        b[off + n++] = (byte) c;
                        if (c == '\n')
                            break;
                    }
                    return n == 0 ? -1 : n;
                }
            });
            ModifyPkg.main(new String[0]);
        } finally {
            System.setIn(in);
        }
        // The tool writes t_<AID>.cap beside the input.
        File out = new File(dir, "t_" + aid + ".cap");
        File check = new File(dir, "check");
        cn.gov.gallador.tsm.tool.cap.component.ZipUtil.unZipFiles(out.getPath(), check.getPath());
        String folder = new File(check, "com/ex/javacard").getPath();
        String[] aids = new String[11];
        aids[0] = aid;
        // Each applet AID takes the first 15 bytes of the new package AID and keeps its own last
        // byte, so A00000000105 becomes A0000000020000000000000000000005.
        for (int i = 1; i <= 10; i++)
            aids[i] = String.format("A00000000200000000000000000000%02X", i);
        assertArrayEquals(aids, CapFile.ListAID(folder));
        byte[] header = Files.readAllBytes(new File(folder, "Header.cap").toPath());
        byte[] dirc = Files.readAllBytes(new File(folder, "Directory.cap").toPath());
        byte[] applet = Files.readAllBytes(new File(folder, "Applet.cap").toPath());
        // Directory bytes 3-4 and 7-8 hold the Header and Applet sizes. They must follow those
        // components, which grow as each 5- or 6-byte AID becomes 16 bytes.
        assertEquals(header.length - 3, ((dirc[3] & 0xff) << 8) | (dirc[4] & 0xff));
        assertEquals(applet.length - 3, ((dirc[7] & 0xff) << 8) | (dirc[8] & 0xff));
        // an AID that is not there changes nothing and loses no component
        CapFile.ModifyAppAID(folder, "A0000000FF", "A0000000EE");
        assertArrayEquals(applet, Files.readAllBytes(new File(folder, "Applet.cap").toPath()));
    }

    @Test
    public void capParsesAndHashesInLoadOrder() throws Exception {
        File cap = makeCap(tempDir(), true);
        Cap c = new Cap();
        c.parseCapData(Files.readAllBytes(cap.toPath()), false);
        byte[][] comp = components();
        // The load image is Header, Directory and Applet in that order, each with its tag and
        // size. getHash is the hex SHA-1 of exactly those bytes.
        byte[] ordered = concat(comp[0], comp[1], comp[2]);
        assertArrayEquals(ordered, c.getCapData());
        assertEquals(hex(MessageDigest.getInstance("SHA-1").digest(ordered)), c.getHash());
        assertEquals("A000000001", c.getPaid());

        Cap noHeader = new Cap();
        noHeader.parseCapData(Files.readAllBytes(makeCap(tempDir(), false).toPath()), false);
        // Without Header.cap there is no package AID to read, so getPaid is null.
        assertNull(noHeader.getPaid());
        try {
            new Cap().parseCapData(new byte[100], true);
            fail("a signed CAP shorter than its trailer");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void applicationCommandsAreWellFormed() throws Exception {
        byte[] aid = hex("A000000003000000");
        // SELECT with Lc 00 carries no AID. With an AID, the command ends with Le 00.
        assertEquals("00A4040000", hex(ApplicationOnCard.selectSecurityDomain()));
        assertEquals("00A4040008A00000000300000000", hex(ApplicationOnCard.selectApplication(aid)));
        // The DELETE body is tag 4F, length 08 and the AID, so Lc is 0A.
        assertEquals("80E400000A4F08A000000003000000", hex(ApplicationOnCard.deleteApplication(aid, (byte) 0)).substring(0, 30));
        assertEquals("80F24000024F00", hex(ApplicationOnCard.getStatus((byte) 0x40, (byte) 0, hex("4F00"))).substring(0, 14));
        assertEquals("80F0", hex(ApplicationOnCard.setStatus((byte) 0x80, (byte) 7, aid)).substring(0, 4));
        assertEquals("80CA", hex(ApplicationOnCard.getData(hex("9F7F"))).substring(0, 4));
        assertEquals("007000010000", hex(ApplicationOnCard.manageChannel((byte) 1)));

        // Lc is two hex digits even when the body is shorter than 16 bytes
        byte[] forLoad = ApplicationOnCard.installForLoad(hex("A000000001"), null, null, null, null);
        // The body is 05 and the package AID, then zero lengths for the SD AID, hash, parameters
        // and token: 10 bytes in all.
        assertEquals("80E602000A05A000000001000000", hex(forLoad).substring(0, 28));
        assertEquals(forLoad.length - 5, forLoad[4] & 0xff);
        byte[] install = ApplicationOnCard.installForInstall(hex("A000000001"), hex("A00000000101"), hex("A00000000101"), hex("00"), hex("C900"), null);
        // P1 0C asks for install and make selectable.
        assertEquals("80E60C00", hex(install).substring(0, 8));
        assertEquals(install.length - 5, install[4] & 0xff);
        byte[] extradition = ApplicationOnCard.installForExtradition(hex("A000000003"), hex("A00000000101"), null, null);
        assertEquals(extradition.length - 5, extradition[4] & 0xff);

        byte[] loadFile = new byte[600];
        List<byte[]> blocks = ApplicationOnCard.load(loadFile, null, null, null, null);
        // 600 bytes do not fit in one command, so load splits them into several E8 blocks, and the
        // last block has P1 80.
        assertTrue(blocks.size() > 1);
        assertEquals("80E8", hex(blocks.get(0)).substring(0, 4));
        assertEquals((byte) 0x80, blocks.get(blocks.size() - 1)[2]);
        // a 128-byte DAP is C3 81 80 and the DAP
        String withDap = hex(ApplicationOnCard.load(new byte[9], hex("A000000003"), new byte[128], null, null).get(0));
        // E2 length 8A (138) is 4F 05 and the AID (7 bytes) plus C3 81 80 and 128 DAP bytes (131);
        // 81 marks a one-byte long-form length.
        assertTrue(withDap, withDap.contains("E2818A4F05A000000003C38180"));

        // 300 bytes likewise need more than one STORE DATA command.
        List<byte[]> store = ApplicationOnCard.storeData((byte) 0, new byte[300]);
        assertTrue(store.size() > 1);
        List<byte[]> dgis = new ArrayList<byte[]>();
        dgis.add(hex("0101020102"));
        assertEquals("80E2", hex(ApplicationOnCard.storeData(dgis).get(0)).substring(0, 4));

        byte[] dek = KEY, enc = hex("11111111111111112222222222222222");
        byte[] putKey = ApplicationOnCard.putKey(dek, (byte) 1, enc, enc, enc);
        String body = hex(putKey);
        assertEquals("80D8", body.substring(0, 4));
        // Each key value appears encrypted under the DEK with 3DES ECB. Its check value is the
        // first 3 bytes of 8 zero bytes encrypted under that key.
        assertTrue(body.contains(hex(CryptographyUtil.des3_ECB_encryption(dek, enc))));
        assertTrue(body.contains(hex(CryptographyUtil.des3_ECB_encryption(enc, new byte[8])).substring(0, 6)));
    }

    @Test
    public void tokensAndParameters() throws Exception {
        byte[] install = ApplicationOnCard.installForLoad(hex("A000000001"), hex("A000000003"), null, hex("EF04C6020100"), null);
        // The parser reads back the package and security domain AIDs that the builder wrote.
        Map<String, Object> parsed = Token.parseInstallCmd(install);
        assertEquals("CAP", parsed.get("TYPE"));
        assertArrayEquals(hex("A000000001"), (byte[]) parsed.get("PAID"));
        assertArrayEquals(hex("A000000003"), (byte[]) parsed.get("SDAID"));
        byte[] delete = ApplicationOnCard.deleteApplication(hex("A000000001"), (byte) 0x80);
        // A delete with P2 80 is read as DELETEALL.
        assertEquals("DELETEALL", Token.parseDeleteCmd(delete).get("TYPE"));

        byte[] withToken = Token.addInstallToken_DES(install, KEY);
        // The signed part runs from P1 through the last body byte before the token length, with Lc
        // lowered by one. It is padded with 80 and zeros up to the next multiple of 8, always
        // adding at least one byte: for example, 23 bytes become 24 with 80 at index 23.
        byte[] signed = Arrays.copyOf(Arrays.copyOfRange(install, 2, install.length - 1), (install.length - 3) / 8 * 8 + 8);
        signed[2]--;
        signed[install.length - 3] = (byte) 0x80;
        // The MAC uses singleDesPlus3DES with a zero ICV, and the command must end with token
        // length 08 and that MAC.
        byte[] mac = CryptographyUtil.singleDesPlus3DES(KEY, signed, new byte[8]);
        assertTrue(hex(withToken).endsWith("08" + hex(mac)));

        // merged parameters keep every byte after them (here the load token)
        byte[] withTokenField = ApplicationOnCard.installForLoad(hex("A000000001"), hex("A000000003"), null, hex("EF04C6020101"), hex("AB"));
        // C7020200 is merged into the load parameters; Lc is recomputed, and the trailing token 01
        // AB stays.
        byte[] withParam = Token.addParamForLoad(withTokenField, hex("C7020200"));
        assertEquals(withParam.length - 5, withParam[4] & 0xff);
        assertTrue(hex(withParam), hex(withParam).endsWith("01AB"));
        assertTrue(hex(withParam).contains("C7020200"));
        // Lc counts no trailing Le byte
        byte[] withLe = Token.addParamForLoad(concat(withTokenField, hex("00")), hex("C7020200"));
        assertEquals(withLe.length - 6, withLe[4] & 0xff);
        byte[] deleteWithLe = Token.addParamForDelete(concat(delete, hex("00")), hex("C7020200"));
        assertEquals(deleteWithLe.length - 6, deleteWithLe[4] & 0xff);
    }

    @Test
    public void secureChannel10WithLocalKeys() throws Exception {
        // Three different 16-byte keys, so that any mix-up of ENC, MAC and DEK would show.
        byte[] enc = KEY, mac = hex("505152535455565758595A5B5C5D5E5F"), dek = hex("606162636465666768696A6B6C6D6E6F");
        assertEquals("0084000010", hex(SecureChannel10.getChallenge()));
        assertEquals("80CA7F2100", hex(SecureChannel10.getData()));
        byte[] cert = hex("7F2103010203");
        byte[] padded = Arrays.copyOf(concat(cert, hex("80")), 8);
        // This is a GET DATA answer: a 2-byte length 0008, then the certificate padded with 80 and
        // zeros to 8 bytes, encrypted with 3DES ECB under the DEK.
        byte[] resp = concat(hex("0008"), CryptographyUtil.des3_ECB_encryption(dek, padded));
        assertArrayEquals(cert, SecureChannel10.getCertificteFromGetData(resp, dek));

        CardKeyInfo info = new CardKeyInfo();
        info.setCurrentEncKey(enc);
        info.setCurrentMacKey(mac);
        info.setIcv(new byte[8]);
        List<byte[]> apdus = new ArrayList<byte[]>();
        apdus.add(hex("80E2000003010203"));
        // Wrapping sets CLA 8C, keeps Lc equal to the bytes after the header, and updates the ICV
        // in info in place; starting from all zeros, its last byte is then 1.
        byte[] wrapped = SecureChannel10.securityCmd(apdus, info).get(0);
        assertEquals((byte) 0x8C, wrapped[0]);
        assertEquals(wrapped.length - 5, wrapped[4] & 0xff);
        assertEquals(1, info.getIcv()[7]);

        KeyPair kp = keyPair();
        byte[] msg = new byte[128];
        msg[1] = 2;
        // PSO decipher is 002A8084, and the body after the 5-byte header is an RSA block under the
        // given public key.
        byte[] c = SecureChannel10.performSecurityOperation_Decipher((byte) 1, enc, mac, dek, kp.getPublic().getEncoded(), "RSA");
        assertEquals("002A8084", hex(c).substring(0, 8));
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // Raw RSA decryption shows the whole block; byte 1 equal to 02 is the PKCS#1 v1.5
        // encryption block type.
        byte[] plain = rsa.doFinal(Arrays.copyOfRange(c, 5, c.length));
        assertEquals(2, plain[1]);
        assertEquals("002A00BE", hex(SecureChannel10.performSecurityOperation_VerifyCertificate(new byte[200])).substring(0, 8));
    }

    @Test
    public void specialCommandsAndStatusAnswers() {
        assertEquals("80", hex(SpecialApduOnCard.getPamid()).substring(0, 2));
        // 400 bytes of certificate need more than one command.
        assertTrue(SpecialApduOnCard.setMTPSCert(new byte[400]).size() > 1);
        // Two GET STATUS entries, each an AID length and AID followed by life cycle and
        // privileges. Privileges 80 make the first a security domain, and life cycle 83 makes the
        // second locked.
        byte[] answer = concat(hex("05A000000003"), hex("0F80"), hex("06A00000000101"), hex("8300"));
        List<ApplicationInfo> apps = ResponseOnCard.parseSEApplicationList(answer);
        assertEquals(2, apps.size());
        assertEquals("A000000003", apps.get(0).getAid());
        assertEquals(ApplicationInfo.Type.SD, apps.get(0).getType());
        assertEquals(ApplicationInfo.Status.LOCKED, apps.get(1).getStatus());
    }

    @Test
    public void validatorsAcceptGbkAndRefuseBadBytes() {
        NpcGcharValidator g = new NpcGcharValidator();
        // A GBK Chinese character and ASCII letters or digits pass, but '|' is refused.
        assertTrue(g.isValid("行a1"));
        assertFalse(g.isValid("a|b"));
        // 'Z' is in the X character set and '%' is not.
        assertTrue(NpcXcharValidator.isXsets((byte) 'Z'));
        assertFalse(NpcXcharValidator.isXsets((byte) '%'));
        assertTrue(new NpcXcharValidator().isValid("AB12", null));
    }

    static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        return g.generateKeyPair();
    }

    @Test
    public void certificateReadersReadWhatTheJdkWrote() throws Exception {
        // The generator and the PKCS#12 store ask for the BC provider by name, so it must be
        // registered first.
        Security.addProvider(new BouncyCastleProvider());
        KeyPair kp = keyPair();
        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(0xABCDEF));
        gen.setIssuerDN(new X500Principal("CN=Issuer"));
        gen.setSubjectDN(new X500Principal("CN=Holder"));
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA1withRSA");
        X509Certificate cert = gen.generate(kp.getPrivate(), "BC");
        CertificateX509Resolver x = new CertificateX509Resolver(new ByteArrayInputStream(cert.getEncoded()));
        // getCerPublicKey must give the same DER bytes as getEncoded, and the DN text must carry
        // the issuer's name.
        assertArrayEquals(kp.getPublic().getEncoded(), x.getCerPublicKey());
        assertTrue(x.getCerDN().contains("Issuer"));

        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        ks.load(null, null);
        // The key entry and the store share the password pw, which the resolver is also given.
        ks.setKeyEntry("me", kp.getPrivate(), "pw".toCharArray(), new java.security.cert.Certificate[] { cert });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, "pw".toCharArray());
        CertificatePkcs12Resolver p = new CertificatePkcs12Resolver(new ByteArrayInputStream(out.toByteArray()), "pw");
        // The private key comes back as PKCS#8 bytes, and the certificate as its DER encoding.
        assertEquals(kp.getPrivate(), java.security.KeyFactory.getInstance("RSA").generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(p.getCerPrivateKey())));
        assertArrayEquals(cert.getEncoded(), p.getCerX509());
    }

    @Test
    public void smartCardExchangesWithTheStandInCard() {
        NewSmartCard card = new NewSmartCard("any reader");
        assertNotNull(card.connect());
        // A successful exchange returns only the response data, which here is none.
        assertEquals(0, card.sendApdu(hex("801A2801080520080926000005")).length);
        try {
            // A command the card answers with 6700 throws a RuntimeException whose message carries
            // that status.
            card.sendApdu(hex("801A280108052008"));
            fail("the card answered 6700");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("6700"));
        }
        card.disconnect();
        // A second disconnect must not throw.
        card.disconnect();
    }
}
