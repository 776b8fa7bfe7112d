/*
 * Stand-in for the transactional cache service's optimistic cache interface.
 */
package com.tangosol.coherence.transaction;

import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;

/**
 * A cache with checked writes: each refuses, naming the key, when its condition fails.
 */
public interface OptimisticNamedCache
        extends NamedCache
    {
    /**
     * Add a value for a key that is not present.
     *
     * @param oKey    the key
     * @param oValue  the value
     */
    public void insert(Object oKey, Object oValue);

    /**
     * Replace the value of a present key whose current value passes the validator.
     *
     * @param oKey       the key
     * @param oValue     the new value
     * @param validator  the check of the current value, null for none
     */
    public void update(Object oKey, Object oValue, Filter validator);

    /**
     * Remove a present key whose current value passes the validator.
     *
     * @param oKey       the key
     * @param validator  the check of the current value, null for none
     */
    public void delete(Object oKey, Filter validator);
    }
