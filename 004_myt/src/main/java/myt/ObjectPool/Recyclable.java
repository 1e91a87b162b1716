package myt.ObjectPool;

/**
* Indicates that implementors expect to be recycled by the pool
*/
public interface Recyclable extends Poolable{
    void recycle();
    void smell() throws Exception; //checks the object is still usable.
}
