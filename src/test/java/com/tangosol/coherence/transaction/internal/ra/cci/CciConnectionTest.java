/*
 * Drives the resource adapter through its CCI interfaces the way a standalone client would, with a
 * fresh connection factory built before each test. Each test opens connections, gets a cache proxy
 * by executing a "request" record whose CacheName entry names the cache, and checks results
 * through that proxy or a second one on another connection. The helper physical reaches from the
 * client handle down to the ServiceConnection so that settings applied by a spec can be read back.
 * The helper recorder turns map events into "id:key=newValue" strings that the listener test
 * compares. Each test works on a cache name of its own.
 */
package com.tangosol.coherence.transaction.internal.ra.cci;

import com.tangosol.coherence.transaction.ConnectionSpecImpl;
import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.MappedRecord;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * CCI use of the resource adapter by a standalone client: connections, cache records, optimistic
 * writes, transactions, metadata and close.
 */
public class CciConnectionTest {
  /**
   * Replaced before every test by setUp.
   */
  private ConnectionFactory m_factory;

  @BeforeEach
  void setUp() throws ResourceException {
    // Built without a connection manager argument, unlike ContainerContractTest, which passes a
    // PoolingConnectionManager.
    m_factory = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory();
  }

  /** A spec of another type, with only some of the getters and an isolation code. */
  public static class PartialSpec implements javax.resource.cci.ConnectionSpec {
    public String getServiceName() {
      return "cci-spec";
    }

    public Integer getIsolation() {
      return 2;
    }
  }

  @Test
  void connectAppliesSpecAndSharesCommittedData() throws ResourceException {
    // Every setting differs from the default, so each assertion below proves the spec reached the
    // physical connection.
    ConnectionSpecImpl spec = new ConnectionSpecImpl("cci-spec");
    spec.setCommitOption(false);
    spec.setIsolation(Isolation.TX_CONSISTENT_READ);
    spec.setEager(false);
    spec.setTimeout(42);
    ServiceConnection conn = physical(m_factory.getConnection(spec));
    assertEquals("cci-spec", conn.getService().getInfo().getServiceName());
    assertFalse(conn.isAutoCommit());
    assertEquals(Isolation.TX_CONSISTENT_READ, conn.getIsolationLevel());
    assertFalse(conn.isEager());
    assertEquals(42, conn.getTransactionTimeout());

    // Names the same service as the full spec, and the test expects the very same service object
    // back.
    ServiceConnection connPartial = physical(m_factory.getConnection(new PartialSpec()));
    assertSame(conn.getService(), connPartial.getService());
    assertEquals(Isolation.TX_CONSISTENT_READ, connPartial.getIsolationLevel());
    assertTrue(connPartial.isAutoCommit());
    assertTrue(connPartial.isEager());
    // 300 is the timeout when a spec gives none, against the 42 the full spec set.
    assertEquals(300, connPartial.getTransactionTimeout());

    // With no spec the connection gets a service of its own and READ_COMMITTED isolation.
    Connection c1 = m_factory.getConnection();
    ServiceConnection connDefault = physical(c1);
    assertNotSame(conn.getService(), connDefault.getService());
    assertEquals(Isolation.READ_COMMITTED, connDefault.getIsolationLevel());
    // Auto-commit is on by default, so this put is visible at once to a brand new connection.
    cache(c1, "connect").put("k", "v");
    assertEquals("v", cache(m_factory.getConnection(), "connect").get("k"));
  }

  @Test
  void cacheRecordForwardsMapQueryAndProcessorCalls() throws ResourceException {
    OptimisticNamedCacheProxy cache = cache(m_factory.getConnection(), "calls");
    assertEquals("calls", cache.getCacheName());
    // Three entries go in; the put of d returns null because d was absent, and remove returns its
    // value 4, leaving size 3.
    cache.putAll(Map.of("a", 1, "b", 2, "c", 3));
    assertNull(cache.put("d", 4));
    assertEquals(4, cache.remove("d"));
    assertEquals(3, cache.size());
    assertTrue(cache.containsKey("a") && cache.containsValue(3) && !cache.containsKey("d"));
    // getAll leaves out x because it has no entry.
    assertEquals(Map.of("a", 1, "c", 3), cache.getAll(List.of("a", "c", "x")));
    assertEquals(Set.of("a", "b", "c"), cache.keySet());

    // The filter receives values, so only b=2 and c=3 pass.
    assertEquals(Set.of("b", "c"), cache.keySet(o -> (Integer) o > 1));
    List<Object> listKeys = new ArrayList<>();
    // The comparator sorts values descending (v2 - v1), so c=3, b=2, a=1 come back in that order.
    for (Object o : cache.entrySet(o -> true, (v1, v2) -> (Integer) v2 - (Integer) v1)) {
      listKeys.add(((Map.Entry) o).getKey());
    }
    assertEquals(List.of("c", "b", "a"), listKeys);

    // Map.Entry.setValue returns the old value, so invoke yields 1 and a becomes 10.
    assertEquals(1, cache.invoke("a", entry -> entry.setValue(10)));
    // With a now 10, only b and c match the filter; each is removed and reports isPresent false.
    assertEquals(Map.of("b", false, "c", false),
        cache.invokeAll(o -> (Integer) o < 10, entry -> { entry.remove(false); return entry.isPresent(); }));
    // Of a and x only a exists, so the sum is its value 10.
    assertEquals(10, cache.aggregate(List.of("a", "x"), set -> set.stream().mapToInt(e -> (Integer) ((Map.Entry) e).getValue()).sum()));
    // After invokeAll only a remains, so the set holds one entry.
    assertEquals(1, cache.aggregate(o -> true, Set::size));

    cache.clear();
    assertTrue(cache.isEmpty());
  }

