/*
 * Checks how FederatedCacheMetadata merges per-participant metadata, and which participants, as a
 * BitSet of participant ids, the local participant sends to.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;

import java.util.BitSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FederatedCacheMetadataTest
    {
    @Test
    void shouldMergeParticipantMetadataAndTargetParticipantsTheLocalOneSendsTo()
        {
        // The ids 0 to 3 are the bit positions that getTargetParticipants reports.
        Federation federation = new Federation(new Participant("local", 0),
                new Participant("east", 1), new Participant("west", 2), new Participant("north", 3));
        FederatedCacheMetadata metadata = new FederatedCacheMetadata("orders");

        metadata.addParticipantMetadata(federation, "east", meta("east-orders", Set.of("local"), Set.of()));
        metadata.addParticipantMetadata(federation, "west", meta("west-orders", Set.of("north"), Set.of()));
        metadata.addParticipantMetadata(federation, "north", meta("orders", Set.of("east"), Set.of()));
        metadata.addParticipantMetadata(federation, "local", meta("orders", Set.of("local"), Set.of()));
        metadata.addParticipantMetadata(federation, "unknown", meta("orders", Set.of("local"), Set.of()));
        // Only "east" (id 1) names "local" as a sender. The metadata of "local" itself and of
        // "unknown", a participant outside the federation, adds no target.
        assertEquals(bits(1), metadata.getTargetParticipants());

        // a later metadata of "west" adds the local participant as a repeater; the first cache name stays
        metadata.addParticipantMetadata(federation, "west", meta("other", Set.of("east"), Set.of("local")));
        FederatedCacheMetadata.ParticipantMetadata west = metadata.getParticipantMetadata("west");
        assertEquals("west-orders", west.getDestinationCache());
        // The senders of both "west" entries are merged, while the destination cache stays as
        // first given.
        assertEquals(Set.of("north", "east"), west.getSenders());
        // "local" counts as a sender because it is a repeater, even though it is not in the sender
        // set.
        assertTrue(west.isSender("local") && west.isRepeater("local"));
        // "west" (id 2) joins the targets once "local" is its repeater.
        assertEquals(bits(1, 2), metadata.getTargetParticipants());
        assertNotNull(metadata.getParticipantMetadata("unknown"));
        }

    private static FederatedCacheMetadata.ParticipantMetadata meta(String sCache, Set<String> setSenders, Set<String> setRepeaters)
        {
        return new FederatedCacheMetadata.ParticipantMetadata(sCache, setSenders, setRepeaters);
        }

    private static BitSet bits(int... anId)
        {
        BitSet bits = new BitSet();
        for (int nId : anId)
            {
            bits.set(nId);
            }
        return bits;
        }
    }
