/*
 * Stand-in for the partitioned cache service's key that names a partition.
 */
package com.tangosol.net.partition;

import java.io.Serializable;

/**
 * A key that stands for a partition.
 *
 * @param nPartition  the partition
 */
public record SimplePartitionKey(int nPartition)
        implements Serializable
    {
    /**
     * Return the key of a partition.
     */
    public static SimplePartitionKey getPartitionKey(int nPartition)
        {
        return new SimplePartitionKey(nPartition);
        }
    }
