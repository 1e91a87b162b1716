/*
 * Adds to Poolable one boolean check, validate(), that implementers define.
 */
package myt.ObjectPool;

public interface Validatable extends Poolable {
    boolean validate();
}
