/*
 * Stand-in for the federated cache service's partition-bound long key.
 */
package com.tangosol.internal.federation.journal;

import java.io.Serializable;

/**
 * A long value bound to a partition (an envelope id key).
 *
 * @param nPid    the partition
 * @param lValue  the value
 */
public record PartitionAwareLong(int nPid, long lValue)
        implements Serializable
    {
    }
