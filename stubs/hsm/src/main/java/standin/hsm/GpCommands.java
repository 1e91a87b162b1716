/*
 * Part of the SJJ1310 HSM stand-in (see HsmStandIn): the card-issuing commands G1 to G7.
 * Their process data (pssj) has no length field: G2 to G6 read it as the 12 hex digits that
 * THardLib's callers send; G7 takes what its three 16-digit fields leave. Session keys are the key dispersed by the process data and the counter (kxljsq),
 * zero-filled to one 16-byte block.
 */
package standin.hsm;

import java.util.Arrays;


import standin.hsm.HsmStandIn.HsmError;
import standin.hsm.HsmStandIn.Key;
import standin.hsm.HsmStandIn.Reader;

class GpCommands {
	final HsmStandIn hsm;

	GpCommands(HsmStandIn hsm) {
		this.hsm = hsm;
	}

	byte[] run(String code, Reader r) {
		if (code.equals("G7"))
			return externalAuth(r);
		int alg = r.dec(2);
		Key k = hsm.key(r);
		if (code.equals("G1"))
			return issuerKeys(k, r);
		if (code.equals("G2"))
			return keysUnderSession(k, r);
		Key session = session(k, r.bytesHex(12), r.hex(4));
		byte[] data = r.bytesHex(2 * r.hex(4));
		int pad = r.dec(2);
		if (code.equals("G3") || code.equals("G4")) {
			r.end();
			byte[] out = session.crypt(true, HsmStandIn.pad(data, session.blockSize(), pad), code.equals("G4") ? new byte[session.blockSize()] : null);
			return HsmStandIn.ascii(String.format("%04X", out.length) + HsmStandIn.hex(out));
		}
		int icvMode = r.dec(1);
		byte[] icv = r.bytesHex(2 * k.blockSize());
		if (icvMode == 1)
			icv = session.crypt(true, icv, null);
		String mac = HsmStandIn.hex(HsmStandIn.macOf(session, alg, HsmStandIn.pad(data, session.blockSize(), pad), icv)).substring(0, 16);
		if (code.equals("G5")) {
			r.end();
			return HsmStandIn.ascii(mac);
		}
		String given = r.str(16);
		r.end();
		if (!given.equalsIgnoreCase(mac))
			throw new HsmError("01");
		return new byte[0];
	}

	static Key session(Key k, byte[] pssj, int counter) {
		byte[] d = Arrays.copyOf(pssj, 16);
		if (pssj.length <= 14) {
			d[pssj.length] = (byte) (counter >> 8);
			d[pssj.length + 1] = (byte) counter;
		}
		return k.disperse(d);
	}

	/**
	 * G1 alg maker's KMC, issuer's KMC, key data, lp (4 digits) -> for ENC, MAC and DEK: the key
	 * derived from the maker's KMC, under the issuer's KMC (32 hex) and its CV.
	 */
	byte[] issuerKeys(Key maker, Reader r) {
		Key issuer = hsm.key(r);
		byte[] data = r.bytesHex(r.remaining() - 4);
		r.dec(4);
		StringBuilder out = new StringBuilder();
		for (int i = 1; i <= 3; i++) {
			byte[] d = new byte[16];
			System.arraycopy(data, 0, d, 0, Math.min(6, data.length));
			System.arraycopy(data, 0, d, 8, Math.min(6, data.length));
			d[6] = (byte) 0xF0;
			d[7] = (byte) i;
			d[14] = 0x0F;
			d[15] = (byte) i;
			Key ki = maker.disperse(d);
			out.append(HsmStandIn.hex(issuer.crypt(true, HsmStandIn.pad(ki.clear, issuer.blockSize(), 2), null)).substring(0, 32)).append(ki.cv());
		}
		return HsmStandIn.ascii(out.toString());
	}

	/**
	 * G2 alg key pssj kxljsq(4 hex) positionLen(2 hex) dispersions(2 hex) factors count(2) then per
	 * key: type, key, position; ";" -> L, the keys (each dispersed by the factors) under the session
	 * key, and the CV of each.
	 */
	byte[] keysUnderSession(Key k, Reader r) {
		byte[] pssj = r.bytesHex(12);
		int counter = r.hex(4), positionLen = r.hex(2), dispersions = r.hex(2);
		byte[][] factors = new byte[dispersions][];
		for (int i = 0; i < dispersions; i++)
			factors[i] = r.bytesHex(32);
		int count = r.dec(2);
		Key session = session(k, pssj, counter);
		StringBuilder cipher = new StringBuilder(), cvs = new StringBuilder();
		for (int j = 0; j < count; j++) {
			r.str(3);
			Key kj = hsm.key(r);
			r.dec(2 * positionLen);
			for (byte[] f : factors)
				kj = kj.disperse(f);
			cipher.append(HsmStandIn.hex(session.crypt(true, HsmStandIn.pad(kj.clear, session.blockSize(), 2), null)).substring(0, 32));
			cvs.append(kj.cv());
		}
		r.expect(";");
		r.end();
		return HsmStandIn.ascii(String.format("%04X", cipher.length() / 2) + cipher + cvs);
	}

	/**
	 * G7 key pssj hostChallenge cardChallenge cardCryptogram (16 hex each) -> the host cryptogram,
	 * when the card cryptogram is the session key's full MAC of host and card challenges; else 01.
	 */
	byte[] externalAuth(Reader r) {
		Key k = hsm.key(r);
		if (r.remaining() < 48)
			throw new HsmError("15");
		Key session = session(k, r.bytesHex(r.remaining() - 48), 0);
		byte[] host = r.bytesHex(16), card = r.bytesHex(16);
		String given = r.str(16);
		r.end();
		String cardCryptogram = macHex(session, host, card);
		if (!given.equalsIgnoreCase(cardCryptogram))
			throw new HsmError("01");
		return HsmStandIn.ascii(macHex(session, card, host));
	}

	static String macHex(Key k, byte[] a, byte[] b) {
		byte[] m = HsmStandIn.macOf(k, 1, HsmStandIn.pad(HsmStandIn.concat(a, b), k.blockSize(), 1), new byte[k.blockSize()]);
		return HsmStandIn.hex(m).substring(0, 16);
	}
}
