/*
 * Exercises EndPointManager with a fresh MessageBus and a Depot that resolves "tmb" and "tmbs"
 * names to loopback ports. create builds service "Fed" with participants "A" and "B" and a new
 * bus, so every test calls it before using m_bus or m_service. The tests cover how ensureEndPoint
 * looks up a peer's end point, through a name service bound at the participant's address or a bus
 * bound at one of its addresses, and how registration and disconnection change the end point, its
 * message factory, the connection count and the service's connection states.
 */
package com.tangosol.internal.federation.service.bus;

import com.oracle.common.net.InetSocketAddress32;
import com.oracle.common.net.SSLSocketProvider;
import com.oracle.common.net.SocketProvider;
import com.oracle.common.net.TcpSocketProvider;
import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.internal.federation.Federation;
import com.tangosol.internal.federation.participant.Participant;
import com.tangosol.internal.federation.service.FederatedCacheComponent;
import com.tangosol.net.Cluster;
import com.tangosol.net.messaging.Protocol.MessageFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests of {@link EndPointManager} over the bus and name service stand-ins.
 */
class EndPointManagerTest
    {
    @Test
    void ensureEndPointAsksTheNameService()
        {
        InetSocketAddress addrB = address();
        InetSocketAddress addrA = address();
        EndPointManager   epm   = create(TcpSocketProvider.MULTIPLEXED, new SocketAddress[] {addrA}, addrB);
        String            sPeer = bus().getCanonicalName();
        // B's name service listens at B's address and answers the bus name bound under service
        // "Fed".
        Cluster           clusterB = new Cluster("B").bindNameService(addrB).bind("Fed", sPeer);

        EndPoint endPoint = epm.ensureEndPoint("B");
        assertEquals(sPeer, endPoint.getCanonicalName());
        // The manager connects its bus to the end point it found.
        assertTrue(m_bus.isConnected(endPoint));
        assertEquals("B", epm.getParticipantName(endPoint));
        assertSame(endPoint, epm.getEndPoint("B"));

        // a second call does not ask again
        clusterB.bind("Fed", "tmb://127.0.0.1:1");
        assertSame(endPoint, epm.ensureEndPoint("B"));

        // the bus's own end point is recorded but not connected to
        new Cluster("A").bindNameService(addrA).bind("Fed", m_bus.getLocalEndPoint().getCanonicalName());
        EndPoint endPointLocal = epm.ensureEndPoint("A");
        assertEquals(m_bus.getLocalEndPoint(), endPointLocal);
        assertFalse(m_bus.isConnected(endPointLocal));
        assertEquals("A", epm.getParticipantName(endPointLocal));
        }

    @Test
    void ensureEndPointFallsBackToAddressesInTurn()
        {
        InetSocketAddress   addr1   = address();
        // A second address type is mixed in to check that both kinds of address are tried.
        InetSocketAddress32 addr2   = new InetSocketAddress32(InetAddress.getLoopbackAddress(), s_nPort.incrementAndGet());
        EndPointManager     epm     = create(TcpSocketProvider.MULTIPLEXED, null, addr1, addr2);
        String              sFirst  = "tmb://127.0.0.1:" + addr1.getPort();
        String              sSecond = "tmb://127.0.0.1:" + addr2.getPort();
        new MessageBus(m_depot.resolveEndPoint(sFirst));
        new MessageBus(m_depot.resolveEndPoint(sSecond));

        assertEquals(sFirst, epm.ensureEndPoint("B").getCanonicalName());
        epm.markEndPointDisconnected("B");
        // After a disconnect, the next call moves on to the following address, and after the last
        // one it wraps back to the first.
        assertEquals(sSecond, epm.ensureEndPoint("B").getCanonicalName());
        epm.markEndPointDisconnected("B");
        assertEquals(sFirst, epm.ensureEndPoint("B").getCanonicalName());

        // an SSL socket provider makes secure end points
        String sSecure = "tmbs://127.0.0.1:" + addr1.getPort();
        new MessageBus(m_depot.resolveEndPoint(sSecure));
        EndPoint endPoint = create(new SSLSocketProvider(), null, addr1, addr2).ensureEndPoint("B");
        // With an SSL provider the scheme becomes "tmbs" on the same port.
        assertEquals(sSecure, endPoint.getCanonicalName());
        assertTrue(m_bus.isConnected(endPoint));
        }

    @Test
    void registerAndDisconnectEndPoints()
        {
        EndPointManager      epm      = create(TcpSocketProvider.MULTIPLEXED, null);
        EndPoint             endPoint = bus();
        Map<String, Boolean> mapState = m_service.getConnectionStates();
        String               sName    = endPoint.getCanonicalName();

        // Before anything is registered, the default factory is version 1.
        assertEquals(1, epm.getMessageFactory().getVersion());
        // An end point that was never registered has no factory.
        assertThrows(IllegalStateException.class, () -> epm.getMessageFactory(endPoint));

        epm.registerEndPoint("B", endPoint, 2);
        epm.setEndPoint("B", endPoint);
        MessageFactory factory = epm.getMessageFactory("B");
        assertEquals(2, factory.getVersion());
        assertSame(factory, epm.getMessageFactory(endPoint));
        assertSame(endPoint, epm.getEndPoint("B"));
        // Connection states are keyed by the end point's canonical name.
        assertEquals(Boolean.TRUE, mapState.get(sName));
        assertEquals(1, epm.getConnectionCount());
        assertTrue(epm.getVerboseState().contains("B=" + endPoint));

        epm.markEndPointDisconnected("B");
        assertEquals(Boolean.FALSE, mapState.get(sName));
        assertEquals(0, epm.getConnectionCount());
        assertThrows(DisconnectedException.class, () -> epm.getEndPoint("B"));
        // Once disconnected, lookups by name and by end point both fail until registration happens
        // again.
        assertThrows(DisconnectedException.class, () -> epm.getMessageFactory(endPoint));

        // registering again makes it usable; disconnecting by end point tells whether it was set
        epm.registerEndPoint("B", endPoint, 3);
        epm.setEndPoint("B", endPoint);
        assertEquals(Boolean.TRUE, mapState.get(sName));
        assertEquals(3, epm.getMessageFactory("B").getVersion());
        assertTrue(epm.markEndPointDisconnected(endPoint));
        // Disconnecting by end point returns true only while it is set, so the second call returns
        // false.
        assertFalse(epm.markEndPointDisconnected(endPoint));

        // the null end point raises no event
        epm.registerEndPoint("C", EndPointManager.NULL_ENDPOINT, 1);
        assertEquals("C", epm.getParticipantName(EndPointManager.NULL_ENDPOINT));
        // No connection state is recorded for NULL_ENDPOINT.
        assertFalse(mapState.containsKey(EndPointManager.NULL_ENDPOINT.getCanonicalName()));
        }

    @Test
    void ensureEndPointErrors()
        {
        // no address at all
        assertThrows(IllegalStateException.class, () -> create(null, null).ensureEndPoint("B"));

        // the name service answers no end point
        InetSocketAddress addr = address();
        Cluster           clusterB = new Cluster("B").bindNameService(addr);
        EndPointManager   epm      = create(TcpSocketProvider.MULTIPLEXED, null, addr);
        assertThrows(IllegalStateException.class, () -> epm.ensureEndPoint("B"));

        // the bus refuses: nothing stays recorded and the next call asks afresh
        clusterB.bind("Fed", "tmb://127.0.0.1:" + s_nPort.incrementAndGet());
        assertThrows(IllegalArgumentException.class, () -> epm.ensureEndPoint("B"));
        assertEquals(0, epm.getConnectionCount());
        assertThrows(DisconnectedException.class, () -> epm.getEndPoint("B"));

        EndPoint endPoint = bus();
        clusterB.bind("Fed", endPoint.getCanonicalName());
        // After the failure, the call asks the name service again and picks up the new binding.
        assertEquals(endPoint, epm.ensureEndPoint("B"));
        assertTrue(m_bus.isConnected(endPoint));
        }

    // ----- helpers --------------------------------------------------------

    /**
     * Create a manager of service "Fed" at local participant "A" for remote participant "B",
     * with a bus of its own.
     */
    private EndPointManager create(SocketProvider provider, SocketAddress[] aAddrA, SocketAddress... aAddrB)
        {
        // "A" has id 1 and no addresses unless some are given, and "B" has id 2.
        Federation federation = new Federation(new Participant("A", 1, aAddrA == null ? new SocketAddress[0] : aAddrA),
                new Participant("B", 2, aAddrB));
        m_service = new FederatedCacheComponent("Fed", federation);
        // The provider chooses the end point scheme, and the error test passes null.
        m_service.getFederatedCacheControl().getBackingMapManager().setSocketProvider(provider);
        // Each call makes a new bus and replaces m_bus, so the bus of an earlier create is no
        // longer the one checked.
        m_bus = new MessageBus(endPoint());
        return new EndPointManager(m_service.getFederatedCacheControl(), m_bus, m_depot);
        }

    /**
     * Bind a bus at a fresh loopback end point and return the end point.
     */
    private EndPoint bus()
        {
        return new MessageBus(endPoint()).getLocalEndPoint();
        }

    private EndPoint endPoint()
        {
        // Each call takes a new port, so no two buses or name services share one.
        return m_depot.resolveEndPoint("tmb://127.0.0.1:" + s_nPort.incrementAndGet());
        }

    private static InetSocketAddress address()
        {
        return new InetSocketAddress("127.0.0.1", s_nPort.incrementAndGet());
        }

    /**
     * The next unused port; the stand-ins' bindings last for the JVM.
     */
    private static final AtomicInteger s_nPort = new AtomicInteger(7100);

    /**
     * A new Depot for each test instance, because JUnit creates one instance per test method.
     */
    private final Depot m_depot = new Depot();

    private FederatedCacheComponent m_service;

    private MessageBus m_bus;
    }
