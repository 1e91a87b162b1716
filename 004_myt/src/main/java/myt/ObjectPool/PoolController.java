/*
 * Supplies the number of objects by which a pool grows or shrinks.
 */
package myt.ObjectPool;

public interface PoolController{
    int grow();

    int shrink();
}
