package myt.cahsm.BaseSJJ1310;

import java.util.ArrayList;

import myt.ObjectPool.ObjectFactory;
import myt.ObjectPool.Poolable;

public class SPool {
	ArrayList<Poolable> p = new ArrayList<Poolable>();
	ArrayList<Poolable> o = new ArrayList<Poolable>();
	ObjectFactory of  = null; 
	int min=0;
	int max=0;
	public SPool(ObjectFactory of,int min ,int max ){
		this.of = of;
		this.max= max;
		this.min= min;
		synchronized(this){
			for(int i=0;i<min;i++){
				try{
				p.add((Poolable)of.newInstance()); 
				}catch(Exception ee){
					ee.printStackTrace();
				}
			}
		}
	}
	public Poolable get(){
		synchronized(p){
			while(true){
				try{
				while(p.size() == 0)	{
					p.wait(4000); 
					if(p.size()>=1) break;
				}
				Poolable ss = p.remove(0);
				o.add(ss);
				return ss;
				}catch(InterruptedException as){
					as.printStackTrace();
				}catch(Exception e){
					
				}
			}
		}
	}
	public void put(Poolable pb){
		synchronized(p){
		for(int i=0;i<o.size();i++){
			if(o.get(i).equals(pb)){
				o.remove(i);
				p.add(pb);
				p.notify();
				break;
			}
		}
		}
	}
}
