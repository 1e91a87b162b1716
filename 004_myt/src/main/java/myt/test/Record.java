/*
 * Node of a doubly linked chain of rows, holding parallel arrays of column names, type codes and
 * values, all indexed by column position.
 */
package myt.test;

public class Record
{
    public Object[] value = null;
    public int[] type = null;
    public String[] colName = null;
    public Record next = null;
    public Record preview = null;
    public Record(String[] colName)
    {
        // The value and type arrays are sized to the column count, and colName keeps the caller's
        // array itself.
        int itemNum = colName.length;
        this.colName = colName;
        type = new int[itemNum];
        value = new Object[itemNum];
    }
}
