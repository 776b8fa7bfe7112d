/*
 * Stand-in for the federated cache service's control: the members the federation interceptor and
 * the end point manager call, over plain state.
 */
package com.tangosol.internal.federation.service;

import com.oracle.common.net.SocketProvider;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of a federated cache service that its interceptor and end point manager work on.
 */
public class FederatedCacheControl
    {
    /**
     * Create the control of a service (the service creates it).
     *
     * @param service     the service
     * @param federation  the federation
     */
    public FederatedCacheControl(FederatedCacheComponent service, Federation federation)
        {
        f_service    = service;
        f_federation = federation;
        f_filter     = new JournalRecordEntryFilter(this);
        }

    // ----- service --------------------------------------------------------

    public FederatedCacheComponent getCacheService()
        {
        return f_service;
        }

    public String getCacheServiceName()
        {
        return f_service.getServiceName();
        }

    public Federation getFederation()
        {
        return f_federation;
        }

    public String getLocalParticipantName()
        {
        return f_federation.getLocalParticipant().getName();
        }

    public Protocol getProtocol()
        {
        return f_protocol;
        }

    public BackingMapManager getBackingMapManager()
        {
        return f_manager;
        }

    public FederatedCacheServiceDispatcher getDispatcher()
        {
        return f_dispatcher;
        }

    public JournalRecordEntryFilter getJournalRecordFilter()
        {
        return f_filter;
        }

    public JournalReplicationStatus getReplicationStatus()
        {
        return f_status;
        }

    // ----- caches ---------------------------------------------------------

    public String getJournalCacheName()
        {
        return JOURNAL_CACHE;
        }

    public String getEnvelopeCacheName()
        {
        return ENVELOPE_CACHE;
        }

    public String getAckCacheName()
        {
        return ACK_CACHE;
        }

    /**
     * Make a cache federated; its journaling is on.
     *
     * @param sCacheName  the cache name
     *
     * @return the cache's new metadata, to add the participants' metadata to
     */
    public FederatedCacheMetadata addFederatedCache(String sCacheName)
        {
        FederatedCacheMetadata metadata = new FederatedCacheMetadata(sCacheName);
        f_mapMetadata.put(sCacheName, metadata);
        return metadata;
        }

    public FederatedCacheMetadata getFederatedCacheMetadata(String sCacheName)
        {
        return f_mapMetadata.get(sCacheName);
        }

    public boolean isFederated(String sCacheName)
        {
        return f_mapMetadata.containsKey(sCacheName);
        }

    public void setJournalEnabled(String sCacheName, boolean fEnabled)
        {
        f_mapJournalEnabled.put(sCacheName, fEnabled);
        }

    /**
     * Return true if journaling is on for the entry's cache.
     */
    public boolean isJournalEnabled(BinaryEntry binEntry)
        {
        return f_mapJournalEnabled.getOrDefault(binEntry.getBackingMapContext().getCacheName(), true);
        }

    public int getJCacheMaxValueSize()
        {
        return m_cbMaxValue;
        }

    public void setJCacheMaxValueSize(int cbMax)
        {
        m_cbMaxValue = cbMax;
        }

    public boolean isRecordSplittingEnabled()
        {
        return m_fRecordSplitting;
        }

    public void setRecordSplittingEnabled(boolean fEnabled)
        {
        m_fRecordSplitting = fEnabled;
        }

    // ----- journal callbacks ----------------------------------------------

    /**
     * Return one change record per entry, grouped by cache name.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Iterable<ChangeRecord<Object, Object>>> generateChangeRecordMap(Set<BinaryEntry> setEntries,
            FederatedChangeEvent.Type type)
        {
        Map<String, Iterable<ChangeRecord<Object, Object>>> mapRecords = new LinkedHashMap<>();
        for (BinaryEntry binEntry : setEntries)
            {
            ((List<ChangeRecord<Object, Object>>) mapRecords.computeIfAbsent(
                    binEntry.getBackingMapContext().getCacheName(), s -> new ArrayList<>()))
                    .add(new FederatedChangeRecord(binEntry));
            }
        return mapRecords;
        }

    /**
     * Keep the destinations set given for a journal record key (the set itself, not a copy).
     */
    public void addDestinationsForJRKey(Binary binKey, Set<String> setDestinations)
        {
        f_mapDestinations.put(binKey, setDestinations);
        }

    public Set<String> getDestinationsForJRKey(Binary binKey)
        {
        return f_mapDestinations.get(binKey);
        }

    public void onRecordsInsertedInPostCommit(Collection<BinaryEntry> colEntries)
        {
        f_listPostCommit.addAll(colEntries);
        }

    /**
     * Return the entries every post-commit callback received, in order.
     */
    public List<BinaryEntry> getPostCommitEntries()
        {
        return f_listPostCommit;
        }

    public void onEnvelopeCacheRecordInserted(Set<BinaryEntry> setEntries)
        {
        f_listEnvelopeInserted.addAll(setEntries);
        }

    /**
     * Return the entries every envelope cache callback received, in order.
     */
    public List<BinaryEntry> getEnvelopeInsertedEntries()
        {
        return f_listEnvelopeInserted;
        }

    // ----- partitions -----------------------------------------------------

    public boolean isPartitionOwned(int nPid)
        {
        return f_setOwned.contains(nPid);
        }

    /**
     * Return the partition's version counter: how often it was taken on by this member.
     */
    public long getPartitionVersionCounter(int nPid)
        {
        return f_mapVersion.getOrDefault(nPid, 0L);
        }

    public void onPartitionDeparted(int nPid)
        {
        f_setOwned.remove(nPid);
        }

    /**
     * Take on an arriving partition and keep the journal, envelope and ack entries it carried.
     */
    public void onPartitionArriving(int nPid, Set<BinaryEntry> setJournal, Set<BinaryEntry> setEnvelope,
            Set<BinaryEntry> setAck, boolean fRecovered)
        {
        ownPartition(nPid);
        f_mapArrived.put(nPid, List.of(setJournal, setEnvelope, setAck));
        }

    /**
     * Return the journal, envelope and ack entries the partition last arrived with, or null.
     */
    public List<Set<BinaryEntry>> getArrivedEntries(int nPid)
        {
        return f_mapArrived.get(nPid);
        }

    public void onPartitionAssigned(int nPid)
        {
        ownPartition(nPid);
        }

    public void onPartitionRecovered(int nPid, boolean fSnapshot)
        {
        ownPartition(nPid);
        f_mapRecovered.put(nPid, fSnapshot);
        }

    /**
     * Return whether the partition was last recovered from a snapshot, or null if never recovered.
     */
    public Boolean isRecoveredFromSnapshot(int nPid)
        {
        return f_mapRecovered.get(nPid);
        }

    /**
     * Own a partition and advance its version counter.
     */
    protected void ownPartition(int nPid)
        {
        f_setOwned.add(nPid);
        f_mapVersion.merge(nPid, 1L, Long::sum);
        }

    // ----- inner class: BackingMapManager ---------------------------------

    /**
     * The settings of the service's backing map manager.
     */
    public static class BackingMapManager
        {
        public boolean isFederatedLoading()
            {
            return m_fFederatedLoading;
            }

        public void setFederatedLoading(boolean fFederatedLoading)
            {
            m_fFederatedLoading = fFederatedLoading;
            }

        public boolean isSendOldValue()
            {
            return m_fSendOldValue;
            }

        public void setSendOldValue(boolean fSendOldValue)
            {
            m_fSendOldValue = fSendOldValue;
            }

        public SocketProvider getSocketProvider()
            {
            return m_socketProvider;
            }

        public void setSocketProvider(SocketProvider provider)
            {
            m_socketProvider = provider;
            }

        /**
         * True if values a cache loader brought are journaled.
         */
        private boolean m_fFederatedLoading;

        /**
         * True if original values are sent.
         */
        private boolean m_fSendOldValue;

        /**
         * The socket provider.
         */
        private SocketProvider m_socketProvider;
        }

    // ----- inner class: FederationProtocol --------------------------------

    /**
     * The protocol: one message factory per version, making messages of a type.
     */
    protected static class FederationProtocol
            implements Protocol
        {
        @Override
        public MessageFactory getMessageFactory(int nVersion)
            {
            return f_mapFactory.computeIfAbsent(nVersion, n -> new MessageFactory()
                {
                public Protocol getProtocol()
                    {
                    return FederationProtocol.this;
                    }

                public int getVersion()
                    {
                    return n;
                    }

                public String toString()
                    {
                    return "MessageFactory(version=" + n + ')';
                    }
                });
            }

        /**
         * The message factories by version.
         */
        private final Map<Integer, MessageFactory> f_mapFactory = new ConcurrentHashMap<>();
        }

    // ----- constants and data members -------------------------------------

    /**
     * The journal cache name.
     */
    public static final String JOURNAL_CACHE = "$journal";

    /**
     * The envelope cache name.
     */
    public static final String ENVELOPE_CACHE = "$envelope";

    /**
     * The ack cache name.
     */
    public static final String ACK_CACHE = "$ack";

    /**
     * The service.
     */
    private final FederatedCacheComponent f_service;

    /**
     * The federation.
     */
    private final Federation f_federation;

    /**
     * The journal destination filter.
     */
    private final JournalRecordEntryFilter f_filter;

    /**
     * The protocol.
     */
    private final Protocol f_protocol = new FederationProtocol();

    /**
     * The backing map manager settings.
     */
    private final BackingMapManager f_manager = new BackingMapManager();

    /**
     * The change event dispatcher.
     */
    private final FederatedCacheServiceDispatcher f_dispatcher = new FederatedCacheServiceDispatcher();

    /**
     * The replication status.
     */
    private final JournalReplicationStatus f_status = new JournalReplicationStatus();

    /**
     * The federated caches' metadata by cache name.
     */
    private final Map<String, FederatedCacheMetadata> f_mapMetadata = new ConcurrentHashMap<>();

    /**
     * Journaling on or off by cache name (on when absent).
     */
    private final Map<String, Boolean> f_mapJournalEnabled = new ConcurrentHashMap<>();

    /**
     * The maximum value size in bytes.
     */
    private int m_cbMaxValue = 1024 * 1024;

    /**
     * True if over-size records may be split.
     */
    private boolean m_fRecordSplitting = true;

    /**
     * The destinations by journal record key.
     */
    private final Map<Binary, Set<String>> f_mapDestinations = new ConcurrentHashMap<>();

    /**
     * The entries the post-commit callbacks received.
     */
    private final List<BinaryEntry> f_listPostCommit = new ArrayList<>();

    /**
     * The entries the envelope cache callbacks received.
     */
    private final List<BinaryEntry> f_listEnvelopeInserted = new ArrayList<>();

    /**
     * The owned partitions.
     */
    private final Set<Integer> f_setOwned = ConcurrentHashMap.newKeySet();

    /**
     * The version counters by partition.
     */
    private final Map<Integer, Long> f_mapVersion = new ConcurrentHashMap<>();

    /**
     * The journal, envelope and ack entries each partition last arrived with.
     */
    private final Map<Integer, List<Set<BinaryEntry>>> f_mapArrived = new ConcurrentHashMap<>();

    /**
     * Whether each recovered partition was recovered from a snapshot.
     */
    private final Map<Integer, Boolean> f_mapRecovered = new ConcurrentHashMap<>();
    }
