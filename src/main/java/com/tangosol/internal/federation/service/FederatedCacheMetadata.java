package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.util.SafeHashSet;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Metadata related to a federated cache.
 */
public class FederatedCacheMetadata
    {
    // ----- constructors ---------------------------------------------------

    /**
     * Create a new instance of {@link FederatedCacheMetadata}.
     */
    public FederatedCacheMetadata(String sCacheName)
        {
        f_sCacheName = sCacheName;
        }

    // ----- FederatedCacheMetadata methods ---------------------------------

    /**
     * Return the name of the cache.
     *
     * @return the name of the cache
     */
    public String getCacheName()
        {
        return f_sCacheName;
        }

    /**
     * Add the metadata for a participant.
     *
     * @param federation          the {@link Federation}
     * @param sParticipant        the name of the participant
     * @param participantMetadata the metadata for the participant
     */
    public void addParticipantMetadata(Federation federation, String sParticipant, ParticipantMetadata participantMetadata)
        {
        // The first metadata for a participant is stored as given. Later metadata only adds its
        // senders and repeaters to that instance, and its destination cache is ignored.
        ParticipantMetadata       existingMetadata = f_mapParticipantMetadata.putIfAbsent(sParticipant, participantMetadata);

        if (existingMetadata == null)
            {
            existingMetadata = participantMetadata;
            }
        else
            {
            JournalTrace.log(String.format("Merging sender data for %s; existing: %s, new: %s",
                                           sParticipant, existingMetadata, participantMetadata), 7);

            existingMetadata.getSenders().addAll(participantMetadata.getSenders());
            existingMetadata.getRepeaters().addAll(participantMetadata.getRepeaters());
            }

        Participant local  = federation.getLocalParticipant();
        Participant member = federation.findParticipant(sParticipant);

        // A target bit is set only for a known participant other than the local one, for which the
        // local participant is a sender or repeater.
        if (member != null && member != local && existingMetadata.isSender(local.getName()))
            {
            BitSet bitsExisting;
            BitSet bitsNew;

            // The BitSet is copy-on-write, so a published BitSet is never modified. If another
            // thread swaps in a new set first, the loop retries. Bits are only added, never
            // cleared.
            do
                {
                bitsExisting = f_atomicTargets.get();
                bitsNew = new BitSet();
                bitsNew.or(bitsExisting);
                bitsNew.set(member.getId());
                }
            while (!f_atomicTargets.compareAndSet(bitsExisting, bitsNew));
            }
        }

    /**
     * Return the {@link BitSet} of participant Ids that this cache is replicated to.
     *
     * @return the {@link BitSet} of participant Ids that this cache is replicated to
     */
    public BitSet getTargetParticipants()
        {
        // The returned BitSet is the one shared with other callers, so it must not be modified.
        return f_atomicTargets.get();
        }

    /**
     * Return the {@link ParticipantMetadata} for the named participant or
     * {@code null} if no metadata exists for the participant.
     *
     * @param sParticipant  the name of the participant
     *
     * @return the {@link ParticipantMetadata} for the named participant or
     *         {@code null} if no metadata exists for the participant
     */
    public ParticipantMetadata getParticipantMetadata(String sParticipant)
        {
        return f_mapParticipantMetadata.get(sParticipant);
        }

    /**
     * Set a flag indicating whether this cache is synthetic.
     *
     * @param fSynthetic  the cache is synthetic
     *
     * @return the {@link FederatedCacheMetadata}
     */
    public FederatedCacheMetadata setSynthetic(boolean fSynthetic)
        {
        m_fSynthetic = fSynthetic;

        return this;
        }

    /**
     * Return a flag indicating whether this cache is synthetic.
     *
     * @return a flag indicating whether this cache is synthetic
     */
    public boolean isSynthetic()
        {
        return m_fSynthetic;
        }

    @Override
    public String toString()
        {
        return "FederatedCacheMetadata{" +
                "f_sCacheName='" + f_sCacheName + '\'' +
                ", f_mapParticipantMetadata=" + f_mapParticipantMetadata +
                '}';
        }

    // ---- inner class: ParticipantMetadata --------------------------------

    /**
     * Metadata for federated cache participants.
     */
    public static class ParticipantMetadata
        {
        public ParticipantMetadata(String sDestinationCache, Set<String> setSenders, Set setRepeaters)
            {
            m_sDestinationCache = sDestinationCache;
            // The given sets are copied into SafeHashSets. Later merges add to these copies, not
            // to the caller's sets.
            m_setSenders        = new SafeHashSet();
            m_setRepeaters      = new SafeHashSet();

            m_setSenders.addAll(setSenders);
            m_setRepeaters.addAll(setRepeaters);
            }

        public String getDestinationCache()
            {
            return m_sDestinationCache;
            }

        public Set<String> getSenders()
            {
            return m_setSenders;
            }

        public Set<String> getRepeaters()
            {
            return m_setRepeaters;
            }

        public boolean isSender(String sParticipant)
            {
            // A repeater also counts as a sender.
            return m_setSenders.contains(sParticipant) || isRepeater(sParticipant);
            }

        public boolean isRepeater(String sParticipant)
            {
            return m_setRepeaters.contains(sParticipant);
            }

        @Override
        public String toString()
            {
            return "ParticipantMetadata{" +
                    "m_sDestinationCache='" + m_sDestinationCache + '\'' +
                    ", m_setSenders=" + m_setSenders +
                    ", m_setRepeaters=" + m_setRepeaters +
                    '}';
            }

        // ---- data members -----------------------------------------------

        /**
         * The name of the destination cache on this participant.
         */
        private       String       m_sDestinationCache;

        /**
         * The set of participants that send data for the source cache.
         */
        private        Set<String> m_setSenders;

        /**
         * The set of participants that repeat data for the source cache.
         */
        private       Set<String>  m_setRepeaters;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The name of the cache.
     */
    private final String f_sCacheName;
    
    /**
     * This {@link BitSet} will indicate which participants we need to
     * replicate to, based on the {@link #f_mapParticipantMetadata}.
     */
    private final AtomicReference<BitSet> f_atomicTargets = new AtomicReference<>(new BitSet());

    /**
     * A map of source cache metadata, keyed by the participant name.
     */
    private final Map<String, ParticipantMetadata> f_mapParticipantMetadata = new ConcurrentHashMap<>();

    /**
     * A flag indicating whether this cache is synthetic or not.
     */
    private boolean m_fSynthetic;
    }
