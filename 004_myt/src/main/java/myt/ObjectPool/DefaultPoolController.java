/*
 * Reports one fixed step size for both growing and shrinking a pool; the default is 8, and amounts
 * below 1 become 1.
 */
package myt.ObjectPool;

public class DefaultPoolController implements PoolController {
    private final int m_amount;

    public DefaultPoolController() {
        this(8);
    }

    public DefaultPoolController(final int amount) {
        m_amount = (amount > 0) ? amount : 1;
    }

    public int grow() {
        return m_amount;
    }

    public int shrink() {
        return m_amount;
    }

}
