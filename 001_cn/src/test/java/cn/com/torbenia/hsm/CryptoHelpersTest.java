/*
 * Checks the helper classes against results worked out independently. DES and triple DES are
 * compared with the JDK's Cipher, DES MACs with the last CBC block, SM3 with known digests and
 * with the SM2 signing hash, and each padding is added and removed. RSA keys are cut from JDK
 * encodings, SM2 keys, signatures and cipher texts are round-tripped through DER, and SocketBuffer
 * limits, SJJ1310LKKey parsing and the error tables are tried. The tests share only K24, DATA and
 * the helpers jce, sm3 and concat.
 */
package cn.com.torbenia.hsm;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.com.torbenia.hsm.crypto.Symmetrical;
import cn.com.torbenia.hsm.crypto.RSA.TA_RSAPrivateKey;
import cn.com.torbenia.hsm.crypto.RSA.TA_RSAPublicKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2Cipher;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2PrivateKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2PublicKey;
import cn.com.torbenia.hsm.crypto.SM2.TA_SM2Signature;
import cn.com.torbenia.hsm.crypto.hash.HASH;
import cn.com.torbenia.hsm.crypto.padding.PBOCPadding;
import cn.com.torbenia.hsm.crypto.padding.PKCS1_encode;
import cn.com.torbenia.hsm.crypto.padding.PKCS5Padding;
import cn.com.torbenia.hsm.crypto.padding.SymmetricalPadding;
import cn.com.torbenia.hsm.exception.HardLibErrorDesc;
import cn.com.torbenia.hsm.exception.SJY42AErrorDesc;
import cn.com.torbenia.hsm.cipher.TKey;
import cn.com.torbenia.hsm.sjj1310.SJJ1310LKKey;
import cn.com.torbenia.util.socket.SocketBuffer;
import cn.com.torbenia.util.socket.SocketException;
import cn.com.torbenia.util.form;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.junit.Test;

/** Symmetrical, HASH, the paddings, the RSA/SM2 key and data classes, the error tables, SocketBuffer and SJJ1310LKKey. */
public class CryptoHelpersTest {
    /**
     * A 24-byte triple-DES key. Its first 8 bytes serve as a DES key and its first 16 as a two-key
     * key in the CBC and MAC checks.
     */
    static final byte[] K24 = form.hexStringToByteArray("0123456789ABCDEFFEDCBA987654321089ABCDEF01234567");
    /**
     * 48 ASCII bytes, exactly six 8-byte blocks, so the unpadded modes take it as is.
     */
    static final byte[] DATA = "C9A67E8F6819429AE1BB3E092D66E517C9A67E8F6819429A".getBytes();

    /**
     * Reference result from the JDK. The key spec is DESede for triple-DES transformations and DES
     * otherwise, and a null iv is for ECB, which takes no IV.
     */
    static byte[] jce(String alg, int mode, byte[] key, byte[] iv, byte[] in) throws Exception {
        Cipher c = Cipher.getInstance(alg);
        SecretKeySpec k = new SecretKeySpec(key, alg.startsWith("DESede") ? "DESede" : "DES");
        if (iv == null)
            c.init(mode, k);
        else
            c.init(mode, k, new IvParameterSpec(iv));
        return c.doFinal(in);
    }

    @Test
    public void symmetricalRoundTripsMatchTheJdk() throws Exception {
        Symmetrical s = new Symmetrical();
        byte[] enc = new byte[DATA.length];
        // The return value is the count of bytes written: 48 for the six blocks.
        assertEquals(48, s.DesEncryptDataECB_Raw(K24, DATA, enc));
        assertArrayEquals(jce("DESede/ECB/NoPadding", Cipher.ENCRYPT_MODE, K24, null, DATA), enc);
        byte[] dec = new byte[DATA.length];
        assertEquals(48, s.DesDecryptDataECB_Raw(K24, enc, dec));
        assertArrayEquals(DATA, dec);
        byte[] k8 = Arrays.copyOf(K24, 8);
        // The CBC forms are checked by round trip, first with a zero IV and then with a set one.
        s.DesEncryptDataCBC_Raw(k8, new byte[8], DATA, enc);
        assertEquals(48, s.DesDecryptDataCBC_Raw(k8, new byte[8], enc, dec));
        assertArrayEquals(DATA, dec);
        byte[] iv = form.hexStringToByteArray("0102030405060708");
        s.DesEncryptDataCBC_Raw(k8, iv, DATA, enc);
        s.DesDecryptDataCBC_Raw(k8, iv, enc, dec);
        assertArrayEquals(DATA, dec);
        try {
            s.DesDecryptDataECB_Raw(K24, new byte[7], new byte[8]);
            fail("a part block must be refused");
        } catch (Exception expected) {
        }
    }

