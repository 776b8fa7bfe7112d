/*
 * Drives the adapter through its container contract: the managed connection factory, matching,
 * invalid connections, cleanup, connection events, XA and log writers. PoolingConnectionManager
 * stands in for the container; the tests read its lists f_listMade, f_listHandle and f_listEvent,
 * and set m_xid and m_fFailEnlist to steer how it enlists managed connections. Managed connections
 * are also made directly from ManagedConnectionFactoryImpl without any manager, to show behaviour
 * when no lazy associating manager is present. Data written under a service name is read back
 * through connections from a different factory instance.
 */
package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.ConnectionSpecImpl;
import com.tangosol.coherence.transaction.Isolation;
import com.tangosol.coherence.transaction.internal.ServiceConnection;
import com.tangosol.coherence.transaction.internal.ra.ConnectionHandle;
import com.tangosol.coherence.transaction.internal.ra.cci.OptimisticNamedCacheProxy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.MappedRecord;
import javax.resource.spi.ConnectionEvent;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The resource adapter driven through the container contract, with the container's part played by
 * {@link PoolingConnectionManager}.
 */
public class ContainerContractTest
    {
    @Test
    void matchTakesPooledConnectionOfSameServiceWithNewSettings()
            throws ResourceException
        {
        ManagedConnectionFactoryImpl mcf    = new ManagedConnectionFactoryImpl();
        // mcA is made for a named service, mcNone with no request info.
        ManagedConnectionImpl        mcA    = (ManagedConnectionImpl) mcf.createManagedConnection(null, new ConnectionRequestInfoImpl("spi-match"));
        ManagedConnectionImpl        mcNone = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);

        ConnectionRequestInfoImpl cri = new ConnectionRequestInfoImpl("spi-match");
        cri.setCommitOption(false);
        cri.setIsolation(Isolation.TX_CONSISTENT_READ);
        cri.setEager(false);
        cri.setTimeout(42);
        // The candidate with the same service name matches even though cri asks for other
        // settings, and a different factory instance still returns it.
        assertSame(mcA, new ManagedConnectionFactoryImpl().matchManagedConnections(Set.of(mcA, mcNone), null, cri));
        // Matching applied cri's commit option, isolation, eagerness and timeout to mcA's physical
        // connection.
        ServiceConnection conn = mcA.getConnection();
        assertFalse(conn.isAutoCommit());
        assertEquals(Isolation.TX_CONSISTENT_READ, conn.getIsolationLevel());
        assertFalse(conn.isEager());
        assertEquals(42, conn.getTransactionTimeout());

        // Another service name, a non-null Subject, or null request info against mcA all fail to
        // match; null request info matches mcNone.
        assertNull(mcf.matchManagedConnections(Set.of(mcA), null, new ConnectionRequestInfoImpl("spi-other")));
        assertNull(mcf.matchManagedConnections(Set.of(mcA), new Subject(), cri));
        assertSame(mcNone, mcf.matchManagedConnections(Set.of(mcA, mcNone), null, null));
        }

    @Test
    void invalidConnectionsAreTheDestroyedOnes()
            throws ResourceException
        {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        ManagedConnectionImpl        mc1 = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);
        ManagedConnectionImpl        mc2 = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);
        assertTrue(mcf.getInvalidConnections(Set.of(mc1, mc2)).isEmpty());
        mc1.destroy();
        // Only the destroyed connection is reported as invalid.
        assertEquals(Set.of(mc1), mcf.getInvalidConnections(Set.of(mc1, mc2)));
        }

    @Test
    void cleanupDissociatesForLazyManagerElseInvalidates()
            throws ResourceException
        {
        // A manager that is passed to the factory, so cleanup takes the dissociating path.
        PoolingConnectionManager cm   = new PoolingConnectionManager();
        ConnectionFactory        cf   = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory(cm);
        ConnectionSpecImpl       spec = new ConnectionSpecImpl("spi-cleanup");
        spec.setIsolation(Isolation.TX_CONSISTENT_READ);
        spec.setTimeout(42);
        Connection                connection = cf.getConnection(spec);
        OptimisticNamedCacheProxy cache      = cache(cf, connection, "cleanup");
        cache.put("a", 1);

        ManagedConnectionImpl mc = (ManagedConnectionImpl) cm.f_listMade.get(0);
        // cleanup resets the physical connection to READ_COMMITTED and timeout -1 and leaves the
        // handle with no managed connection.
        mc.cleanup();
        ServiceConnection conn = mc.getConnection();
        assertEquals(Isolation.READ_COMMITTED, conn.getIsolationLevel());
        assertEquals(-1, conn.getTransactionTimeout());
        assertNull(((ConnectionHandle) cm.f_listHandle.get(0)).getManagedConnection());

        // The dissociated handle asks the manager to associate it again, which makes a second
        // managed connection, and the closed event then comes from that one.
        assertEquals(1, cache.get("a"));
        assertEquals(2, cm.f_listMade.size());
        connection.close();
        assertSame(cm.f_listMade.get(1), last(cm).getSource());

        // Made straight from a factory with no manager, so cleanup invalidates the handle instead.
        ManagedConnectionImpl mcPlain = (ManagedConnectionImpl) new ManagedConnectionFactoryImpl().createManagedConnection(null, new ConnectionRequestInfoImpl("spi-stale"));
        ConnectionHandle      handle  = (ConnectionHandle) mcPlain.getConnection(null, null);
        mcPlain.cleanup();
        assertThrows(IllegalStateException.class, handle::commit);

        // the pooled managed connection goes to client 2; client 1 closes its stale handle meanwhile
        PoolingConnectionManager heard   = new PoolingConnectionManager();
        // Records events of the managed connection now that it serves a second client.
        mcPlain.addConnectionEventListener(heard);
        Connection               client2 = new com.tangosol.coherence.transaction.internal.ra.cci.ConnectionHandle(
                (ConnectionHandle) mcPlain.getConnection(null, null));
        LocalTransaction         tx      = client2.getLocalTransaction();
        tx.begin();
        OptimisticNamedCacheProxy cache2 = cache(cf, client2, "stale");
        cache2.put("b", 2);
        cache2.put("c", 3);
        int cEvent = heard.f_listEvent.size();
        // The invalidated handle no longer holds the managed connection, so closing it fires no
        // event and leaves client 2's transaction alone.
        handle.close();
        assertEquals(cEvent, heard.f_listEvent.size());
        tx.commit();
        ServiceConnection connOther = ((ManagedConnectionImpl) new ManagedConnectionFactoryImpl()
                .createManagedConnection(null, new ConnectionRequestInfoImpl("spi-stale"))).getConnection();
        // A connection from a new factory on the same service sees client 2's committed write.
        assertEquals(3, connOther.getNamedCache("stale").get("c"));
        }

    @Test
    void listenerHearsLocalTransactionCloseAndErrorEvents()
            throws ResourceException
        {
        PoolingConnectionManager  cm         = new PoolingConnectionManager();
        ConnectionFactory         cf         = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory(cm);
        Connection                connection = cf.getConnection(new ConnectionSpecImpl("spi-events"));
        OptimisticNamedCacheProxy cache      = cache(cf, connection, "events");
        LocalTransaction          tx         = connection.getLocalTransaction();
        tx.begin();
        cache.put("a", 1);
        tx.commit();
        tx.begin();
        cache.put("b", 2);
        tx.rollback();
        // distinct collapses the two STARTED events into one.
        assertEquals(List.of(ConnectionEvent.LOCAL_TRANSACTION_STARTED, ConnectionEvent.LOCAL_TRANSACTION_COMMITTED,
                ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK),
                cm.f_listEvent.stream().map(ConnectionEvent::getId).distinct().toList());

        connection.close();
        // The second close does nothing, so exactly one CONNECTION_CLOSED is heard, carrying the
        // first handle.
        connection.close();
        assertEquals(ConnectionEvent.CONNECTION_CLOSED, last(cm).getId());
        assertSame(cm.f_listHandle.get(0), last(cm).getConnectionHandle());
        assertEquals(1, cm.f_listEvent.stream().filter(e -> e.getId() == ConnectionEvent.CONNECTION_CLOSED).count());

        // Makes enlistment fail, so setupTransaction in the handle's intercept throws and the
        // error is reported as CONNECTION_ERROR_OCCURRED before being rethrown.
        cm.m_fFailEnlist = true;
        OptimisticNamedCacheProxy cacheFailing = cache(cf, cf.getConnection(), "events");
        assertThrows(RuntimeException.class, () -> cacheFailing.get("a"));
        assertEquals(ConnectionEvent.CONNECTION_ERROR_OCCURRED, last(cm).getId());
        assertEquals("enlistment refused", last(cm).getException().getMessage());
        }

    @Test
    void globalTransactionHoldsWritesUntilXaCommit()
            throws Exception
        {
        PoolingConnectionManager  cm    = new PoolingConnectionManager();
        ConnectionFactory         cf    = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory(cm);
        // A second factory with no manager gives a reader outside the global transaction.
        ConnectionFactory         cfOther = (ConnectionFactory) new ManagedConnectionFactoryImpl().createConnectionFactory();
        ConnectionSpecImpl        spec  = new ConnectionSpecImpl("spi-xa");
        OptimisticNamedCacheProxy cache = cache(cf, cf.getConnection(spec), "xa");
        OptimisticNamedCacheProxy other = cache(cfOther, cfOther.getConnection(spec), "xa");

        Xid xid = xid(1);
        // With an xid set, the next use enlists the managed connection in that global transaction.
        cm.m_xid = xid;
        cache.put("a", 1);
        ManagedConnectionImpl mc = (ManagedConnectionImpl) cm.f_listMade.get(0);
        assertTrue(mc.isEnlisted());
        assertEquals(1, cache.get("a"));
        assertNull(other.get("a"));
        // Global transactions fire no local-transaction events.
        assertTrue(cm.f_listEvent.isEmpty());

        XAResource xa = mc.getXAResource();
        // end, prepare and commit through the XAResource publish the write to the other reader.
        xa.end(xid, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xa.prepare(xid));
        xa.commit(xid, false);
        assertEquals(1, other.get("a"));

        xid = xid(2);
        cm.m_xid = xid;
        cache.put("b", 2);
        // TMFAIL then rollback discards b; clearing m_xid lets the reads below run outside any
        // global transaction.
        xa.end(xid, XAResource.TMFAIL);
        xa.rollback(xid);
        cm.m_xid = null;
        assertNull(cache.get("b"));
        assertNull(other.get("b"));
        }

    @Test
    void logWriterIsOwnElseFactorys()
            throws ResourceException
        {
        ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
        ManagedConnectionImpl        mc  = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);
        // The managed connection has no writer of its own and the factory has none yet.
        assertNull(mc.getLogWriter());
        PrintWriter writerFactory = new PrintWriter(new StringWriter());
        mcf.setLogWriter(writerFactory);
        assertSame(writerFactory, mc.getLogWriter());

        StringWriter writer = new StringWriter();
        mc.setLogWriter(new PrintWriter(writer, true));
        mc.log("logged");
        mc.getLogWriter().flush();
        // The test expects exactly the logged text, with no line separator.
        assertEquals("logged", writer.toString());
        }

    // ----- helpers --------------------------------------------------------

    private static OptimisticNamedCacheProxy cache(ConnectionFactory cf, Connection connection, String sCacheName)
            throws ResourceException
        {
        MappedRecord record = cf.getRecordFactory().createMappedRecord("request");
        record.put("CacheName", sCacheName);
        // Executes a request record naming the cache and returns the resulting proxy.
        return (OptimisticNamedCacheProxy) connection.createInteraction().execute(null, record);
        }

    private static ConnectionEvent last(PoolingConnectionManager cm)
        {
        // The most recent event the manager heard.
        return cm.f_listEvent.get(cm.f_listEvent.size() - 1);
        }

    private static Xid xid(int n)
        {
        // Each n gives a distinct global transaction id; format id and branch qualifier are fixed.
        return new Xid()
            {
            public int getFormatId()
                {
                return 1;
                }

            public byte[] getGlobalTransactionId()
                {
                return new byte[] {(byte) n};
                }

            public byte[] getBranchQualifier()
                {
                return new byte[] {1};
                }
            };
        }
    }
