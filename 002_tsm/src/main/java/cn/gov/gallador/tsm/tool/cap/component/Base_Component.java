/*
 * Shared fields of a component: its tag, its body size and the format version.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Base_Component {
    /**
     * Tags start at 1, and Directory_Component.changeComponentSize subtracts 1 to use them as
     * table indexes.
     */
    public static final int COMPONENT_Header = 0x01;
    public static final int COMPONENT_Directory = 0x02;
    public static final int COMPONENT_Applet = 0x03;
    
    byte tag;
    short size;
    byte version;
      
    public Base_Component(byte version) 
    {
       this.version = version;
    }
    
    public int available() 
    {
       // size counts only the body, so adding 3 covers the tag byte and the two size bytes;
       // callers use this result to size output buffers.
       return size+3;
    }
    
    public byte version()
    {
        return version;
    }    
}
