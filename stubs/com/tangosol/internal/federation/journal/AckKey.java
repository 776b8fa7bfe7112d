/*
 * Stand-in for the federated cache service's acknowledgement cache key.
 */
package com.tangosol.internal.federation.journal;

import java.io.Serializable;

/**
 * The key of a participant's stream id for a partition in the ack cache.
 *
 * @param nId           the id (-1 for the outbound stream)
 * @param sParticipant  the participant name
 * @param nPid          the partition
 */
public record AckKey(int nId, String sParticipant, int nPid)
        implements Serializable
    {
    }
