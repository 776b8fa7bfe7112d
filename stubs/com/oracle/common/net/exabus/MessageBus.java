/*
 * Stand-in for the message bus: a bus bound to its local end point in this JVM.
 */
package com.oracle.common.net.exabus;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A message bus bound to a local end point; it connects to the buses bound in this JVM.
 */
public class MessageBus
    {
    /**
     * Create a bus and bind it to its local end point.
     *
     * @param epLocal  the local end point
     */
    public MessageBus(EndPoint epLocal)
        {
        f_epLocal = epLocal;
        s_mapBus.put(epLocal, this);
        }

    /**
     * Return the end point this bus is bound to.
     *
     * @return the local end point
     */
    public EndPoint getLocalEndPoint()
        {
        return f_epLocal;
        }

    /**
     * Connect to the bus bound to the given end point.
     *
     * @param peer  the peer's end point
     *
     * @throws IllegalArgumentException if no bus is bound to the end point
     */
    public void connect(EndPoint peer)
        {
        if (!s_mapBus.containsKey(peer))
            {
            throw new IllegalArgumentException("No bus is bound to " + peer);
            }
        f_setPeer.add(peer);
        }

    /**
     * Return true if this bus has connected to the given end point.
     *
     * @param peer  the peer's end point
     *
     * @return true if connected
     */
    public boolean isConnected(EndPoint peer)
        {
        return f_setPeer.contains(peer);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The local end point.
     */
    private final EndPoint f_epLocal;

    /**
     * The end points this bus connected to.
     */
    private final Set<EndPoint> f_setPeer = ConcurrentHashMap.newKeySet();

    /**
     * The buses of this JVM, by local end point.
     */
    private static final Map<EndPoint, MessageBus> s_mapBus = new ConcurrentHashMap<>();
    }