    @Test
    public void desAndRetailMacs() throws Exception {
        Symmetrical s = new Symmetrical();
        byte[] k1 = Arrays.copyOf(K24, 8), k2 = Arrays.copyOfRange(K24, 8, 16);
        // With an 8-byte key, the MAC must equal the last block of DES-CBC over the data from a
        // zero IV, which is bytes 40 to 47 here.
        byte[] cbc = jce("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, k1, new byte[8], DATA);
        byte[] last = Arrays.copyOfRange(cbc, 40, 48);
        assertArrayEquals(last, s.GenereateDESMac(k1, DATA));
        byte[] big = new byte[4096];
        // For 4096 zero bytes, the last CBC block starts at 4088.
        assertArrayEquals(Arrays.copyOfRange(jce("DES/CBC/NoPadding", Cipher.ENCRYPT_MODE, k1, new byte[8], big), 4088, 4096), s.GenereateDESMac(k1, big));
        // With a 16-byte key, the expected retail MAC takes that same single-DES CBC block,
        // deciphers it under the second 8 bytes and enciphers it again under the first.
        byte[] retail = jce("DES/ECB/NoPadding", Cipher.ENCRYPT_MODE, k1, null, jce("DES/ECB/NoPadding", Cipher.DECRYPT_MODE, k2, null, last));
        assertArrayEquals(retail, s.GenereateDESMac(Arrays.copyOf(K24, 16), DATA));
        // The _Ex form with an explicit zero IV must give the same MAC.
        assertArrayEquals(retail, s.GenereateDESMac_Ex(Arrays.copyOf(K24, 16), new byte[8], DATA));
        try {
            s.GenereateDESMac(K24, DATA);
            fail("a 24-byte key is not for MACs");
        } catch (Exception expected) {
        }
    }

    static byte[] sm3(byte[] m) {
        HASH h = new HASH();
        h.SM3_Init();
        h.SM3_Update(m);
        return h.SM3_Final();
    }

    @Test
    public void sm3GivesTheStandardVectorsAndTheSignatureHash() {
        assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0", form.byteToHexString(sm3("abc".getBytes())));
        StringBuffer abcd = new StringBuffer();
        for (int i = 0; i < 16; i++)
            abcd.append("abcd");
        // A 64-byte message fills exactly one block, so the padding has to go into a second block.
        assertEquals("DEBE9FF92275B8A138604889C18E5A4D6FDB70E5387E5765293DCBA39C0C5732", form.byteToHexString(sm3(abcd.toString().getBytes())));

        byte[] id = "1234567812345678".getBytes();
        byte[] key = new byte[64];
        Arrays.fill(key, (byte) 0x11);
        byte[] msg = "message digest".getBytes();
        String curve = "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC"
                + "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93"
                + "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7"
                + "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
        // The identity hash is SM3 over four parts: the ID's bit length in two bytes (16 bytes =
        // 128 bits = 00 80), the ID, the 128 bytes of curve and the 64-byte key. The signing hash
        // is SM3 of that result followed by the message.
        byte[] za = sm3(concat(new byte[] { 0, (byte) 128 }, id, form.hexStringToByteArray(curve), key));
        assertArrayEquals(sm3(concat(za, msg)), new HASH().Hash_SM2Sign(id, key, msg));
        // A 63-byte key is not accepted and yields null instead of a hash.
        assertNull(new HASH().Hash_SM2Sign(id, new byte[63], msg));
    }

    /**
     * Sums the lengths first, then copies each part in order; for the identity-hash input that is
     * 2 + 16 + 128 + 64 = 210 bytes.
     */
    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts)
            n += p.length;
        byte[] r = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, r, n, p.length);
            n += p.length;
        }
        return r;
    }

    @Test
    public void paddingsAddAndRemove() throws Exception {
        byte[] in = "12345".getBytes();
        // Expected results for five bytes padded to one 8-byte block, indexed by flag. Flags 0 and
        // 1 give 80 then zeros, flag 2 gives zeros, flag 3 gives zeros ending in the count 03, and
        // flag 4 repeats the count.
        String[] padded = { "3132333435800000", "3132333435800000", "3132333435000000", "3132333435000003", "3132333435030303" };
        for (int flag = 0; flag < 5; flag++) {
            byte[] p = SymmetricalPadding._PadData(flag, 8, in);
            assertEquals("flag " + flag, padded[flag], form.byteToHexString(p));
            assertArrayEquals("flag " + flag, in, SymmetricalPadding._unPadData(flag, 8, p));
        }
        byte[] aligned = "12345678".getBytes();
        // Data already on a boundary: flag 0 adds nothing, flag 1 adds a whole block of 8, and
        // flag 5 returns the data unchanged.
        assertEquals(8, SymmetricalPadding._PadData(0, 8, aligned).length);
        assertEquals(16, SymmetricalPadding._PadData(1, 8, aligned).length);
        assertArrayEquals(aligned, SymmetricalPadding._PadData(5, 8, aligned));
        // a last byte larger than a block is not a pad length
        byte[] notPadded = form.hexStringToByteArray("00000000000000000000000000000011");
        // The last byte 0x11 is 17, more than the 8-byte block, so flags 3 and 4 leave the data
        // whole; 0xF0 below is 240, likewise out of range.
        assertArrayEquals(notPadded, SymmetricalPadding._unPadData(3, 8, notPadded));
        assertArrayEquals(notPadded, SymmetricalPadding._unPadData(4, 8, notPadded));
        byte[] highLastByte = form.hexStringToByteArray("31323334353637F0");
        assertArrayEquals(highLastByte, SymmetricalPadding._unPadData(3, 8, highLastByte));
        assertArrayEquals(highLastByte, SymmetricalPadding._unPadData(4, 8, highLastByte));

        PKCS5Padding p5 = new PKCS5Padding();
        byte[] q = p5.addPadding(in, 8);
        assertEquals("3132333435030303", form.byteToHexString(q));
        assertArrayEquals(in, p5.unPadding(q, 8));

        // flag 2: a last block of zeros that the data ended with goes, and only that block
        byte[] zeroBlock = SymmetricalPadding._PadData(2, 8, Arrays.copyOf("12345678".getBytes(), 9));
        assertEquals("12345678", new String(SymmetricalPadding._unPadData(2, 8, zeroBlock)));

        PBOCPadding pboc = new PBOCPadding();
        byte[] pb = pboc.addPadding(1, 8, in);
        assertArrayEquals(in, pboc.unPadding(1, 8, pb));
        // flag 0: an 80 with data after it is data, not padding
        byte[] with80 = form.hexStringToByteArray("3132338031323334");
        assertArrayEquals(with80, pboc.unPadding(0, 8, with80));

        PKCS1_encode p1 = new PKCS1_encode();
        // For a 1024-bit modulus the encoding is 128 bytes. The second byte is the block type: 2
        // for encryption here and 1 for the signature form below.
        byte[] eme = p1.EME_padding(in, 1024);
        assertEquals(128, eme.length);
        assertEquals(2, eme[1]);
        assertArrayEquals(in, p1.EME_unPadding(eme, 1024));
        byte[] emsa = p1.EMSA_padding(in, 1024);
        assertEquals(1, emsa[1]);
        assertArrayEquals(in, p1.EMSA_unPadding(emsa, 1024));
        // a padding string with a byte other than FF, or shorter than eight bytes, is not taken off
        byte[] notFF = emsa.clone();
        notFF[5] = 0x12;
        assertArrayEquals(notFF, p1.EMSA_unPadding(notFF, 1024));
        // The block is 00 01 FF 00 followed by data, so the padding string is a single byte.
        byte[] shortPs = new byte[128];
        Arrays.fill(shortPs, (byte) 0x31);
        shortPs[0] = 0;
        shortPs[1] = 1;
        shortPs[2] = (byte) 0xFF;
        shortPs[3] = 0;
        assertArrayEquals(shortPs, p1.EMSA_unPadding(shortPs, 1024));
    }

    @Test
    public void rsaKeysReadFromDerMatchTheJdk() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair kp = g.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
        RSAPrivateCrtKey pri = (RSAPrivateCrtKey) kp.getPrivate();
        byte[] spki = pub.getEncoded();
        // Offset 22 skips the SubjectPublicKeyInfo header of the JDK encoding of a 1024-bit key,
        // leaving the bare RSAPublicKey sequence. Offset 26 below likewise skips the PKCS#8
        // header.
        TA_RSAPublicKey tp = new TA_RSAPublicKey(Arrays.copyOfRange(spki, 22, spki.length));
        assertEquals(pub.getModulus(), tp.getModulus());
        assertEquals(pub.getPublicExponent(), tp.getPublicExponent());
        byte[] p8 = pri.getEncoded();
        TA_RSAPrivateKey tk = new TA_RSAPrivateKey(Arrays.copyOfRange(p8, 26, p8.length));
        assertEquals(pri.getPrivateExponent(), tk.getPrivateExponent());
        assertEquals(pri.getPrimeP(), tk.getPrimeP());
        assertEquals(pri.getCrtCoefficient(), tk.getCrtCoefficient());
    }

    @Test
    public void sm2KeySignatureAndCipherRoundTrip() throws Exception {
        BigInteger x = new BigInteger("09F9DF311E5421A150DD7D161E4BC5C672179FAD1833FC076BB08FF356F35020", 16);
        BigInteger y = new BigInteger("CCEA490CE26775A52DC6EA718CC1AA600AED05FBF35E084A6632F6072DA9AD13", 16);
        TA_SM2PublicKey pk = new TA_SM2PublicKey(x, y);
        byte[] der = pk.getEncoded();
        // The DER public key is 91 bytes, and the point must survive both the DER form and
        // getKeyBytes.
        assertEquals(91, der.length);
        assertEquals(pk.getW(), new TA_SM2PublicKey(der).getW());
        assertEquals(pk.getW(), new TA_SM2PublicKey(pk.getKeyBytes()).getW());

        // x and y as 32 bytes each, reused below as a 64-byte r and s.
        byte[] rs = concat(form.BigInteger32Byte(x), form.BigInteger32Byte(y));
        // a private value with its top bit set is still a positive INTEGER
        BigInteger d = new BigInteger("F9F9DF311E5421A150DD7D161E4BC5C672179FAD1833FC076BB08FF356F35020", 16);
        ASN1Sequence pri = (ASN1Sequence) ASN1Object.fromByteArray(new TA_SM2PrivateKey(d, x, y).getEncoded());
        // Element 1 of the private-key sequence holds d.
        assertEquals(d, ((DERInteger) pri.getObjectAt(1)).getValue());

        TA_SM2Signature sig = new TA_SM2Signature(rs);
        // The 64 bytes must come back unchanged after DER encoding and decoding.
        assertArrayEquals(rs, new TA_SM2Signature(sig.getEncoded()).getByteArray2HSM());

        // A 1024-byte HSM-form cipher text with 64 bytes at offset 928 and marker bytes at both
        // ends, so a lost or moved byte shows after the DER round trip. The cipher length 20 must
        // survive the round trip too.
        byte[] hsm = new byte[1024];
        System.arraycopy(rs, 0, hsm, 928, 64);
        hsm[0] = 0x55;
        hsm[1023] = 0x66;
        TA_SM2Cipher c = new TA_SM2Cipher(hsm, 20);
        TA_SM2Cipher back = new TA_SM2Cipher(c.getEncoded());
        assertEquals(20, back.getCipherByteArrayLength());
        assertArrayEquals(hsm, back.getByteArray2HSM());
    }

    @Test
    public void socketBufferWritesWhatFitsAndRefusesTheRest() throws Exception {
        // Sized to hold exactly the string's bytes and eight hex digits, so BufferComplete finds
        // the buffer filled.
        SocketBuffer b = new SocketBuffer("中a".getBytes().length + 8);
        b.WriteString("中a");
        // The number is written in lowercase hex, as the expected bytes show.
        b.WriteHexInteger(0x1234ABCD, 8);
        assertArrayEquals(concat("中a".getBytes(), "1234abcd".getBytes()), b.BufferComplete());
        try {
            // Numbers too long for their field are refused, not cut.
            new SocketBuffer(4).WriteInteger(12345, 4);
            fail("five digits in four");
        } catch (SocketException expected) {
        }
        try {
            new SocketBuffer(2).WriteHexInteger(0x1FF, 2);
            fail("three hex digits in two");
        } catch (SocketException expected) {
        }
    }

    @Test
    public void keyDescriptorsKeepTheIndexOrParseTheKey() {
        assertEquals(12, new SJJ1310LKKey(new TKey("DESede", 12), "109").inx);
        // An inline key is a flag letter followed by hex; the descriptor splits the two and sets
        // inx to -1 where a stored key keeps its index.
        TKey inline = new TKey("DESede", "X0123456789ABCDEF0123456789ABCDEF".getBytes());
        inline.setKeyCV("1234567890ABCDEF".getBytes());
        SJJ1310LKKey k = new SJJ1310LKKey(inline, "109");
        assertEquals(-1, k.inx);
        assertEquals("X", k.KeyFlg);
        assertEquals("0123456789ABCDEF0123456789ABCDEF", k.keys);
    }

    @Test
    public void errorTablesFindKnownCodesOnly() {
        // Known codes map to their own text, and the unknown code 99 falls back to the same text
        // as code 4999. The hard-library table must also tell a known code from an unknown one.
        assertEquals("系统内部错误!!!", SJY42AErrorDesc.errorDesc("4999"));
        assertTrue(SJY42AErrorDesc.errorDesc(SJY42AErrorDesc.SDR_ALGMODNOTSUPPORT).contains("不支持的算法模式调用"));
        assertTrue(SJY42AErrorDesc.errorDesc("99").contains("系统内部错误"));
        assertFalse(HardLibErrorDesc.errorDesc("5125").contains("未知"));
        assertNotEquals(HardLibErrorDesc.errorDesc("5125"), HardLibErrorDesc.errorDesc("987654"));
    }
}
