/*
 * Runs THardLib's RSA, SM2, key-transport and PIN operations, and communicater's own calls,
 * against one HSM started once for the class. start() generates the RSA pair at index 11 and the
 * SM2 pair at index 21, which the tests reuse, and stop() closes the HSM after all of them.
 * Results are checked by round trips, by the JDK where it can verify, encrypt or decrypt, and by
 * requiring that a changed message, ID or MAC is refused; a return of 0 means success.
 */
package cn.com.torbenia.hsm.sjj1310;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.torbenia.hsm.cipher.TCipher;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.cipher.TKeyPair;
import cn.com.torbenia.hsm.crypto.RSA.TA_RSAPrivateKey;
import cn.com.torbenia.hsm.crypto.RSA.TA_RSAPublicKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2PublicKey;
import cn.com.torbenia.util.form;

/** THardLib's RSA, SM2 and PIN jobs, and communicater's own calls, against the HSM stand-in. */
public class AsymmetricJobsTest {
    /**
     * Shared by all tests: the HSM, its library, a communicater on the same HSM, and the stored
     * RSA and SM2 pairs.
     */
    static StandInHsm hsm;
    static THardLib lib;
    static communicater comm;
    static TKeyPair rsa, sm2;

    @BeforeClass
    public static void start() throws Exception {
        hsm = new StandInHsm();
        lib = hsm.lib();
        Map<String, String> content = new HashMap<String, String>();
        content.put("01", hsm.settings());
        // The communicater takes its connection settings from the HSM under the entry "01".
        comm = new communicater(content);
        rsa = new TKeyPair(new TKey("RSA_Public", 11), new TKey("RSA_Private", 11));
        assertEquals(0, lib.TA_GenerateRsaKeyPair(11, 65537, 1024, rsa));
        sm2 = new TKeyPair(new TKey("ECC_Public", 21), new TKey("ECC_Private", 21));
        assertEquals(0, lib.TA_GenerateSM2KeyPair(21, sm2));
    }

    @AfterClass
    public static void stop() {
        hsm.close();
    }

    /**
     * Index 0 returns a fresh pair inside the TKey objects instead of storing it, which is why the
     * callers read the private key bytes directly.
     */
    static TKeyPair inlineRsa() throws Exception {
        TKeyPair kp = new TKeyPair(new TKey("RSA_Public", 0), new TKey("RSA_Private", 0));
        assertEquals(0, lib.TA_GenerateRsaKeyPair(0, 65537, 1024, kp));
        return kp;
    }

    @Test
    public void rsaKeyPairsStoredAndInline() throws Exception {
        TKey pub = new TKey(null, 11);
        // A TKey with only an index reads back the public key stored there.
        assertEquals(0, lib.TA_GetRSAPublicKey(pub));
        assertArrayEquals(rsa.getPublicKey().getKey(), pub.getKey());
        TA_RSAPublicKey p = new TA_RSAPublicKey(pub.getKey());
        TKeyPair inline = inlineRsa();
        TA_RSAPrivateKey k = new TA_RSAPrivateKey(inline.getPrivateKey().getKey());
        // Equal moduli show that the inline private and public keys belong together.
        assertEquals(new TA_RSAPublicKey(inline.getPublicKey().getKey()).getModulus(), k.getModulus());
        assertEquals(1024, p.getModulus().bitLength());
        // Index 40 holds no key, and the call returns 45.
        assertEquals(45, lib.TA_GetRSAPublicKey(new TKey(null, 40)));
    }