  @Test
  void cacheRecordListensLocksExpiresReleasesAndDestroys() throws Exception {
    OptimisticNamedCacheProxy cache = cache(m_factory.getConnection(), "state");
    OptimisticNamedCacheProxy other = cache(m_factory.getConnection(), "state");
    List<String> listAll = new ArrayList<>(), listKey = new ArrayList<>(), listFilter = new ArrayList<>();
    // Three listeners: one for every event, one for key k, one whose filter matches the value
    // "big".
    cache.addMapListener(recorder(listAll));
    cache.addMapListener(recorder(listKey), "k", false);
    cache.addMapListener(recorder(listFilter), o -> "big".equals(o), false);
    other.put("k", "v");
    other.put("k", "big");
    other.put("j", "w");
    other.remove("k");
    // MapEvent ids are 1 insert, 2 update, 3 delete; a delete carries a null new value.
    assertEquals(List.of("1:k=v", "2:k=big", "1:j=w", "3:k=null"), listAll);
    assertEquals(List.of("1:k=v", "2:k=big", "3:k=null"), listKey);
    // The filter listener hears only the update to "big" and the delete of k while it held "big".
    assertEquals(List.of("2:k=big", "3:k=null"), listFilter);

    // A lock taken by one proxy keeps the other out: a 10 ms wait fails and unlock by a non-owner
    // returns false.
    assertTrue(cache.lock("j"));
    assertFalse(other.lock("j", 10));
    assertFalse(other.unlock("j"));
    assertTrue(cache.unlock("j"));
    assertTrue(other.lock("j"));

    // The 200 ms expiry is outlived by the 300 ms sleep, so the entry is gone afterwards.
    cache.put("short", "lived", 200);
    assertEquals("lived", other.get("short"));
    Thread.sleep(300);
    assertFalse(cache.containsKey("short"));

    // Releasing makes this proxy refuse use; destroying through the other proxy removes the data,
    // so a new proxy finds no j.
    cache.release();
    assertTrue(cache.isReleased() && !cache.isActive());
    assertThrows(IllegalStateException.class, () -> cache.get("j"));
    other.destroy();
    assertTrue(other.isDestroyed());
    assertNull(cache(m_factory.getConnection(), "state").get("j"));
  }

  /**
   * Failures of execute are thrown and also kept as the cause of the interaction's warnings.
   */
  @Test
  void interactionErrorPaths() throws ResourceException {
    Connection connection = m_factory.getConnection();
    Interaction interaction = connection.createInteraction();
    RuntimeException e = assertThrows(IllegalArgumentException.class,
        () -> interaction.execute(null, new OptimisticNamedCacheProxy(null, "x")));
    assertSame(e, interaction.getWarnings().getCause());
    // Passing an output record is not supported.
    assertThrows(NotSupportedException.class, () -> interaction.execute(null, record("x"), record("y")));
    interaction.close();
    ResourceException eClosed = assertThrows(ResourceException.class, () -> interaction.execute(null, record("x")));
    assertSame(eClosed, interaction.getWarnings().getCause());
    assertThrows(NotSupportedException.class, () -> m_factory.getRecordFactory().createIndexedRecord("x"));
    assertThrows(NotSupportedException.class, connection::getResultSetInfo);
  }

