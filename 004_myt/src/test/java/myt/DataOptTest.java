/*
 * Checks DataOpt's DER path lookup and length headers against a nested sample, and the CBC calls
 * of the DESede and DES engines. Each cipher case encrypts and then decrypts through the same
 * buffers, and also probes the error codes the engines return.
 */
package myt;

import static org.junit.Assert.*;

import myt.Crypto.DES.DESEngine;
import myt.Crypto.DES.DESedeEngine;
import myt.util.DataOpt;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/** The rules the programs rest on: DER paths, DER lengths and the DES engines' CBC padding. */
public class DataOptTest {

    // SEQUENCE { SEQUENCE { INTEGER 1, OCTET STRING (300 bytes) }, NULL }
    static byte[] sample() {
        // The 300-byte OCTET STRING needs the long length form 82 01 2C. That gives it a 4-byte
        // header and 304 bytes in all, which the path test below checks.
        byte[] inner = DataOpt.BaseDerEncode((byte) 0x30, concat(Hex.decode("020101"), DataOpt.BaseDerEncode((byte) 4, new byte[300])));
        return DataOpt.BaseDerEncode((byte) 0x30, concat(inner, Hex.decode("0500")));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    public void derPathFindsTheWholeTlvOrNothing() {
        byte[] der = sample();
        assertArrayEquals(Hex.decode("0500"), DataOpt.getValueFromDer(der, "1"));
        // A path lists child indices separated by commas. "0,0" goes into the first child and
        // takes that child's first element, the INTEGER, with its header.
        assertArrayEquals(Hex.decode("020101"), DataOpt.getValueFromDer(der, "0,0"));
        byte[] octets = DataOpt.getValueFromDer(der, "0,1");
        assertEquals(304, octets.length);
        assertArrayEquals(Hex.decode("0482012c"), new byte[] { octets[0], octets[1], octets[2], octets[3] });
        assertEquals(300, DataOpt.rmDerObjheader(octets).length);
        // A path past the last child, or one that goes into a primitive such as NULL, gives null.
        assertNull(DataOpt.getValueFromDer(der, "2"));
        assertNull(DataOpt.getValueFromDer(der, "0,2"));
        assertNull(DataOpt.getValueFromDer(der, "1,0"));
    }

    @Test
    public void desEnginesPadInCbcAndRefuseBadPadding() {
        byte[] key = Hex.decode("0123456789abcdeffedcba98765432100123456789abcdef");
        byte[] iv = Hex.decode("0101010101010101");
        // Covers lengths 0, 8 and 16. Padding always adds bytes, so the ciphertext is one block
        // longer than the input; for example, 16 bytes give 24.
        for (int len = 0; len <= 17; len += 8) {
            byte[] data = new byte[len];
            DESedeEngine enc = new DESedeEngine(true, key);
            assertEquals(0, enc.CBCInit(iv, len));
            byte[] out = new byte[len + 8];
            int n = enc.CBCUpdate(data, 0, len, out, 0);
            n += enc.CBCFinal(out, n);
            assertEquals((len / 8 + 1) * 8, n);
            DESedeEngine dec = new DESedeEngine(false, key);
            assertEquals(0, dec.CBCInit(iv, n));
            byte[] back = new byte[n];
            // Decryption holds back the last block in update so that final can strip the padding.
            // The counts from both calls must add up to the plaintext length.
            int m = dec.CBCUpdate(out, 0, n, back, 0);
            m += dec.CBCFinal(back, m);
            assertEquals(len, m);
        }
        // eight zero bytes with no padding: the last byte is no pad length
        DESEngine des = new DESEngine(Hex.decode("0123456789abcdef"), true);
        // A 7-byte IV is refused with -1, in the same way as a decryption length that is not a
        // multiple of 8 further down.
        assertEquals(-1, des.CBCInit(new byte[7], 8));
        assertEquals(0, des.CBCInit(iv, 8));
        byte[] c = new byte[16];
        assertEquals(8, des.CBCUpdate(new byte[8], 0, 8, c, 0));
        DESEngine dec = new DESEngine(Hex.decode("0123456789abcdef"), false);
        assertEquals(-1, dec.CBCInit(iv, 7));
        assertEquals(0, dec.CBCInit(iv, 8));
        assertEquals(0, dec.CBCUpdate(c, 0, 8, new byte[8], 0));
        assertEquals(-2, dec.CBCFinal(new byte[8], 0));
    }
}
