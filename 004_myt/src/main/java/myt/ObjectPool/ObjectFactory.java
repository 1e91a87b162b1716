/*
 * Creates pool objects, reports their class, and disposes of objects a pool retires.
 */
package myt.ObjectPool;

import org.apache.avalon.framework.component.Component;

public interface ObjectFactory extends Component {
    Object newInstance() throws Exception;
    Class getCreatedClass();
    void decommission(Object poolable) throws Exception;
}
