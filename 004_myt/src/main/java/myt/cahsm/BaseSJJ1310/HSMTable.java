/*
 * Mutable record of one connection target's address, login, pool and timeout settings; it has no
 * behaviour, and callers fill every field.
 */
package myt.cahsm.BaseSJJ1310;

public class HSMTable {
	
	public static final int MAX_ERROR_NUM = 3;
	
	public String ip;
	public int port;
	public String user;
	public String pwd;
	
	public int status;
	public long lasttime;
	public SPool poolhd ;
	public int min;
	public int max;
	
	public byte[] initHandle = new byte[4];
	public byte[] uid = new byte[20];
	public byte localUid = 0x00 ;
	public byte[] head = new byte[0];
	public int SocketTimeout;
	public int RccTime ;
	public int socketliveexpire;
	
	public boolean SDLJ = false;
	
	/**
	 * Creation time in epoch milliseconds.
	 */
	public long lst = System.currentTimeMillis();
}
