/*
 * Keeps a fixed set of TCP connections to one host and lends them out one at a time. The
 * constructor opens every connection with keep-alive and marks each slot free. A caller borrows a
 * slot with getFreeSocket, which blocks until one is free and returns a 1-based id. The caller
 * passes that id to SendData and RecvData, then hands it back with putSocket, which wakes any
 * waiting borrowers. FinalClientPool closes every connection in the pool.
 */
package myt.BaseClient;

import java.io.IOException;
import java.net.Socket;

import javax.crypto.SecretKey;

public class BaseClient
{

    /**
     * The pool size is fixed at connNum. minConnNum, hostIp and hostPort are set only after every
     * connection has opened.
     */
    BaseClient(int connNum, String ip, int port, int timOut1) throws IOException
    {
		hostSocket = null;
		freeFlg = null;
        hostSocket = new Socket[connNum];
        freeFlg = new boolean[connNum];
		int i = 0;


		try
		{
			for(i = 0; i < connNum; i++)
			{
				hostSocket[i] = new Socket(ip, port);	
				hostSocket[i].setKeepAlive(true);
				freeFlg[i] = true;
			}
            minConnNum = connNum;
            hostIp = ip;
            hostPort = port;	
			

		}
		catch(Exception e)
		{
			e.printStackTrace();
			for(int j = 0; j < connNum; j++)
				try
				{
					// Slots are filled in order, so the first null slot marks the end of the
					// connections opened so far.
					if(hostSocket[j] == null)
						break;
					hostSocket[j].close();
				}
				catch(Exception f)
				{
					f.printStackTrace();
				}
			throw new IOException("connecting to " + ip + ":" + port + " failed", e);
		}
    }

    // Waits for a free socket and returns its 1-based id, or 0 on failure
    public synchronized int getFreeSocket()
        throws IOException
    {
        if(hostSocket == null)
            return 0;
		int i = 0;
		try
		{
			// Scans the slots in a cycle. With 3 slots all busy, i runs 1, 2, 3, then resets to 0
			// and waits for putSocket's notifyAll before scanning again.
			while(!freeFlg[i])
			{
				i++;
				if(i == minConnNum)
				{
					i = 0;
					wait();
				}
			}

			if(!hostSocket[i].getKeepAlive())
			{
				try
				{
					hostSocket[i].close();
				}
				catch(Exception r)
				{
					r.printStackTrace();
				}
				hostSocket[i] = new Socket(hostIp, hostPort);
			}
			freeFlg[i] = false;
			// The id is the index plus one, so 0 can stand for "no socket" (no pool, or the wait
			// was interrupted).
			return i + 1;
		}
		catch(InterruptedException exception)
		{
			exception.printStackTrace();
		}
		return 0;
    }

    public synchronized void putSocket(int id)
        throws IOException
    {
        // Expects a 1-based id from getFreeSocket. An id of 0 or above the pool size throws
        // ArrayIndexOutOfBoundsException.
        freeFlg[id - 1] = true;
        notifyAll();
    }


    public synchronized void FinalClientPool()
        throws IOException
    {
        for(int i = 0; i < minConnNum; i++)
        {
            freeFlg[i] = true;
            hostSocket[i].close();
        }
    }

    public int SendData(int id, byte buf[], int len)
    	throws IOException
    {
    	Socket socket = hostSocket[id - 1];
    	socket.getOutputStream().write(buf, 0, len);
    	// A short write surfaces only as an IOException. The return value carries nothing.
    	return 0;
    }


    public byte[] RecvData(int id, int len)
    	throws IOException
    {
    	Socket socket = hostSocket[id - 1];
    	// Waits until len bytes have arrived.
    	byte buf[] = new byte[len];
    	// readFully throws EOFException if the peer closes before len bytes arrive.
    	new java.io.DataInputStream(socket.getInputStream()).readFully(buf);
		return buf;
    }

    private int minConnNum = 1;
    private static int maxConnNum = 4;
    private int hostPort = 4001;
    private static int timeOut = 5;
    private String hostIp = null;
    private Socket hostSocket[];
    private boolean freeFlg[];
    private static SecretKey comKey = null;

}
