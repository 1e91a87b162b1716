/*
 * Hands out pooled objects with get and takes them back with put.
 */
package myt.ObjectPool;

import org.apache.avalon.framework.component.Component;

public interface Pool extends Component {
    Poolable get() throws Exception;
    void put(Poolable poolable);
}
