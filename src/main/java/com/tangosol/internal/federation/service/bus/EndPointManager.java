package com.tangosol.internal.federation.service.bus;

import com.oracle.common.net.InetSocketAddress32;
import com.oracle.common.net.SSLSocketProvider;
import com.oracle.common.net.exabus.Depot;
import com.oracle.common.net.exabus.EndPoint;
import com.oracle.common.net.exabus.MessageBus;
import com.tangosol.coherence.config.builder.ParameterizedBuilder;
import com.tangosol.internal.federation.service.FederatedCacheControl;
import com.tangosol.internal.federation.util.JournalTrace;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NameService;
import com.tangosol.net.SocketAddressProvider;
import com.tangosol.net.messaging.Message;
import com.tangosol.net.messaging.Protocol;
import com.tangosol.net.messaging.Protocol.MessageFactory;
import com.tangosol.util.Base;
import com.tangosol.util.SegmentedConcurrentMap;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The EndPointManager (EPM) holds the mapping between the peer
 * Participants and their corresponding EndPoints in the MessageBus.
 *
 */
public class EndPointManager
    {
    /**
     * Create the EPM with the given service, bus, and depot.
     *
     * @param control the FederatedCacheControl
     * @param bus the MessageBus
     * @param depot the Depot
     */
    public EndPointManager(FederatedCacheControl control,
            MessageBus bus, Depot depot)
        {
        f_control  = control;
        f_bus      = bus;
        f_depot    = depot;
        f_protocol = control.getProtocol();
        }

    /**
     * Ensures that there is an {@link com.oracle.common.net.exabus.EndPoint}
     * available for the specified Participant.
     *
     * @param sParticipant  the Participant to connect to
     *
     * @return the {@link com.oracle.common.net.exabus.EndPoint} for the Participant
     */
    public EndPoint ensureEndPoint(String sParticipant)
        {
        // Read without the lock first, so the common case of an existing, connected endpoint never
        // waits on the per-participant lock.
        Map<String, EndPoint> mapEndPoint = f_mapEndPoint;
        EndPoint              endPoint    = mapEndPoint.get(sParticipant);
        if (endPoint == null || DISCONNECTED_ENDPOINT.equals(endPoint))
            {
            SegmentedConcurrentMap mapSynchronized =
                (SegmentedConcurrentMap) mapEndPoint;

            // The cast holds because f_mapEndPoint is always created as a SegmentedConcurrentMap.
            // A wait of -1 blocks until the lock is granted, and only keys equal to sParticipant
            // contend.
            mapSynchronized.lock(sParticipant, -1L);
            try
                {
                // Check again under the lock, so concurrent callers for one participant resolve
                // and connect only once. Later callers get the endpoint the first one stored.
                endPoint = mapEndPoint.get(sParticipant);
                if (endPoint == null || DISCONNECTED_ENDPOINT.equals(endPoint))
                    {
                    FederatedCacheControl               control    = f_control;
                    ParameterizedBuilder<SocketAddressProvider> bldrAddressProvider
                            = control.getFederation().findParticipant(sParticipant)
                                    .getAddressProviderBuilder();

                    String  sServiceEndpoint  = null;
                    String  sServiceName      = control.getCacheServiceName();
                    // A cached provider is reused so each reconnect moves on to its next address.
                    // Once it runs out and returns null, the name service is tried again.
                    SocketAddressProvider  addrProvider   = f_mapAddressProvider.get(sParticipant);
                    SocketAddress          sockAddr       = addrProvider == null ? null : addrProvider.getNextAddress();
                    boolean                fNameService   = false;

                    if (sockAddr == null)
                        {
                        // Drop the exhausted provider, so that a configured-address fallback below
                        // realizes a fresh one starting from its first address.
                        f_mapAddressProvider.remove(sParticipant);
                        NameService nsRemote = null;
                        try
                            {
                            nsRemote     = NameServiceHelper.getRemoteNameService(CacheFactory.getCluster(), sServiceName, sParticipant, bldrAddressProvider);
                            // This is set as soon as the name service is obtained. A lookup that
                            // then throws or returns a non-String skips the configured-address
                            // path and ends in the null check below.
                            fNameService = true;
                            Object oResp = nsRemote.lookup(sServiceName);
                            if (oResp instanceof String)
                                {
                                sServiceEndpoint = (String) oResp;
                                }
                            }
                        catch (Exception e)
                            {
                            // if the NameService could not be reached, fall back to the configured address
                            CacheFactory.log("Service " + sServiceName + " could not be located via NameService lookup for participant "
                                + sParticipant + ": " + e, CacheFactory.LOG_DEBUG);
                            }
                        finally
                            {
                            if (nsRemote != null)
                                {
                                // Shutdown failures are ignored so they cannot replace the lookup
                                // result or the logged lookup failure.
                                try { nsRemote.shutdown(); } catch (Exception e2) {}
                                }
                            }
                        }

                    // This path runs when the name service could not be obtained, or when a cached
                    // provider still had an address.
                    if (!fNameService)
                        {
                        if (sockAddr == null)
                            {
                            // The new provider is cached so the following calls continue through
                            // its address list instead of restarting it.
                            addrProvider = bldrAddressProvider.realize(null, control.getCacheService().getContextClassLoader(), null);
                            f_mapAddressProvider.put(sParticipant, addrProvider);
                            sockAddr = addrProvider.getNextAddress();
                            }

                        // A provider that yields no address, even freshly realized, is a
                        // configuration error rather than a retry case.
                        if (sockAddr == null)
                            {
                            throw new IllegalStateException(
                                "The address provider for participant " + sParticipant
                                + " did not return any addresses");
                            }

                        // use the string form host:port where possible
                        String sAddress;
                        if (sockAddr instanceof InetSocketAddress32)
                            {
                            InetSocketAddress32 inetAddress = (InetSocketAddress32) sockAddr;
                            sAddress = inetAddress.getAddress().getHostAddress() + ':' + inetAddress.getPort();
                            }
                        else if (sockAddr instanceof InetSocketAddress)
                            {
                            InetSocketAddress inetAddress = (InetSocketAddress) sockAddr;
                            sAddress = inetAddress.getAddress().getHostAddress() + ':' + inetAddress.getPort();
                            }
                        else
                            {
                            sAddress = sockAddr.toString();
                            }

                        // create the EndPoint for the multiplexer
                        sServiceEndpoint = (control.getBackingMapManager().getSocketProvider() instanceof SSLSocketProvider
                                ? "tmbs" : "tmb")
                                + "://" + sAddress;
                        }

                    // Null here only when the name service was reached but gave no String answer.
                    if (sServiceEndpoint == null)
                        {
                        throw new IllegalStateException(
                            "The service end point for participant " + sParticipant
                            + " is null.");
                        }

                    // resolve the EndPoint for the service address
                    endPoint = f_depot.resolveEndPoint(sServiceEndpoint);

                    CacheFactory.log("Connecting to service " + sServiceName + " at participant "
                            + sParticipant + " with address " + endPoint,
                            CacheFactory.LOG_INFO);

                    // Both directions are published before connecting. If connect throws, they are
                    // removed again rather than marked disconnected, so the next call retries from
                    // scratch.
                    mapEndPoint.put(sParticipant, endPoint);
                    f_mapParticipant.put(endPoint, sParticipant);

                    try
                        {
                        // connect unless the EndPoint is the local one
                        if (!endPoint.equals(f_bus.getLocalEndPoint()))
                            {
                            f_bus.connect(endPoint);
                            }
                        }
                    catch (Exception e)
                        {
                        mapEndPoint.remove(sParticipant);
                        f_mapParticipant.remove(endPoint);
                        throw e;
                        }
                    }
                }
            catch (Exception e)
                {
                // Checked exceptions leave as runtime exceptions. The finally block releases the
                // lock on every path.
                throw Base.ensureRuntimeException(e);
                }
            finally
                {
                mapSynchronized.unlock(sParticipant);
                }
            }

        return endPoint;
        }

    /**
     * Return the name of the Participant associated with the specified EndPoint.
     *
     * @param endPoint  the EndPoint to retrieve the Participant for
     *
     * @return the Participant name for this EndPoint
     */
    public String getParticipantName(EndPoint endPoint)
        {
        return f_mapParticipant.get(endPoint);
        }

    /**
    * Register the EndPoint under the given Participant name.
    *
    * @param sParticipant  the Participant name to register for
    * @param endPoint      the EndPoint
    * @param nVersion      the protocol version to use for all communication
    */
    public void registerEndPoint(String sParticipant, EndPoint endPoint, int nVersion)
        {
        // Trace level 7.
        JournalTrace.log(String.format("Registering EndPoint %s for Participant %s with protocol version %d",endPoint, sParticipant, nVersion), 7);

        f_mapParticipant.put(endPoint, sParticipant);
        // Re-registering replaces any DISCONNECTED_ENDPOINT_FACTORY left by an earlier disconnect,
        // so getMessageFactory succeeds again for this endpoint.
        f_mapMsgFactory .put(endPoint, f_protocol.getMessageFactory(nVersion));
        // NULL_ENDPOINT gets mappings and a factory but raises no connection event.
        if (!endPoint.equals(NULL_ENDPOINT))
            {
            // notify the (connected) service type
            f_control.getCacheService().onConnectionEvent(endPoint.getCanonicalName(), /* fConnected */ true);
            }
        }

    /**
     * Mark the EndPoint associated with the specified Participant as disconnected.
     *
     * @param sParticipant  the Participant name to remove from the maps
     */
    public void markEndPointDisconnected(String sParticipant)
        {
        // getEndPoint throws when the participant has no endpoint or is already marked
        // disconnected. In both cases no disconnect event is raised.
        try
            {
            // grab the endpoint (if there is one)
            EndPoint endPoint = getEndPoint(sParticipant);

            // mark it as disconnected
            markEndPointDisconnected(endPoint);
            }
        catch (DisconnectedException e)
            {
            // no endpoint for the participant, nothing to do here
            }
        }

    /**
     * Mark the specified EndPoint as disconnected and remove it from the
     * maps.
     *
     * @param endPoint      the EndPoint to remove from the maps
     *
     * @return true if the EndPoint was set for a Participant;
     *         false otherwise
     */
    public boolean markEndPointDisconnected(EndPoint endPoint)
        {
        // locate the participant associated with the endpoint
        // and mark it disconnected
        boolean fIsASetEndpoint = false;
        // This is a linear scan, and only the first participant mapped to the endpoint is marked.
        for (Map.Entry<String, EndPoint> entry : f_mapEndPoint.entrySet())
            {
            if (entry.getValue().equals(endPoint))
                {
                fIsASetEndpoint = true;
                // The entry is replaced with the marker rather than removed: getEndPoint then
                // throws DisconnectedException and ensureEndPoint reconnects.
                entry.setValue(DISCONNECTED_ENDPOINT);
                break;
                }
            }

        f_mapParticipant.remove(endPoint);
        // The marker factory makes getMessageFactory report a disconnect instead of "not
        // registered" for this endpoint.
        f_mapMsgFactory.put(endPoint, DISCONNECTED_ENDPOINT_FACTORY);

        // notify the (disconnected) service type
        f_control.getCacheService().onConnectionEvent(endPoint.getCanonicalName(), /* fConnected */ false);

        // The disconnect event above fires even when no participant held this endpoint.
        return fIsASetEndpoint;
        }

    /**
     * Return the default {@link com.tangosol.net.messaging.Protocol.MessageFactory}
     * for protocol version 1.
     *
     * @return the default {@link com.tangosol.net.messaging.Protocol.MessageFactory}, not null.
     */
    public MessageFactory getMessageFactory()
        {
        // Version 1 regardless of what any endpoint registered.
        return f_protocol.getMessageFactory(1);
        }

    /**
     * Return the {@link com.tangosol.net.messaging.Protocol.MessageFactory} for the
     * specified {@link com.oracle.common.net.exabus.EndPoint}
     *
     * @param endPoint  the {@link com.oracle.common.net.exabus.EndPoint} to query
     *
     * @return the {@link com.tangosol.net.messaging.Protocol.MessageFactory},
     * not null
     */
    public MessageFactory getMessageFactory(EndPoint endPoint)
        {
        Map<EndPoint, MessageFactory> mapMsgFactory = f_mapMsgFactory;
        MessageFactory factory    = mapMsgFactory.get(endPoint);

        // Null means registerEndPoint was never called for this endpoint; resolving it through
        // ensureEndPoint alone does not add a factory.
        if (factory == null)
            {
            throw new IllegalStateException(
                "MessageFactory not registered for " + endPoint);
            }
        else if (factory == DISCONNECTED_ENDPOINT_FACTORY)
            {
            throw new DisconnectedException(String.format("EndPoint %s is disconnected", endPoint) );
            }
        return factory;
        }

    /**
     * Return the {@link com.tangosol.net.messaging.Protocol.MessageFactory} for the
     * {@link com.oracle.common.net.exabus.EndPoint} associated with the specified Participant
     *
     * @param sParticipant  the Participant to retrieve the EndPoint for
     *
     * @return the {@link com.tangosol.net.messaging.Protocol.MessageFactory},
     * not null
     */
    public MessageFactory getMessageFactory(String sParticipant)
        {
        EndPoint endPoint = getEndPoint(sParticipant);
        return getMessageFactory(endPoint);
        }

    /**
     * Return the {@link com.oracle.common.net.exabus.EndPoint} associated with the specified Participant
     *
     * @param sParticipant  the Participant to retrieve the {@link com.oracle.common.net.exabus.EndPoint}
     *                      for
     *
     * @return the {@link com.oracle.common.net.exabus.EndPoint},
     * not null
     */
    public EndPoint getEndPoint(String sParticipant)
        {
        EndPoint endPoint = f_mapEndPoint.get(sParticipant);
        // The marker overrides no equals, so identity here matches the equals() checks in
        // ensureEndPoint.
        if (endPoint == null || endPoint == DISCONNECTED_ENDPOINT)
            {
            throw new DisconnectedException(
                String.format("EndPoint for participant %s is disconnected", sParticipant));
            }
        return endPoint;
        }

    /**
     * Set the {@link com.oracle.common.net.exabus.EndPoint} for the specified Participant.
     *
     * @param sParticipant  the Participant that has the specified {@link com.oracle.common.net.exabus.EndPoint}
     * @param endPoint      the new {@link com.oracle.common.net.exabus.EndPoint}. this may be NULL_ENDPOINT
     */
    public void setEndPoint(String sParticipant, EndPoint endPoint)
        {
        // Takes the same per-participant lock as ensureEndPoint, so it cannot interleave with a
        // resolve in progress.
        try
            {
            ((SegmentedConcurrentMap)f_mapEndPoint).lock(sParticipant, -1);
            // Only the participant-to-endpoint direction changes; the reverse map and message
            // factory are left as they are.
            f_mapEndPoint.put(sParticipant, endPoint);
            }
        finally
            {
            ((SegmentedConcurrentMap)f_mapEndPoint).unlock(sParticipant);
            }
        }

    /**
     * Return the number of active connections from/to other participants.
     *
     * @return the number of active connections
     */
    public int getConnectionCount()
        {
        // Counts endpoint-to-participant entries, which ensureEndPoint and registerEndPoint add
        // (including a local or NULL_ENDPOINT) and disconnect removes.
        return f_mapParticipant.size();
        }

    /**
     * Return a description of the EndPoint mappings held by this manager.
     *
     * @return a string representation of the state of this
     */
    public String getVerboseState()
        {
        return String.format("EndPoint Manager%n----------------%nParticipant->EndPoint: %s%nEndPoint->Participant: %s%n",
            f_mapEndPoint, f_mapParticipant);
        }

    // ----- data members ----------------------------------------------------


    // cache service control
    private final FederatedCacheControl                   f_control;

    // exabus message bus
    private final MessageBus                              f_bus;

    // addressing information lookup mechanism
    private final Depot                                   f_depot;

    // protocol to use for all participants
    private final Protocol                                f_protocol;

    // map from a participant name to a the corresponding endpoint
    private final Map<String, EndPoint>                   f_mapEndPoint          = new SegmentedConcurrentMap();

    // map from a participant name to a registered socket address provider
    private final Map<String, SocketAddressProvider>      f_mapAddressProvider   = new ConcurrentHashMap<String, SocketAddressProvider>();

    // map from an endpoint to a corresponding participant name
    private final Map<EndPoint, String>                   f_mapParticipant       = new ConcurrentHashMap<EndPoint, String>();

    // map from an endpoint to a message factory for that endpoint
    private final Map<EndPoint, MessageFactory>           f_mapMsgFactory        = new ConcurrentHashMap<EndPoint, MessageFactory>();


    // represents a disconnected EndPoint
    private static final EndPoint DISCONNECTED_ENDPOINT = new EndPoint()
            {
            // A null canonical name. Callers compare this marker by identity or the inherited
            // equals.
            public String getCanonicalName()
                {
                return null;
                }

            public String toString()
                {
                return "DISCONNECTED_ENDPOINT";
                }
            };

    // message factory for DISCONNECTED_ENDPOINT
    private final static MessageFactory DISCONNECTED_ENDPOINT_FACTORY = new MessageFactory()
            {
            // Every method throws; this object only marks a disconnected endpoint in
            // f_mapMsgFactory.
            public Protocol getProtocol()
                {
                throw new UnsupportedOperationException();
                }

            public int getVersion()
                {
                throw new UnsupportedOperationException();
                }

            public Message createMessage(int nType)
                {
                throw new UnsupportedOperationException();
                }
            };

    /**
     * Represents a placeholder EndPoint that is not bound to any participant connection.
     */
    public static final EndPoint NULL_ENDPOINT = new EndPoint()
            {
            // registerEndPoint skips the connection event for this endpoint.
            public String getCanonicalName()
                {
                return "NULL_ENDPOINT";
                }

            public String toString()
                {
                return "NULL_ENDPOINT";
                }
            };
    }
