package com.tangosol.coherence.transaction.internal.ra.spi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LazyAssociatableConnectionManager;
import javax.resource.spi.LazyEnlistableConnectionManager;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The container's part for the tests: pools managed connections, associates handles lazily,
 * enlists in the current global transaction (if any) and records the connection events.
 */
class PoolingConnectionManager
    implements ConnectionManager, LazyAssociatableConnectionManager, LazyEnlistableConnectionManager,
               ConnectionEventListener
    {
    /**
     * Every managed connection made, in order.
     */
    final List<ManagedConnection> f_listMade = new ArrayList<>();

    /**
     * The connection handles given out, in order.
     */
    final List<Object> f_listHandle = new ArrayList<>();

    /**
     * The pooled managed connections not in use.
     */
    final List<ManagedConnection> f_listFree = new ArrayList<>();

    /**
     * The connection events heard.
     */
    final List<ConnectionEvent> f_listEvent = new ArrayList<>();

    /**
     * The global transaction of the calling thread, null for none.
     */
    Xid m_xid;

    /**
     * Whether enlistment fails.
     */
    boolean m_fFailEnlist;

    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri)
            throws ResourceException
        {
        Object oHandle = choose(mcf, cri).getConnection(null, cri);
        f_listHandle.add(oHandle);
        return oHandle;
        }

    public void associateConnection(Object oHandle, ManagedConnectionFactory mcf, ConnectionRequestInfo cri)
            throws ResourceException
        {
        choose(mcf, cri).associateConnection(oHandle);
        }

    public void inactiveConnectionClosed(Object oHandle, ManagedConnectionFactory mcf)
        {
        // a dissociated handle holds no managed connection: nothing goes back to the pool
        }

    public void lazyEnlist(ManagedConnection mc)
            throws ResourceException
        {
        if (m_fFailEnlist)
            {
            throw new ResourceException("enlistment refused");
            }
        if (m_xid != null)
            {
            try
                {
                mc.getXAResource().start(m_xid, XAResource.TMNOFLAGS);
                }
            catch (XAException e)
                {
                throw new ResourceException(e);
                }
            }
        }

    public void connectionClosed(ConnectionEvent event)
        {
        f_listEvent.add(event);
        try
            {
            ManagedConnection mc = (ManagedConnection) event.getSource();
            mc.cleanup();
            f_listFree.add(mc);
            }
        catch (ResourceException e)
            {
            throw new IllegalStateException(e);
            }
        }

    public void localTransactionStarted(ConnectionEvent event)
        {
        f_listEvent.add(event);
        }

    public void localTransactionCommitted(ConnectionEvent event)
        {
        f_listEvent.add(event);
        }

    public void localTransactionRolledback(ConnectionEvent event)
        {
        f_listEvent.add(event);
        }

    public void connectionErrorOccurred(ConnectionEvent event)
        {
        f_listEvent.add(event);
        }

    /**
     * Take a matching free managed connection, else make one.
     */
    private ManagedConnection choose(ManagedConnectionFactory mcf, ConnectionRequestInfo cri)
            throws ResourceException
        {
        ManagedConnection mc = mcf.matchManagedConnections(new HashSet<>(f_listFree), null, cri);
        if (mc == null)
            {
            mc = mcf.createManagedConnection(null, cri);
            mc.addConnectionEventListener(this);
            f_listMade.add(mc);
            }
        f_listFree.remove(mc);
        return mc;
        }
    }
