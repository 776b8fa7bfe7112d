/*
 * Stand-in for the cache library's concurrent map interface: a map with explicit per-key locks.
 */
package com.tangosol.util;

import java.util.Map;

/**
 * A map whose keys can be locked.
 */
public interface ConcurrentMap
        extends Map
    {
    /**
     * Lock a key, waiting up to the given time.
     *
     * @param oKey   the key
     * @param cWait  milliseconds to wait: 0 not at all, -1 until granted
     *
     * @return true if the lock is held
     */
    public boolean lock(Object oKey, long cWait);

    /**
     * Lock a key if it is free, without waiting.
     *
     * @param oKey  the key
     *
     * @return true if the lock is held
     */
    public boolean lock(Object oKey);

    /**
     * Unlock a key.
     *
     * @param oKey  the key
     *
     * @return true if the caller held the lock
     */
    public boolean unlock(Object oKey);
    }
