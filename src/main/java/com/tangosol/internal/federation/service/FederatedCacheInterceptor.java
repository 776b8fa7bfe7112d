/*
 * Turns storage-side partition events into replication journal work for federated caches, with a
 * single control object doing most of the state keeping. When a transaction is committing, the
 * interceptor groups the changed entries by partition, lets COMMITTING_LOCAL subscribers rewrite
 * them, and writes one journal record per partition. An entry larger than the size limit gets its
 * own set of segmented records instead. Each record is stored under a per-partition envelope id,
 * and the envelope cache maps that id to the record key before the partition counter moves on. The
 * local stream id is written to the acknowledgement cache before each record. Partition transfers,
 * unsolicited commits and envelope inserts are passed on to the control.
 */
package com.tangosol.internal.federation.service;

import com.oracle.common.collections.PredicateIterator;
import com.tangosol.coherence.federation.ChangeRecord;
import com.tangosol.internal.federation.conflict.FederatedChangeRecord;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.JournalRecordHelper;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.protocol.PartitionStreamId;
import com.tangosol.internal.federation.service.tracker.JournalReplicationStatus;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.BackingMapContext;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.events.Event;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.net.events.partition.UnsolicitedCommitEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;
import com.tangosol.util.ImmutableArrayList;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An interceptor that monitors cache changes and manages replication journals.
 */
