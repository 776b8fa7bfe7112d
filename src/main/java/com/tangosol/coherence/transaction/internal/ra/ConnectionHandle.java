package com.tangosol.coherence.transaction.internal.ra;

import com.tangosol.coherence.transaction.Connection;
import com.tangosol.coherence.transaction.internal.ra.spi.ConnectionRequestInfoImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionFactoryImpl;
import com.tangosol.coherence.transaction.internal.ra.spi.ManagedConnectionImpl;
import com.tangosol.util.Base;

import javax.resource.ResourceException;

/**
 * The application's handle on a {@link ManagedConnectionImpl}.
 * <p>
 * Every use goes through {@link #intercept()}: it checks that the handle is
 * still usable, has the container associate it again if it was dissociated,
 * and lets the managed connection set up its transaction.
 * </p>
 */
public class ConnectionHandle implements Connection {
    // ----- constructor -------------------------------------------------

    /**
     * Construct a handle on the specified managed connection.
     *
     * @param managedConnection the managed connection that hands out this handle
     */
    public ConnectionHandle(ManagedConnectionImpl managedConnection) {
        f_managedConnectionFactory = managedConnection.getManagedConnectionFactory();
        f_connectionRequestInfo = managedConnection.getConnectionRequestInfo();
        m_managedConnection = managedConnection;
        managedConnection.associateConnectionProxy(this);
    }

    // ----- Connection interface ----------------------------------------

    /**
     * Return the auto-commit setting of the physical connection.
     *
     * @return true if each write commits on its own
     */
    public boolean isAutoCommit() {
        intercept();
        return m_managedConnection.getConnection().isAutoCommit();
    }

    /**
     * {@inheritDoc}
     */
    public void setAutoCommit(boolean fAutoCommit) {
        intercept();
        m_managedConnection.getConnection().setAutoCommit(fAutoCommit);
    }

    /**
     * {@inheritDoc}
     */
    public void commit() {
        intercept();
        m_managedConnection.commit();
    }

    /**
     * {@inheritDoc}
     */
    public void rollback() {
        intercept();
        m_managedConnection.rollback();
    }

    // ----- life cycle --------------------------------------------------

    /**
     * Close this handle: an open local transaction is rolled back, the
     * container hears CONNECTION_CLOSED, and the handle leaves its managed
     * connection. Later calls do nothing.
     */
    public void close() {
        if (m_fClosed) {
            return;
        }
        m_fClosed = true;

        ManagedConnectionImpl mconn = m_managedConnection;
        if (mconn != null) {
            mconn.close(this);
            mconn.dissociateConnectionProxy(this);
        }
    }

    /**
     * Check that this handle may be used; a dissociated handle asks the
     * container to associate it with a managed connection again.
     *
     * @throws IllegalStateException if the handle is closed or invalid
     */
    public void checkConditions() {
        if (m_fClosed || m_fInvalid) {
            throw new IllegalStateException("The connection handle is "
                    + (m_fClosed ? "closed." : "invalid."));
        }

        if (m_managedConnection == null) {
            try {
                f_managedConnectionFactory.getLazyAssociatableConnectionManager()
                        .associateConnection(this, f_managedConnectionFactory, f_connectionRequestInfo);
            } catch (ResourceException e) {
                throw Base.ensureRuntimeException(e);
            }
        }
    }

    /**
     * Check the conditions and set up the transaction of the managed
     * connection; a failure is reported to its listeners and rethrown.
     */
    public void intercept() {
        checkConditions();

        ManagedConnectionImpl mconn = m_managedConnection;
        try {
            mconn.setupTransaction();
        } catch (ResourceException e) {
            mconn.connectionErrorOccurred(e);
            throw Base.ensureRuntimeException(e);
        }
    }

    /**
     * Move this handle to the specified managed connection.
     *
     * @param managedConnection the managed connection to use from now on
     */
    public void associateManagedConnection(ManagedConnectionImpl managedConnection) {
        if (m_managedConnection != null) {
            m_managedConnection.dissociateConnectionProxy(this);
        }
        m_managedConnection = managedConnection;
        managedConnection.associateConnectionProxy(this);
    }

    /**
     * Detach this handle from its managed connection; the next use asks
     * the container to associate it again.
     */
    public void dissociate() {
        m_managedConnection = null;
    }

    /**
     * Make this handle refuse any further use and leave its managed
     * connection, so that closing it later only marks it closed.
     */
    public void invalidate() {
        m_fInvalid = true;
        m_managedConnection = null;
    }

    /**
     * Return the managed connection this handle is associated with.
     *
     * @return the managed connection, or null while dissociated
     */
    public ManagedConnectionImpl getManagedConnection() {
        return m_managedConnection;
    }

    // ----- data members ------------------------------------------------

    /**
     * The factory of the managed connection this handle was made by.
     */
    private final ManagedConnectionFactoryImpl f_managedConnectionFactory;

    /**
     * The request the handle's first managed connection was made for.
     */
    private final ConnectionRequestInfoImpl f_connectionRequestInfo;

    /**
     * The managed connection now associated, null while dissociated.
     */
    private volatile ManagedConnectionImpl m_managedConnection;

    /**
     * Whether the handle was closed.
     */
    private volatile boolean m_fClosed;

    /**
     * Whether the handle was invalidated.
     */
    private volatile boolean m_fInvalid;
}
