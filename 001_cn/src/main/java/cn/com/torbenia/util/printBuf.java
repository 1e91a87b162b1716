package cn.com.torbenia.util;

/**
 * Debug dump of a buffer: its title, then 16 bytes a line in hex (nothing when flag is 0).
 */
public class printBuf {

	public static void PrintBuf(int flag, byte[] data, String title) {
		if (flag == 0 || data == null)
			return;
		System.out.println(title + " (" + data.length + " bytes):");
		for (int i = 0; i < data.length; i += 16) {
			byte[] line = new byte[Math.min(16, data.length - i)];
			System.arraycopy(data, i, line, 0, line.length);
			System.out.println(form.byteToHexString(line));
		}
	}
}