public class FederatedCacheInterceptor
        implements EventInterceptor
    {
    /**
     * Create an interceptor for a federated cache.
     *
     * @param component  the FederatedCacheComponent that this interceptor relates to
     */
    public FederatedCacheInterceptor(FederatedCacheComponent component)
        {
        // Both fields are final, so the control and the journal filter read here serve every later
        // event handled by this instance.
        f_control       = component.getFederatedCacheControl();
        f_journalFilter = f_control.getJournalRecordFilter();
        }

    // ----- EventInterceptor interface -------------------------------------

    @Override
    public void onEvent(Event event)
        {
        // The first matching type wins, and any other event type falls through and is ignored.
        if (event instanceof TransactionEvent)
            {
            onTransactionEvent((TransactionEvent) event);
            }
        else if (event instanceof EntryEvent<?, ?>)
            {
            // A raw cast; the event type is not checked here, so every entry event that reaches
            // this point is treated as an envelope cache insert.
            onEnvelopeCacheRecordInserted((EntryEvent) event);
            }
        else if (event instanceof TransferEvent)
            {
            onPartitionEvent((TransferEvent) event);
            }
        else if (event instanceof UnsolicitedCommitEvent)
            {
            onUnsolicitedCommitEvent((UnsolicitedCommitEvent) event);
            }
        }

    /**
     * Handle an envelope cache INSERTED event.
     */
    protected void onEnvelopeCacheRecordInserted(EntryEvent event)
        {
        // The whole entry set is passed on unchanged; the control does the rest.
        f_control.onEnvelopeCacheRecordInserted(event.getEntrySet());
        }

    /**
     * Handle a {@link TransactionEvent}.
     *
     * @param event  the {@link TransactionEvent} to handle
     */
    protected void onTransactionEvent(TransactionEvent event)
        {
        // Only COMMITTING is journalled; any other transaction event type returns without doing
        // anything.
        if (event.getType() == TransactionEvent.Type.COMMITTING)
            {
            // The remaining interceptors run first, so any changes they make to the entries are
            // already in the values that are journalled below.
            event.nextInterceptor();

            Set<BinaryEntry>                  setDeleted             = new HashSet<>();
            // A TreeMap keeps partitions in ascending id order, so the records of one transaction
            // are written in a fixed partition order. The LinkedHashSet for each partition keeps
            // the order in which entries were enlisted.
            Map<Integer, Set<BinaryEntry>>    mapAllEntries          = new TreeMap<>();
            // Set to true once any enlisted entry belongs to the acknowledgement cache, and stays
            // true. After that, the COMMITTING_LOCAL dispatch is skipped for every partition of
            // this transaction.
            boolean                           fRemoteTxn             = false;
            FederatedCacheServiceDispatcher   dispatcher;
            boolean                           fFederatedLoading      = f_control.getBackingMapManager().isFederatedLoading();

            for (BinaryEntry binEntry : (Set<BinaryEntry>) event.getEntrySet())
                {
                // unless federated loading is enabled, entries whose value was loaded
                // by a cache loader get no journal entry
                if (!fFederatedLoading && binEntry.isValueLoaded())
                    {
                    continue;
                    }

                String sCacheName = binEntry.getBackingMapContext().getCacheName();

                // This is checked before the federated test, so an ack cache entry marks the
                // transaction even though it is never journalled.
                fRemoteTxn |= sCacheName.equals(f_control.getAckCacheName());

                if (f_control.isFederated(sCacheName))
                    {
                    // the changes need to be recorded as a journal entry.
                    if (f_control.isJournalEnabled(binEntry))
                        {
                        // The partition comes from the binary key. Entries from different
                        // federated caches that fall in the same partition share one set, and so
                        // one journal record.
                        int nPid = binEntry.getContext().getKeyPartition(binEntry.getBinaryKey());

                        Set<BinaryEntry> setEntry = mapAllEntries.get(nPid);

                        if (setEntry == null)
                            {
                            mapAllEntries.put(nPid, setEntry = new LinkedHashSet<>());
                            }

                        setEntry.add(binEntry);
                        }

                    // entries marked for delete are removed after the journal records are written
                    if (JournalRecordHelper.isMarkedForDelete(binEntry))
                        {
                        // Deletion is collected for every federated entry, even one with
                        // journalling disabled.
                        setDeleted.add(binEntry);
                        }
                    }
                }

            // the changes of each partition (each resulting in a replication journal record)
            // are processed one by one
            for (Map.Entry<Integer, Set<BinaryEntry>> mapEntry : mapAllEntries.entrySet())
                {
                Set<BinaryEntry>                   setEntries         = mapEntry.getValue();

                // Local transactions with a COMMITTING_LOCAL subscriber are the only case where
                // the entry set can change. Otherwise the collected set is journalled as is.
                if (!fRemoteTxn)
                    {
                    dispatcher = f_control.getDispatcher();

                    if (dispatcher.isSubscribed(FederatedChangeEvent.Type.COMMITTING_LOCAL))
                        {
                        Map<String, Iterable<ChangeRecord<Object, Object>>>  mapRecords = f_control.generateChangeRecordMap(setEntries, FederatedChangeEvent.Type.COMMITTING_LOCAL);
                        
                        dispatcher.dispatchFederatedChangeEvent(FederatedChangeEvent.Type.COMMITTING_LOCAL, 
                            f_control.getLocalParticipantName(), mapRecords);
                        
                        // The set is rebuilt from the finalized change records. Any record whose
                        // finalizeChange returns null drops out of journalling for this partition.
                        setEntries = new HashSet<>();

                        for (Iterable<ChangeRecord<Object, Object>> itr : mapRecords.values())
                            {
                            for (ChangeRecord<Object, Object> changeRecord : itr)
                                {
                                BinaryEntry entry = ((FederatedChangeRecord)changeRecord).finalizeChange();

                                if (entry != null)
                                    {
                                    setEntries.add(entry);
                                    }
                                }
                            }
                        }
                    }

                // Synthetic entries are skipped lazily during iteration, so they never reach size
                // checks, filtering or records.
                PredicateIterator<BinaryEntry> iter = new PredicateIterator<>(
                        setEntries.iterator(), (BinaryEntry binEntry) -> !binEntry.isSynthetic());

                Set<JournalRecordEntry> replicateEntries = new HashSet<>();
                // Destinations build up across the partition's entries. Each record is tagged with
                // the union of destinations collected up to the moment it is written.
                Set<String>             setDestinations  = new HashSet<>();
                // Reused for each oversized entry and cleared first, so it only ever holds the one
                // entry being split.
                Set<JournalRecordEntry> setLargeEntries = new HashSet<>();
                FederatedCacheControl   control          = getControl();
                int                     nMaxValueSize    = control.getJCacheMaxValueSize();
                boolean                 fSendOldValue    = control.getBackingMapManager().isSendOldValue();

                while (iter.hasNext())
                    {
                    BinaryEntry binEntry = iter.next();
                    Binary      binValue     = binEntry.getBinaryValue();
                    Binary      binOrigValue = binEntry.getOriginalBinaryValue();

                    // The size is value length plus key length, plus the original value when old
                    // values are sent. For example, a 20-byte key, a 1000-byte value and a
                    // 500-byte old value give 1520 when fSendOldValue is set, and 1020 when it is
                    // not.
                    long lSize = binValue == null ? 0 : binValue.length();

                    lSize += binEntry.getBinaryKey().length();

                    // the original value counts towards the size when it is sent as well
                    if (fSendOldValue && binOrigValue != null)
                        {
                        lSize += binOrigValue.length();
                        }

                    JournalRecordEntry jrEntry = JournalRecordHelper
                        .instantiateJournalRecordEntry(binEntry).setSendOldValue(fSendOldValue);

                    // An empty result means no destination needs this entry. It is then left out
                    // of both records and destinations.
                    Set<String> setTmp = f_journalFilter.evaluate(jrEntry);

                    if (!setTmp.isEmpty())
                        {
                        setDestinations.addAll(setTmp);

                        // The test is strictly greater, so an entry exactly at the limit still
                        // goes into the combined record.
                        if (lSize > nMaxValueSize)
                            {
                            if (!control.isRecordSplittingEnabled())
                                {
                                // Throwing here stops all remaining entries and partitions of this
                                // event, but records already written for earlier partitions stay.
                                throw new RuntimeException(String.format(
                                    "Journal entry exceeds the Elastic Data maximum value size (%d bytes) and not all storage members support journal entry splitting.", lSize));
                                }

                            setLargeEntries.clear();
                            // Each oversized entry gets its own segmented record and so uses up
                            // its own envelope id.
                            setLargeEntries.add(jrEntry);

                            // too large for a single journal record; write it as segmented records
                            Binary binJrKey = addJournalRecords(mapEntry.getKey(), setLargeEntries, setDestinations);

                            f_control.addDestinationsForJRKey(binJrKey, setDestinations);
                            }
                        else
                            {
                            replicateEntries.add(jrEntry);
                            }
                        }
                    }

                if (!replicateEntries.isEmpty())
                    {
                    // The entries of the partition that are not oversized go into one record,
                    // written after any segmented ones, so it takes a later envelope id.
                    Binary keyJR = addJournalRecord(mapEntry.getKey(), replicateEntries, setDestinations);

                    f_control.addDestinationsForJRKey(keyJR, setDestinations);
                    }
                }

            // remove the entries marked for delete, without deleting them immediately
            for (BinaryEntry binEntry : setDeleted)
                {
                // This runs only after every partition has been journalled, so the records above
                // were built from these entries before they were removed.
                binEntry.remove(false);
                }
            }
        }

    /**
     * Pass the federated, non-synthetic entries of an {@link UnsolicitedCommitEvent}
     * to the control.
     *
     * @param event  the {@link UnsolicitedCommitEvent} to handle
     */
    protected void onUnsolicitedCommitEvent(UnsolicitedCommitEvent event)
        {
        // Keyed by binary key, so if two entries share a key only the last one seen is passed on.
        Map<Binary, BinaryEntry> mapUserEntries = new HashMap<>();

        for (BinaryEntry binEntry : (Set<BinaryEntry>) event.getEntrySet())
            {
            // only send actual user data from the event
            if (!binEntry.isSynthetic() && f_control.isFederated(binEntry.getBackingMapContext().getCacheName()))
                {
                mapUserEntries.put(binEntry.getBinaryKey(), binEntry);
                }
            }

        // The control is not called when no federated user entries remain.
        if (!mapUserEntries.isEmpty())
            {
            f_control.onRecordsInsertedInPostCommit(mapUserEntries.values());
            }
        }

    /**
     * Add a new journal record and advance the envelope id of the partition.
     *
     * @param nPid         the partition identifier
     * @param setEntry     the set of {@link JournalRecordEntry}
     * @param setTargets   the set of target participant names
     *
     * @return the binary key of the journal record
     */
    protected Binary addJournalRecord(int nPid, Set<JournalRecordEntry> setEntry, Set<String> setTargets)
        {
        String                 sJournalCache   = f_control.getJournalCacheName();
        String                 sEnvCache       = f_control.getEnvelopeCacheName();
        // The manager context is taken from the first entry, so setEntry must be non-empty or
        // iterator().next() throws.
        BackingMapManagerContext ctxMgr          = (setEntry.iterator().next()).getContext();
        BackingMapContext      ctxJR           = ctxMgr.getBackingMapContext(sJournalCache);
        BackingMapContext      ctxEnv          = ctxMgr.getBackingMapContext(sEnvCache);

        if (ctxJR == null)
            {
            throw new IllegalStateException(String.format("Cache %s does not exist", sJournalCache));
            }

        if (ctxEnv == null)
            {
            throw new IllegalStateException(String.format("Cache %s does not exist", sEnvCache));
            }

        // The stream id must be written before the record so that the acknowledgement cache holds
        // it for this partition.
        ensureOutboundStreamId(nPid, ctxMgr);

        Binary binaryPartitionKey = (Binary) ctxJR.getManagerContext()
                                                  .getKeyToInternalConverter()
                                                  .convert(SimplePartitionKey.getPartitionKey(nPid));

        BinaryEntry partitionEntry = (BinaryEntry) ctxEnv.getBackingMapEntry(binaryPartitionKey);

        // The envelope cache holds the next envelope id for each partition under the partition
        // key. When none is stored yet, numbering starts at 1.
        long lEnvId = partitionEntry.isPresent() ? (Long) partitionEntry.getValue() : 1L;

        // get the next non-blocked envelopeId for this partition.
        lEnvId = f_control.getReplicationStatus().getNextEnvelopeId(setTargets, nPid, lEnvId);

        // the envelope entry for this envelope id
        PartitionAwareLong keyEnv = new PartitionAwareLong(nPid, lEnvId);

        BinaryEntry entryEnv = (BinaryEntry) ctxEnv.getBackingMapEntry(partitionEntry.getContext()
                .getKeyToInternalConverter()
                .convert(keyEnv));

        JournalRecord record = JournalRecordHelper.instantiateJournalRecord(setEntry);

        // The record key combines partition, partition version counter and envelope id.
        JournalRecord.Key jrnlRecordKey = new JournalRecord.Key(nPid,
                                                                f_control.getPartitionVersionCounter(nPid),
                                                                lEnvId);

        Binary binJrnlKey = (Binary) ctxJR.getManagerContext()
                                         .getKeyToInternalConverter()
                                         .convert(jrnlRecordKey);

        BinaryEntry entryJournal = (BinaryEntry) ctxJR.getBackingMapEntry(binJrnlKey);

        // Both checks throw before anything is written, so a failure leaves the journal, the
        // envelope entry and the counter untouched.
        if (entryJournal == null)
            {
            throw new IllegalStateException(
                String.format("Could not create a journal record %s; partition %s owned: %s; entry set in transaction: %s",
                              jrnlRecordKey, nPid, f_control.isPartitionOwned(nPid), setEntry));
            }

        if (entryJournal.isPresent())
            {
            throw new IllegalStateException(
                String.format("Journal record key %s has already existed in the cache; partition %s owned: %s; entry set in transaction: %s",
                              jrnlRecordKey, nPid, f_control.isPartitionOwned(nPid), setEntry));
            }

        entryJournal.setValue(record);
        // The envelope entry for this id stores the binary journal key, which links the envelope
        // id to its record.
        entryEnv.updateBinaryValue(binJrnlKey);
        // The counter moves to one past the id used. For example, if record 7 was written, the
        // next call starts from 8.
        partitionEntry.setValue(++lEnvId);

        if (JournalTrace.isEnabled())
            {
            // The message is built only by the supplier, and only when tracing is on.
            JournalTrace.trace(JournalTrace.Event.JOURNAL_RECORD_CREATED, nPid, setTargets.toString(), () ->
                String.format("%s, %s", jrnlRecordKey, record));
            }

        return binJrnlKey;
        }


    /**
     * Write a series of segmented Journal Records into the Journal Cache and
     * advance the envelope id of the partition.
     *
     * @param nPid         the partition identifier
     * @param setEntries   the entry set
     * @param setTargets   the set of destinations
     *
     * @return the binary key of the first segment
     */
    protected Binary addJournalRecords(int nPid, Set<JournalRecordEntry> setEntries, Set<String> setTargets)
        {
        FederatedCacheControl    control = getControl();
        String                   sJournalCache = control.getJournalCacheName();
        String                   sEnvCache = control.getEnvelopeCacheName();
        // Only the first entry's cache name, key, context, participant and expiry are used for the
        // segments, so callers pass a set with exactly one entry.
        JournalRecordEntry       jrEntry = setEntries.iterator().next();
        BackingMapManagerContext ctxMgr = jrEntry.getContext();
        BackingMapContext        ctxJR = ctxMgr.getBackingMapContext(sJournalCache);
        BackingMapContext        ctxEnv = ctxMgr.getBackingMapContext(sEnvCache);

        ensureOutboundStreamId(nPid, ctxMgr);


        Binary binPartitionKey = (Binary) ctxJR.getManagerContext()
            .getKeyToInternalConverter()
            .convert(SimplePartitionKey.getPartitionKey(nPid));

        BinaryEntry partitionEntry = (BinaryEntry) ctxEnv.getBackingMapEntry(binPartitionKey);
        long        lEnvId         = partitionEntry.isPresent() ? (Long) partitionEntry.getValue() : 1L;

        // get the next non-blocked envelopeId for this partition.
        lEnvId = control.getReplicationStatus().getNextEnvelopeId(setTargets, nPid, lEnvId);

        // the envelope entry for this envelope id
        PartitionAwareLong keyEnv = new PartitionAwareLong(nPid, lEnvId);
        BinaryEntry entryEnv = (BinaryEntry) ctxEnv.getBackingMapEntry(
            partitionEntry.getContext().getKeyToInternalConverter().convert(keyEnv));

        JournalRecord origRecord = JournalRecordHelper.instantiateJournalRecord(setEntries);

        // The whole record is serialized with the key converter into one binary, which is then cut
        // into pieces.
        Binary binJrnlValue = (Binary) ctxJR.getManagerContext().
                getKeyToInternalConverter().convert(origRecord);

        // Each piece holds at most the limit minus BINARY_OVERHEAD bytes. For example, a
        // 1,000,000-byte limit gives 999,744-byte pieces, so a 2,100,000-byte record yields three
        // segments.
        Binary[] aBinValues = binJrnlValue.split(control.getJCacheMaxValueSize() - BINARY_OVERHEAD);

        Binary binJrKeyResult = null;

        int len = aBinValues.length;

        for (int i = 0; i < len; i++)
            {
            Binary        binValue = aBinValues[i];
            // Each segment keeps the original key, cache, participant and expiry, carries one
            // chunk as its value, and has no original value.
            JournalRecordEntry entry = new JournalRecordEntry(jrEntry.getBackingMapContext().getCacheName(), jrEntry.getBinaryKey(),
                binValue, null, jrEntry.getContext(), jrEntry.getSourceParticipant(), jrEntry.getExpiry());

            // each segment is stored as a journal record with a single entry
            Set<JournalRecordEntry> setEntry = new HashSet<>();

            setEntry.add(entry);

            JournalRecord jrnlRecord = JournalRecordHelper.instantiateJournalRecord(setEntry);

            // Every segment uses the same envelope id. The key adds the segment count and the
            // index of this segment.
            JournalRecord.SegmentedKey jrnlRecordKey = new JournalRecord.SegmentedKey(nPid,
                control.getPartitionVersionCounter(nPid), lEnvId, len, i);

            Binary binJrnlKey = (Binary) ctxJR.getManagerContext().getKeyToInternalConverter().convert(jrnlRecordKey);
            BinaryEntry entryJournal = (BinaryEntry) ctxJR.getBackingMapEntry(binJrnlKey);

            // A failure partway through leaves the earlier segments already written.
            if (entryJournal == null)
                {
                throw new IllegalStateException(
                    String.format("Could not create a journal record %s; partition %s owned: %s; entry set in transaction: %s",
                        jrnlRecordKey, nPid, control.isPartitionOwned(nPid), setEntry));
                }

            if (entryJournal.isPresent())
                {
                throw new IllegalStateException(
                    String.format("Journal record key %s has already existed in the cache; partition %s owned: %s; entry set in transaction: %s",
                        jrnlRecordKey, nPid, control.isPartitionOwned(nPid), setEntry));
                }

            entryJournal.setValue(jrnlRecord);

            // Only the first segment's key goes into the envelope entry and is returned, and only
            // that segment is traced.
            if (binJrKeyResult == null)
                {
                binJrKeyResult = binJrnlKey;
                entryEnv.updateBinaryValue(binJrKeyResult);

                if (JournalTrace.isEnabled())
                    {
                    JournalTrace.trace(JournalTrace.Event.JOURNAL_RECORD_CREATED, nPid, setTargets.toString(), () ->
                        String.format("%s, %s", jrnlRecordKey, jrnlRecord));
                    }
                }
            }

        // The counter moves on once for the whole segmented record, not once per segment.
        partitionEntry.setValue(++lEnvId);

        return binJrKeyResult;
        }

    /**
     * Handle the partition transfer events consumed by this interceptor.
     *
     * @param event  the {@link TransferEvent}
     */
    protected void onPartitionEvent(TransferEvent event)
        {
        int nPid = event.getPartitionId();

        // Every transfer event is logged at level 7 with its type, whatever branch follows.
        JournalTrace.log(String.format("partition %d|UEM:%s", nPid, event.getType().name()), 7);

        switch (event.getType())
            {
            case DEPARTED:
                {
                f_control.onPartitionDeparted(nPid);

                break;
                }
            case ARRIVED:
                {
                JournalTrace.trace(JournalTrace.Event.PARTITION_ARRIVED, nPid, null, null);

                Map<String, Set<BinaryEntry>> map = event.getEntries();
                String                        sJournalCache = f_control.getJournalCacheName();
                // A cache missing from the transferred entries becomes an empty set, so the
                // control always gets three non-null sets.
                Set<BinaryEntry>              setJournal  = map.containsKey(sJournalCache)
                    ? map.get(sJournalCache) : Collections.emptySet();

                String                        sEnvelopeCache = f_control.getEnvelopeCacheName();
                Set<BinaryEntry>              setEnv      = map.containsKey(sEnvelopeCache)
                    ? map.get(sEnvelopeCache) : Collections.emptySet();

                String                        sAckCache = f_control.getAckCacheName();
                Set<BinaryEntry>              setAck      = map.containsKey(sAckCache)
                    ? map.get(sAckCache) : Collections.emptySet();

                f_control.onPartitionArriving(nPid, setJournal, setEnv, setAck, false);

                break;
                }
            case ASSIGNED:
                f_control.onPartitionAssigned(nPid);

                break;
            case LOST:
                // LOST is sent to the same control call as ASSIGNED.
                f_control.onPartitionAssigned(nPid);

                break;
            case RECOVERED:
                // The flag is true only when the recovery came from a named snapshot.
                f_control.onPartitionRecovered(nPid, ((TransferEvent.RecoveryTransferEvent) event).getSnapshotName() != null);

                break;
            }
        }

    /**
     * Makes sure the local participant's stream id for the partition is in the acknowledgement
     * cache. Once a later call finds it there, it is flagged as stored and no more writes happen.
     */
    protected void ensureOutboundStreamId(int nPid, BackingMapManagerContext ctxMgr)
        {
        String                  sLocalParticipant = f_control.getLocalParticipantName();
        JournalReplicationStatus status = f_control.getReplicationStatus();
        PartitionStreamId        streamId = status.getPartitionStreamId(sLocalParticipant, nPid);

        // persist the stream id in the acknowledgement cache unless it is already stored
        if (!streamId.isStored())
            {
            String           sAckCache = f_control.getAckCacheName();
            BackingMapContext ctxAck = ctxMgr.getBackingMapContext(sAckCache);

            if (ctxAck == null)
                {
                throw new IllegalStateException(String.format("Cache %s does not exist", sAckCache));
                }

            // The key combines -1, the local participant name and the partition.
            AckKey           key      = new AckKey(-1, sLocalParticipant, nPid);
            Binary           binKey   = (Binary) ctxAck.getManagerContext().getKeyToInternalConverter().convert(key);
            BinaryEntry      entryAck = (BinaryEntry) ctxAck.getBackingMapEntry(binKey);

            // was this version written
            if (streamId.equals(entryAck.getValue()))
                {
                // yes, mark it as stored
                streamId.setStored();
                }
            else
                {
                // no - set it as the value
                entryAck.setValue(streamId);
                }
            }
        }

    // ----- accessors ------------------------------------------------------

    public FederatedCacheControl getControl()
        {
        // Every handler reads shared state through this same control.
        return f_control;
        }
    
    // ----- EventInterceptor methods ---------------------------------------

    public Set<Enum> getEvents()
        {
        // Returns the immutable set built once in the static field, which all instances share.
        return f_setEvents;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The {@link FederatedCacheControl} this interceptor is providing the interceptor interface to.
     */
    private final FederatedCacheControl f_control;

    /**
     * A predicate that determines whether a journal record must be submitted
     * for replication to a given destination
     */
    private final JournalRecordEntryFilter f_journalFilter;

    /**
     * The number of bytes deducted from the maximum value size when splitting a journal record value.
     */
    private static final int BINARY_OVERHEAD = 256;

    /**
     * The set of {@code Enum}s that this interceptor's event set can contain.
     */
    private static final Set<Enum> f_setEvents =
        new ImmutableArrayList(
            new Enum[]{TransactionEvent.Type.COMMITTING,
                       TransferEvent.Type.ARRIVED, TransferEvent.Type.ASSIGNED,
                       TransferEvent.Type.DEPARTED, TransferEvent.Type.LOST,
                       TransferEvent.Type.RECOVERED,
                       UnsolicitedCommitEvent.Type.COMMITTED}
        ).getSet();
    }
