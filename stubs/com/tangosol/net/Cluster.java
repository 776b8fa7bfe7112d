/*
 * Stand-in for a cache cluster: its name and its name service's bindings and addresses in this JVM.
 */
package com.tangosol.net;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cluster whose name service can be bound at addresses of this JVM.
 */
public class Cluster
    {
    /**
     * Create a cluster.
     *
     * @param sName  the cluster name
     */
    public Cluster(String sName)
        {
        f_sName = sName;
        }

    public String getClusterName()
        {
        return f_sName;
        }

    /**
     * Make this cluster's name service reachable at the address.
     *
     * @param addr  the address
     *
     * @return this cluster
     */
    public Cluster bindNameService(SocketAddress addr)
        {
        s_mapNameService.put(addr, this);
        return this;
        }

    /**
     * Bind an object under a name in this cluster's name service.
     *
     * @param sName  the name
     * @param o      the object
     *
     * @return this cluster
     */
    public Cluster bind(String sName, Object o)
        {
        f_mapBinding.put(sName, o);
        return this;
        }

    /**
     * Return what this cluster's name service has bound under the name, or null.
     *
     * @param sName  the name
     *
     * @return the bound object or null
     */
    public Object lookup(String sName)
        {
        return f_mapBinding.get(sName);
        }

    /**
     * Return the cluster whose name service is bound at the address, or null.
     *
     * @param addr  the address
     *
     * @return the cluster or null
     */
    public static Cluster findNameService(SocketAddress addr)
        {
        return s_mapNameService.get(addr);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The cluster name.
     */
    private final String f_sName;

    /**
     * The name service's bindings.
     */
    private final Map<String, Object> f_mapBinding = new ConcurrentHashMap<>();

    /**
     * The clusters of this JVM by the addresses of their name services.
     */
    private static final Map<SocketAddress, Cluster> s_mapNameService = new ConcurrentHashMap<>();
    }
