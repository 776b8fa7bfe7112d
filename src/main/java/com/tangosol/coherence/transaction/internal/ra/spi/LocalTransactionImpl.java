package com.tangosol.coherence.transaction.internal.ra.spi;

import com.tangosol.coherence.transaction.Connection;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;

/**
 * LocalTransactionImpl is an implementation of a LocalTransaction resource.
 *
 */
public class LocalTransactionImpl
        implements LocalTransaction
    {
    /**
     * Constructs an LocalTransactionImpl
     *
     * @param connection the associated local connection
     */
    public LocalTransactionImpl(Connection connection)
        {
        m_connection= connection;
        }

    /**
     * @see javax.resource.spi.LocalTransaction#begin
     */
    public void begin ()
            throws ResourceException
        {
        // Beginning a local transaction only turns auto-commit off. Work then accumulates on the
        // connection until commit or rollback is called.
        m_connection.setAutoCommit(false);
        }

    /**
     * @see javax.resource.spi.LocalTransaction#commit
     */
    public void commit()
            throws ResourceException
        {
        // Commit and rollback go straight to the connection. This class keeps no state, so the
        // managed connection's local-transaction flag is not changed and no listener events are
        // raised from here.
        m_connection.commit();
        }

    /**
     * @see javax.resource.spi.LocalTransaction#rollback
     */
    public void rollback()
            throws ResourceException
    {
    m_connection.rollback();
    }

    // ----- Data fields ---------------------------------------------------

    /**
     * Connection associated with the local transaction.
     */
    private Connection m_connection;
    }
