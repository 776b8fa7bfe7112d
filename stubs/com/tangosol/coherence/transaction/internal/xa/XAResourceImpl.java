/*
 * Stand-in for the transactional cache service's XAResource: drives the held work of one
 * connection from a transaction manager.
 */
package com.tangosol.coherence.transaction.internal.xa;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of one XAConnection.
 */
public class XAResourceImpl
        implements XAResource
    {
    /**
     * Create the resource of a connection.
     *
     * @param connection  the connection
     */
    public XAResourceImpl(XAConnection connection)
        {
        f_connection = connection;
        }

    /**
     * Return true between start and end of a transaction branch.
     *
     * @return true if active
     */
    public boolean isActive()
        {
        return m_fActive;
        }

    public void start(Xid xid, int nFlags)
        {
        m_xid       = xid;
        m_fPrepared = false;
        m_fActive   = true;
        }

    public void end(Xid xid, int nFlags)
        {
        m_fActive = false;
        }

    /**
     * Vote on the held work: read-only when nothing is held.
     */
    public int prepare(Xid xid)
        {
        m_fPrepared = f_connection.hasHeldWork();
        return m_fPrepared ? XA_OK : XA_RDONLY;
        }

    public void commit(Xid xid, boolean fOnePhase)
        {
        m_fActive   = false;
        m_fPrepared = false;
        f_connection.commit();
        }

    public void rollback(Xid xid)
        {
        m_fActive   = false;
        m_fPrepared = false;
        f_connection.rollback();
        }

    /**
     * Forget the branch, so that recover no longer reports it.
     */
    public void forget(Xid xid)
        {
        m_fPrepared = false;
        }

    /**
     * Return the branch that is prepared and not yet completed, if any.
     */
    public Xid[] recover(int nFlag)
        {
        return m_fPrepared ? new Xid[] {m_xid} : new Xid[0];
        }

    public boolean isSameRM(XAResource xaResource)
        {
        return xaResource == this;
        }

    public int getTransactionTimeout()
        {
        return f_connection.getTransactionTimeout();
        }

    public boolean setTransactionTimeout(int cSeconds)
        {
        f_connection.setTransactionTimeout(cSeconds);
        return true;
        }

    // ----- data members ---------------------------------------------------

    /**
     * The connection whose work this resource drives.
     */
    private final XAConnection f_connection;

    /**
     * The branch last started.
     */
    private Xid m_xid;

    /**
     * Whether the branch is between start and end.
     */
    private volatile boolean m_fActive;

    /**
     * Whether the branch is prepared and not yet completed.
     */
    private boolean m_fPrepared;
    }
