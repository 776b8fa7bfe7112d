/*
 * Stand-in for the federated cache service's change record interface.
 */
package com.tangosol.coherence.federation;

/**
 * A change to one entry that a handler may reject.
 *
 * @param <K>  the key type
 * @param <V>  the value type
 */
public interface ChangeRecord<K, V>
    {
    public K getKey();

    public V getValue();

    /**
     * Reject the change, so that it is not applied or replicated.
     */
    public void rejectChange();
    }
