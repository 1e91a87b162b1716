/*
 * Reads and writes the package version pair and the package AID, which is stored after a one-byte
 * length.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Package_info {
    byte minor_version;
    byte major_version;
    byte[] AID;

    public int fromBytes(byte[] buf, int offset)
    {
        minor_version = buf[offset];
        offset++;
        major_version = buf[offset];
        offset++;
        int len = (buf[offset] & 0xFF);
        offset++;
        AID = new byte[len];
        System.arraycopy(buf,offset,AID,0,len);
        offset+=len;
        return offset;
    }
    
    public int toBytes(byte[] buf, int offset)
    {
        buf[offset] = minor_version;
        offset++;
        buf[offset] = major_version;
        offset++;
        // The length comes from the current AID, so a replaced AID of a different length is
        // written with its own length.
        int len = AID.length;
        buf[offset] = (byte) len;
        offset++;
        System.arraycopy(AID,0,buf,offset,len);
        offset+=len;
        return offset;
    }
}
