/*
 * Recyclable holder of a TCP socket that is opened to a fixed host on port 25 when constructed.
 * recycle only logs, and smell opens a new socket when the current one is closed and unconnected.
 */
package myt.test.pooltest;

import java.net.Socket;

import myt.ObjectPool.Recyclable;

public class SocketEx
	implements Recyclable
{
	public Socket s = null;

	public SocketEx()
		throws Exception
	{
		s = new Socket("192.168.1.1",25);
		System.out.println("init SocketEx ok ...");
	}

	public void recycle()
	{
		System.out.println("SocketEx recycle ...");
	}

	public void smell()
		throws Exception
	{
		if(s.isClosed() && (!s.isConnected()))
		{
			System.out.println("connect again ...");
			s = new Socket("192.168.1.1",25);
		}
		return;
	}

}