    @Test
    public void rsaSignVerifyAndAChangedMessage() throws Exception {
        for (TKeyPair kp : new TKeyPair[] { rsa, inlineRsa() }) {
            // Each key pair is checked in all three modes, and each signature must fail once the
            // text changes.
            for (String mode : new String[] { "00", "01", "02" }) {
                TCipher data = new TCipher("I'm SupserMan.".getBytes(), null);
                assertEquals(0, lib.TA_RSAPrivateKey_Sign(kp.getPrivateKey(), mode, data));
                assertEquals(0, lib.TA_RSAPublicKey_Verify(kp.getPublicKey(), mode, data));
                data.setPlainText("I'm SuperMan!".getBytes());
                assertNotEquals(0, lib.TA_RSAPublicKey_Verify(kp.getPublicKey(), mode, data));
            }
        }
        // SHA-1 mode is a PKCS#1 signature the JDK verifies
        TCipher data = new TCipher("abc".getBytes(), null);
        lib.TA_RSAPrivateKey_Sign(rsa.getPrivateKey(), "00", data);
        java.security.Signature s = java.security.Signature.getInstance("SHA1withRSA");
        // TA_RSAPublicKey serves directly as the JDK verification key.
        s.initVerify(new TA_RSAPublicKey(rsa.getPublicKey().getKey()));
        s.update("abc".getBytes());
        assertTrue(s.verify(data.getCipherText()));
    }

    @Test
    public void publicKeyMacsDependOnKeyAndAuthData() throws Exception {
        Map<String, String> a = new Hashtable<String, String>(), b = new Hashtable<String, String>();
        // The MAC is 8 characters and must change with the auth data and with the key.
        assertEquals(0, lib.TA_GenerateRsaPublicKeyMAC(rsa.getPublicKey().getKey(), "12345678", a));
        assertEquals(0, lib.TA_GenerateRsaPublicKeyMAC(rsa.getPublicKey().getKey(), "12345679", b));
        assertEquals(8, a.get("mac").length());
        assertNotEquals(a.get("mac"), b.get("mac"));
        assertEquals(0, lib.TA_GenerateSM2PublicKeyMAC(sm2.getPublicKey().getKey(), "12345678", b));
        assertNotEquals(a.get("mac"), b.get("mac"));
    }

    @Test
    public void sm2KeyPairsAndPublicKeys() throws Exception {
        TKey pub = new TKey(null, 21);
        assertEquals(0, lib.TA_GetSM2PublicKey(pub));
        // The public key comes back as 91 DER bytes and the private key as 32 bytes.
        assertEquals(91, pub.getKey().length);
        assertArrayEquals(sm2.getPublicKey().getKey(), new TA_SM2PublicKey(pub.getKey()).getEncoded());
        assertEquals(32, sm2.getPrivateKey().getKey().length);
    }

    @Test
    public void sm2SignVerifyBothFormsAndAChangedMessage() throws Exception {
        byte[] id = "1234567812345678".getBytes();
        TCipher data = new TCipher("message digest".getBytes(), null);
        // Signing takes the ID and the public key. The form with 0 returns the signature as 64 raw
        // bytes, and a changed message or a different ID must fail.
        assertEquals(0, lib.TA_SM2PrivateKey_Sign(sm2.getPrivateKey(), id, sm2.getPublicKey(), data));
        assertEquals(0, lib.TA_SM2PublicKey_Verify(sm2.getPublicKey(), id, data));
        TCipher raw = new TCipher("message digest".getBytes(), null);
        assertEquals(0, lib.TA_SM2PrivateKey_Sign(sm2.getPrivateKey(), id, sm2.getPublicKey(), 0, raw));
        assertEquals(64, raw.getCipherText().length);
        assertEquals(0, lib.TA_SM2PublicKey_Verify(sm2.getPublicKey(), id, 0, raw));
        raw.setPlainText("message digesT".getBytes());
        assertNotEquals(0, lib.TA_SM2PublicKey_Verify(sm2.getPublicKey(), id, 0, raw));
        assertNotEquals(0, lib.TA_SM2PublicKey_Verify(sm2.getPublicKey(), "other".getBytes(), data));
    }

    @Test
    public void sm2EncryptThenDecrypt() throws Exception {
        TCipher data = new TCipher("I'm SupserMan.".getBytes(), null);
        assertEquals(0, lib.TA_SM2PublicKey_Encrypt(sm2.getPublicKey(), data));
        // The cipher text is 96 bytes on top of the 14-byte message. The plaintext is then cleared
        // so that decryption must restore it.
        assertEquals(96 + 14, data.getCipherText().length);
        data.setPlainText(null);
        assertEquals(0, lib.TA_SM2PrivateKey_Decrypt(sm2.getPrivateKey(), data));
        assertArrayEquals("I'm SupserMan.".getBytes(), data.getPlainText());
    }

