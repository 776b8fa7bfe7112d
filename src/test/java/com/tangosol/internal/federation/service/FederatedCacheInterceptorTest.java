/*
 * Drives FederatedCacheInterceptor through a test BackingMapManagerContext. Each test calls setUp
 * to build named backing maps, makes binary entries with entry, and then either fires a COMMITTING
 * TransactionEvent through commit or passes commit, insert and transfer events straight to
 * onEvent. Results are read back from the "$journal", "$envelope" and "$ack" backing maps,
 * decoding keys and values with the context's converters, and from the interceptor's
 * FederatedCacheControl. setUp must run first because every helper reads m_interceptor and m_ctx,
 * and calling it again replaces both with a fresh federation and fresh maps.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.journal.AckKey;
import com.tangosol.internal.federation.journal.JournalRecord;
import com.tangosol.internal.federation.journal.JournalRecordEntry;
import com.tangosol.internal.federation.journal.PartitionAwareLong;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.net.BackingMapManagerContext;
import com.tangosol.net.events.EventInterceptor;
import com.tangosol.net.events.federation.FederatedChangeEvent;
import com.tangosol.net.events.partition.TransactionEvent;
import com.tangosol.net.events.partition.TransferEvent;
import com.tangosol.net.events.partition.UnsolicitedCommitEvent;
import com.tangosol.net.events.partition.cache.EntryEvent;
import com.tangosol.net.partition.SimplePartitionKey;
import com.tangosol.util.Binary;
import com.tangosol.util.BinaryEntry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FederatedCacheInterceptorTest
    {
    @Test
    void shouldJournalEachPartitionOnce()
        {
        // Two partitions, so the five "orders" keys may spread over both. "plain" is never
        // registered as federated, and "nodest" is registered but, unlike "orders", is given no
        // participant metadata.
        setUp(2, "orders", "plain", "nodest", "$journal", "$envelope", "$ack");
        control().addFederatedCache("nodest");

        Map<Integer, Set<Object>> mapExpected = new TreeMap<>();
        List<BinaryEntry> listEntries = new ArrayList<>();
        for (String sKey : List.of("a", "b", "c", "d", "e"))
            {
            BinaryEntry entry = entry("orders", sKey, "v");
            listEntries.add(entry);
            // The expected layout maps each partition id, taken from the key's binary form, to its
            // keys in insertion order. Because it is a TreeMap, the partitions come in ascending
            // order.
            mapExpected.computeIfAbsent(m_ctx.getKeyPartition(entry.getBinaryKey()), n -> new LinkedHashSet<>()).add(sKey);
            }
        listEntries.add(entry("plain", "p", "v"));
        listEntries.add(entry("nodest", "n", "v"));
        // Neither the synthetic entry nor the loaded one is in the expected sets, so while
        // federated loading is off both must stay out of the journal, along with the "plain" and
        // "nodest" entries.
        listEntries.add(entry("orders", "s", "v").setSynthetic(true));
        listEntries.add(entry("orders", "l", "v").setValueLoaded(true));
        // an interceptor behind this one changes "a" before the journal is built
        commit(listEntries, event -> listEntries.get(0).setValue("changed"));

        Map<Binary, Binary> mapJournal = map("$journal");
        assertEquals(mapExpected.size(), mapJournal.size());
        for (Map.Entry<Integer, Set<Object>> entry : mapExpected.entrySet())
            {
            int    nPid   = entry.getKey();
            // The first commit in a fresh setUp is expected under version 0 and envelope id 1 in
            // every partition.
            Binary binKey = binary(new JournalRecord.Key(nPid, 0, 1));
            assertEquals(entry.getValue(), keys((JournalRecord) value(mapJournal.get(binKey))));
            assertEquals(binKey, map("$envelope").get(binary(new PartitionAwareLong(nPid, 1))));
            // The partition's own key in "$envelope" holds 2 after one commit, and that is the
            // envelope id the second commit is expected to use.
            assertEquals(2L, value(map("$envelope").get(binary(SimplePartitionKey.getPartitionKey(nPid)))));
            // Only "remote" is a destination, because setUp gives "orders" metadata for "remote"
            // that names "local" as its sender.
            assertEquals(Set.of("remote"), control().getDestinationsForJRKey(binKey));
            }
        JournalRecord recordA = (JournalRecord) value(mapJournal.values().stream()
                .filter(bin -> keys((JournalRecord) value(bin)).contains("a")).findFirst().get());
        // The record must hold "changed" rather than "v", which shows the journal entry is read
        // after the interceptor placed behind this one has run.
        assertTrue(recordA.getEntries().stream().anyMatch(e -> "changed".equals(value(e.getBinaryValue()))));

        // a second commit of partition 0 uses the next envelope id and stores the stream id no more
        Map<Binary, Binary> mapAck = new LinkedHashMap<>(map("$ack"));
        // This is the lowest partition id, because mapExpected is a TreeMap.
        int nPid = mapExpected.keySet().iterator().next();
        commit(List.of(entry("orders", mapExpected.get(nPid).iterator().next(), "w")));
        // Same partition and version 0, but envelope id 2.
        assertTrue(mapJournal.containsKey(binary(new JournalRecord.Key(nPid, 0, 2))));
        // The ack map is compared against the snapshot taken before the second commit, so any
        // write to "$ack" would show up as a difference.
        assertEquals(mapAck, map("$ack"));
        assertEquals(control().getReplicationStatus().getPartitionStreamId("local", nPid),
                value(mapAck.get(binary(new AckKey(-1, "local", nPid)))));
        // The stream id counts as stored after the first commit, which is why the second commit
        // leaves "$ack" alone.
        assertTrue(control().getReplicationStatus().getPartitionStreamId("local", nPid).isStored());

        // with federated loading on, a loaded value is journaled
        control().getBackingMapManager().setFederatedLoading(true);
        int cRecords = mapJournal.size();
        commit(List.of(entry("orders", "l", "v").setValueLoaded(true)));
        // The loaded entry now produces exactly one new record.
        assertEquals(cRecords + 1, mapJournal.size());
        }

    @Test
    void shouldWriteEachOverSizeEntryInSegmentedRecordsOfItsOwn()
        {
        setUp(1, "orders", "$journal", "$envelope", "$ack");
        // Each 2000-character value is over the 1000 limit, while "small" fits.
        control().setJCacheMaxValueSize(1000);
        commit(List.of(entry("orders", "big1", "x".repeat(2000)), entry("orders", "small", "v"),
                       entry("orders", "big2", "y".repeat(2000))));

        Map<Long, JournalRecord> mapRecords = records();
        assertEquals(Set.of("big1"), keys(mapRecords.get(1L)));
        assertEquals(Set.of("big2"), keys(mapRecords.get(2L)));
        // Each over-size entry takes its own envelope id, in commit order, before the entries that
        // fit share the next one.
        assertEquals(Set.of("small"), keys(mapRecords.get(3L)));
        // The test asks only for six or more segment keys across the two big records, not for an
        // exact split.
        assertTrue(map("$journal").keySet().stream().filter(bin -> value(bin) instanceof JournalRecord.SegmentedKey).count() >= 6);

        // the old value counts towards the size only when it is sent
        map("orders").put(binary("old"), binary("z".repeat(600)));
        // The old and new values are 600 characters each, which together exceed 1000 but
        // separately do not.
        commit(List.of(entry("orders", "old", "w".repeat(600))));
        assertEquals(1, keys(records().get(4L)).size());
        // With old values not sent, record 4 carries no original value, so it fit under the limit
        // and needed no splitting.
        assertNull(records().get(4L).getEntries().iterator().next().getOriginalBinaryValue());
        control().getBackingMapManager().setSendOldValue(true);
        // With old values sent, the same kind of update now counts 1200 characters, so envelope 5
        // is written as segments and keeps the original value.
        commit(List.of(entry("orders", "old", "u".repeat(600))));
        assertTrue(map("$journal").keySet().stream().anyMatch(bin -> value(bin) instanceof JournalRecord.SegmentedKey key
                && key.lEnvelopeId() == 5));
        assertNotNull(records().get(5L).getEntries().iterator().next().getOriginalBinaryValue());
        }

    @Test
    void shouldRemoveEntriesMarkedForDeleteOnceJournaled()
        {
        setUp(1, "orders", "plain", "$journal", "$envelope", "$ack");
        map("orders").put(binary("a"), binary("1"));
        map("orders").put(binary("b"), binary("2"));
        map("plain").put(binary("p"), binary("3"));
        // A null value marks the entry for delete.
        commit(List.of(entry("orders", "a", null), entry("plain", "p", null)));

        JournalRecordEntry jrEntry = records().get(1L).getEntries().iterator().next();
        assertEquals("a", value(jrEntry.getBinaryKey()));
        assertNull(jrEntry.getBinaryValue());
        // "a" is journaled with a null value and then taken out of the backing map, while "p" in
        // the non-federated "plain" cache stays.
        assertFalse(map("orders").containsKey(binary("a")));
        assertTrue(map("plain").containsKey(binary("p")));

        // removed also when journaling is off for the cache
        control().setJournalEnabled("orders", false);
        commit(List.of(entry("orders", "b", null)));
        assertFalse(map("orders").containsKey(binary("b")));
        // "b" is still removed, but no second record is written, so the journal holds only record
        // 1.
        assertEquals(1, map("$journal").size());
        }

    @Test
    void shouldHandCommittingLocalChangesToHandlerBeforeJournaling()
        {
        setUp(1, "orders", "$journal", "$envelope", "$ack");
        List<Object> listSeen = new ArrayList<>();
        // The handler sees every change record of "orders" at COMMITTING_LOCAL and rejects "b",
        // which keeps "b" out of the journal.
        control().getDispatcher().subscribe(FederatedChangeEvent.Type.COMMITTING_LOCAL, event ->
            {
            ((FederatedChangeEvent) event).getChanges().get("orders").forEach(record ->
                {
                listSeen.add(record.getKey());
                if (record.getKey().equals("b"))
                    {
                    record.rejectChange();
                    }
                });
            });
        commit(List.of(entry("orders", "a", "1"), entry("orders", "b", "2")));
        assertEquals(List.of("a", "b"), listSeen);
        // Only the unrejected "a" reaches record 1.
        assertEquals(Set.of("a"), keys(records().get(1L)));

        // a transaction touching the ack cache is remote: no handler, nothing rejected
        commit(List.of(entry("orders", "b", "3"), entry("$ack", "x", "y")));
        // The handler was not called again, because an "$ack" entry in the transaction makes it
        // count as remote.
        assertEquals(2, listSeen.size());
        // "b" is journaled in envelope 2 this time.
        assertEquals(Set.of("b"), keys(records().get(2L)));
        }

    @Test
    void shouldPassCommitsEnvelopeEventsAndTransfersToControl()
        {
        setUp(1, "orders", "plain", "$journal", "$envelope", "$ack");
        BinaryEntry entryUser = entry("orders", "a", "1");
        // Of the user entry, a synthetic entry and an entry of a non-federated cache, only the
        // first is expected to reach post-commit handling.
        m_interceptor.onEvent(new UnsolicitedCommitEvent(UnsolicitedCommitEvent.Type.COMMITTED, Set.of(
                entryUser, entry("orders", "s", "1").setSynthetic(true), entry("plain", "p", "1"))));
        // An unsolicited commit of only non-federated entries adds nothing.
        m_interceptor.onEvent(new UnsolicitedCommitEvent(UnsolicitedCommitEvent.Type.COMMITTED, Set.of(entry("plain", "q", "1"))));
        assertEquals(List.of(entryUser), control().getPostCommitEntries());

        BinaryEntry entryEnv = entry("$envelope", "e", "1");
        m_interceptor.onEvent(new EntryEvent<>(EntryEvent.Type.INSERTED, Set.of(entryEnv)));
        assertEquals(List.of(entryEnv), control().getEnvelopeInsertedEntries());

        Set<BinaryEntry> setJournal = Set.of(entry("$journal", "j", "1"));
        Set<BinaryEntry> setAck     = Set.of(entry("$ack", "k", "1"));
        // Arrived entries are reported as three sets. An empty set sits between the journal and
        // ack sets for the cache the event did not carry.
        transfer(new TransferEvent(TransferEvent.Type.ARRIVED, 0, Map.of("$journal", setJournal, "$ack", setAck)));
        assertEquals(List.of(setJournal, Set.of(), setAck), control().getArrivedEntries(0));
        assertTrue(control().isPartitionOwned(0));
        transfer(new TransferEvent(TransferEvent.Type.DEPARTED, 0, Map.of()));
        assertFalse(control().isPartitionOwned(0));
        transfer(new TransferEvent(TransferEvent.Type.ASSIGNED, 0, Map.of()));
        transfer(new TransferEvent(TransferEvent.Type.LOST, 0, Map.of()));
        // After ASSIGNED, a LOST event still leaves the partition counted as owned.
        assertTrue(control().isPartitionOwned(0));
        transfer(new TransferEvent.RecoveryTransferEvent(0, Map.of(), "snap"));
        // A recovery event with a snapshot name counts as recovered from snapshot, and one with a
        // null name does not.
        assertEquals(true, control().isRecoveredFromSnapshot(0));
        transfer(new TransferEvent.RecoveryTransferEvent(0, Map.of(), null));
        assertEquals(false, control().isRecoveredFromSnapshot(0));

        // the version counter moved five times and keys the next journal record
        commit(List.of(entry("orders", "b", "2")));
        // Envelope id 1, because this is the first commit since setUp.
        assertTrue(map("$journal").containsKey(binary(new JournalRecord.Key(0, 5, 1))));
        }

    @Test
    void shouldRefuseJournalingWithoutItsCachesOrOnAPresentKeyOrOverSizeWithoutSplitting()
        {
        // Each of the three internal caches is left out in turn. setUp builds a new context
        // without it, and the commit must fail with a message naming that cache.
        for (String sMissing : List.of("$journal", "$envelope", "$ack"))
            {
            List<String> listCaches = new ArrayList<>(List.of("orders", "$journal", "$envelope", "$ack"));
            listCaches.remove(sMissing);
            setUp(1, listCaches.toArray(new String[0]));
            assertEquals("Cache " + sMissing + " does not exist", assertThrows(IllegalStateException.class,
                    () -> commit(List.of(entry("orders", "a", "1")))).getMessage());
            }

        setUp(1, "orders", "$journal", "$envelope", "$ack");
        // This pre-fills the exact key the first commit will use, which makes the journal write
        // fail.
        map("$journal").put(binary(new JournalRecord.Key(0, 0, 1)), binary("old"));
        assertTrue(assertThrows(IllegalStateException.class, () -> commit(List.of(entry("orders", "a", "1"))))
                .getMessage().startsWith("Journal record key Key[nPid=0, lVersion=0, lEnvelopeId=1] has already existed"));
        // No envelope mapping is left behind for the failed record.
        assertNull(map("$envelope").get(binary(new PartitionAwareLong(0, 1))));

        setUp(1, "orders", "$journal", "$envelope", "$ack");
        control().setJCacheMaxValueSize(1000);
        // With splitting off, an entry over the size limit cannot be segmented and the commit must
        // fail without writing to the journal.
        control().setRecordSplittingEnabled(false);
        assertTrue(assertThrows(RuntimeException.class, () -> commit(List.of(entry("orders", "a", "x".repeat(2000)))))
                .getMessage().startsWith("Journal entry exceeds the Elastic Data maximum value size"));
        assertTrue(map("$journal").isEmpty());
        }

    // ----- helpers --------------------------------------------------------

    private void setUp(int cPartitions, String... asCache)
        {
        // The local participant has id 0 and the remote one id 1.
        Federation              federation = new Federation(new Participant("local", 0), new Participant("remote", 1));
        FederatedCacheComponent service    = new FederatedCacheComponent("FederatedService", federation);
        // Only "orders" gets participant metadata, naming "remote" as the destination with "local"
        // as its sender. Other federated caches added later have no destinations.
        service.getFederatedCacheControl().addFederatedCache("orders").addParticipantMetadata(federation, "remote",
                new FederatedCacheMetadata.ParticipantMetadata("orders", Set.of("local"), Set.of()));
        m_interceptor = new FederatedCacheInterceptor(service);
        // Only the named caches exist, which is how the refusal test leaves one out.
        m_ctx         = new BackingMapManagerContext(cPartitions, asCache);
        }

    private FederatedCacheControl control()
        {
        return m_interceptor.getControl();
        }

    private BinaryEntry entry(String sCache, Object oKey, Object oValue)
        {
        // The entry comes from the cache's backing map context, keyed by the binary form of the
        // key. Its value is set afterwards, and a null value marks a delete.
        BinaryEntry entry = m_ctx.getBackingMapContext(sCache).getBackingMapEntry(binary(oKey));
        entry.setValue(oValue);
        return entry;
        }

    private void commit(List<BinaryEntry> listEntries, EventInterceptor... aBehind)
        {
        EventInterceptor[] aInterceptor = new EventInterceptor[aBehind.length + 1];
        aInterceptor[0] = m_interceptor;
        System.arraycopy(aBehind, 0, aInterceptor, 1, aBehind.length);
        // The chain starts at m_interceptor, followed by the interceptors placed behind it.
        // nextInterceptor begins dispatch on a fresh insertion-ordered set of the entries.
        new TransactionEvent(TransactionEvent.Type.COMMITTING, new LinkedHashSet<>(listEntries), aInterceptor).nextInterceptor();
        }

    private void transfer(TransferEvent event)
        {
        m_interceptor.onEvent(event);
        }

    private Map<Binary, Binary> map(String sCache)
        {
        return m_ctx.getBackingMapContext(sCache).getBackingMap();
        }

    private Binary binary(Object o)
        {
        // The key converter is also used for values that the tests put into backing maps, so
        // "value" can decode both.
        return m_ctx.getKeyToInternalConverter().convert(o);
        }

    private Object value(Binary bin)
        {
        return m_ctx.getValueFromInternalConverter().convert(bin);
        }

    private Set<Object> keys(JournalRecord record)
        {
        Set<Object> setKeys = new LinkedHashSet<>();
        // Keys are decoded in journal order, and the set drops repeats.
        record.getEntries().forEach(jrEntry -> setKeys.add(value(jrEntry.getBinaryKey())));
        return setKeys;
        }

    /**
     * The journal records by envelope id, segments joined.
     */
    private Map<Long, JournalRecord> records()
        {
        // Segments are grouped by envelope id, and each segment's bytes are appended in the order
        // the "$journal" map yields them.
        Map<Long, ByteArrayOutputStream> mapSegments = new TreeMap<>();
        Map<Long, JournalRecord>         mapRecords  = new TreeMap<>();
        map("$journal").forEach((binKey, binValue) ->
            {
            JournalRecord record = (JournalRecord) value(binValue);
            if (value(binKey) instanceof JournalRecord.SegmentedKey key)
                {
                // The first entry of a segment record carries one slice of the serialized whole
                // record as its value.
                mapSegments.computeIfAbsent(key.lEnvelopeId(), l -> new ByteArrayOutputStream())
                        .writeBytes(record.getEntries().iterator().next().getBinaryValue().toByteArray());
                }
            else
                {
                mapRecords.put(((JournalRecord.Key) value(binKey)).lEnvelopeId(), record);
                }
            });
        // The joined bytes decode as one JournalRecord, which is placed under its envelope id next
        // to the unsplit records.
        mapSegments.forEach((lEnvId, out) -> mapRecords.put(lEnvId, (JournalRecord) value(new Binary(out.toByteArray()))));
        return mapRecords;
        }

    private FederatedCacheInterceptor m_interceptor;

    private BackingMapManagerContext  m_ctx;
    }
