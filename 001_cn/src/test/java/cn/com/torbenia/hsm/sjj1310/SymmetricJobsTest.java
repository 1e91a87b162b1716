/*
 * Tests THardLib's symmetric-key calls over a socket against one HSM process that is shared by the
 * whole class. The results are rebuilt locally with the JCE's triple DES (tdes, fullMac, clear).
 * Index-0 keys come back inline as a flag character plus hex, and the tests treat that as the
 * clear key, so the HSM's output can be recomputed exactly. The TA_ calls return 0 on success,
 * while the G1–G7 commands report through a "status" map entry. Two tests use their own server: a
 * socket that writes its reply in pieces, and a second HSM process that is stopped partway
 * through.
 */
package cn.com.torbenia.hsm.sjj1310;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.crypto.params.taKeyParameter;
import cn.com.torbenia.util.form;
import myt.cahsm.BaseSJJ1310.SJJ1310LKKey;

/** THardLib's symmetric-key jobs against the HSM stand-in. */
public class SymmetricJobsTest {
    /**
     * Set once in start() before any test and released in stop() after all of them, so every test
     * shares the same process and connection settings.
     */
    static StandInHsm hsm;
    static THardLib lib;

    @BeforeClass
    public static void start() throws Exception {
        hsm = new StandInHsm();
        lib = hsm.lib();
    }

    @AfterClass
    public static void stop() {
        hsm.close();
    }

