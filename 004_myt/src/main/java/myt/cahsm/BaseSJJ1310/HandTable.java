package myt.cahsm.BaseSJJ1310;

/**
 *  句柄表
 *
 */
public class HandTable {
	/**
	 *  传统系统分配的句柄
	 */
	public byte[] handle = new byte[10] ;
	/**
	 *  加密机的句柄 
	 */
	public byte[] HSMHD  = new byte[10] ;
	/**
	 *  加密机的索引表
	 */
	public HSMTable HSMIDX = null ;
}
