package com.tangosol.coherence.transaction.internal.ra.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

/**
 * ConnectionManagerImpl adapts a non-managed environment to become a
 * managed environment by implementing the ConnectionManager
 * interface. This implementation is used when no ConnectionManager is
 * specified when calling {@link
 * ManagedConnectionFactoryImpl#createConnectionFactory()}
 *
 */
public class ConnectionManagerImpl
        implements ConnectionManager
    {
    /**
     * Allocates a connection.
     *
     * @see javax.resource.spi.ConnectionManager#allocateConnection
     */
    @Override
    public Object allocateConnection(ManagedConnectionFactory managedConnectionFactory,
            ConnectionRequestInfo connectionRequestInfo)
                throws ResourceException
        {
        // Every allocation builds a new managed connection with a null subject. Nothing is pooled
        // or matched, so each call gets its own physical XAConnection.
        ManagedConnection mc = managedConnectionFactory.createManagedConnection(null, connectionRequestInfo);
        // The request info is passed on unchanged. The managed connection ignores it here because
        // the settings were already applied when it was built.
        return mc.getConnection(null, connectionRequestInfo);
        }
    }
