/*
 * Holds the header component: tag, size, a four-byte magic value, minor and major version, flags,
 * package info, and, for version 2 only, the package name. The version is worked out while
 * parsing, so fromBytes must run before toBytes or the version() call that Directory_Component and
 * Applet_Component use.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Header_Component extends Base_Component {
    int magic;
    byte minor_version;
    byte major_version;
    byte flags;
    Package_info package_info;
    Package_name_info package_name;

    public Header_Component()
    {
        // 0 stands in only until fromBytes sets the real version from the header bytes.
        super((byte)0);
    }

    public int fromBytes(byte[] buf, int offset) throws Exception
    {
        tag = buf[offset];
        offset++;
        size = Util.bytesToShort(buf, offset);
        offset+=2;
        magic = Util.bytesToInt(buf, offset,4);
        offset+=4;
        minor_version = buf[offset];
        offset++;
        major_version = buf[offset];
        offset++;
        flags = buf[offset];
        offset++;
        package_info = new Package_info();
        offset = package_info.fromBytes(buf, offset);
        // Version 2.2 maps to 2 and version 2.1 maps to 1. Any other pair throws an exception
        // after the package info has already been read.
        if (major_version == 0x02 && minor_version == 0x02)
        {
            version = 0x02;
        }
        else if (major_version == 0x02 && minor_version == 0x01)
        {
            version = 0x01;
        }
        else {
            throw new Exception("unsupport version!");
        }

        if(version == 0x02) {
            package_name = new Package_name_info();
            offset = package_name.fromBytes(buf, offset);
        }

        return offset;
    }
    
    public int toBytes(byte[] buf, int offset) throws Exception
    {
        buf[offset] = tag;
        offset++;
        Util.shortToBytes(size, buf, offset);
        offset+=2;
        Util.intToBytes(magic, 4, buf, offset);
        offset+=4;
        buf[offset] = minor_version;
        offset++;
        buf[offset] = major_version;
        offset++;
        buf[offset] = flags;
        offset++;
        offset = package_info.toBytes(buf, offset);        
        // The package name is written only for version 2, matching what fromBytes read.
        if(version == 0x02)
        {
            offset = package_name.toBytes(buf, offset);
        }
        return offset;
    }

    /**
     * The size moves by the AID length difference, so an 8-byte AID replaced by a 16-byte one adds
     * 8.
     */
    public void changeAID(byte[] newAID)
    {
        int dim =newAID.length-package_info.AID.length;
        package_info.AID = newAID;
        size+=dim;
    }

}
