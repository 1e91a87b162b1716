/*
 * Counting signal that starts with no tokens: release adds one and wakes a waiter, and acquire
 * takes one, waiting without limit when time is zero or less.
 */
package myt.ObjectPool;

public class MYTPoolLuck{
	private int m_tokens = 0;
	public MYTPoolLuck(){}
	public synchronized void acquire(long time) throws InterruptedException{
		if(time <= 0)
			time = 0;
		long end = System.currentTimeMillis() + time;
		while (0 >= m_tokens){
			wait(time);
			if (time > 0 && 0 >= m_tokens && System.currentTimeMillis() >= end)
				throw new InterruptedException("no token within " + time + " ms");
		}
		m_tokens--;
	}
	public synchronized void release(){
		m_tokens++;
		notify();
	}
}
