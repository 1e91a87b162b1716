package myt.ObjectPool;

class Mutex {
    private long m_tokens = 1;

    /**
     * Construct a new Mutex with a single permit.
     */
    public Mutex() {
    }

    // Public Instance Methods
    /**
     * Acquire a permit.
     * 
     * @exception InterruptedException
     *                if the thread is interrupted.
     */
    public synchronized void acquire() throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();

        while (0 >= m_tokens) {
            wait();
        }
        m_tokens -= 1;
    }

    /**
     * Release a permit.
     */
    public synchronized void release() {
        m_tokens += 1;
        notify();
    }

    /**
     * Acquire a permit, waiting a maximum of <code>msecs</code>
     * milliseconds. Unlike <code>acquire()</code>, this gives up when
     * the time has elapsed.
     * 
     * @param msecs
     *            the amount of time in miliseconds to wait for a permit
     *            before returning to the calling thread.
     * @return true if the permit was acquired, false if msecs time elapsed
     * @exception InterruptedException
     *                if the thread is interrupted.
     */
    public synchronized boolean attempt(long msecs) throws InterruptedException {
        if (Thread.interrupted())
            throw new InterruptedException();

        if (m_tokens > 0) {
            m_tokens -= 1;
            return true;
        }
        long start = System.currentTimeMillis();
        for (long wait = msecs; wait > 0; wait = msecs
                - (System.currentTimeMillis() - start)) {
            wait(wait);
            if (m_tokens > 0) {
                m_tokens -= 1;
                return true;
            }
        }
        return false;
    }
}
