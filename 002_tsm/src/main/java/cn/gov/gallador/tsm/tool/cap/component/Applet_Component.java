/*
 * Holds the applet table: a tag byte, a two-byte body size, a count byte, then that many applet
 * entries that are read and written in order.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Applet_Component extends Base_Component {
    Applet_info[] applets;
    public Applet_Component(byte version)
    {
        super(version);
    }
    public int fromBytes(byte[] buf, int offset)
    {
        tag = buf[offset];
        offset++;
        size = Util.bytesToShort(buf,offset);
        offset+=2;
        int len = (buf[offset] & 0xFF);//applets count
        offset++;
        applets = new Applet_info[len];
        for(int i=0;i<len;i++)
        {
            applets[i] = new Applet_info();
            offset = applets[i].fromBytes(buf,offset);
        }
        return offset;
    }
    public int toBytes(byte[] buf, int offset)
    {
        buf[offset] = tag;
        offset++;
        Util.shortToBytes(size,buf,offset);
        offset+=2;
        int len = applets.length;
        // The count is written as one byte, so at most 255 entries fit.
        buf[offset] = (byte) len;//applets count
        offset++;
        for(int i=0;i<len;i++)
        {
            offset = applets[i].toBytes(buf,offset);
        }
        return offset;
    }

    /**
     * Only the first entry whose AID matches in both length and bytes is replaced. The body size
     * moves by the length difference, so a 16-byte AID replaced by a 10-byte one lowers size by 6.
     * The method returns false and changes nothing when no entry matches.
     */
    public boolean changeAID(byte[] oldAID,byte[] newAID)
    {
        for(int i=0;i<applets.length;i++)
        {
            if(oldAID.length == applets[i].AID.length
                           && Util.bytesEqual(applets[i].AID, 0,oldAID, 0,oldAID.length)){

                applets[i].AID = newAID;

                int dim = newAID.length-oldAID.length;
                size+=dim;
                return true;
            }
        }
        return false;
    }
}
