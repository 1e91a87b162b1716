/*
 * Stand-in for the SJJ1310 hardware security module, a device this machine lacks. It is not the
 * device: it lets the project's own client code (001_cn's BaseAPI, communicater and THardLib) run
 * against something that answers in the layouts that code reads (see BaseAPI and communicater).
 *
 * It listens on 127.0.0.1 only. Start: java -jar stubs/hsm/target/hsm-stand-in.jar [port [head [keyfile]]]
 * (port 8018, message head length 0, no key file by default). Each request frame is a 2-byte length,
 * the head (echoed back) and the command; each reply goes out in one write.
 *
 * Keys are held in clear, in memory, for as long as the process runs. A stored key lives under its
 * index; a key "under the LMK" that the stand-in hands out is the clear key's hex text after its flag
 * letter (X/U: 3DES double length, Y/T: triple length, Z: single DES with no letter, R: SM4, P: SM1,
 * L: AES). SM1 is not published, so SM4 stands in for it. A check value is the first 16 hex digits
 * of the key's encryption of a zero block. Errors are answered with the command's normal reply code
 * and a two-digit status: 15 malformed command or wrong length, 26 bad key flag, 45 no such key,
 * 01 a MAC, check value or signature that does not verify, 39 bad padding, 34 bad MAC mode, 80 bad
 * data length.
 */
