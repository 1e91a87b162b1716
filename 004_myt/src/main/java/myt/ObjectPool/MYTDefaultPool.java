/*
 * Keeps a list of ready objects made by an ObjectFactory, with level counting how many objects the
 * pool accounts for. get takes the oldest object, creating a new one through put while level is
 * below MaxPool, and otherwise waits on FullSignal, which put releases whenever it stores an
 * object. put keeps returned objects until the list holds more than MinPool, then recycles extras
 * and lowers level. GetLock and PutLock serialise callers of each method separately, and poolList
 * is locked around direct list changes.
 */
package myt.ObjectPool;

import java.util.ArrayList;

/**
 * MYT defined Object Pool.
 */
public class MYTDefaultPool implements Pool {
    private ArrayList poolList;

    private ObjectFactory factory;

    private XLogger log;

    private final String GetLock = "MYT_POOL_GET_LOOK"; // for get locker

    private final String PutLock = "MYT_POOL_PUT_LOOK"; // for put locker

    private final MYTPoolLuck FullSignal = new MYTPoolLuck();

    private int MaxPool = 8;

    private int MinPool = 4;

    private int level = 4;

    private int m_tokens = 1;

    private MYTDefaultPool(int min, int max, ObjectFactory df, ArrayList pool,
            XLogger logx) {
        this.MaxPool = max;
        this.MinPool = min;
        this.level = min;
        this.factory = df;
        this.poolList = pool;
        this.log = logx;
    }

    /**
     * Returns null instead of throwing when df is null, when max < min with a negative min, or
     * when creating any starting object fails; e.g. min 4, max 8 starts with four objects and
     * level 4.
     */
    public static MYTDefaultPool getInstance(int min, int max,
            ObjectFactory df, XLogger log) {
        if ((max < min && min < 0) || df == null)
            return null;
        ArrayList pl = new ArrayList();
        try {
            for (int i = 0; i < min; i++) {
                pl.add(df.newInstance());
            }
        } catch (Exception e) {
            if (log != null && log.isDebugEnabled())
                log.debug("初始化对象失败_" + e.getMessage());
            return null;
        }
        return new MYTDefaultPool(min, max, df, pl, log);
    }

    /**
     * Synchronized because get and put change level while holding different locks.
     */
    private synchronized void AdjustLevel(boolean t) {
        if (t)
            level++;
        else
            level--;
        return;
    }

    public Poolable get() {
        return get(-1);
    }

    /**
     * A timeout of zero or less waits with no limit for a stored object; an expired wait, an
     * interrupt or a failed creation returns null.
     */
    public Poolable get(final long timeout) {
        synchronized (GetLock) {
            Poolable pb = null;
            while (poolList.size() == 0) {
                if (level < MaxPool) { // add object
                    try {
                        pb = (Poolable) factory.newInstance();
                        // With the list empty, put stores the new object and releases a FullSignal
                        // token, so the loop ends on its next check.
                        this.put(pb);
                        AdjustLevel(true);
                    } catch (Exception e) {
                        return null;
                    }
                } else {
                    try {
                        this.FullSignal.acquire(timeout);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }
            synchronized (poolList) {
                pb = (Poolable) poolList.remove(0);
            }
            if (pb instanceof Recyclable) {
                try {
                    ((Recyclable) pb).smell();
                } catch (Exception e) {
                    // a failed check is ignored; the object is still returned
                }
            }
            return pb;
        }
    }

    public void put(Poolable poolable) {
        synchronized (PutLock) {
            if (poolable == null)
                return;
            // A returned object beyond MinPool is recycled instead of kept, and level drops so a
            // later get may create a replacement.
            if (poolList.size() > MinPool) { // full of pool poolSize
                if (poolable instanceof Recyclable)
                    ((Recyclable) poolable).recycle();
                AdjustLevel(false); // shrink level
            } else {
                synchronized (poolList) {
                    // Putting the same object twice leaves only one copy in the list.
                    if (!poolList.contains(poolable)) // not do again
                        poolList.add(poolable);
                }
                this.FullSignal.release();
            }
        }
    }
    private void ObjOpt(){
    	synchronized(poolList){}
    }
}
