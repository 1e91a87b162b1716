/*
 * Holds the directory component: a tag, a size, a table of two-byte component sizes, static field
 * size info, import, applet and custom counts, and the custom component entries. The CAP version
 * is fixed in the constructor and decides how many slots the table has. That table is what CapFile
 * updates after it changes the length of another component.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Directory_Component extends Base_Component {
    short[] component_sizes;
    Static_field_size_info static_field_size;
    byte import_count;
    byte applet_count;
    byte custom_count;
    Custom_component_info[] custom_components;
    
    public Directory_Component(byte version)
    {
        super(version);
        // Version 2 has 12 size slots and any other version has 11. Parsing with the wrong version
        // shifts every later field by 2 bytes per slot.
        if (version == 0x02)
        {
            component_sizes = new short[12];
        }
        else
        {
            component_sizes = new short[11];
        }
    }
    
    public int fromBytes(byte[] buf, int offset)
    {
        tag = buf[offset];
        offset++;
        size = Util.bytesToShort(buf, offset);
        offset+=2;

        for(int i=0;i<component_sizes.length;i++)
        {
            component_sizes[i] = Util.bytesToShort(buf, offset);
            offset+=2;
        }

        static_field_size = new Static_field_size_info();
        offset = static_field_size.fromBytes(buf, offset);
        
        import_count = buf[offset];
        offset++;
        applet_count = buf[offset];
        offset++;
        custom_count = buf[offset];
        offset++;
        // The count byte is masked, so 0x80 means 128 entries rather than a negative array size.
        custom_components = new Custom_component_info[custom_count&0xff];
        for(int i=0;i<custom_components.length;i++)
        {
            custom_components[i] = new Custom_component_info();
            offset = custom_components[i].fromBytes(buf, offset);
        }
        
        return offset;
    }
    
    public int toBytes(byte[] buf, int offset)
    {
        buf[offset] = tag;
        offset++;

        Util.shortToBytes(size,buf,offset);
        offset+=2;

        for(int i=0;i<component_sizes.length;i++)
        {
            Util.shortToBytes(component_sizes[i],buf,offset);
            offset+=2;
        }

        offset = static_field_size.toBytes(buf, offset);

        buf[offset] = import_count;
        offset++;
        buf[offset] = applet_count;
        offset++;
        // The stored count byte is written back as it was read, so it must stay equal to the
        // number of custom entries.
        buf[offset] = custom_count;
        offset++;
        
        for(int i=0;i<custom_components.length;i++)
        {
           offset = custom_components[i].toBytes(buf, offset);
        }
        
        return offset;
    }

    /**
     * component is a 1-based tag, for example COMPONENT_Applet (3) writes slot 2. A tag outside 1
     * to the table length throws ArrayIndexOutOfBoundsException. The directory's own size does not
     * change, because each slot always takes 2 bytes.
     */
    public void changeComponentSize(int component, short component_size)
    {
		component_sizes[component-1] = component_size;
    }
}