    @Test
    public void keysExportedUnderPublicKeysComeBackWithTheSameCheckValue() throws Exception {
        TKey src = new TKey("011", 300);
        // A key of type 011 at index 300 is exported under the RSA key at 11 and imported to 301;
        // equal check values prove the same key came back.
        assertEquals(0, lib.TA_GenerateKey(300, 'X', "011", src));
        Map<String, String> cipher = new Hashtable<String, String>();
        assertEquals(0, lib.TA_ExcportKeyByRSAKey(src, 0, null, new TKey(null, 11), null, null, cipher));
        TKey back = new TKey("011", 301);
        assertEquals(0, lib.TA_ImportKeyByRSAKey(cipher, 'X', new TKey(null, 11), null, back));
        assertArrayEquals(src.getKeyCV(), back.getKeyCV());

        // SM2 export takes an inline public key plus the MAC the HSM made over it with the same
        // auth data; the import uses the stored SM2 key at 21.
        TKey pub = new TKey("ECC_Public", null);
        pub.setKey(sm2.getPublicKey().getKey());
        Map<String, String> mac = new Hashtable<String, String>();
        assertEquals(0, lib.TA_GenerateSM2PublicKeyMAC(pub.getKey(), "12345678", mac));
        cipher.clear();
        assertEquals(0, lib.TA_ExportKeyBySM2Key(src, 0, null, pub, "12345678", mac.get("mac"), cipher));
        TKey back2 = new TKey("011", 302);
        assertEquals(0, lib.TA_ImportKeyBySM2Key(cipher, 'X', new TKey(null, 21), null, back2));
        assertArrayEquals(src.getKeyCV(), back2.getKeyCV());
        // a MAC that is not the HSM's is refused
        cipher.clear();
        assertNotEquals(0, lib.TA_ExportKeyBySM2Key(src, 0, null, pub, "12345678", "00000000", cipher));
    }

    /**
     * Recovers the clear PIN block. The ZPK text after its flag character decodes to 16 bytes,
     * which are extended to K1 K2 K1 for the JDK's 24-byte DESede. The deciphered block is then
     * XORed with 0000 plus the twelve PAN digits before the last; for 6225880112345678 that is
     * 0000588011234567.
     */
    static byte[] decryptPinBlock(TKey zpk, String cipherPin, String pan) throws Exception {
        byte[] k = form.hexStringToByteArray(new String(zpk.getKey()).substring(1));
        byte[] k24 = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(k24, "DESede"));
        byte[] block = c.doFinal(form.hexStringToByteArray(cipherPin));
        byte[] panBlock = form.hexStringToByteArray("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++)
            block[i] ^= panBlock[i];
        return block;
    }

    @Test
    public void pinsTranslateFromThePublicKeyToTheZpk() throws Exception {
        TKey zpk = new TKey("X-ZPK", 0);
        assertEquals(0, lib.TA_GenerateKey(0, 'X', "001", zpk));
        String pan = "6225880112345678";
        TA_RSAPublicKey pub = new TA_RSAPublicKey(rsa.getPublicKey().getKey());
        Cipher rsaPkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaPkcs1.init(Cipher.ENCRYPT_MODE, pub);
        Map<String, String> out = new Hashtable<String, String>();
        // The PIN 123456 goes in RSA PKCS#1-encrypted under the public key at 11. The result must
        // be the PIN block 06 123456 FFFFFFFF under the ZPK, with length 06 and a 16-character
        // MAC.
        assertEquals(0, lib.TA_TranslatePIN_ascii(1, new TKey(null, 11), 0, 1, zpk, 0, pan, rsaPkcs1.doFinal("123456".getBytes()), true, 3, 1, out));
        assertEquals("06", out.get("pinPlainLength"));
        assertEquals("06123456FFFFFFFF", form.byteToHexString(decryptPinBlock(zpk, out.get("cipherPin"), pan)));
        assertEquals(16, out.get("mac").length());

        // Binary form: raw RSA over a 128-byte block ending in 06 12 34 56 AB CD. The same PIN
        // block must result, with the two bytes after the PIN returned as ID ABCD.
        byte[] block = new byte[128];
        byte[] plain = form.hexStringToByteArray("06123456ABCD");
        System.arraycopy(plain, 0, block, 128 - plain.length, plain.length);
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
        raw.init(Cipher.ENCRYPT_MODE, pub);
        out.clear();
        zpk.setKeyID(0);
        assertEquals(0, lib.TA_TranslatePIN_binary(1, new TKey(null, 11), 0, 2, zpk, 0, pan, raw.doFinal(block), false, 0, 0, out));
        assertEquals("06123456FFFFFFFF", form.byteToHexString(decryptPinBlock(zpk, out.get("cipherPin"), pan)));
        assertEquals("ABCD", out.get("ID"));
    }

