/*
 * Lets a pool be grown or shrunk by a given number of objects.
 */
package myt.ObjectPool;

public interface Resizable{
    void grow(int amount);
    void shrink(int amount);
}
