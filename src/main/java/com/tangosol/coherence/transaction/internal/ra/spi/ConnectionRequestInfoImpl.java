package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.ConnectionFactory;
import com.tangosol.coherence.transaction.ConnectionSpecImpl;

import javax.resource.spi.ConnectionRequestInfo;

/**
 * ConnectionRequestInfoImpl carries the parameters of a connection
 * request.  It is used directly by {@link
 * ManagedConnectionFactoryImpl#createManagedConnection} and for
 * internal container use only.
 *
 */
public class ConnectionRequestInfoImpl
        extends    ConnectionSpecImpl
        implements ConnectionRequestInfo
    {
    // ----- constructors -----------------------------------------------

    /**
     * Default connection info.
     */
    public ConnectionRequestInfoImpl()
        {
        }

    /**
     * Connection information
     *
     * @param sServiceName  the name of the service this
     *                      ConnectionSpec is targeting
     */
    public ConnectionRequestInfoImpl(String sServiceName)
        {
        // Only the service name is set here. Every other setting keeps the ConnectionSpecImpl
        // default, which is what DEFAULT_CONNECTION_INFO relies on.
        super(sServiceName);
        }

    /**
     * Construct a ConnectionRequestInfoImpl that copies the settings of
     * the given ConnectionSpec.
     *
     * @param connectionSpec  the ConnectionSpec to copy
     */
    public ConnectionRequestInfoImpl(ConnectionFactory.ConnectionSpec connectionSpec)
        {
        // Copy every setting from the spec, not just the service name. Otherwise
        // matchManagedConnections and initConnection would see the defaults instead of the
        // caller's values.
        super(connectionSpec.getServiceName());
        setConfigURI(connectionSpec.getConfigURI());
        setXmlConfig(connectionSpec.getXmlConfig());
        setClassLoader(connectionSpec.getClassLoader());
        setIsolation(connectionSpec.getIsolation());
        setCommitOption(connectionSpec.isAutoCommit());
        setEager(connectionSpec.isEager());
        setTimeout(connectionSpec.getTimeout());
        }
    }
