/*
 * Blocking object pool: the constructor fills idle with min factory objects, get moves the oldest
 * idle one into inUse, waiting on idle's monitor while none is free, and put moves it back and
 * wakes one waiter.
 */
package myt.cahsm.BaseSJJ1310;

import java.util.ArrayList;

import myt.ObjectPool.ObjectFactory;
import myt.ObjectPool.Poolable;

public class SPool {
	ArrayList<Poolable> idle = new ArrayList<Poolable>();
	ArrayList<Poolable> inUse = new ArrayList<Poolable>();
	ObjectFactory factory  = null; 
	int min=0;
	int max=0;
	public SPool(ObjectFactory factory,int min ,int max ){
		this.factory = factory;
		this.max= max;
		this.min= min;
		synchronized(this){
			for(int i=0;i<min;i++){
				try{
				idle.add((Poolable)factory.newInstance()); 
				}catch(Exception ee){
					ee.printStackTrace();
				}
			}
		}
	}
	public Poolable get(){
		synchronized(idle){
			while(true){
				try{
				while(idle.size() == 0)	{
					// Waits in 4-second slices, so get blocks until an object is returned and
					// never yields null.
					idle.wait(4000); 
					if(idle.size()>=1) break;
				}
				Poolable ss = idle.remove(0);
				inUse.add(ss);
				return ss;
				}catch(InterruptedException as){
					as.printStackTrace();
				}catch(Exception e){
					
				}
			}
		}
	}
	public void put(Poolable pb){
		synchronized(idle){
		for(int i=0;i<inUse.size();i++){
			if(inUse.get(i).equals(pb)){
				inUse.remove(i);
				idle.add(pb);
				idle.notify();
				break;
			}
		}
		}
	}
}
