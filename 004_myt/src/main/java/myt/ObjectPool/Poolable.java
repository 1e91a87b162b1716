package myt.ObjectPool;

/**
* Marks objects that can be held in a pool.
*/
public interface Poolable
{
}
