/*
 * Holds one custom component entry: a tag byte, a two-byte size, and a length-prefixed AID.
 * toBytes writes the fields in the same order that fromBytes reads them, so an unchanged entry
 * comes back as the same bytes.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Custom_component_info {
    byte component_tag;
    short size;
    byte[] AID;

    public int fromBytes(byte[] buf, int offset)
    {
        component_tag = buf[offset];
        offset++;
        size = Util.bytesToShort(buf,offset);
        offset+=2;
        // The length is masked to 0 to 255 so that a byte such as 0x80 is not read as negative.
        int len = (buf[offset] & 0xFF);
        offset++;
        AID = new byte[len];
        System.arraycopy(buf,offset,AID,0,len);
        offset+=len;
        return offset;
    }

    public int toBytes(byte[] buf, int offset)
    {
        buf[offset]=component_tag;
        offset++;
        Util.shortToBytes(size,buf,offset);
        offset+=2;
        int len = AID.length;
        // Only the low byte of the length is written, so the AID must not exceed 255 bytes.
        buf[offset] = (byte) len;
        offset++;
        System.arraycopy(AID,0,buf,offset,len);
        offset+=len;
        return offset;
    }
}
