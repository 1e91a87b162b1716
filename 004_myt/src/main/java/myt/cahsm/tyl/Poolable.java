/*
 * Marker interface with no methods; implementers only gain the type.
 */
package myt.cahsm.tyl;

public interface Poolable {
}
