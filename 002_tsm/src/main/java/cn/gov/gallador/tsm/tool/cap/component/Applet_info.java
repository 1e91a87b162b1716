/*
 * Reads and writes one applet entry: a length-prefixed AID followed by a two-byte install method
 * offset.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Applet_info {
    byte[] AID;
    short install_method_offset;
    
    public int fromBytes(byte[] buf, int offset)
    {
        int len = (buf[offset] & 0xFF);
        offset++;
        AID = new byte[len];
        System.arraycopy(buf,offset,AID,0,len);
        offset+=len;
        install_method_offset = Util.bytesToShort(buf,offset);
        offset+=2;
        return offset;
    }
    
    public int toBytes(byte[] buf, int offset)
    {
        int len = AID.length;
        // The length goes out as one byte, so the AID must be 0 to 255 bytes long.
        buf[offset] = (byte) len;
        offset++;
        System.arraycopy(AID,0,buf,offset,len);
        offset+=len;
        Util.shortToBytes(install_method_offset,buf,offset);
        offset+=2;
        return offset;
    }
}