package standin.hsm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class HsmStandIn {
	static final SecureRandom RANDOM = new SecureRandom();

	/** An error answered with its status code alone. */
	static class HsmError extends RuntimeException {
		final String code;

		HsmError(String code) {
			super(code);
			this.code = code;
		}
	}

	/** A symmetric key in clear, with its flag (algorithm and length), type, tag and time. */
	static class Key {
		final char flag;
		final byte[] clear;
		String type = "000", tag = "", time = "";

		Key(char flag, byte[] clear) {
			this.flag = flag;
			this.clear = clear;
			if (clear.length != length(flag))
				throw new HsmError("15");
		}

		static int length(char flag) {
			switch (flag) {
			case 'Z':
				return 8;
			case 'Y':
			case 'T':
				return 24;
			case 'X':
			case 'U':
			case 'P':
			case 'R':
			case 'L':
				return 16;
			default:
				throw new HsmError("26");
			}
		}

		static Key random(char flag) {
			byte[] b = new byte[length(flag)];
			RANDOM.nextBytes(b);
			return new Key(flag, b);
		}

		int blockSize() {
			return flag == 'P' || flag == 'R' || flag == 'L' ? 16 : 8;
		}

		BlockCipher engine(boolean encrypt) {
			BlockCipher e;
			if (flag == 'Z')
				e = new DESEngine();
			else if (blockSize() == 8)
				e = new DESedeEngine();
			else if (flag == 'L')
				e = new AESEngine();
			else
				e = new SM4Engine();
			e.init(encrypt, new KeyParameter(clear));
			return e;
		}

		/** ECB, or CBC from iv; the data must be whole blocks. */
		byte[] crypt(boolean encrypt, byte[] data, byte[] iv) {
			int bs = blockSize();
			if (data.length % bs != 0)
				throw new HsmError("15");
			BlockCipher e = engine(encrypt);
			byte[] out = new byte[data.length];
			byte[] chain = iv == null ? null : Arrays.copyOf(iv, bs);
			byte[] block = new byte[bs];
			for (int off = 0; off < data.length; off += bs) {
				System.arraycopy(data, off, block, 0, bs);
				if (chain != null && encrypt)
					for (int i = 0; i < bs; i++)
						block[i] ^= chain[i];
				e.processBlock(block, 0, out, off);
				if (chain != null) {
					if (!encrypt)
						for (int i = 0; i < bs; i++)
							out[off + i] ^= chain[i];
					System.arraycopy(encrypt ? out : data, off, chain, 0, bs);
				}
			}
			return out;
		}

		String cv() {
			return hex(crypt(true, new byte[blockSize()], null)).substring(0, 16);
		}

		/** The key as the client carries it: its flag letter (none for Z) and hex text. */
		String text() {
			return (flag == 'Z' ? "" : String.valueOf(flag)) + hex(clear);
		}

		/** A key of the same flag derived from a 16-byte dispersion block: the block encrypted (ECB). */
		Key disperse(byte[] d16) {
			return derive(d16, null);
		}

		/** As disperse, the block encrypted in CBC from iv when iv is given. */
		Key derive(byte[] d16, byte[] iv) {
			return new Key(flag, fit(crypt(true, d16, iv), length(flag)));
		}

		/** A key of the given flag made from key material: cut, or extended with its own start. */
		static byte[] fit(byte[] material, int len) {
			byte[] k = Arrays.copyOf(material, len);
			for (int i = material.length; i < len; i++)
				k[i] = material[i - material.length];
			return k;
		}
	}

	final int headLength;
	final Map<Integer, Key> keys = new HashMap<Integer, Key>();
	final Asymmetric asym = new Asymmetric(this);

	HsmStandIn(int headLength) {
		this.headLength = headLength;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8018;
		HsmStandIn hsm = new HsmStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		if (args.length > 2)
			hsm.loadKeys(new File(args[2]));
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("HSM stand-in listening on 127.0.0.1:" + server.getLocalPort());
		while (true) {
			final Socket s = server.accept();
			Thread t = new Thread(() -> hsm.serve(s));
			t.setDaemon(true);
			t.start();
		}
	}

	/** Makes the keys a key file names (see stubs/hsm/keys.txt), each at random. */
	void loadKeys(File file) throws Exception {
		for (String line : Files.readAllLines(file.toPath())) {
			String[] f = line.trim().split("\\s+");
			if (f.length < 2 || f[0].startsWith("#"))
				continue;
			int id = Integer.parseInt(f[1]);
			if (f[0].equals("symmetric")) {
				Key k = Key.random(f[3].charAt(0));
				k.type = f[2];
				k.time = now();
				keys.put(id, k);
			} else if (f[0].equals("rsa"))
				asym.rsa.put(id, asym.newRsa(Integer.parseInt(f[2]), 65537));
			else if (f[0].equals("sm2"))
				asym.sm2.put(id, asym.newSm2());
		}
	}

	void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				int n = in.readUnsignedShort();
				byte[] frame = new byte[n];
				in.readFully(frame);
				if (n < headLength + 2)
					return;
				byte[] head = Arrays.copyOf(frame, headLength);
				byte[] reply = handle(Arrays.copyOfRange(frame, headLength, n));
				byte[] res = new byte[2 + headLength + reply.length];
				res[0] = (byte) ((headLength + reply.length) >> 8);
				res[1] = (byte) (headLength + reply.length);
				System.arraycopy(head, 0, res, 2, headLength);
				System.arraycopy(reply, 0, res, 2 + headLength, reply.length);
				out.write(res);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			System.err.println("HSM stand-in: " + e);
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	/** The reply to one command: its reply code, a status and, on success, the body. */
	byte[] handle(byte[] cmd) {
		String code = new String(cmd, 0, Math.min(2, cmd.length), StandardCharsets.ISO_8859_1);
		String replyCode = code.length() < 2 ? "??" : "" + code.charAt(0) + (char) (code.charAt(1) + 1);
		Reader r = new Reader(cmd, 2);
		byte[] body;
		String status = "00";
		try {
			synchronized (this) {
				body = dispatch(code, r);
			}
		} catch (HsmError e) {
			status = e.code;
			body = new byte[0];
		} catch (RuntimeException e) {
			status = "15";
			body = new byte[0];
		}
		return concat(ascii(replyCode + status), body);
	}

	byte[] dispatch(String code, Reader r) {
		switch (code) {
		case "NC":
			return ascii("SJJ1310 stand-in");
		case "KR":
			return generateKey(r);
		case "KD":
			return disperseKey(r);
		case "KG":
			return keyInfo(r);
		case "KH":
			return exportIcKey(r);
		case "S3":
			return encryptData(r, true);
		case "S4":
			return encryptData(r, false);
		case "S0":
			return mac(r);
		case "SH":
			return exportKey(r);
		case "SI":
			return importKey(r);
		case "A8":
			return exportUnderZmk(r);
		case "A6":
			return importFromZmk(r);
		case "G1":
		case "G2":
		case "G3":
		case "G4":
		case "G5":
		case "G6":
		case "G7":
			return new GpCommands(this).run(code, r);
		default:
			return asym.dispatch(code, r);
		}
	}

	// ---------------------------------------------------------------- symmetric commands

	/** KR type flag [K index tagLen tag] -> key CV */
	byte[] generateKey(Reader r) {
		String type = r.str(3);
		Key k = Key.random(r.chr());
		k.type = type;
		storeIfIndexed(r, k);
		r.end();
		return ascii(k.text() + k.cv());
	}

	/** Stores the key under "K index tagLen tag" if that follows. */
	void storeIfIndexed(Reader r, Key k) {
		if (r.more() && r.peek() == 'K') {
			r.chr();
			int index = r.dec(4);
			k.tag = r.str(r.dec(2));
			k.time = now();
			keys.put(index, k);
		}
	}

	/** KD srcType key dstType flag mode blocks(hex) disper [K index tagLen tag] -> key CV */
	byte[] disperseKey(Reader r) {
		r.str(3);
		Key src = key(r);
		String dstType = r.str(3);
		char flag = r.chr();
		char mode = r.chr();
		int blocks = r.hex(2);
		Key k = src;
		for (int i = 0; i < blocks; i++)
			k = k.disperse(mode == '0' ? complemented(r.bytesHex(16)) : r.bytesHex(32));
		Key dst = new Key(flag, Key.fit(k.clear, Key.length(flag)));
		dst.type = dstType;
		storeIfIndexed(r, dst);
		r.end();
		return ascii(dst.text() + dst.cv());
	}

	/** KG index -> type flag CV tagLen tag timeLen time */
	byte[] keyInfo(Reader r) {
		Key k = stored(r.dec(4));
		r.end();
		return ascii(k.type + k.flag + k.cv() + String.format("%02d", k.tag.length()) + k.tag
				+ String.format("%02d", k.time.length()) + k.time);
	}

	/**
	 * KH encMode macMode "08" kekType kek n disper akType ak n disper "999" hdr cmdHdr random iv ->
	 * L, the key under the (dispersed) KEK, its MAC and its CV. The MAC is over command header, key
	 * header, random and cipher, with the KEK.
	 */
	byte[] exportIcKey(Reader r) {
		int encMode = r.hex(2), macMode = r.hex(2);
		r.expect("08");
		r.str(3);
		Key kek = dispersed(key(r), r, 16, r.hex(2));
		r.str(3);
		Key ak = dispersed(key(r), r, 16, r.hex(2));
		r.expect("999");
		byte[] keyHeader = r.bytesHex(2 * r.hex(2));
		byte[] cmdHeader = r.bytesHex(2 * r.hex(2));
		byte[] rnd = r.bytesHex(2 * r.hex(2));
		byte[] iv = r.bytesHex(2 * kek.blockSize());
		r.end();
		byte[] cipher = kek.crypt(true, ak.clear, encMode == 1 ? iv : null);
		byte[] mac = macOf(kek, macMode, pad(concat(cmdHeader, keyHeader, rnd, cipher), kek.blockSize(), 1), new byte[kek.blockSize()]);
		return ascii(String.format("%04X", cipher.length) + hex(cipher) + hex(mac).substring(0, 16) + ak.cv());
	}

	/**
	 * S3/S4 encMode type key n disper factMode [factor] padMode len data [IV] -> len data. The key is
	 * dispersed (32-character blocks), then turned into a session key by the factor, if any.
	 */
	byte[] encryptData(Reader r, boolean encrypt) {
		int encMode = r.hex(2);
		r.str(3);
		Key k = session(dispersed(key(r), r, 32, r.hex(2)), r, r.hex(2));
		int padMode = r.hex(2);
		byte[] data = r.bytes(r.hex(4));
		byte[] iv = encMode == 1 ? r.bytesHex(r.remaining()) : null;
		r.end();
		byte[] out;
		if (encrypt)
			out = k.crypt(true, pad(data, k.blockSize(), padMode), iv);
		else
			out = unpad(k.crypt(false, data, iv), k.blockSize(), padMode);
		return concat(ascii(String.format("%04X", out.length)), out);
	}

	/** S0 macMode "08" type key n disper factMode [factor] padMode len data IV -> MAC (16 hex) */
	byte[] mac(Reader r) {
		int macMode = r.hex(2);
		r.expect("08");
		r.str(3);
		Key k = session(dispersed(key(r), r, 32, r.dec(2)), r, r.dec(2));
		int padMode = r.dec(2);
		byte[] data = r.bytes(r.hex(4));
		byte[] iv = r.bytesHex(r.remaining());
		r.end();
		return ascii(hex(macOf(k, macMode, pad(data, k.blockSize(), padMode), iv)).substring(0, 16));
	}

	/**
	 * SH encMode kekType kek [K9999] n disper processMode process dstType dst [K9999] n disper
	 * headLen head -> L, the (dispersed) key under the (dispersed, session) KEK as hex text, its CV
	 */
	byte[] exportKey(Reader r) {
		int encMode = r.dec(2);
		r.str(3);
		Key kek = keyOrInline(r);
		kek = dispersed(kek, r, 32, r.dec(2));
		kek = session(kek, r, r.dec(2));
		r.str(3);
		Key dst = dispersed(keyOrInline(r), r, 32, r.dec(2));
		r.str(2 * r.dec(2));
		r.end();
		byte[] cipher = kek.crypt(true, pad(dst.clear, kek.blockSize(), 2), encMode == 1 ? new byte[kek.blockSize()] : null);
		return ascii(String.format("%04X", cipher.length) + hex(cipher) + dst.cv());
	}

	/** A key (index or inline); an inline key may be followed by "K9999", as SH writes it. */
	Key keyOrInline(Reader r) {
		Key k = key(r);
		if (r.startsWith("K9999"))
			r.str(5);
		return k;
	}

	/**
	 * SI encMode kekType kek n disper processMode process type flag L cipherHex [K index tagLen tag]
	 * headLen head -> key CV
	 */
	byte[] importKey(Reader r) {
		int encMode = r.dec(2);
		r.str(3);
		Key kek = dispersed(key(r), r, 32, r.dec(2));
		kek = session(kek, r, r.dec(2));
		String type = r.str(3);
		char flag = r.chr();
		byte[] cipher = r.bytesHex(2 * r.hex(4));
		Key k = new Key(flag, Arrays.copyOf(kek.crypt(false, cipher, encMode == 1 ? new byte[kek.blockSize()] : null), Key.length(flag)));
		k.type = type;
		storeIfIndexed(r, k);
		r.str(2 * r.dec(2));
		r.end();
		return ascii(k.text() + k.cv());
	}

	/** A8 type zmk key zmkFlag -> the key under the ZMK (flag and hex), its CV */
	byte[] exportUnderZmk(Reader r) {
		r.str(3);
		Key zmk = key(r);
		Key k = key(r);
		char flag = r.chr();
		r.end();
		byte[] cipher = zmk.crypt(true, pad(k.clear, zmk.blockSize(), 2), null);
		Key.length(flag);
		return ascii((flag == 'Z' ? "" : String.valueOf(flag)) + hex(cipher) + k.cv());
	}

	/** A6 type zmk keyUnderZmk lmkFlag -> key CV */
	byte[] importFromZmk(Reader r) {
		String type = r.str(3);
		Key zmk = key(r);
		Key underZmk = key(r);
		char flag = r.chr();
		r.end();
		Key k = new Key(flag, Arrays.copyOf(zmk.crypt(false, underZmk.clear, null), Key.length(flag)));
		k.type = type;
		return ascii(k.text() + k.cv());
	}

	// ---------------------------------------------------------------- key helpers

	Key stored(int index) {
		Key k = keys.get(index);
		if (k == null)
			throw new HsmError("45");
		return k;
	}

	/** "K" and a 4-digit index, or a key in clear text (flag letter and hex; 16 hex for Z). */
	Key key(Reader r) {
		char c = r.peek();
		if (c == 'K') {
			r.chr();
			return stored(r.dec(4));
		}
		if ("XUYTPRL".indexOf(c) >= 0) {
			r.chr();
			return new Key(c, r.bytesHex(2 * Key.length(c)));
		}
		return new Key('Z', r.bytesHex(16));
	}

	/** The key dispersed by n blocks of the given number of hex characters. */
	Key dispersed(Key k, Reader r, int blockChars, int n) {
		for (int i = 0; i < n; i++)
			k = k.disperse(blockChars == 16 ? complemented(r.bytesHex(16)) : r.bytesHex(32));
		return k;
	}

	/**
	 * Session key by factor mode: 1 an 8-byte factor (and its complement, encrypted in ECB), 2 and 5
	 * a 16-byte factor (encrypted in CBC from zero, as GlobalPlatform session keys are), others none.
	 */
	Key session(Key k, Reader r, int factMode) {
		if (factMode == 1)
			return k.disperse(complemented(r.bytesHex(16)));
		if (factMode == 2 || factMode == 5)
			return k.derive(r.bytesHex(32), new byte[k.blockSize()]);
		if (factMode < 0 || factMode > 5)
			throw new HsmError("15");
		return k;
	}

	/** MAC mode 1: CBC-MAC with the key; mode 3: the retail MAC of a double or triple length DES key. */
	static byte[] macOf(Key k, int macMode, byte[] data, byte[] iv) {
		if (macMode == 3 && k.blockSize() == 8 && k.flag != 'Z') {
			Key left = new Key('Z', Arrays.copyOf(k.clear, 8)), right = new Key('Z', Arrays.copyOfRange(k.clear, 8, 16));
			byte[] c = left.crypt(true, data, iv);
			byte[] last = Arrays.copyOfRange(c, c.length - 8, c.length);
			return left.crypt(true, right.crypt(false, last, null), null);
		}
		if (macMode != 1 && macMode != 3)
			throw new HsmError("34");
		byte[] c = k.crypt(true, data, iv);
		return Arrays.copyOfRange(c, c.length - k.blockSize(), c.length);
	}

	/** 0: 80 00.. when not aligned; 1: 80 00.. always; 2: 00.. when not aligned; 3: 00.. and a count byte; 4: count bytes; 5: none. */
	static byte[] pad(byte[] data, int bs, int mode) {
		int n = bs - data.length % bs;
		switch (mode) {
		case 0:
		case 2:
			if (n == bs)
				return data;
		case 1:
			byte[] p = Arrays.copyOf(data, data.length + n);
			if (mode != 2)
				p[data.length] = (byte) 0x80;
			return p;
		case 3:
		case 4:
			byte[] q = Arrays.copyOf(data, data.length + n);
			for (int i = data.length; i < q.length; i++)
				q[i] = (byte) (mode == 4 || i == q.length - 1 ? n : 0);
			return q;
		case 5:
			if (n != bs)
				throw new HsmError("80");
			return data;
		default:
			throw new HsmError("39");
		}
	}

	static byte[] unpad(byte[] data, int bs, int mode) {
		int end = data.length;
		switch (mode) {
		case 0:
		case 1:
			for (int i = data.length - 1; i >= data.length - bs && i >= 0; i--) {
				if (data[i] == (byte) 0x80)
					return Arrays.copyOf(data, i);
				if (data[i] != 0)
					break;
			}
			if (mode == 1)
				throw new HsmError("39");
			return data;
		case 2:
			while (end > data.length - bs && end > 0 && data[end - 1] == 0)
				end--;
			return Arrays.copyOf(data, end);
		case 3:
		case 4:
			int n = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
			if (n < 1 || n > bs)
				throw new HsmError("39");
			return Arrays.copyOf(data, data.length - n);
		case 5:
			return data;
		default:
			throw new HsmError("39");
		}
	}

	/** An 8-byte block followed by its complement. */
	static byte[] complemented(byte[] d8) {
		byte[] d = Arrays.copyOf(d8, 16);
		for (int i = 0; i < 8; i++)
			d[8 + i] = (byte) ~d8[i];
		return d;
	}

	// ---------------------------------------------------------------- bytes

	static String hex(byte[] b) {
		return Hex.toHexString(b).toUpperCase();
	}

	static byte[] ascii(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** Reads a command's fields; any read past its end is a malformed command. */
	static class Reader {
		final byte[] b;
		int pos;

		Reader(byte[] b, int pos) {
			this.b = b;
			this.pos = pos;
		}

		boolean more() {
			return pos < b.length;
		}

		int remaining() {
			return b.length - pos;
		}

		char peek() {
			if (pos >= b.length)
				throw new HsmError("15");
			return (char) (b[pos] & 0xff);
		}

		char chr() {
			char c = peek();
			pos++;
			return c;
		}

		byte[] bytes(int n) {
			if (n < 0 || pos + n > b.length)
				throw new HsmError("15");
			byte[] out = Arrays.copyOfRange(b, pos, pos + n);
			pos += n;
			return out;
		}

		String str(int n) {
			return new String(bytes(n), StandardCharsets.ISO_8859_1);
		}

		int dec(int n) {
			String s = str(n);
			if (!s.matches("[0-9]+"))
				throw new HsmError("15");
			return Integer.parseInt(s);
		}

		int hex(int n) {
			String s = str(n);
			if (!s.matches("[0-9A-Fa-f]+"))
				throw new HsmError("15");
			return Integer.parseInt(s, 16);
		}

		/** n hex characters as bytes. */
		byte[] bytesHex(int n) {
			String s = str(n);
			if (n % 2 != 0 || !s.matches("[0-9A-Fa-f]*"))
				throw new HsmError("15");
			return Hex.decode(s);
		}

		boolean startsWith(String s) {
			return remaining() >= s.length() && new String(b, pos, s.length(), StandardCharsets.ISO_8859_1).equals(s);
		}

		void expect(String s) {
			if (!startsWith(s))
				throw new HsmError("15");
			pos += s.length();
		}

		void end() {
			if (pos != b.length)
				throw new HsmError("15");
		}
	}
}
