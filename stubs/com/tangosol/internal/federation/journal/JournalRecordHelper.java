/*
 * Stand-in for the federated cache service's journal helpers.
 */
package com.tangosol.internal.federation.journal;

import com.tangosol.util.BinaryEntry;

import java.util.Set;

/**
 * Builds journal entries and records.
 */
public abstract class JournalRecordHelper
    {
    /**
     * Return true if the entry is present with a null value, that is, to be removed once journaled.
     */
    public static boolean isMarkedForDelete(BinaryEntry binEntry)
        {
        return binEntry.isPresent() && binEntry.getBinaryValue() == null;
        }

    /**
     * Return the journal entry of a local change.
     */
    public static JournalRecordEntry instantiateJournalRecordEntry(BinaryEntry binEntry)
        {
        return new JournalRecordEntry(binEntry.getBackingMapContext().getCacheName(), binEntry.getBinaryKey(),
                binEntry.getBinaryValue(), binEntry.getOriginalBinaryValue(), binEntry.getContext(), null,
                binEntry.getExpiry());
        }

    /**
     * Return the record of the given entries.
     */
    public static JournalRecord instantiateJournalRecord(Set<JournalRecordEntry> setEntries)
        {
        return new JournalRecord(setEntries);
        }
    }
