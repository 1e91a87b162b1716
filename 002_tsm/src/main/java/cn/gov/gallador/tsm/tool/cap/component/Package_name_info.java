/*
 * Reads and writes the package name as a one-byte length followed by that many bytes, which allows
 * at most 255 bytes.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Package_name_info {
    byte[] name;

    public int fromBytes(byte[] buf, int offset)
    {
        int len = (buf[offset] & 0xFF);
        offset++;
        name = new byte[len];
        System.arraycopy(buf,offset,name,0,len);
        offset+=len;
        return offset;
    }

    public int toBytes(byte[] buf, int offset)
    {
        int len = name.length;
        buf[offset] = (byte) len;
        offset++;
        System.arraycopy(name,0,buf,offset,len);
        offset+=len;
        return offset;
    }
}
