/*
 * Stand-in for the federated cache service's replication status tracker.
 */
package com.tangosol.internal.federation.service.tracker;

import com.tangosol.internal.federation.protocol.PartitionStreamId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stream ids per participant and partition, and the envelope ids to use.
 */
public class JournalReplicationStatus
    {
    /**
     * Return the stream id of a participant's partition (one per participant and partition).
     */
    public PartitionStreamId getPartitionStreamId(String sParticipant, int nPid)
        {
        return f_mapStreamId.computeIfAbsent(List.of(sParticipant, nPid),
                o -> new PartitionStreamId(sParticipant, nPid, f_lStreamId));
        }

    /**
     * Return the next envelope id not blocked for the destinations: the given one, as no envelope
     * is blocked here.
     */
    public long getNextEnvelopeId(Set<String> setTargets, int nPid, long lEnvId)
        {
        return lEnvId;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The id of the streams this status started (its start time).
     */
    private final long f_lStreamId = System.currentTimeMillis();

    /**
     * The stream ids by participant and partition.
     */
    private final Map<List<Object>, PartitionStreamId> f_mapStreamId = new ConcurrentHashMap<>();
    }
