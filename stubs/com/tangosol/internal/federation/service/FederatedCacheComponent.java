/*
 * Stand-in for the federated cache service itself: its name, class loader and control, and the
 * state of each end point it heard of.
 */
package com.tangosol.internal.federation.service;

import com.tangosol.internal.federation.Federation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A federated cache service.
 */
public class FederatedCacheComponent
    {
    /**
     * Create a service and its control.
     *
     * @param sServiceName  the service name
     * @param federation    the federation it belongs to
     */
    public FederatedCacheComponent(String sServiceName, Federation federation)
        {
        f_sServiceName = sServiceName;
        f_control      = new FederatedCacheControl(this, federation);
        }

    public String getServiceName()
        {
        return f_sServiceName;
        }

    public FederatedCacheControl getFederatedCacheControl()
        {
        return f_control;
        }

    public ClassLoader getContextClassLoader()
        {
        return m_loader;
        }

    /**
     * Hear that an end point connected or disconnected.
     *
     * @param sEndPoint   the end point's canonical name
     * @param fConnected  true if connected
     */
    public void onConnectionEvent(String sEndPoint, boolean fConnected)
        {
        f_mapConnected.put(sEndPoint, fConnected);
        }

    /**
     * Return the last state heard of each end point (true if connected), by canonical name.
     */
    public Map<String, Boolean> getConnectionStates()
        {
        return f_mapConnected;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The service name.
     */
    private final String f_sServiceName;

    /**
     * The control.
     */
    private final FederatedCacheControl f_control;

    /**
     * The context class loader.
     */
    private ClassLoader m_loader = FederatedCacheComponent.class.getClassLoader();

    /**
     * The last state heard of each end point.
     */
    private final Map<String, Boolean> f_mapConnected = new ConcurrentHashMap<>();
    }
