/*
 * Runs SecretKeyUtil's HSM jobs against the HSM that HsmForTests starts once for the class, and
 * checks each result two ways. The index form, where the HSM disperses key 70 by the organisation
 * code itself, must equal the K3 form fed the already dispersed key string from disperKey. Card
 * cryptograms are rebuilt here with JCE 3DES. Later tests build card commands from those jobs and
 * run the ExportLevel2KeyWithDefKey tool, which writes its result to a file beside its input.
 */
package cn.gov.gallador.tsm;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.hsm.sjj1310.THardLib;
import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.jgpshell.bean.CardKeyInfo;
import cn.gov.gallador.tsm.jgpshell.gp.ApplicationOnCard;
import cn.gov.gallador.tsm.jgpshell.gp.SecureChannel10;
import cn.gov.gallador.tsm.jgpshell.gp.Token;
import cn.gov.gallador.tsm.jgpshell.gp.Utils;
import cn.gov.gallador.tsm.operate.ExportLevel2KeyWithDefKey;
import cn.gov.gallador.tsm.utils.security.key.SecretKeyUtil;

import com.cfcc.jaf.common.util.Base64Util;

/** SecretKeyUtil's HSM-backed jobs, and the card commands that use them, against the HSM stand-in. */
public class CardKeyJobsTest {
    /**
     * These are HSM key indexes: 70 holds the KMC, and 10 and 20 hold an RSA and an SM2 key. ORG
     * is the 4-byte organisation code and COUNT the 2-byte card sequence counter; 71 and 72 below
     * are the new key indexes given to the update and import jobs.
     */
    static final int KMC = 70, RSA = 10, SM2 = 20;
    static final String ORG = "31323334", COUNT = "00A8";

    @BeforeClass
    public static void start() throws Exception {
        // Every test calls into the HSM, so it must be up before the first one runs.
        HsmForTests.start(true);
    }

    static String hex(byte[] b) {
        return Utils.toHexStringNoBlank(b);
    }

    /** The KMC dispersed by the organisation code, as the HSM gives it: "X" and its hex. */
    static String dispersedKmc() throws Exception {
        // The string is 33 characters: the marker X, then 32 hex digits of the 16-byte key. The K3
        // methods take this string whole, and the tests strip the X with substring(1) to get the
        // raw key bytes.
        return new String(SecretKeyUtil.disperKey(ORG, KMC));
    }

