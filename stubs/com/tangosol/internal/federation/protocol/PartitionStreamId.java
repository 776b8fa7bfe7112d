/*
 * Stand-in for the federated cache service's stream id of a participant's partition.
 */
package com.tangosol.internal.federation.protocol;

import java.io.Serializable;
import java.util.Objects;

/**
 * The id of a participant's stream of records for a partition; equal by participant, partition and
 * id (the stored flag is not part of it).
 */
public class PartitionStreamId
        implements Serializable
    {
    /**
     * Create a stream id.
     *
     * @param sParticipant  the participant name
     * @param nPid          the partition
     * @param lId           the id
     */
    public PartitionStreamId(String sParticipant, int nPid, long lId)
        {
        f_sParticipant = sParticipant;
        f_nPid         = nPid;
        f_lId          = lId;
        }

    /**
     * Return true once this id is known to be stored in the ack cache.
     */
    public boolean isStored()
        {
        return m_fStored;
        }

    public void setStored()
        {
        m_fStored = true;
        }

    @Override
    public boolean equals(Object o)
        {
        return o instanceof PartitionStreamId that && f_sParticipant.equals(that.f_sParticipant)
               && f_nPid == that.f_nPid && f_lId == that.f_lId;
        }

    @Override
    public int hashCode()
        {
        return Objects.hash(f_sParticipant, f_nPid, f_lId);
        }

    @Override
    public String toString()
        {
        return "PartitionStreamId{" + f_sParticipant + ", partition=" + f_nPid + ", id=" + f_lId + '}';
        }

    // ----- data members ---------------------------------------------------

    /**
     * The participant name.
     */
    private final String f_sParticipant;

    /**
     * The partition.
     */
    private final int f_nPid;

    /**
     * The id.
     */
    private final long f_lId;

    /**
     * True once stored in the ack cache.
     */
    private transient boolean m_fStored;
    }
