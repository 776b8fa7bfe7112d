/*
 * Stand-in for the federated cache service's journal destination filter.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.participant.Participant;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Selects the participants a journal entry goes to: the targets of its cache's metadata, less the
 * participant the change came from.
 */
public class JournalRecordEntryFilter
    {
    /**
     * Create a filter over a control's caches and federation.
     */
    public JournalRecordEntryFilter(FederatedCacheControl control)
        {
        f_control = control;
        }

    /**
     * Return the names of the participants the entry goes to.
     */
    public Set<String> evaluate(JournalRecordEntry entry)
        {
        BitSet      bitsTarget = f_control.getFederatedCacheMetadata(entry.getCacheName()).getTargetParticipants();
        Set<String> setName    = new LinkedHashSet<>();
        for (Participant participant : f_control.getFederation().getParticipants())
            {
            if (bitsTarget.get(participant.getId()) && !participant.getName().equals(entry.getSourceParticipant()))
                {
                setName.add(participant.getName());
                }
            }
        return setName;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The control.
     */
    private final FederatedCacheControl f_control;
    }
