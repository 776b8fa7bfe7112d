/*
 * Stand-in for the remote name service: reaches the name service a cluster bound in this JVM.
 */
package com.tangosol.coherence.component.net.extend.remoteService;

import com.tangosol.internal.net.service.extend.remote.DefaultRemoteServiceDependencies;
import com.tangosol.net.Cluster;
import com.tangosol.net.NameService;
import com.tangosol.net.SocketAddressProvider;

import java.net.SocketAddress;

/**
 * A name service client for a remote cluster.
 */
public class RemoteNameService
        implements NameService
    {
    public void setOperationalContext(Cluster cluster)
        {
        m_clusterLocal = cluster;
        }

    public void setServiceName(String sName)
        {
        m_sServiceName = sName;
        }

    public void setDependencies(DefaultRemoteServiceDependencies depends)
        {
        m_depends = depends;
        }

    /**
     * Connect to the first address where the remote cluster has its name service bound.
     *
     * @throws IllegalStateException if no address has it
     */
    public void start()
        {
        DefaultRemoteServiceDependencies depends  = m_depends;
        String                           sCluster = depends.getRemoteClusterName();
        SocketAddressProvider            provider = depends.getInitiatorDependencies()
                .getRemoteSocketAddressProviderBuilder().realize(null, getClass().getClassLoader(), null);
        for (SocketAddress addr = provider.getNextAddress(); addr != null; addr = provider.getNextAddress())
            {
            Cluster cluster = Cluster.findNameService(addr);
            if (cluster != null && cluster.getClusterName().equals(sCluster))
                {
                m_clusterRemote = cluster;
                return;
                }
            }
        throw new IllegalStateException(m_sServiceName + " could not connect to the "
                + depends.getRemoteServiceName() + " of cluster " + sCluster);
        }

    public Object lookup(String sName)
        {
        return m_clusterRemote.lookup(sName);
        }

    public void shutdown()
        {
        m_clusterRemote = null;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The local cluster.
     */
    private Cluster m_clusterLocal;

    /**
     * The service name.
     */
    private String m_sServiceName = "RemoteNameService";

    /**
     * The settings.
     */
    private DefaultRemoteServiceDependencies m_depends;

    /**
     * The remote cluster connected to, null while not started.
     */
    private Cluster m_clusterRemote;
    }
