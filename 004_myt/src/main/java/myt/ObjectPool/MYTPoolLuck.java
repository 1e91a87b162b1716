package myt.ObjectPool;

public class MYTPoolLuck{
	private int m_tokens = 0;
	public MYTPoolLuck(){}
	public synchronized void acquire(long time) throws InterruptedException{
		if(time <= 0)
			time = 0;
		while (0 >= m_tokens){
			wait(time);
		}
		m_tokens--;
	}
	public synchronized void release(){
		m_tokens++;
		notify();
	}
}
