/*
 * Makes pooled objects by calling one public constructor reflectively with a fixed argument array,
 * and hands objects back through recycle when they implement Recyclable.
 */
package myt.ObjectPool;

import java.lang.reflect.Constructor;

/**
 * Makes pooled objects of one class by reflection, with the constructor that takes argTypes.
 */
public class DefaultObjectFactory implements ObjectFactory {
    private final Constructor constructor;
    private final Object[] args;

    public DefaultObjectFactory(Class createdClass, Class[] argTypes, Object[] args) throws NoSuchMethodException {
        // getConstructor finds public constructors only, so a wrong signature fails here, not at
        // the first newInstance.
        this.constructor = createdClass.getConstructor(argTypes);
        this.args = args;
    }

    public Object newInstance() throws Exception {
        // The same args array is passed each time, so every instance shares those argument
        // objects.
        return constructor.newInstance(args);
    }

    public Class getCreatedClass() {
        return constructor.getDeclaringClass();
    }

    public void decommission(Object poolable) throws Exception {
        if (poolable instanceof Recyclable)
            ((Recyclable) poolable).recycle();
    }
}
