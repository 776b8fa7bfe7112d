/*
 * Stand-in for the federated cache service's journal record: a serializable set of entries.
 */
package com.tangosol.internal.federation.journal;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The journaled changes of one partition, replicated together.
 */
public class JournalRecord
        implements Serializable
    {
    /**
     * Create a record of the given entries.
     *
     * @param setEntries  the entries
     */
    public JournalRecord(Set<JournalRecordEntry> setEntries)
        {
        f_setEntries = new LinkedHashSet<>(setEntries);
        }

    public Set<JournalRecordEntry> getEntries()
        {
        return f_setEntries;
        }

    @Override
    public String toString()
        {
        return "JournalRecord" + f_setEntries;
        }

    /**
     * The key of a journal record.
     *
     * @param nPid         the partition
     * @param lVersion     the partition version counter
     * @param lEnvelopeId  the envelope id
     */
    public record Key(int nPid, long lVersion, long lEnvelopeId)
            implements Serializable
        {
        }

    /**
     * The key of one segment of a record that was split.
     *
     * @param nPid         the partition
     * @param lVersion     the partition version counter
     * @param lEnvelopeId  the envelope id
     * @param cSegments    the number of segments
     * @param nIndex       the index of this segment
     */
    public record SegmentedKey(int nPid, long lVersion, long lEnvelopeId, int cSegments, int nIndex)
            implements Serializable
        {
        }

    // ----- data members ---------------------------------------------------

    /**
     * The entries.
     */
    private final Set<JournalRecordEntry> f_setEntries;
    }
