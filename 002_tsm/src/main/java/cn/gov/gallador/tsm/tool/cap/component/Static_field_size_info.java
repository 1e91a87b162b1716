/*
 * Reads and writes three 16-bit values in a fixed order through Util's byte helpers; both methods
 * take a start offset and return it advanced by six, so calls can chain along one buffer.
 */
package cn.gov.gallador.tsm.tool.cap.component;

public class Static_field_size_info {
	short image_size;
	short array_init_count;
	short array_init_size;
	
    public int fromBytes(byte[] buf, int offset) {
        image_size = Util.bytesToShort(buf, offset); offset+=2;
        array_init_count = Util.bytesToShort(buf, offset); offset+=2;
        array_init_size = Util.bytesToShort(buf, offset); offset+=2;
        
        return offset;
    }
	
    public int toBytes(byte[] buf, int offset) {
        Util.shortToBytes(image_size, buf, offset); offset+=2;
        Util.shortToBytes(array_init_count, buf, offset); offset+=2;
        Util.shortToBytes(array_init_size, buf, offset); offset+=2;
        
        return offset;
    }

}
