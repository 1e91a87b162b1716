/*
 * Converts between hexadecimal text and bytes: decode accepts either letter case and returns null
 * on null or bad input, while encode always emits uppercase pairs.
 */
package myt.cahsm.tyl;

public class Hex 
{
	public static byte[] decode(String s)
 	{
 		if(s == null)  return null;
 		byte[] inb  = s.getBytes();
 		int l = inb.length;
 		// Odd length is left-padded with '0': "ABC" becomes "0ABC", giving 0x0A, 0xBC.
 		if(l % 2 != 0) s = "0"+ s;
 		inb  = s.getBytes();
 		// Text with multi-byte characters is rejected.
 		if(inb.length != s.length()) return null;
 		byte[] oub = new byte[inb.length/2];
 		for(int i = 0;i<oub.length;i++)
 		{
 			if(inb[i *2]>='0' && inb[i * 2] <= '9'){ oub[i] = (byte)((inb[i * 2] - '0') << 4);}
 		 	else if(inb[i *2]>='a' && inb[i * 2] <= 'f') oub[i] = (byte)((inb[i * 2] - 'a' + 10) << 4);
 			else if(inb[i * 2]>='A' && inb[i * 2] <= 'F') oub[i] = (byte)((inb[i * 2] - 'A' + 10) << 4);
 			else return null;
 			
 			if(inb[i * 2 + 1]>= '0' && inb[i * 2 + 1] <= '9')  oub[i] += inb[i * 2 + 1] - '0';
 			else if(inb[i * 2 + 1] >='a' && inb[i * 2 + 1] <= 'f')  oub[i] += inb[i * 2 + 1] - 'a' + 10;
 			else if(inb[i * 2 + 1]>='A' && inb[i * 2 + 1] <= 'F')  oub[i] += inb[i * 2 + 1] - 'A' + 10;
 			else return null;
 		}
 		return oub;
 	}
	static String HEXFORMATS = "0123456789ABCDEF";
	public static byte[] encode(byte[] b,int off,int len)
 	{
 		String r = "";
 		for(int i =0 ;i< len;i++)
 		{
 			// Masking after the shift clears sign extension: byte 0xF3 >> 4 is -1, and & 0x0f
 			// gives 15, so "F".
 			r+= HEXFORMATS.charAt((b[off + i] >> 4) & 0x0f);
 			r+= HEXFORMATS.charAt(b[off + i] & 0x0f);
 		}
 		return r.getBytes();
 	}
 	public static byte[] encode(byte[] b)
 	{
 		return encode(b,0,b.length);
 	}
}
