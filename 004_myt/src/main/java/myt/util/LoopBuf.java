/*
 * Keeps the most recent N bytes, where N is the pattern length, in an array of N+2 slots addressed
 * by start and end offsets that advance together. getFromLoopBuf copies that window out in order,
 * and equals compares it byte by byte with the pattern. Both writes and reads lock on the buffer
 * array.
 */
package myt.util;

/**
 * 循环缓冲区，逐字节放入数据，并可以比较最近放入的数据是否与指定的字节数组相同。
 */
public class LoopBuf
{
	private byte[] lpBuf = null;//这个字节数组模拟你当前从输入流中得到的数据
	private byte[] searchBytes = null;//你用来比较的字节数组
	private int sOff = 0;
	private int eOff = 0;
	private int lpLen = 0;

	public LoopBuf(byte[] seachStr)
	{
		lpLen = seachStr.length;
		sOff = 0;
		eOff = lpLen;
		searchBytes = seachStr;
		lpBuf = new byte[lpLen+2];
	}

	//向循环缓冲中放入一个字节，起止位置同时后移
	public void putInLoopBuf(byte endByte)
	{
		synchronized(lpBuf)
		{
			// Each offset resets to 1 on reaching the array length, and the new byte goes at
			// eOff-1. For example, with N=3, after one put sOff=1 and eOff=4, so the window is
			// slots 1..3.
			if(eOff == lpBuf.length)
				eOff =1;
			else
				eOff++;
			if(sOff == lpBuf.length)
				sOff=1;
			else
				sOff++;
			lpBuf[eOff-1]= endByte;
		}
	}

	//从循环缓冲中取得数据
	public byte[] getFromLoopBuf()
	{
		byte[] ret;

		synchronized(lpBuf)
		{
			ret = new byte[lpLen];
			if(eOff < sOff)
			{
				System.arraycopy(lpBuf,sOff,ret,0,(lpBuf.length-sOff));
				System.arraycopy(lpBuf,0,ret,(lpBuf.length-sOff),eOff);
			}
			else
				System.arraycopy(lpBuf,sOff,ret,0,lpLen);
		}
		return ret;
	}

	public boolean equals()
	{
		byte[] buf = searchBytes;

		if(buf == null || buf.length != lpLen)
			return false;

		byte[] s = getFromLoopBuf();

		for(int i = 0;i < lpLen;i ++)
		{
			if(buf[i] == s[i])
				continue;
			else
				return false;
		}
		return true;
	}
}