    @Test
    public void communicatersOwnCalls() throws Exception {
        TKey kek = new TKey("000", 0);
        assertEquals(0, lib.TA_GenerateKey(0, 'X', "000", kek));
        TKeyPair out = new TKeyPair(null, null);
        // Exports the stored RSA pair under the inline kek. The public key comes back as stored,
        // and the private key comes back as cipher text in whole 8-byte blocks.
        assertEquals(0, comm.exportCipherRSAKeyPair_TR(null, kek, "000", 0, null, new TKey("RSA_Private", 11), out));
        assertArrayEquals(rsa.getPublicKey().getKey(), out.getPublicKey().getKey());
        assertEquals(0, out.getPrivateKey().getKey().length % 8);

        TCipher data = new TCipher("secret".getBytes(), null);
        // Encrypting with an inline public key gives 128 bytes for the 1024-bit key, and the
        // stored private key at 11 must decrypt them.
        assertEquals(0, comm.rsaPublicKeyEncrypt_3A(null, new TKey("RSA_Public", rsa.getPublicKey().getKey()), 1, data));
        assertEquals(128, data.getCipherText().length);
        data.setPlainText(null);
        assertEquals(0, comm.rsaPrivateKeyDecrypt_3B(null, new TKey("RSA_Private", 11), 1, data));
        assertArrayEquals("secret".getBytes(), data.getPlainText());

        // A second kek object holding the same key bytes. SM2 export is tried first with the
        // stored pair and then, with flag 1, with an inline pair.
        TKey kek2 = new TKey("000", 0);
        kek2.setKey(kek.getKey());
        TKeyPair sm2out = new TKeyPair(null, null);
        assertEquals(0, comm.exportCipherSM2KeyPair_TT(null, kek2, "000", 0, null, sm2, sm2out));
        assertArrayEquals(sm2.getPublicKey().getKey(), sm2out.getPublicKey().getKey());
        TKeyPair inline = new TKeyPair(new TKey("ECC_Public", 0), new TKey("ECC_Private", 0));
        assertEquals(0, lib.TA_GenerateSM2KeyPair(0, inline));
        kek2.setKeyID(0);
        assertEquals(0, comm.exportCipherSM2KeyPair_TT(null, kek2, "000", 1, null, inline, sm2out));
        assertArrayEquals(inline.getPublicKey().getKey(), sm2out.getPublicKey().getKey());

        // a stored key with no tag, and one dispersed from it
        TKey tagless = new TKey("DESede", 0);
        assertEquals(0, comm.generateKey(null, "109", 'X', 43, null, tagless));
        // The tagless stored key at 43 is the source for dispersing a key to 44 with the given
        // data.
        assertEquals(0, comm.disperKey(null, tagless, "109", new TKey("DESede", 44), "109", 'X', '0', "0123456789ABCDEF", null));

        TCipher digest = new TCipher(new byte[32], null);
        // Signs a 32-byte zero digest with the stored SM2 private key, giving 64 bytes.
        assertEquals(0, comm.halfSignSM2_ED(null, new TKey("ECC_Private", 21), 0, digest));
        assertEquals(64, digest.getCipherText().length);
    }
}
