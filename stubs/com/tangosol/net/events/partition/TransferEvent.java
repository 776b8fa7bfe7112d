/*
 * Stand-in for the partitioned cache service's partition transfer event.
 */
package com.tangosol.net.events.partition;

import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.util.BinaryEntry;

import java.util.Map;
import java.util.Set;

/**
 * A partition that moved to or from this member, with the entries it carried, by cache name.
 */
public class TransferEvent
        extends Event<TransferEvent.Type>
    {
    /**
     * Create a transfer event.
     *
     * @param type          the event type
     * @param nPid          the partition
     * @param mapEntries    the entries carried, by cache name
     * @param aInterceptor  the interceptors
     */
    public TransferEvent(Type type, int nPid, Map<String, Set<BinaryEntry>> mapEntries, EventInterceptor... aInterceptor)
        {
        super(type, aInterceptor);
        f_nPid       = nPid;
        f_mapEntries = mapEntries;
        }

    public int getPartitionId()
        {
        return f_nPid;
        }

    public Map<String, Set<BinaryEntry>> getEntries()
        {
        return f_mapEntries;
        }

    /**
     * The transfer event types.
     */
    public enum Type
        {
        ARRIVED, ASSIGNED, DEPARTED, LOST, RECOVERED
        }

    /**
     * A partition recovered from persistence, from a named snapshot or not.
     */
    public static class RecoveryTransferEvent
            extends TransferEvent
        {
        /**
         * Create a RECOVERED event.
         *
         * @param nPid          the partition
         * @param mapEntries    the entries recovered, by cache name
         * @param sSnapshot     the snapshot name, or null
         * @param aInterceptor  the interceptors
         */
        public RecoveryTransferEvent(int nPid, Map<String, Set<BinaryEntry>> mapEntries, String sSnapshot,
                EventInterceptor... aInterceptor)
            {
            super(Type.RECOVERED, nPid, mapEntries, aInterceptor);
            f_sSnapshot = sSnapshot;
            }

        public String getSnapshotName()
            {
            return f_sSnapshot;
            }

        /**
         * The snapshot name, or null.
         */
        private final String f_sSnapshot;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The partition.
     */
    private final int f_nPid;

    /**
     * The entries carried, by cache name.
     */
    private final Map<String, Set<BinaryEntry>> f_mapEntries;
    }