    /**
     * Two-key 3DES in CBC with a zero IV: the first 8 key bytes are copied to bytes 16-23, so the
     * 24-byte key is K1 K2 K1. NoPadding means the data must already be a multiple of 8 bytes.
     */
    static byte[] tdesCbc(byte[] key, byte[] data) throws Exception {
        byte[] k = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    @Test
    public void randomBytesPinAndDigits() {
        // getPIN gives 8 digits, and genRandom0To9 gives as many digits as asked for.
        assertEquals(16, SecretKeyUtil.getRandomNum(new byte[16]).length);
        assertTrue(SecretKeyUtil.getPIN().matches("[0-9]{8}"));
        assertTrue(SecretKeyUtil.genRandom0To9(10).matches("[0-9]{10}"));
    }

    @Test
    public void hsmDispersionMatchesTheSoftwareDispersion() throws Exception {
        String byOrg = dispersedKmc();
        assertEquals(33, byOrg.length());
        // a second level by the PAM ID A1B2C3D4A1B2C3D4 in the HSM, or by that org code in software
        byte[] pamid = Utils.bytesFromHexStringNoBlank("A1B2C3D4A1B2C3D4");
        // getInitSecretKey adds dispersion by the PAM ID on top of the org-code level inside the
        // HSM. disperKeyBySoftAlgorithm repeats only that second level in software from the
        // first-level key bytes, so both must give the same key.
        String byHsm = new String(SecretKeyUtil.getInitSecretKey(pamid, Utils.bytesFromHexStringNoBlank(ORG), KMC));
        byte[] soft = SecretKeyUtil.disperKeyBySoftAlgorithm(Utils.bytesFromHexStringNoBlank(byOrg.substring(1)), "A1B2C3D4", null);
        assertEquals(byHsm, "X" + hex(soft));
        // initDisper on bytes appends their bitwise complement: A1 B2 C3 D4 become 5E 4D 3C 2B,
        // giving 16 bytes.
        assertEquals("A16B91AED4C9DE93AC55FD6087214ACE", hex(SecretKeyUtil.initDisper(pamid)));
        // A 4-byte org code is written twice. A 1-byte code AB is right-aligned in the first 4
        // bytes and left-aligned in the next 4, and the second argument is appended.
        assertEquals("3132333431323334", SecretKeyUtil.initDisper(ORG, null));
        assertEquals("000000ABAB000000" + "01", SecretKeyUtil.initDisper("AB", "01"));
    }

    @Test
    public void keysEncryptedUnderACertificateNumberComeBack() throws Exception {
        byte[] key = "a key of 16 byte".getBytes();
        // The certificate number takes part in choosing the key, so decrypting with another
        // number, 0A0B0D, must throw.
        byte[] c = SecretKeyUtil.encryptKey("0A0B0C", ORG, key);
        assertArrayEquals(key, SecretKeyUtil.decryptKey("0A0B0C", ORG, c));
        try {
            SecretKeyUtil.decryptKey("0A0B0D", ORG, c);
            fail("another certificate number");
        } catch (Exception expected) {
        }
    }

    @Test
    public void macsAndDataByIndexMatchTheK3KeyAndComeBack() throws Exception {
        String k3 = dispersedKmc();
        String msg = "84F0400F18D1560001010001611000000000000201", icv = "344B65C3ACE11D22";
        // The index form takes the org code and counter and disperses the KMC in the HSM. Its 16
        // hex digits (8 bytes) must equal the MAC made from the K3 string.
        String mac = SecretKeyUtil.getSendMsgMAC(msg, KMC, ORG, null, COUNT, icv);
        assertEquals(16, mac.length());
        assertEquals(mac, SecretKeyUtil.getK3SendMsgMAC(k3, msg, COUNT, icv));

        String data = "D1560001010001611000000000000201";
        String dek = SecretKeyUtil.dekEncryptData(KMC, ORG, null, COUNT, data);
        assertEquals(dek, SecretKeyUtil.dekK3EncryptData(k3, COUNT, data));
        // The index decrypt takes the finished dispersion string from initDisper, not the org code
        // that the encrypt took.
        assertEquals(data, SecretKeyUtil.dekDecryptData(KMC, SecretKeyUtil.initDisper(ORG, null), COUNT, dek));
        assertEquals(data, SecretKeyUtil.dekK3DecryptData(k3, COUNT, dek));
        String enc = SecretKeyUtil.encEncryptData(KMC, ORG, null, COUNT, data);
        assertEquals(enc, SecretKeyUtil.encK3EncryptData(k3, COUNT, data));
        // ENC and DEK keys both come from the same K3, yet the two ciphertexts of one input must
        // differ.
        assertNotEquals(dek, enc);
    }

    @Test
    public void cardExternalAuthenticationByIndexAndK3() throws Exception {
        String k3 = dispersedKmc();
        String host = "1122334455667788", card = "112233445566";
        // Rebuilds what the card would send. The session key is 0182, the counter and twelve zero
        // bytes encrypted under K3. Then the host challenge, counter, card challenge and 80 00
        // padding make 24 bytes, and the last CBC block (bytes 16-23) is the card cryptogram.
        byte[] session = tdesCbc(Utils.bytesFromHexStringNoBlank(k3.substring(1)), Utils.bytesFromHexStringNoBlank("0182" + COUNT + "000000000000000000000000"));
        byte[] c = tdesCbc(session, Utils.bytesFromHexStringNoBlank(host + COUNT + card + "8000000000000000"));
        String cardCryptogram = hex(Arrays.copyOfRange(c, 16, 24));
        // Returns the 16-hex-digit host cryptogram only when the card cryptogram matches; an
        // all-zero cryptogram must raise TSMSecretException.
        String hostCryptogram = SecretKeyUtil.cardExternalAuth(KMC, ORG, null, COUNT, host, card, cardCryptogram);
        assertEquals(16, hostCryptogram.length());
        assertEquals(hostCryptogram, SecretKeyUtil.cardK3ExternalAuth(k3, COUNT, host, card, cardCryptogram));
        try {
            SecretKeyUtil.cardK3ExternalAuth(k3, COUNT, host, card, "0000000000000000");
            fail("a card cryptogram that does not match");
        } catch (TSMSecretException expected) {
        }
    }

    @Test
    public void sm2InstallTokenVerifiesThroughTheHsm() throws Exception {
        // Uses the HSM library directly to make a fresh SM2 pair at index 0; return code 0 means
        // success.
        THardLib lib = THardLib.TA_Initialize("cacipher.ini");
        TKeyPair pair = new TKeyPair(new TKey("ECC_Public", 0), new TKey("ECC_Private", 0));
        assertEquals(0, lib.TA_GenerateSM2KeyPair(0, pair));
        byte[] install = ApplicationOnCard.installForLoad(Utils.bytesFromHexStringNoBlank("A000000001"),
                Utils.bytesFromHexStringNoBlank("A000000003"), null, Utils.bytesFromHexStringNoBlank("EF04C6020100"), null);
        byte[] cmd = Token.addInstallToken(install, pair.getPrivateKey().getKey(), "SM2", "SM3WithSM2");
        // The signed part runs from P1 to the byte before the token length. Lc (index 2) is
        // lowered by one because that byte is left out. The token is the last 64 bytes, the SM2 r
        // and s.
        byte[] signed = Arrays.copyOfRange(install, 2, install.length - 1);
        signed[2]--;
        // 1234567812345678 is the default SM2 user ID, which the verify call takes.
        byte[] token = Arrays.copyOfRange(cmd, cmd.length - 64, cmd.length), id = "1234567812345678".getBytes();
        assertEquals(0, lib.TA_SM2PublicKey_Verify(pair.getPublicKey(), id, 0, new TCipher(signed, token)));
        // Flipping one bit of the signed data must make verification fail.
        signed[signed.length - 1] ^= 1;
        assertNotEquals(0, lib.TA_SM2PublicKey_Verify(pair.getPublicKey(), id, 0, new TCipher(signed, token)));
    }

    @Test
    public void kmcUpdatesGiveThreeKeysUnderTheDek() throws Exception {
        // Both forms return 144 hex digits (72 bytes) for the new keys, with 71 as the new key
        // index.
        String byIndex = SecretKeyUtil.updateKMCKey(KMC, 71, ORG, null, ORG, null, null, null, COUNT);
        assertEquals(144, byIndex.length());
        String byK3 = SecretKeyUtil.updateK3KMCKey(dispersedKmc(), 71, ORG, null, null, null, COUNT);
        assertEquals(144, byK3.length());
    }

    @Test
    public void publicKeysExportLocalizeAndImport() throws Exception {
        // 91 bytes is the DER size of a 256-bit EC public key: the algorithm and curve identifiers
        // plus a 65-byte uncompressed point.
        assertEquals(91, SecretKeyUtil.getPublicKey(SM2, "SM2").length);
        byte[] rsaPub = SecretKeyUtil.getPublicKey(RSA, "RSA");
        // Goes through RSA and SM2 in turn. It exports the org-dispersed KMC under the public key,
        // then localizes and imports it with the private key at the same index. A check value that
        // does not match must raise TSMSecretException.
        for (Object[] alg : new Object[][] { { RSA, rsaPub, "RSA" }, { SM2, SecretKeyUtil.getPublicKey(SM2, "SM2"), "SM2" } }) {
            Map<String, String> out = SecretKeyUtil.exportKeyByDefenceKey(KMC, ORG, null, (byte[]) alg[1], (String) alg[2]);
            String cipher = out.get("keyCipher"), cv = out.get("keyCV");
            String local = SecretKeyUtil.localizeKeyByDefenceKey(cipher, "DES", cv, (Integer) alg[0], (String) alg[2]);
            assertNotNull(local);
            assertNotNull(SecretKeyUtil.importKeyByDefenceKey(cipher, "DES", cv, (Integer) alg[0], 72, (String) alg[2]));
            try {
                SecretKeyUtil.localizeKeyByDefenceKey(cipher, "DES", "0123456789ABCDEF", (Integer) alg[0], (String) alg[2]);
                fail("a check value that does not match");
            } catch (TSMSecretException expected) {
            }
        }
    }

    @Test
    public void encryptDataThenDecryptData() throws Exception {
        byte[] data = "sixteen bytes...".getBytes();
        // With no dispersion the KMC itself encrypts, and the two-argument decryptData undoes it.
        byte[] c = SecretKeyUtil.encryptData(KMC, null, data);
        assertEquals(hex(data), SecretKeyUtil.decryptData(KMC, hex(c)));
        // This is the 16-byte dispersion for ORG: 3132333431323334 followed by its complement
        // CECDCCCBCECDCCCB. decryptData(KMC, ORG, ...) reaches the same key from the org code
        // alone.
        byte[] disper = SecretKeyUtil.initDisper(Utils.bytesFromHexStringNoBlank(SecretKeyUtil.initDisper(ORG, null)));
        c = SecretKeyUtil.encryptData(KMC, disper, data);
        assertEquals(hex(data), SecretKeyUtil.decryptData(KMC, ORG, hex(c)));
    }

    @Test
    public void putKeyAndCertificateReadThroughTheHsm() throws Exception {
        CardKeyInfo info = new CardKeyInfo();
        info.setCalcFlag(CardKeyInfo.CalcFlag.HSM);
        info.setCurrentKeyIndex(KMC);
        info.setNewKeyIndex(71);
        info.setOrgDiv(ORG);
        info.setNewKeyOrgDiv(ORG);
        info.setSessionCounter(COUNT);
        info.setSessionKeyVersion("00");
        byte[] apdu = ApplicationOnCard.putKey(info, (byte) 1);
        // The header is CLA 80, INS D8, P1 00 and P2 81, and Lc must count every byte after the
        // 5-byte header.
        assertEquals("80D80081", hex(apdu).substring(0, 8));
        assertEquals(apdu.length - 5, apdu[4] & 0xff);

        // ENCRYPTKEY mode takes the DEK as raw bytes instead of an index, and it must give the
        // same command header.
        info.setCalcFlag(CardKeyInfo.CalcFlag.ENCRYPTKEY);
        info.setCurrentDekKey(Utils.bytesFromHexStringNoBlank(dispersedKmc().substring(1)));
        assertEquals("80D80081", hex(ApplicationOnCard.putKey(info, (byte) 1)).substring(0, 8));

        info.setCalcFlag(CardKeyInfo.CalcFlag.HSM);
        info.setCurrentKeyDiv(null);
        String cert = "7F21030102038000000000000000000000";
        // The first 16 bytes of the padded certificate are encrypted under the org-dispersed DEK.
        // The card answer is a 2-byte length 0010, then that ciphertext.
        String enc = SecretKeyUtil.dekEncryptData(KMC, ORG, null, COUNT, cert.substring(0, 32));
        // The reader needs the finished dispersion string as its key division so that it derives
        // the same DEK. It then strips the 80 00 padding and returns the 6 certificate bytes.
        info.setCurrentKeyDiv(SecretKeyUtil.initDisper(ORG, null));
        byte[] res = Utils.bytesFromHexStringNoBlank("0010" + enc);
        assertEquals("7F2103010203", hex(SecureChannel10.getCertificteFromGetData(res, info)));
    }

    @Test
    public void exportLevel2KeyWithDefKeyWritesCipherAndCheckValue() throws Exception {
        File dir = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "def").toFile();
        java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        File keyFile = new File(dir, "def.pub");
        Files.write(keyFile.toPath(), Base64Util.encodeBytes(g.generateKeyPair().getPublic().getEncoded()).getBytes());
        // The arguments are the Base64 public key file, the key index and the org code. The tool
        // writes keyFile.txt in the key file's directory as cipher|check value.
        ExportLevel2KeyWithDefKey.main(new String[] { keyFile.getPath(), String.valueOf(KMC), ORG });
        String[] out = new String(Files.readAllBytes(new File(dir, "keyFile.txt").toPath())).split("\\|");
        // 256 hex digits is 128 bytes, one 1024-bit RSA block; the check value is 8 bytes.
        assertEquals(256, out[0].length());
        assertEquals(16, out[1].length());
    }
}
