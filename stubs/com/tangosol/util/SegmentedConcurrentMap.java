/*
 * Stand-in for the cache library's segmented concurrent map: a concurrent map whose entries write
 * through, with per-key locks.
 */
package com.tangosol.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A concurrent map with per-key locks that are held by a thread.
 *
 * @param <K>  the key type
 * @param <V>  the value type
 */
public class SegmentedConcurrentMap<K, V>
        extends ConcurrentHashMap<K, V>
    {
    /**
     * Lock a key for the calling thread.
     *
     * @param oKey   the key
     * @param cWait  the milliseconds to wait; -1 waits until the lock is granted
     *
     * @return true if the lock is held
     */
    public boolean lock(Object oKey, long cWait)
        {
        try
            {
            return f_mapLock.computeIfAbsent(oKey, o -> new ReentrantLock())
                    .tryLock(cWait < 0 ? Long.MAX_VALUE : cWait, TimeUnit.MILLISECONDS);
            }
        catch (InterruptedException e)
            {
            Thread.currentThread().interrupt();
            return false;
            }
        }

    /**
     * Release a lock the calling thread holds on a key.
     *
     * @param oKey  the key
     *
     * @return true if a lock was released
     */
    public boolean unlock(Object oKey)
        {
        ReentrantLock lock = f_mapLock.get(oKey);
        if (lock != null && lock.isHeldByCurrentThread())
            {
            lock.unlock();
            return true;
            }
        return false;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The lock of each key that was ever locked.
     */
    private final Map<Object, ReentrantLock> f_mapLock = new ConcurrentHashMap<>();
    }