  /**
   * insert refuses an existing key; update and delete refuse an absent key or a failing predicate,
   * and messages name the key.
   */
  @Test
  void optimisticWritesRefuseNamingTheKey() throws ResourceException {
    OptimisticNamedCacheProxy cache = cache(m_factory.getConnection(), "optimistic");
    cache.insert("k", 1);
    assertTrue(assertThrows(IllegalStateException.class, () -> cache.insert("k", 2)).getMessage().contains("k"));
    assertTrue(assertThrows(IllegalStateException.class, () -> cache.update("m", 2, null)).getMessage().contains("m"));
    assertTrue(assertThrows(IllegalStateException.class, () -> cache.delete("m", null)).getMessage().contains("m"));
    assertThrows(IllegalStateException.class, () -> cache.update("k", 2, o -> o.equals(0)));
    assertThrows(IllegalStateException.class, () -> cache.delete("k", o -> o.equals(0)));
    assertEquals(1, cache.get("k"));
    // The predicate is tested against the current value, here 1, so the update goes through.
    cache.update("k", 2, o -> o.equals(1));
    assertEquals(2, cache.get("k"));
    cache.delete("k", o -> o.equals(2));
    assertFalse(cache.containsKey("k"));
  }

  /**
   * Inside begin/commit the writer sees its own put while another connection does not; commit
   * publishes it and puts the connection back into auto-commit.
   */
  @Test
  void cacheRecordTransactionCommitsOrRollsBack() throws ResourceException {
    Connection connection = m_factory.getConnection();
    OptimisticNamedCacheProxy cache = cache(connection, "record-tx");
    OptimisticNamedCacheProxy other = cache(m_factory.getConnection(), "record-tx");
    cache.begin();
    cache.put("a", 1);
    assertEquals(1, cache.get("a"));
    assertNull(other.get("a"));
    cache.commit();
    assertEquals(1, other.get("a"));
    assertTrue(physical(connection).isAutoCommit());

    cache.begin();
    cache.put("b", 2);
    cache.rollback();
    assertFalse(cache.containsKey("b"));
    assertFalse(other.containsKey("b"));
  }

  /**
   * The same visibility rules, driven through the CCI LocalTransaction of the connection.
   */
  @Test
  void localTransactionCommitsOrRollsBack() throws ResourceException {
    Connection connection = m_factory.getConnection();
    OptimisticNamedCacheProxy cache = cache(connection, "local-tx");
    OptimisticNamedCacheProxy other = cache(m_factory.getConnection(), "local-tx");
    LocalTransaction tx = connection.getLocalTransaction();
    tx.begin();
    cache.put("a", 1);
    assertNull(other.get("a"));
    tx.commit();
    assertEquals(1, other.get("a"));

    tx.begin();
    cache.put("b", 2);
    tx.rollback();
    assertNull(cache.get("b"));
    assertNull(other.get("b"));
  }

  /**
   * Closing with a local transaction open rolls it back, so a new connection does not see a; the
   * proxy and the connection then throw IllegalStateException.
   */
  @Test
  void closeRollsBackAndRefusesUse() throws ResourceException {
    Connection connection = m_factory.getConnection();
    OptimisticNamedCacheProxy cache = cache(connection, "close");
    connection.getLocalTransaction().begin();
    cache.put("a", 1);
    connection.close();
    assertNull(cache(m_factory.getConnection(), "close").get("a"));
    assertThrows(IllegalStateException.class, () -> cache.get("a"));
    assertThrows(IllegalStateException.class, () -> connection.createInteraction().execute(null, record("close")));
    assertThrows(IllegalStateException.class, () -> connection.getLocalTransaction().begin());
  }

  // ----- helpers ---------------------------------------------------------

  private MappedRecord record(String sCacheName) throws ResourceException {
    // The interaction reads the cache name from the CacheName entry of a "request" record.
    MappedRecord record = m_factory.getRecordFactory().createMappedRecord("request");
    record.put("CacheName", sCacheName);
    return record;
  }

  private OptimisticNamedCacheProxy cache(Connection connection, String sCacheName) throws ResourceException {
    // execute is called with a null interaction spec and returns the cache proxy as its result.
    return (OptimisticNamedCacheProxy) connection.createInteraction().execute(null, record(sCacheName));
  }

  private static ServiceConnection physical(Connection connection) {
    // The CCI handle wraps the ra ConnectionHandle, whose managed connection holds the
    // ServiceConnection.
    return ((ConnectionHandle) connection).getConnection().getManagedConnection().getConnection();
  }

  private static MapListener recorder(List<String> listEvents) {
    return new MapListener() {
      public void entryInserted(MapEvent evt) {
        add(evt);
      }

      public void entryUpdated(MapEvent evt) {
        add(evt);
      }

      public void entryDeleted(MapEvent evt) {
        add(evt);
      }

      private void add(MapEvent evt) {
        // For a delete getNewValue is null, which gives strings such as "3:k=null".
        listEvents.add(evt.getId() + ":" + evt.getKey() + "=" + evt.getNewValue());
      }
    };
  }
}