    /**
     * Triple DES with no padding, and an all-zero IV in CBC mode. A 16-byte key is extended to 24
     * bytes by repeating its first 8 (K1 K2 K1), because DESede wants 24. The data must be a
     * multiple of 8 bytes.
     */
    static byte[] tdes(int mode, byte[] key, byte[] data, boolean cbc) throws Exception {
        byte[] k = Arrays.copyOf(key, 24);
        if (key.length == 16)
            System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
        if (cbc)
            c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
        else
            c.init(mode, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }

    /** The clear key of an inline 3DES key ("X" and hex). */
    static byte[] clear(TKey k) {
        // Drops the leading flag character and decodes the rest, so 'X' plus 32 hex digits gives a
        // 16-byte key.
        return form.hexStringToByteArray(new String(k.getKey()).substring(1));
    }

    /**
     * Key type "109" throughout. The test fails unless the call returns 0, and the same TKey
     * receives both the key and its check value.
     */
    static TKey generated(int index, char flag) throws Exception {
        TKey k = new TKey("DESede", index);
        assertEquals(0, lib.TA_GenerateKey(index, flag, "109", k));
        return k;
    }

    @Test
    public void generateKeyGivesTheKeyAndItsCheckValue() throws Exception {
        TKey inline = generated(0, 'X');
        // One flag character followed by 32 hex digits.
        assertEquals(33, inline.getKey().length);
        // The check value is the key's ECB encryption of eight zero bytes, of which the HSM
        // returns the first 16 hex digits.
        String cv = form.byteToHexString(tdes(Cipher.ENCRYPT_MODE, clear(inline), new byte[8], false));
        assertEquals(cv.substring(0, 16), new String(inline.getKeyCV()));
        TKey stored = generated(101, 'R');
        assertEquals(16, stored.getKeyCV().length);
    }

    @Test
    public void disperKeyGivesTheSameKeyStoredOrInline() throws Exception {
        TKey src = generated(0, 'X');
        TKey stored = new TKey("DESede", 102), inline = new TKey("DESede", 0);
        // The same source, flag and 16 bytes of dispersion data go to both a stored target and an
        // inline target, so their check values must be equal.
        assertEquals(0, lib.TA_DisperKey(src, stored, 'X', "00A", "1234567812345678".getBytes()));
        assertEquals(0, lib.TA_DisperKey(src, inline, 'X', "00A", "1234567812345678".getBytes()));
        assertArrayEquals(stored.getKeyCV(), inline.getKeyCV());
        // PBOC dispersion, two levels of 8 bytes: each encrypts the block and its complement
        byte[] key = clear(src);
        // The 16 bytes passed to the HSM are treated as two 8-byte levels. Each level's result
        // becomes the key for the next, and after two levels it must equal the inline key the HSM
        // derived.
        for (String d : new String[] { "12345678", "12345678" }) {
            byte[] d16 = Arrays.copyOf(d.getBytes(), 16);
            for (int i = 0; i < 8; i++)
                d16[8 + i] = (byte) ~d16[i];
            key = tdes(Cipher.ENCRYPT_MODE, key, d16, false);
        }
        assertArrayEquals(key, clear(inline));
    }

    @Test
    public void encryptDecryptRoundTrips() throws Exception {
        byte[] plain = "1234567890ABCDEF1234567890ABCDEF".getBytes();
        // The same round trips are run once for a key generated with 'X' and once for one
        // generated with 'R'.
        for (TKey k : new TKey[] { generated(103, 'X'), generated(104, 'R') }) {
            TCipher data = new TCipher(plain, null);
            assertEquals(0, lib.TA_EncryptData(k, "00A", null, null, data));
            assertFalse(Arrays.equals(plain, data.getCipherText()));
            // Clearing the plain text ensures the decryption result comes from the cipher text
            // alone.
            data.setPlainText(null);
            assertEquals(0, lib.TA_DecryptData(k, "00A", null, null, data));
            assertArrayEquals(plain, data.getPlainText());

            byte[] odd = "odd length".getBytes();
            TCipher padded = new TCipher(odd, null);
            // The longer overload, given 16 bytes and the number 4, accepts this 10-byte text.
            // Only the round trip back to the same 10 bytes is checked.
            assertEquals(0, lib.TA_EncryptData(k, "00A", "1234567812345678".getBytes(), null, 4, padded));
            padded.setPlainText(null);
            assertEquals(0, lib.TA_DecryptData(k, "00A", "1234567812345678".getBytes(), null, 4, padded));
            assertArrayEquals(odd, padded.getPlainText());
        }
        // With an inline key, mode "00A" and no IV, the result must equal plain triple-DES ECB of
        // the 32 bytes.
        TKey inline = generated(0, 'X');
        TCipher data = new TCipher(plain, null);
        assertEquals(0, lib.TA_EncryptData(inline, "00A", null, null, data));
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, clear(inline), plain, false), data.getCipherText());
    }

    @Test
    public void generateMacIsTheCbcMacOfTheKey() throws Exception {
        TKey k = generated(0, 'Y');
        TCipher data = new TCipher("12345678".getBytes(), null);
        assertEquals(0, lib.TA_GenerateMac(k, "109", null, null, data));
        // The MAC is compared as hex text: 16 digits from fullMac over the 8 bytes.
        assertEquals(fullMac(clear(k), "12345678".getBytes()), new String(data.getCipherText()));
    }

    @Test
    public void exportsGiveTheKeyUnderTheKek() throws Exception {
        TKey kek = generated(0, 'X'), dst = generated(105, 'X');
        Map<String, String> out = new Hashtable<String, String>();
        // Results come back in the map: "keyCipher" holds dst's key encrypted under the KEK and
        // "keyCV" holds dst's check value, both as hex.
        assertEquals(0, lib.TA_ExportKey(0, kek, 0, null, 0, null, dst, 0, null, null, out));
        assertEquals(new String(dst.getKeyCV()), out.get("keyCV"));
        // Decrypting keyCipher in ECB with the KEK's clear key recovers dst's clear key. Its
        // recomputed check value must then match keyCV.
        byte[] dstClear = tdes(Cipher.DECRYPT_MODE, clear(kek), form.hexStringToByteArray(out.get("keyCipher")), false);
        assertEquals(out.get("keyCV"), form.byteToHexString(tdes(Cipher.ENCRYPT_MODE, dstClear, new byte[8], false)).substring(0, 16));

        out.clear();
        // Only the length of the KMC export is checked: 32 hex digits, which is 16 bytes.
        assertEquals(0, lib.TA_ExportKMC(0, dst, "11111111111111111111111111111111", 5, "1111", "0101", dst, null, out));
        assertEquals(32, out.get("keyCipher").length());

        taKeyParameter message = new taKeyParameter("01234".getBytes(), "11111111".getBytes(), "000000".getBytes());
        kek.setKeyID(0); // the export above marked it as carried inline (9999)
        // Here the result lands in message. Its key must be the ECB encryption of dst's clear key
        // under the KEK.
        assertEquals(0, lib.TA_ExportCipherKeyByTK(kek, "109", new byte[0], dst, "00A", new byte[0], message));
        assertArrayEquals(tdes(Cipher.ENCRYPT_MODE, clear(kek), dstClear, false), message.getKey());
        assertArrayEquals(Arrays.copyOf(dst.getKeyCV(), 4), message.getKeyCV()); // taKeyParameter keeps 4 bytes
    }

    @Test
    public void kmcEncryptDecryptAndMacs() throws Exception {
        TKey kmc = generated(106, 'X');
        String dsp = "112233445566778899AABBCCDDEEFF00";
        byte[] plain = form.hexStringToByteArray("D1560001010001611000000000000201");
        TCipher data = new TCipher(plain, null);
        // Encrypt and decrypt take the same arguments, so only the round trip is checked, not the
        // cipher text.
        assertEquals(0, lib.TA_KmcEncryptData(0, kmc, 0, dsp, 5, "00A8", "0182", 1, data));
        data.setPlainText(null);
        assertEquals(0, lib.TA_KmcDecryptData(0, kmc, 0, dsp, 5, "00A8", "0182", 1, data));
        assertArrayEquals(plain, data.getPlainText());

        TCipher m1 = new TCipher(plain, null), m2 = new TCipher(plain, null);
        // The two MAC overloads, the second with a leading 3, must give the same 16-byte result
        // for the same inputs.
        assertEquals(0, lib.TA_KmcGenerateMAC(kmc, 0, dsp, 5, "00A8", "0101", 1, 0, "344B65C3ACE11D22", m1));
        assertEquals(0, lib.TA_KmcGenerateMAC(3, kmc, 0, dsp, 5, "00A8", "0101", 1, 0, "344B65C3ACE11D22", m2));
        assertEquals(16, m1.getCipherText().length);
        assertArrayEquals(m1.getCipherText(), m2.getCipherText());
    }

    static String fullMac(byte[] key, byte[] data) throws Exception {
        // Always adds at least one byte: 0x80 and then zeros up to the next multiple of 8, so 8
        // bytes become 16 and 10 become 16. The last block of the zero-IV CBC encryption is the
        // MAC, returned as 16 hex digits.
        byte[] p = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        p[data.length] = (byte) 0x80;
        byte[] c = tdes(Cipher.ENCRYPT_MODE, key, p, true);
        return form.byteToHexString(Arrays.copyOfRange(c, c.length - 8, c.length));
    }

    @Test
    public void externalAuthChecksTheCardCryptogram() throws Exception {
        TKey k = generated(0, 'X');
        String host = "1122334455667788", count = "1122", card = "112233445566";
        // The session key is the CBC encryption, under the key, of "0182", the counter and twelve
        // zero bytes. The card cryptogram is the MAC of host, counter and card, and the expected
        // host cryptogram MACs the same parts in the order counter, card, host.
        byte[] session = tdes(Cipher.ENCRYPT_MODE, clear(k), form.hexStringToByteArray("0182" + count + "000000000000000000000000"), true);
        String cardCryptogram = fullMac(session, form.hexStringToByteArray(host + count + card));
        Map<String, String> out = new Hashtable<String, String>();
        assertEquals(0, lib.TA_ExternalAuth(k, null, 5, host, count, card, cardCryptogram, out));
        assertEquals(fullMac(session, form.hexStringToByteArray(count + card + host)), out.get("hostCipher"));
        out.clear();
        // This overload also takes the 16-byte derivation block itself, here the same block used
        // for session above.
        assertEquals(0, lib.TA_ExternalAuth(k, null, 5, "0182" + count + "000000000000000000000000", host, count, card, cardCryptogram, out));
        assertNotNull(out.get("hostCipher"));
        // A wrong card cryptogram gives return code 1, not an exception.
        assertEquals(1, lib.TA_ExternalAuth(k, null, 5, host, count, card, "0000000000000000", out));
    }

    @Test
    public void cardIssuingCommandsG1ToG7() throws Exception {
        String key = "FB1EBAD4D27986591CDD805C09C6E5AC";
        // G1 works with keys given inline (index -1, "X" and the hex) and, once a key exists
        // there, with stored index 45. An inline source with a null key value yields a status
        // starting with "104".
        assertEquals("00:成功", lib.CSKmcDcFXSKmc3Kpmy_G1(0, -1, "X", key, -1, "X", key, "010203040506", 1).get("status"));
        generated(45, 'X');
        assertEquals("00:成功", lib.CSKmcDcFXSKmc3Kpmy_G1(0, 45, null, null, 45, null, null, "010203040506", 1).get("status"));
        assertTrue(lib.CSKmcDcFXSKmc3Kpmy_G1(0, -1, "X", null, 45, null, null, "010203040506", 1).get("status").startsWith("104"));
        // Keys are passed as flag, type and hex text; keys lists the two keys that G2 handles.
        SJJ1310LKKey k = new SJJ1310LKKey("X", "011", key);
        SJJ1310LKKey[] keys = { new SJJ1310LKKey("X", "109", "84BE3F9DF32844D77B60C89583EBC6B2"), new SJJ1310LKKey("R", "109", "8DBD3678578715FF669C473B64EDDA3E") };
        Map<String, String> g2 = lib.KdekDcDthhmy_G2(0, k, "010203040506", 1, 10, 1, "1234567890123456EDCBA9876FEDCBA9", keys);
        assertEquals("00:成功", g2.get("status"));
        assertNotNull(g2.get("zmyjy1"));
        assertEquals("00:成功", lib.KdekJmmgsj_G3(0, k, "010203040506", 1, "010203040506", 1).get("status"));
        assertEquals("00:成功", lib.SencJm_G4(0, k, "010203040506", 1, "010203040506", 1).get("status"));
        Map<String, String> g5 = lib.SencJsCMAC_G5(3, k, "010203040506", 1, "010203040506", 1, 1, "1234567812345678");
        assertEquals("00:成功", g5.get("status"));
        String mac = g5.get("MAC");
        // G6 checks a MAC: the one G5 produced succeeds, and a zero MAC gives a status starting
        // with "01".
        assertEquals("00:成功", lib.SrmacJsRMAC_G6(3, k, "010203040506", 1, "010203040506", 1, 1, "1234567812345678", mac).get("status"));
        assertTrue(lib.SrmacJsRMAC_G6(3, k, "010203040506", 1, "010203040506", 1, 1, "1234567812345678", "0000000000000000").get("status").startsWith("01"));
        // The G7 session key is the ECB encryption of 010203040506 zero-padded to 16 bytes. G7
        // accepts the MAC of host then card, and returns in "zjrzmw" the MAC of card then host.
        byte[] session = tdes(Cipher.ENCRYPT_MODE, form.hexStringToByteArray(key), form.hexStringToByteArray("01020304050600000000000000000000"), false);
        String host = "0102030405060708", card = "00010A0B0C0D0E0F";
        assertTrue(lib.Wbrz_G7(k, "010203040506", host, card, "0000000000000000").get("status").startsWith("01"));
        Map<String, String> g7 = lib.Wbrz_G7(k, "010203040506", host, card, fullMac(session, form.hexStringToByteArray(host + card)));
        assertEquals("00:成功", g7.get("status"));
        assertEquals(fullMac(session, form.hexStringToByteArray(card + host)), g7.get("zjrzmw"));
    }

    @Test
    public void processDataIsTheTwelveDigitsTheCallerSends() throws Exception {
        String key = "FB1EBAD4D27986591CDD805C09C6E5AC", exported = "84BE3F9DF32844D77B60C89583EBC6B2";
        SJJ1310LKKey k = new SJJ1310LKKey("X", "011", key);
        // The derivation block is the six given bytes, then the 7 passed to each call as two bytes
        // (0007), then eight zeros. This shows how that int argument is laid out.
        byte[] session = tdes(Cipher.ENCRYPT_MODE, form.hexStringToByteArray(key), form.hexStringToByteArray("A1A2A3A4A5A600070000000000000000"), false);
        byte[] data = form.hexStringToByteArray("84F2200002");
        Map<String, String> g3 = lib.KdekJmmgsj_G3(0, k, "A1A2A3A4A5A6", 7, "84F2200002", 1);
        // "mwsj" is the five bytes padded with 80 and zeros to one block, then ECB-encrypted under
        // the session key.
        assertEquals(form.byteToHexString(tdes(Cipher.ENCRYPT_MODE, session, form.hexStringToByteArray("84F2200002800000"), false)), g3.get("mwsj"));
        // With 0 and a zero 16-digit string as the last two arguments, G5's MAC equals fullMac of
        // the five bytes.
        assertEquals(fullMac(session, data), lib.SencJsCMAC_G5(3, k, "A1A2A3A4A5A6", 7, "84F2200002", 1, 0, "0000000000000000").get("MAC"));
        // G2 with one-byte positions and no dispersion
        Map<String, String> g2 = lib.KdekDcDthhmy_G2(0, k, "A1A2A3A4A5A6", 7, 1, 0, "", new SJJ1310LKKey[] { new SJJ1310LKKey("X", "109", exported) });
        assertEquals("00:成功", g2.get("status"));
        // "mwk" is the exported 16-byte key ECB-encrypted under the session key.
        assertEquals(form.byteToHexString(tdes(Cipher.ENCRYPT_MODE, session, form.hexStringToByteArray(exported), false)), g2.get("mwk"));
    }

    @Test
    public void aReplyInThreePartsIsReadWhole() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread answers = new Thread(() -> {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Reads one request: a two-byte big-endian length, then that many bytes.
                    in.readFully(new byte[in.readUnsignedShort()]);
                    // The two leading bytes, 0 and 53, form a big-endian length equal to the 53
                    // characters after them. The reply is written 20 bytes at a time (20, 20, 13)
                    // with 100 ms pauses, so the client receives it in three parts.
                    byte[] reply = ("\0" + (char) 53 + "KS00X0123456789ABCDEF0123456789ABCDEF1234567890ABCDEF").getBytes();
                    for (int off = 0; off < reply.length; off += 20) {
                        s.getOutputStream().write(reply, off, Math.min(20, reply.length - off));
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                }
            });
            answers.start();
            // Same settings, but pointed at this server and with card0=1 instead of 2.
            THardLib split = THardLib.initHSMByContent(hsm.settings().replace("port0=" + hsm.port, "port0=" + server.getLocalPort()).replace("card0=2", "card0=1"));
            TKey k = new TKey("DESede", 0);
            assertEquals(0, split.TA_GenerateKey(0, 'X', "109", k));
            // The 33 characters after "KS00" must come through whole even though they arrived
            // split across writes.
            assertEquals("X0123456789ABCDEF0123456789ABCDEF", new String(k.getKey()));
        }
    }

    @Test
    public void badArgumentsUnknownIndexesAndAStoppedHsm() throws Exception {
        try {
            // An unknown flag throws TaHsmException rather than returning a code.
            lib.TA_GenerateKey(0, 'Q', "109", new TKey());
            fail("an unknown key flag");
        } catch (TaHsmException expected) {
        }
        TCipher data = new TCipher("12345678".getBytes(), null);
        // Index 2000 gives return code 45 rather than an exception.
        assertEquals(45, lib.TA_EncryptData(new TKey("DESede", 2000), "00A", null, null, data));

        // A separate process, so stopping it leaves the shared HSM running for the other tests.
        StandInHsm other = new StandInHsm();
        THardLib otherLib = other.lib();
        assertEquals(0, otherLib.TA_GenerateKey(0, 'X', "109", new TKey()));
        other.close();
        // Gives the destroyed process time to exit; the next call must then return a nonzero code.
        Thread.sleep(300);
        int rc = otherLib.TA_GenerateKey(0, 'X', "109", new TKey());
        assertNotEquals("a transport code", 0, rc);
    }
}
